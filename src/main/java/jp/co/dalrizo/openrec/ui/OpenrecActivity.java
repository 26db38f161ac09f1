/*
 * Runs a video editing screen where a game video plays with an optional face or voice sub-video, a
 * range slider sets trim start and end, and the user can record a new face or voice track over
 * that range. One EditVideoData object carries the edit state: it arrives in the launch intent, is
 * written back to the intent in onStop, is saved in the instance-state bundle, is updated by
 * player and slider callbacks, and is returned as the result after startTrim runs in finish.
 * Recording starts only in checkRecordStart, once the countdown has ended, the recorder is
 * prepared and the player has re-prepared at the range start. Controller actions pass through a
 * gate flag under CONTROLLER_LOCK: each handler closes it, and a dialog answer or the end of the
 * action opens it again.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.EditVideoData;
import jp.co.dalrizo.openrec.recorder.EditRecorder;
import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.ui.editor.CountDownView;
import jp.co.dalrizo.openrec.ui.editor.EditVideoControllerView;
import jp.co.dalrizo.openrec.ui.editor.EditVideoPlayer;
import jp.co.dalrizo.openrec.ui.editor.VideoRangeSliderView;
import jp.co.dalrizo.openrec.ui.widget.SquareVideoView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.UploadFileUtils;

/**
 * Implements the dialog button listener so that each AlertDialogFragment shown here reports back
 * through onPositiveClick or onNegativeClick, carrying one of the request codes below.
 */
public class OpenrecActivity extends Activity implements AlertDialogFragment.OnButtonClickListener {
    private static final String TAG = OpenrecActivity.class.getSimpleName();

    /**
     * Request codes handed to AlertDialogFragment.newInstance and matched again in onPositiveClick
     * and onNegativeClick. They must stay distinct, because each code picks a different follow-up
     * action.
     */
    private static final int ALERT_DIALOG_TYPE_CONFIRM_RESET = 10;
    private static final int ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_MOVIE = 11;
    private static final int ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_VOICE = 12;
    private static final int ALERT_DIALOG_TYPE_DELETE_INVALID_FILE = 13;
    private static final int ALERT_DIALOG_TYPE_INVALID_START_VIDEO = 14;

    /**
     * One key serves three bundles: the launch intent, the saved-instance-state bundle and the
     * result intent built in finish.
     */
    public static final String EXTRA_EDIT_VIDEO_DATA = "extra_edit_video_data";

    /**
     * Non-null exactly while a loading dialog is tracked. showLoadingIfNeeded creates one only
     * when this is null, and hideLoadingIfPossible dismisses it and clears the field, so at most
     * one loading dialog is tracked at a time.
     */
    private ProgressDialogFragment mProgress = null;

    /**
     * These default icons may be replaced by applyPalette. The start/stop button's tag always
     * holds whichever of the two ids is current, so onVideoTouch and onHide can tell play from
     * pause after the image has been cleared to 0.
     */
    private int mStartIconResId = R.drawable.openrec_edit_video_icon_play;
    private int mStopIconResId = R.drawable.openrec_edit_video_icon_pause;

    private EditVideoData mEditVideoData = null;

    private EditVideoControllerView mControllerView = null;
    private CountDownView mCountDownView = null;
    private EditVideoPlayer mEditVideoPlayer = null;
    private EditRecorder mEditRecorder = null;

    /**
     * The three conditions checkRecordStart waits for. Recording begins only when the countdown
     * has ended, the recorder is prepared and the player is prepared at the range start.
     */
    private boolean mRecCountEnd = false;
    private boolean mRecorderPrepared = false;
    /**
     * Starts true so the player prepare issued in onCreate never reaches checkRecordStart. Only
     * startCountDown clears this flag, so only the re-prepare after its seek can start a
     * recording.
     */
    private boolean mRecordingPlayerPrepared = true;
    /**
     * Guards mControllerEnable. Handlers check and close the gate in one synchronized block, so a
     * second controller action that arrives before the first one reopens the gate is dropped.
     */
    private final Object CONTROLLER_LOCK = new Object();
    private boolean mControllerEnable = true;

    private ImageButton mStartStopButton;
    /**
     * Toggles on the player's own playing state rather than on the icon, so the button stays
     * correct even if the icon and the player disagree.
     */
    private View.OnClickListener mStartStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.LOGD(TAG, "mStartStopListener onClick");
            if (mEditVideoPlayer.isPlaying()) {
                stopVideo();
            } else {
                startVideo();
            }
        }
    };

    /**
     * Launch helper: the caller receives the edited EditVideoData in onActivityResult under the
     * same requestCode. The object travels as a Serializable extra and is read back with
     * getSerializableExtra.
     */
    public static void startOpenrecActivity(Activity activity, EditVideoData data, int requestCode) {
        Intent intent = new Intent(activity, OpenrecActivity.class);
        intent.putExtra(EXTRA_EDIT_VIDEO_DATA, data);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.openrec_activity_open_enter, R.anim.openrec_activity_open_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is chosen by orientation, so the landscape and portrait layouts must both
        // define every view id looked up below.
        ActivityRotationUtil.setRotation(this);
        if (ActivityRotationUtil.isLandscape(this)) {
            setContentView(R.layout.openrec_activity_openrec_land);
        } else {
            setContentView(R.layout.openrec_activity_openrec);
        }

        // Must follow setContentView, because it searches the inflated view tree for the wrapper
        // and the button.
        applyPalette();

        // A saved bundle takes priority over the launch intent. The restored data is also copied
        // into the intent, because onResume reads the data from the intent rather than from this
        // field.
        if (savedInstanceState != null) {
            mEditVideoData = (EditVideoData) savedInstanceState.getSerializable(EXTRA_EDIT_VIDEO_DATA);
            getIntent().putExtra(EXTRA_EDIT_VIDEO_DATA, mEditVideoData);
        } else {
            mEditVideoData = (EditVideoData) getIntent().getSerializableExtra(EXTRA_EDIT_VIDEO_DATA);
        }

        mControllerView = (EditVideoControllerView) findViewById(R.id.activity_openrec_controller);
        mControllerView.setListeners(mEditVideoControlListener, mVideoRangeSliderChangeListener);
        mControllerView.setParams(mEditVideoData);

        mCountDownView = (CountDownView) findViewById(R.id.edit_video_count_down);


        // The icon area is a square one quarter of the shorter screen side. For example, on a
        // 1080x1920 screen, 1080 / 4 = 270 px.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int videoSize;
        if (dm.widthPixels <= dm.heightPixels) {
            videoSize = dm.widthPixels / 4;
        } else {
            videoSize = dm.heightPixels / 4;
        }

        //find icon and player
        setViewSize(R.id.edit_video_icon_layout, videoSize);
        // setViewSize changes the layout params in place. This runs in onCreate before the first
        // layout pass, so no separate relayout request is needed.
        View subVideoLayout = setViewSize(R.id.edit_video_icon_video_layout, videoSize);
        SquareVideoView subVideoView = (SquareVideoView) setViewSize(R.id.edit_video_icon_video, videoSize);
        VideoView videoView = (VideoView) findViewById(R.id.edit_video_video);

        // Reset before prepare so that the onPrepared callback from this first prepare only fills
        // in sizes and position and does not try to start recording.
        mRecordingPlayerPrepared = true;
        mEditVideoPlayer = new EditVideoPlayer(this, videoView, subVideoLayout, subVideoView, mEditVideoPlayerListener);
        // The player reports back through mEditVideoPlayerListener: onPrepared fills any missing
        // video dimensions and publishes the starting position.
        mEditVideoPlayer.prepare(mEditVideoData);

        mEditRecorder = new EditRecorder(mEditRecorderListener);

        mStartStopButton = (ImageButton) findViewById(R.id.edit_video_start_stop_button);
        // The tag starts out matching the play icon, since nothing is playing yet.
        mStartStopButton.setTag(mStartIconResId);
        mStartStopButton.setOnClickListener(mStartStopListener);
    }

    /**
     * Sets both sides of the view's layout params to size, making it square, and returns the view
     * so callers can cast it to its concrete type.
     */
    private View setViewSize(int id, int size) {
        View view = findViewById(id);
        ViewGroup.LayoutParams ilParams = view.getLayoutParams();
        ilParams.height = size;
        ilParams.width = size;
        return view;
    }

    /**
     * A lookup result of 0 is treated as "no custom drawable", so the default icon id is kept in
     * that case.
     */
    private void applyPalette() {
        int resId = FileUtils.setImageDrawable(this, findViewById(R.id.edit_video_wrapper), R.id.edit_video_start_stop_button, "my_openrec_edit_video_play");
        if (resId != 0) {
            mStartIconResId = resId;
        }
        resId = FileUtils.getResourceId(this, "my_openrec_edit_video_pause", "drawable");
        if (resId != 0) {
            mStopIconResId = resId;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The delay comes from a string resource, and Integer.parseInt throws if that string is
        // not a plain integer. The video view is shown only after this many milliseconds, matching
        // the opening animation length.
        int delay = Integer.parseInt(getString(R.string.openrec_activity_animation_duration));
        mEditVideoPlayer.showVideoViewDelayed(delay);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the data that onStop or onCreate stored in the intent, so the controller is
        // positioned on the latest edit state after each return to the foreground.
        mEditVideoData = (EditVideoData) getIntent().getSerializableExtra(OpenrecActivity.EXTRA_EDIT_VIDEO_DATA);
        mControllerView.preparePosition(mEditVideoData);
        mControllerView.show();

        // Passing false means the dialog appears only if the recorder is preparing or stopping, or
        // the player is still loading.
        showLoadingIfNeeded(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If a recording was in progress, the controller is returned to its pre-recording state.
        // stopRec is called with false here, as in resetRec, while the completion paths pass true.
        if (mEditRecorder.getState() != EditRecorder.STATE_IDLE) {
            mControllerView.changeState(EditVideoControllerView.PRE_RECORDING);
        }
        mEditRecorder.stopRec(false);
        // Stopping playback also hides and cancels any running countdown, so a recording cannot
        // start while the screen is in the background.
        stopVideo();
        mCountDownView.setVisibility(View.GONE);
        mCountDownView.cancelCountDown();

        // Stores the current data in the intent so that onResume picks it up on return.
        Intent intent = getIntent();
        intent.putExtra(EXTRA_EDIT_VIDEO_DATA, mEditVideoData);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.refreshLocale(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recorder is created in onCreate and released only here, so it lives for the whole
        // activity instance.
        mEditRecorder.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_EDIT_VIDEO_DATA, mEditVideoData);
    }

    /**
     * Every exit path comes through here: the complete button, the invalid-start dialog and the
     * back key on the loading dialog. Each one requests a trim and returns RESULT_OK with the edit
     * data.
     */
    @Override
    public void finish() {
        // トリミング開始
        startTrim();

        // 編集結果を返す
        Intent resultData = new Intent();
        // The returned data already includes whatever trim output paths startTrim stored through
        // setTrimData just above.
        resultData.putExtra(EXTRA_EDIT_VIDEO_DATA, mEditVideoData);
        setResult(Activity.RESULT_OK, resultData);
        super.finish();
    }

    /**
     * Runs at finish and again at each recording start from checkRecordStart. If trimming is
     * needed, it cancels any trim in progress and deletes all three previous output files. A new
     * trim is requested only if the slider was moved.
     */
    private void startTrim() {
        if (mEditVideoData.isTrimNecessary()) {
            // トリム中で実行しているものを停止し,掃除する
            AmazonS3NetworkService.cancelTrim();
            mEditVideoData.clearTrimTimes();

            // All three outputs are deleted whatever the current sub-video type, so no output from
            // an earlier type is left behind.
            String videoOutputPath = UploadFileUtils.getGameOutputFilePath(this);
            String faceVideoOutputPath = UploadFileUtils.getFacecamOutputFilePath(this);
            String voiceVideoOutputPath = UploadFileUtils.getVoiceOutputFilePath(this);

            FileUtils.removeFiles(videoOutputPath);
            FileUtils.removeFiles(faceVideoOutputPath);
            FileUtils.removeFiles(voiceVideoOutputPath);

            // スライダーが動かされた場合のみトリミングを依頼する
            if (mControllerView.isSliderChanged()) {

                String videoPath = mEditVideoData.getGameVideoPath();
                String subVideoPath = null;
                String subVideoOutputPath = null;
                // Only the two PLAYING types supply a sub-video to trim. For any other type,
                // including the ADDED ones, both sub paths stay null and only the game video is
                // sent for trimming.
                switch (mEditVideoData.subVideoType) {
                    case EditVideoData.SUB_VIDEO_PLAYING_FACE:
                        subVideoPath = mEditVideoData.getSubVideoPath();
                        subVideoOutputPath = faceVideoOutputPath;
                        break;
                    case EditVideoData.SUB_VIDEO_PLAYING_VOICE:
                        subVideoPath = mEditVideoData.getSubVideoPath();
                        subVideoOutputPath = voiceVideoOutputPath;
                        break;
                    default:
                        break;
                }
                int startTime = mEditVideoData.startTime;
                int stopTime = mEditVideoData.endTime;
                AmazonS3NetworkService.requestTrim(this, videoPath, videoOutputPath, subVideoPath, subVideoOutputPath, startTime, stopTime);
                // The output paths are recorded as soon as the trim is requested, not when it
                // completes.
                mEditVideoData.setTrimData(videoOutputPath, subVideoOutputPath);
            }
        }
    }

    /**
     * Every reset-based answer clears the recording before reopening the gate. The two
     * remove-playing-video codes then start a countdown in mode 1 or mode 2, as the original
     * button asked. An invalid start video ends the activity.
     */
    @Override
    public void onPositiveClick(int requestCode) {
        switch (requestCode) {
            case ALERT_DIALOG_TYPE_DELETE_INVALID_FILE:
                resetRec();
                synchronized (CONTROLLER_LOCK) {
                    mControllerEnable = true;
                }
                break;
            case ALERT_DIALOG_TYPE_CONFIRM_RESET:
                resetRec();
                synchronized (CONTROLLER_LOCK) {
                    mControllerEnable = true;
                }
                break;
            case ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_MOVIE:
                resetRec();
                // startCountDown opens the gate itself as well, so setting it again after this
                // call changes nothing.
                startCountDown(1);
                synchronized (CONTROLLER_LOCK) {
                    mControllerEnable = true;
                }
                break;
            case ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_VOICE:
                resetRec();
                startCountDown(2);
                synchronized (CONTROLLER_LOCK) {
                    mControllerEnable = true;
                }
                break;
            case ALERT_DIALOG_TYPE_INVALID_START_VIDEO:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Declining a confirmation only reopens the gate that the triggering handler closed. The
     * invalid-start code is not listed, so a negative answer to that dialog does nothing.
     */
    @Override
    public void onNegativeClick(int requestCode) {
        switch (requestCode) {
            case ALERT_DIALOG_TYPE_CONFIRM_RESET:
            case ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_MOVIE:
            case ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_VOICE:
            case ALERT_DIALOG_TYPE_DELETE_INVALID_FILE:
                synchronized (CONTROLLER_LOCK) {
                    mControllerEnable = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * recordingMode is 1 from onRecMovie and 2 from onRecVoice. The steps rewind the player to
     * startTime and clear both readiness flags, so the recording waits for this seek's onPrepared,
     * the recorder's onPrepared and the countdown end.
     */
    private void startCountDown(int recordingMode) {
        // RecordingPlayerやEditVideoDataを操作しているので注意
        mEditVideoPlayer.stopVideo();
        mEditVideoData.currentTime = mEditVideoData.startTime;
        mRecordingPlayerPrepared = false;
        mEditVideoPlayer.seekTo(mEditVideoData.startTime, true);
        // Cleared too, so a take waits for this prepare and not the one of an earlier take.
        mRecorderPrepared = false;

        // The recorder receives the recording notice view and the icon frame to use as its display
        // areas.
        View scaleLayout = findViewById(R.id.edit_video_rec_notice);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.edit_video_icon_layout);
        mEditRecorder.prepare(this, recordingMode, scaleLayout, frameLayout);
        mControllerView.hide();
        mControllerView.changeState(EditVideoControllerView.RECORDING);
        mEditVideoPlayer.startRecording();
        // 録画中はStartStopボタンを押させない
        mStartStopButton.setVisibility(View.GONE);

        // Cleared before the countdown starts, so only the end of this countdown counts toward
        // starting the recording.
        mRecCountEnd = false;
        mCountDownView.startCountDown(mCountDownListener);
        synchronized (CONTROLLER_LOCK) {
            mControllerEnable = true;
        }
    }

    /**
     * At or past the end of the range, this only rewinds and does not play. For example, with
     * start 1000, end 5000 and current 5000, it seeks to 1000 and the icon stays on play, so a
     * second press is needed to start. When the controller is hidden, the pause image is cleared,
     * but the tag still records it.
     */
    private void startVideo() {
        if (mEditVideoData.currentTime >= mEditVideoData.endTime) {
            mEditVideoData.currentTime = mEditVideoData.startTime;
            mEditVideoPlayer.seekTo(mEditVideoData.startTime, true);
        } else {
            mEditVideoPlayer.startVideo();
            mStartStopButton.setImageResource(mStopIconResId);
            mStartStopButton.setTag(mStopIconResId);
            if (!mControllerView.isShow()) {
                mStartStopButton.setImageResource(0);
            }
        }
    }

    /**
     * The work is posted to the UI thread, so the worker threads in onRecPause and onRecComplete
     * can call this method. Called from the UI thread, runOnUiThread runs the work immediately.
     */
    private void stopVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCountDownView.setVisibility(View.GONE);
                mCountDownView.cancelCountDown();

                mEditVideoPlayer.stopVideo();

                mStartStopButton.setImageResource(mStartIconResId);
                mStartStopButton.setTag(mStartIconResId);
                // The button becomes visible again only when the recorder is idle, so it stays
                // hidden through an unfinished recording.
                setStartStopButtonVisible();
            }
        });
    }

    private EditVideoPlayer.EditVideoPlayerListener mEditVideoPlayerListener = new EditVideoPlayer.EditVideoPlayerListener() {
        @Override
        public void invalidStartVideoNotify() {
            hideLoadingIfPossible();

            switch (mEditRecorder.getState()) {
                case EditRecorder.STATE_PREPARING:
                case EditRecorder.STATE_PREPARED:
                    String message = getString(R.string.openrec_edit_video_rec_invalid_start);
                    invalidRecordingNotify(message);
                    break;
                default:
                    OpenrecActivity.this.invalidStartVideoNotify();
            }
        }

        @Override
        public void onPrepared(EditVideoData data) {

            // Dimensions are copied from the player only while the stored ones are zero, so values
            // already known are never overwritten.
            if (mEditVideoData.gameVideoWidth == 0 || mEditVideoData.gameVideoHeight == 0) {
                mEditVideoData.gameVideoWidth = data.gameVideoWidth;
                mEditVideoData.gameVideoHeight = data.gameVideoHeight;
            }

            if (mEditVideoData.subVideoType == EditVideoData.SUB_VIDEO_PLAYING_FACE
                    || mEditVideoData.subVideoType == EditVideoData.SUB_VIDEO_ADDED_FACE) {
                if (mEditVideoData.faceVideoWidth == 0 || mEditVideoData.faceVideoHeight == 0) {
                    mEditVideoData.faceVideoWidth = data.faceVideoWidth;
                    mEditVideoData.faceVideoHeight = data.faceVideoHeight;
                }
            }

            // 初期位置を通知する
            notifyVideoPosition(data);

            hideLoadingIfPossible();

            // Because only startCountDown clears this flag, only the prepare that follows its seek
            // can move toward starting a recording.
            if (!mRecordingPlayerPrepared) {
                mRecordingPlayerPrepared = true;
                checkRecordStart();
            }
        }

        @Override
        public void onComplete(EditVideoData data) {
            notifyVideoPosition(data);
            if (mEditRecorder.getState() != EditRecorder.STATE_IDLE) {
                mEditRecorder.stopRec(true);
                showLoadingIfNeeded(false);
                mControllerView.changeState(EditVideoControllerView.RECORD_COMPLETE);
                mEditVideoPlayer.endRecording();
            } else {
                waitAndResetSeek();
            }
        }

        @Override
        public void notifyVideoPosition(EditVideoData data) {
            // Copies the player's data into the existing object with set, rather than replacing
            // the reference, then moves the controller's position marker.
            mEditVideoData.set(data);
            mControllerView.notifyVideoPosition(data.currentTime);
        }

        @Override
        public void onVideoTouch(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (mCountDownView == null || mCountDownView.getVisibility() != View.VISIBLE) {
                    mControllerView.preparePosition(mEditVideoData);
                    mControllerView.show();
                    setStartStopButtonVisible();
                    int resId = (Integer) mStartStopButton.getTag();
                    mStartStopButton.setImageResource(resId);
                }
            }
        }

    };

    private EditRecorder.EditRecorderListener mEditRecorderListener = new EditRecorder.EditRecorderListener() {
        @Override
        public void onStopped(boolean success, int state, String recFaceFilePath, String recVoiceFilePath) {
            hideLoadingIfPossible();
            if (!success) {
                switch (state) {
                    case EditRecorder.STATE_STOPPING: {
                        String message = getString(R.string.openrec_edit_video_rec_invalid_reset);
                        OpenrecActivity.this.invalidRecordingNotify(message);
                        break;
                    }
                }

            } else {
                int subVideoType;
                String subVideoPath;
                // On success, the face file takes priority over the voice file. If both paths are
                // empty, the sub-video is cleared.
                if (!TextUtils.isEmpty(recFaceFilePath)) {
                    subVideoType = EditVideoData.SUB_VIDEO_ADDED_FACE;
                    subVideoPath = recFaceFilePath;
                } else if (!TextUtils.isEmpty(recVoiceFilePath)) {
                    subVideoType = EditVideoData.SUB_VIDEO_ADDED_VOICE;
                    subVideoPath = recVoiceFilePath;
                } else {
                    subVideoType = EditVideoData.SUB_VIDEO_NONE;
                    subVideoPath = null;
                }
                try {
                    // changeSubVideo returns a new data object, which replaces the field rather
                    // than being copied into it. If it throws, the recording error dialog is
                    // shown.
                    mEditVideoData = mEditVideoPlayer.changeSubVideo(subVideoType, subVideoPath);
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                    String message = getString(R.string.openrec_edit_video_rec_invalid_reset);
                    OpenrecActivity.this.invalidRecordingNotify(message);
                }
            }

            // Whatever the outcome, the button returns to the play icon, and it is shown only if
            // the recorder is now idle.
            mStartStopButton.setImageResource(mStartIconResId);
            mStartStopButton.setTag(mStartIconResId);
            setStartStopButtonVisible();
        }

        @Override
        public void onPrepared() {
            onRecorderPrepared();
        }

        @Override
        public void invalidRecordingNotify(int type) {
            stopVideo();

            switch (type) {
                case EditRecorder.INVALID_TYPE_PREPARE: {
                    String message = getString(R.string.openrec_edit_video_rec_invalid_start);
                    OpenrecActivity.this.invalidRecordingNotify(message);
                    break;
                }
                case EditRecorder.INVALID_TYPE_REC_START: {
                    String message = getString(R.string.openrec_edit_video_rec_invalid_start);
                    OpenrecActivity.this.invalidRecordingNotify(message);
                    break;
                }
                case EditRecorder.INVALID_TYPE_REC_PAUSE: {
                    String message = getString(R.string.openrec_edit_video_rec_invalid_reset);
                    OpenrecActivity.this.invalidRecordingNotify(message);
                    break;
                }
            }
        }
    };

    private VideoRangeSliderView.OnChangeListener mVideoRangeSliderChangeListener = new VideoRangeSliderView.OnChangeListener() {
        @Override
        public void onChange(VideoRangeSliderView view, int leftThumbIndex, int rightThumbIndex, int slideSlider, boolean draggingOnKeyDown) {
            // Seeks when the position thumb has moved. If it has not moved, it seeks only when
            // dragging on key down, which forces a seek to the same point.
            if (mEditVideoData.currentTime != slideSlider) {
                mEditVideoData.currentTime = slideSlider;
                mEditVideoPlayer.seekTo(slideSlider, draggingOnKeyDown);

            } else if (draggingOnKeyDown) {
                mEditVideoPlayer.seekTo(slideSlider, true);
            }
            // Range edits go through the player, and the data it returns is copied in with set, so
            // the player and this activity keep the same start and end.
            if (mEditVideoData.startTime != leftThumbIndex) {
                mEditVideoData.set(mEditVideoPlayer.modifyStartTime(leftThumbIndex, draggingOnKeyDown));
            }
            if (mEditVideoData.endTime != rightThumbIndex) {
                mEditVideoData.set(mEditVideoPlayer.modifyEndTime(rightThumbIndex, draggingOnKeyDown));
            }
        }

        @Override
        public void onSeparated() {
            showLoadingIfNeeded(false);
        }
    };

    private EditVideoControllerView.OnControlListener mEditVideoControlListener = new EditVideoControllerView.OnControlListener() {
        @Override
        public void onComplete() {
            synchronized (CONTROLLER_LOCK) {
                if (!mControllerEnable) {
                    return;
                }
                mControllerEnable = false;
            }
            if (mEditVideoPlayer.isPlaying()) {
                stopVideo();
            }
            finish();
        }

        @Override
        public void onRecMovie() {
            synchronized (CONTROLLER_LOCK) {
                if (!mControllerEnable) {
                    return;
                }
                mControllerEnable = false;
            }
            switch (mEditVideoData.subVideoType) {
                case EditVideoData.SUB_VIDEO_PLAYING_FACE:
                case EditVideoData.SUB_VIDEO_PLAYING_VOICE:
                    confirmRemovePlayingVideo(1);
                    break;
                default:
                    startCountDown(1);
            }
        }

        @Override
        public void onRecVoice() {
            synchronized (CONTROLLER_LOCK) {
                if (!mControllerEnable) {
                    return;
                }
                mControllerEnable = false;
            }
            switch (mEditVideoData.subVideoType) {
                case EditVideoData.SUB_VIDEO_PLAYING_FACE:
                case EditVideoData.SUB_VIDEO_PLAYING_VOICE:
                    confirmRemovePlayingVideo(2);
                    break;
                default:
                    startCountDown(2);
            }
        }

        @Override
        public void onRecPause() {
            synchronized (CONTROLLER_LOCK) {
                if (!mControllerEnable) {
                    return;
                }
                mControllerEnable = false;
            }
            if (mEditRecorder.getState() == EditRecorder.STATE_RECORDING) {
                showLoadingIfNeeded(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        stopVideo();
                        OpenrecActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mEditRecorder.pauseRec();
                                mControllerView.pauseRec();
                                synchronized (CONTROLLER_LOCK) {
                                    mControllerEnable = true;
                                }
                                hideLoadingIfPossible();
                            }
                        });
                    }
                }).start();
            }
        }

        @Override
        public void onRecResume() {
            synchronized (CONTROLLER_LOCK) {
                if (!mControllerEnable) {
                    return;
                }
                mControllerEnable = false;
            }
            if (!mEditVideoPlayer.isLoading() || mEditRecorder.getState() == EditRecorder.STATE_PAUSING) {
                mControllerView.resumeRec();
                mEditRecorder.resumeRec();
                startVideo();
                synchronized (CONTROLLER_LOCK) {
                    mControllerEnable = true;
                }
            }
        }

        @Override
        public void onRecRetake() {
            // onRecPause takes the gate itself; closing it here would make it return at once.
            synchronized (CONTROLLER_LOCK) {
                if (!mControllerEnable) {
                    return;
                }
            }
            onRecPause();
            confirmReset();
        }

        @Override
        public void onRecReset() {
            synchronized (CONTROLLER_LOCK) {
                if (!mControllerEnable) {
                    return;
                }
                mControllerEnable = false;
            }
            confirmReset();
        }

        @Override
        public void onRecComplete() {
            synchronized (CONTROLLER_LOCK) {
                if (!mControllerEnable) {
                    return;
                }
                mControllerEnable = false;
            }
            showLoadingIfNeeded(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    stopVideo();
                    OpenrecActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEditRecorder.stopRec(true);
                            mControllerView.changeState(EditVideoControllerView.RECORD_COMPLETE);
                            mEditVideoPlayer.endRecording();
                            synchronized (CONTROLLER_LOCK) {
                                mControllerEnable = true;
                            }
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onHide() {
            int resId = (Integer) mStartStopButton.getTag();
            if (resId == mStopIconResId) {
                mStartStopButton.setImageResource(0);
            }
        }

    };


    /**
     * Forwards the countdown end to onCountDownEnd, which sets mRecCountEnd under the instance
     * lock.
     */
    private CountDownView.CountDownListener mCountDownListener = new CountDownView.CountDownListener() {
        @Override
        public void onCountEnd() {
            onCountDownEnd();
        }
    };

    /**
     * All alert dialogs share the "alert_dialog" tag. Any earlier one is removed in the same
     * transaction, so only one is ever showing, and the transaction is added to the back stack.
     */
    private void confirmReset() {

        String message = getString(R.string.openrec_edit_video_rec_confirm_reset);

        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AlertDialogFragment.newInstance(message,
                ALERT_DIALOG_TYPE_CONFIRM_RESET,
                false,
                false).show(ft, "alert_dialog");
    }

    /**
     * Uses the DELETE_INVALID_FILE code, so a positive answer resets the recording and a negative
     * one only reopens the gate.
     */
    private void invalidRecordingNotify(String message) {

        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AlertDialogFragment.newInstance(message,
                OpenrecActivity.ALERT_DIALOG_TYPE_DELETE_INVALID_FILE,
                true,
                false).show(ft, "alert_dialog");
    }

    /**
     * Its positive answer calls finish, so the user leaves the editor after acknowledging the
     * unplayable video.
     */
    private void invalidStartVideoNotify() {
        String message = getString(R.string.openrec_edit_video_invalid_start_video);

        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AlertDialogFragment.newInstance(message,
                OpenrecActivity.ALERT_DIALOG_TYPE_INVALID_START_VIDEO,
                true,
                false).show(ft, "alert_dialog");

    }

    /**
     * recType 1 maps to the movie code, and any other value maps to the voice code. For example, 2
     * gives CONFIRM_REMOVE_PLAYING_VIDEO_ON_VOICE, which later starts a voice countdown.
     */
    private void confirmRemovePlayingVideo(int recType) {
        String message = getString(R.string.openrec_edit_video_rec_confirm_remove_playing_video);

        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        int requestType;
        if (recType == 1) {
            requestType = ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_MOVIE;
        } else {
            requestType = ALERT_DIALOG_TYPE_CONFIRM_REMOVE_PLAYING_VIDEO_ON_VOICE;
        }

        AlertDialogFragment.newInstance(message,
                requestType,
                false,
                false).show(ft, "alert_dialog");
    }

    /**
     * Cancels the countdown, stops the recorder and drops the sub-video. If changeSubVideo throws,
     * the error is only logged, so the controller state, trim cancellation and file deletion still
     * happen.
     */
    private void resetRec() {
        mCountDownView.setVisibility(View.GONE);
        mCountDownView.cancelCountDown();

        mEditRecorder.stopRec(false);
        // subVideoを削除
        try {
            EditVideoData editData = mEditVideoPlayer.changeSubVideo(EditVideoData.SUB_VIDEO_NONE, null);
            mEditVideoData.set(editData);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
        mControllerView.changeState(EditVideoControllerView.PRE_RECORDING);

        // トリミング停止と情報を破棄
        AmazonS3NetworkService.cancelTrim();
        mEditVideoData.clearTrimTimes();

        setStartStopButtonVisible();

        // 録画データ削除
        UploadFileUtils.deleteRecFiles(this);
        PreferencesUtils.clearMoviePath(this);
    }

    /**
     * With finalCheck true, the dialog is always shown. With false, it is shown while the recorder
     * is preparing or stopping, or, in the other listed states, only if the player is loading. Any
     * other state shows nothing.
     */
    private void showLoadingIfNeeded(boolean finalCheck) {
        if (!finalCheck) {
            switch (mEditRecorder.getState()) {
                case EditRecorder.STATE_PREPARING:
                case EditRecorder.STATE_STOPPING:
                    break;
                case EditRecorder.STATE_IDLE:
                case EditRecorder.STATE_PREPARED:
                case EditRecorder.STATE_RECORDING:
                case EditRecorder.STATE_PAUSING:
                    if (!mEditVideoPlayer.isLoading()) {
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
        if (mProgress == null) {
            // The start/stop button is hidden while loading. hideLoadingIfPossible shows it again
            // only when the recorder is idle.
            mStartStopButton.setVisibility(View.GONE);
            try {
                mProgress = ProgressDialogFragment.newInstance(null, null);
                mProgress = new ProgressDialogFragment() {
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        Dialog dialog = super.onCreateDialog(savedInstanceState);
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Back on the loading dialog ends the activity through finish, so
                                // even a stuck load still returns the edit data.
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                    OpenrecActivity.this.finish();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
                        return dialog;
                    }
                };
                mProgress.setArguments(new Bundle());
                mProgress.show(getFragmentManager(), "openrec_loading_fragment");
            } catch (Exception e) {
                // If show throws, the field is cleared so a later call can try again instead of
                // believing a dialog is showing.
                mProgress = null;
                LogUtils.LOGE(TAG, e);
            }
        }
    }
    /**
     * Dismisses only in the idle, prepared, recording and pausing states, and only when the player
     * is not loading. While the recorder is preparing or stopping, the dialog stays up.
     */
    private void hideLoadingIfPossible(){
        switch (mEditRecorder.getState()) {
            case EditRecorder.STATE_IDLE:
            case EditRecorder.STATE_PREPARED:
            case EditRecorder.STATE_RECORDING:
            case EditRecorder.STATE_PAUSING:
                if (!mEditVideoPlayer.isLoading()) {
                    try {
                        setStartStopButtonVisible();
                        if (mProgress != null) {
                            mProgress.dismiss();
                            mProgress = null;
                        }
                    } catch (Exception e) {
                        LogUtils.LOGE(TAG, e);
                    }
                }
                break;

        }
    }

    /**
     * Called when any of the three conditions becomes true, so whichever arrives last starts the
     * take: recorder, playback from the range start, and a trim request for the current range.
     */
    private void checkRecordStart() {
        if (mRecCountEnd && mRecorderPrepared && mRecordingPlayerPrepared) {
            mCountDownView.setVisibility(View.GONE);
            mEditRecorder.startRec();
            startVideo();
            startTrim();
        }
    }
    private void setStartStopButtonVisible(){
        if(mEditRecorder.getState() == EditRecorder.STATE_IDLE){
            mStartStopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The loading dialog is forced on so the back key can leave during the wait. After 500 ms, a
     * worker posts the rewind to the range start and the reset to the play icon on the UI thread.
     */
    private void waitAndResetSeek(){
        showLoadingIfNeeded(true);// Enable to exit activity with back key
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 0.5秒だけLoadingを見せる
                    Thread.sleep(500);
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                }
                OpenrecActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEditVideoData.currentTime = mEditVideoData.startTime;
                        mEditVideoPlayer.seekTo(mEditVideoData.startTime, true);
                        mStartStopButton.setImageResource(mStartIconResId);
                        mStartStopButton.setTag(mStartIconResId);
                    }
                });
            }
        }).start();
    }

    /**
     * Synchronized on the activity, as onCountDownEnd is, so setting this flag and checking all
     * three happen together with respect to that method.
     */
    private synchronized void onRecorderPrepared() {
        mRecorderPrepared = true;
        checkRecordStart();
    }

    /**
     * Counterpart of onRecorderPrepared for the countdown flag. It holds the same instance lock
     * while setting the flag and checking.
     */
    private synchronized void onCountDownEnd() {
        mRecCountEnd = true;
        checkRecordStart();
    }
}

/*
 * Controller overlay for the video editing screen that switches between three recording states and
 * forwards button taps to an OnControlListener. init inflates a portrait or landscape layout,
 * applies optional palette drawables, finds the child views and routes every button to one click
 * listener that dispatches by view id. setParams and changeState decide which of the
 * pre-recording, recording and completed panels show and whether the range slider's trim is fixed.
 * notifyVideoPosition keeps the time label and slider seek in step with playback. setListeners
 * must come before any tap or hide, since both call the listener without a null check.
 */
package jp.co.dalrizo.openrec.ui.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.EditVideoData;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;

/** 動画編集画面のコントローラ View */
public class EditVideoControllerView extends FrameLayout {
    // 各状態。
    // 録音・録画前の状態
    public static final int PRE_RECORDING = 0;
    // 録音・録画中の状態
    public static final int RECORDING = 1;
    // 録音・録画完了後の状態
    public static final int RECORD_COMPLETE = 2;

    // 音声・動画で共通
    private View mPreRecLayout;
    private View mCompleteButton;
    private View mWrapperView;
    private TextView mTimeTextView;
    private VideoRangeSliderView mVideoRangeSliderView;
    private View mBottomButtons;
    /**
     * Drawable shown while the button means pause. applyPalette replaces it when a custom drawable
     * is found, but the button tag keeps the built-in id.
     */
    private int mRecPauseIconId = R.drawable.openrec_edit_video_mic_pause;
    private int mRecResumeIconId = R.drawable.openrec_edit_video_mic_go;
    /**
     * Null until setListeners; hide and every click use it directly.
     */
    private OnControlListener mListener = null;

    // 録音・録画中の状態
    private View mRecordingLayout;

    // 録音・録画完了後の状態
    private View mRecCompLayout;
    private View mRecPauseResumeButton;
    private ImageView mPauseResumeImageView;
    private TextView mPauseResumeTextView;

    public interface OnControlListener {
        void onHide();
        void onRecVoice();
        void onRecMovie();

        void onRecRetake();
        void onRecPause();
        void onRecResume();
        void onRecReset();
        void onRecComplete();
        void onComplete();
    }

    /* * *
     * Init
     * * */
    public EditVideoControllerView(Context context) { this(context, null); }

    public EditVideoControllerView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public EditVideoControllerView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init(context);
    }


    /**
     * Single-stream data hides the bottom buttons, shrinks them to 1 by 1 pixel and always starts
     * before recording. Otherwise an already added face or voice sub video opens in the completed
     * state, and anything else starts before recording.
     */
    public void setParams(EditVideoData editVideoData) {
        mVideoRangeSliderView.setEditVideoData(editVideoData);
        if (editVideoData.isOneStream()) {
            mBottomButtons.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = mBottomButtons.getLayoutParams();
            params.height = 1;
            params.width = 1;
            changeState(PRE_RECORDING);
        } else {
            mBottomButtons.setVisibility(View.VISIBLE);
            switch (editVideoData.subVideoType) {
                case EditVideoData.SUB_VIDEO_ADDED_FACE:
                case EditVideoData.SUB_VIDEO_ADDED_VOICE:
                    changeState(RECORD_COMPLETE);
                    break;
                default:
                    changeState(PRE_RECORDING);
                    break;
            }
        }
    }
    public void setListeners(OnControlListener controlListener, VideoRangeSliderView.OnChangeListener rangeSliderListener) {
        mListener = controlListener;
        mVideoRangeSliderView.setOnChangeListener(rangeSliderListener);
    }
    /**
     * Splits seconds into minutes and remaining whole seconds: 125.7 gives 2 and 5, shown as 2:05.
     */
    public void setTimeText(float seconds) {
        int min = (int)Math.floor(seconds / 60);
        int sec = (int)Math.floor(seconds % 60);
        String timeStr = String.format(Locale.getDefault(), "%d:%02d", min, sec);
        mTimeTextView.setText(timeStr);
    }
    public void notifyVideoPosition(int playPointMsec) {
        // Integer division drops the milliseconds before formatting, so 65432 ms becomes 65 s and
        // shows 1:05.
        setTimeText(playPointMsec / 1000);
        mVideoRangeSliderView.setSeek(playPointMsec);
    }
    public boolean isShow() { return mWrapperView.getVisibility() == View.VISIBLE; }
    public void show() {
        mWrapperView.setVisibility(VISIBLE);
        mVideoRangeSliderView.setVisibility(VISIBLE);
        mVideoRangeSliderView.bringToFront();
    }
    public void hide() {
        // The listener hears of the hide before the views go away. A touch on the wrapper also
        // takes this path.
        mListener.onHide();
        mWrapperView.setVisibility(GONE);
        mVideoRangeSliderView.setVisibility(GONE);
    }
    /**
     * Each state sets all four panels and the slider's trim-fix and recording flags, so any state
     * can follow any other. An unknown mode changes nothing.
     */
    public void changeState(int mode) {
        switch (mode) {
            case PRE_RECORDING: // 事前録音・録画前
                mVideoRangeSliderView.setTrimFix(false);
                mPreRecLayout.setVisibility(VISIBLE);
                mRecordingLayout.setVisibility(GONE);
                mRecCompLayout.setVisibility(GONE);
                mCompleteButton.setVisibility(VISIBLE);

                // Returns the pause/resume button to its pause look and tag, so the first click in
                // a new recording calls onRecPause.
                resumeRec();
                mVideoRangeSliderView.changeRecording(false);
                break;
            case RECORDING: // 録音・録画中
                mVideoRangeSliderView.setTrimFix(true);
                mPreRecLayout.setVisibility(GONE);
                mRecordingLayout.setVisibility(VISIBLE);
                mRecCompLayout.setVisibility(GONE);
                mCompleteButton.setVisibility(GONE);
                mVideoRangeSliderView.changeRecording(true);
                break;
            case RECORD_COMPLETE: // 録音・録画完了後
                // Trim stays fixed as in RECORDING; only PRE_RECORDING frees it.
                mVideoRangeSliderView.setTrimFix(true);
                mPreRecLayout.setVisibility(GONE);
                mRecordingLayout.setVisibility(GONE);
                mRecCompLayout.setVisibility(VISIBLE);
                mCompleteButton.setVisibility(VISIBLE);
                mVideoRangeSliderView.changeRecording(false);
                break;
        }
    }

    // スライダーの位置が変更されたか判定
    public boolean isSliderChanged() { return mVideoRangeSliderView.isChanged(); }

    public void preparePosition(EditVideoData editVideoData) {
        mVideoRangeSliderView.setEditVideoData(editVideoData);
    }

    /**
     * Switches the button to its resume look and sets the tag to the built-in go drawable id,
     * which the click handler reads to call onRecResume next. A click does not call this or
     * resumeRec itself, so the owner must call them to flip the button.
     */
    public void pauseRec() {
        mPauseResumeImageView.setImageResource(mRecResumeIconId);
        mPauseResumeTextView.setText(getResources().getString(R.string.openrec_edit_video_rec_rerecord));
        mRecPauseResumeButton.setTag(R.drawable.openrec_edit_video_mic_go);
    }

    public void resumeRec() {
        mPauseResumeImageView.setImageResource(mRecPauseIconId);
        mPauseResumeTextView.setText(getResources().getString(R.string.openrec_edit_video_rec_stop));
        mRecPauseResumeButton.setTag(R.drawable.openrec_edit_video_mic_pause);
    }


    /* * *
     * Private
     * * */
    private void init(Context context) {
        // The layout is chosen once, at construction, so switching orientation layouts needs a new
        // view.
        if (ActivityRotationUtil.isLandscape(context)) {
            LayoutInflater.from(context).inflate(R.layout.openrec_view_edit_video_controller_land, this, true);
        } else {
            LayoutInflater.from(context).inflate(R.layout.openrec_view_edit_video_controller, this, true);
        }
        // Runs right after inflation because it sets drawables on the inflated image views by id,
        // and before the lookups and the pause/resume tag below.
        applyPalette(context);
        mWrapperView = findViewById(R.id.edit_video_controller_wrapper);
        mCompleteButton = findViewById(R.id.edit_video_controller_complete_button);
        mTimeTextView = (TextView) findViewById(R.id.edit_video_controller_time_text);
        mVideoRangeSliderView = (VideoRangeSliderView) findViewById(R.id.edit_video_controller_range_slider);
        mPreRecLayout = findViewById(R.id.edit_video_controller_pre_rec_layout);
        mRecordingLayout = findViewById(R.id.edit_video_controller_recording_layout);
        mRecCompLayout = findViewById(R.id.edit_video_controller_rec_comp_layout);
        mRecPauseResumeButton = findViewById(R.id.edit_video_controller_rec_pause_resume_button);
        mBottomButtons = findViewById(R.id.edit_video_controller_bottom_buttons);
        mPauseResumeImageView = (ImageView)findViewById(R.id.edit_video_controller_rec_pause_resume_button_image);
        mPauseResumeTextView = (TextView)findViewById(R.id.edit_video_controller_rec_pause_resume_button_text);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Caps the bottom button row at 360 dp. With density 3 the cap is 1080 px, so on a screen
        // wider than that, a match_parent row is narrowed to 1080 px and centred. The cast assumes
        // the row's parent is a RelativeLayout.
        int setButtonAreaMaxWidth = (int)(360 * metrics.density);
        // Hidden until setParams shows the buttons for data that is not single-stream.
        mBottomButtons.setVisibility(View.INVISIBLE);
        if (metrics.widthPixels > setButtonAreaMaxWidth) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mBottomButtons.getLayoutParams();
            if (params.width == RelativeLayout.LayoutParams.MATCH_PARENT) {
                params.width = setButtonAreaMaxWidth;
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        }
        mWrapperView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hide();
                }
                // Returning true consumes every touch on the wrapper so it does not reach views
                // behind it; only the down event hides the controller.
                return true;
            }
        });
        // Starts with the pause tag, matching resumeRec, so the first click calls onRecPause.
        mRecPauseResumeButton.setTag(R.drawable.openrec_edit_video_mic_pause);

        // Listeners
        mCompleteButton.setOnClickListener(mOnClickListener);
        findViewById(R.id.edit_video_controller_voice_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.edit_video_controller_movie_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.edit_video_controller_rec_retake_button).setOnClickListener(mOnClickListener);
        mRecPauseResumeButton.setOnClickListener(mOnClickListener);
        findViewById(R.id.edit_video_controller_rec_complete_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.edit_video_controller_rec_reset_button).setOnClickListener(mOnClickListener);
    }
    private void applyPalette(Context context) {
        FileUtils.setImageDrawable(context, this, R.id.edit_video_controller_check_comp_iv, "my_openrec_edit_video_ok");
        int resId = FileUtils.setImageDrawable(context, this, R.id.edit_video_controller_mic_go_iv, "my_openrec_edit_video_mic_go");
        // A nonzero id means a custom drawable was found; it becomes the resume icon that pauseRec
        // shows.
        if (resId != 0) { mRecResumeIconId = resId; }
        FileUtils.setImageDrawable(context, this, R.id.edit_video_controller_camera_go_iv, "my_openrec_edit_video_camera_go");
        FileUtils.setImageDrawable(context, this, R.id.edit_video_controller_icon_popup_cancel_iv, "my_openrec_edit_video_popup_cancel");
        FileUtils.setImageDrawable(context, this, R.id.edit_video_controller_rec_pause_resume_button_image, "my_openrec_edit_video_pause");
        FileUtils.setImageDrawable(context, this, R.id.edit_video_controller_check_iv, "my_openrec_edit_video_ok");
        FileUtils.setImageDrawable(context, this, R.id.edit_video_controller_mic_back_iv, "my_openrec_edit_video_mic_back");
        // The pause icon is only looked up by name here. A nonzero id replaces the default that
        // resumeRec shows.
        resId = FileUtils.getResourceId(context, "my_openrec_edit_video_mic_pause", "drawable");
        if (resId != 0) { mRecPauseIconId = resId; }
    }


    /**
     * Assigned as a field initializer, which runs before the constructor body, so it is already
     * set when init attaches it. Each branch calls mListener, which must be set by then.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.edit_video_controller_complete_button) {
                mListener.onComplete();
            } else if (id == R.id.edit_video_controller_voice_button) {
                mListener.onRecVoice();
            } else if (id == R.id.edit_video_controller_movie_button) {
                mListener.onRecMovie();
            } else if (id == R.id.edit_video_controller_rec_retake_button) {
                mListener.onRecRetake();
            } else if (id == R.id.edit_video_controller_rec_pause_resume_button) {
                // The tag holds a built-in drawable id set by init, pauseRec or resumeRec. The
                // pause id makes the click ask to pause, and any other value asks to resume.
                int resId = (int) mRecPauseResumeButton.getTag();
                if (resId == R.drawable.openrec_edit_video_mic_pause) {
                    mListener.onRecPause();
                } else {
                    mListener.onRecResume();
                }
            } else if (id == R.id.edit_video_controller_rec_complete_button) {
                mListener.onRecComplete();
            } else if (id == R.id.edit_video_controller_rec_reset_button) {
                mListener.onRecReset();
            }
        }
    };
}

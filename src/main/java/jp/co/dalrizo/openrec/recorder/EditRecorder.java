/*
 * Records one take as a facecam video or a voice clip, split into numbered segment files, and
 * joins them into a single file when the take is stopped. The caller goes through prepare,
 * startRec, any pauseRec/resumeRec pairs, then stopRec, and each pause raises mNumber so the next
 * segment lands in a new "-N" path. On a keeping stop a background thread either renames segment 0
 * or concatenates the existing segments with MovieParser, deletes the pieces and reports through
 * the listener. Listener calls, icon changes and blink-timer ticks are posted to a Handler bound
 * to the constructing thread's Looper, while mState tracks where the take is.
 */
package jp.co.dalrizo.openrec.recorder;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.MovieParser;
import jp.co.dalrizo.openrec.util.UploadFileUtils;

public class EditRecorder {

    /**
     * Lifecycle values held in mState; stopRec treats STATE_IDLE as nothing to stop and returns at
     * once.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_RECORDING = 3;
    public static final int STATE_PAUSING = 4;
    public static final int STATE_STOPPING = 5;

    /**
     * Codes passed to the listener's invalidRecordingNotify to say which step failed; the prepare
     * failure paths also pass INVALID_TYPE_PREPARE as the stopped state given to onStopped.
     */
    public static final int INVALID_TYPE_PREPARE = 1;
    public static final int INVALID_TYPE_REC_START = 2;
    public static final int INVALID_TYPE_REC_PAUSE = 3;

    private static final String TAG = EditRecorder.class.getName();

    /**
     * Output path of the whole take for the chosen mode; prepare leaves at most one of the two
     * non-null, and segment paths are derived from it by getFilePath.
     */
    private String mFacecamFilePath = null;
    private String mVoiceFilePath = null;
    /**
     * Number of the segment being recorded; startRec sets it to 0, each pauseRec adds one, and
     * stopping resets it to 0 after the segments are merged or deleted.
     */
    private int mNumber = 0;
    private View mIconView = null;
    private RecordCameraViewBase mCameraPreview = null;
    private VoiceRecorder mVoiceRecorder = null;
    private Timer mRecNoticeAnimationTimer = null;
    private EditRecorderListener mListener;
    private Thread mIntegrationFilesThread = null;
    private Handler mHandler;
    /**
     * Written from the caller's thread and, at the end of a merge, from the merge thread.
     */
    private int mState = STATE_IDLE;

    /**
     * Receives the camera view's asynchronous prepare result; success moves to STATE_PREPARED and
     * posts onPrepared, failure discards the take and posts a prepare error.
     */
    private RecordCameraViewBase.RecordPreparedListener mPreparedListener = new RecordCameraViewBase.RecordPreparedListener() {

        @Override
        public void onPrepared() {
            mState = STATE_PREPARED;
            recorderPrepared();
        }

        @Override
        public void onError() {
            stopRec(false, INVALID_TYPE_PREPARE, true);
            invalidRecordingNotify(INVALID_TYPE_PREPARE);
        }
    };

    /**
     * Body of the merge thread started by integrationFiles. A single segment is renamed to the
     * take's path, e.g. take "/d/rec.mp4" has segment "/d/rec-0.mp4", which becomes "/d/rec.mp4"
     * again. With no path at all, because neither mode was set, the merge counts as a success.
     */
    private Runnable mIntegrationFilesRunnable = new Runnable() {

        @Override
        public void run() {
            boolean success = false;
            if (mNumber == 0) {
                String path = getRecordFilePath(0);
                if (!TextUtils.isEmpty(path)) {
                    success = renameToOrigin(path);
                } else {
                    success = true;
                }
            } else {
                // Segments 0 to mNumber that exist on disk are joined in number order; a missing
                // segment is skipped rather than failing the merge.
                List<String> inputFiles = new ArrayList<>();
                for (int i = 0; i <= mNumber; i++) {
                    String path = getRecordFilePath(i);
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        inputFiles.add(path);
                    }
                }
                // The inputs are deleted in finally, so a failed concat still removes every
                // segment and only the result flag tells the listener nothing was kept.
                try {
                    MovieParser.concat(inputFiles, getOriginalFilePath());
                    success = true;
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                } finally {
                    for (String file : inputFiles) {
                        FileUtils.removeFiles(file);
                    }
                }
            }
            // Cleared under the same lock integrationFiles() uses, so a later stop can start a
            // fresh merge thread. The next take starts again from segment 0.
            synchronized (EditRecorder.this) {
                mIntegrationFilesThread = null;
                mNumber = 0;
            }
            // The state returns to idle before onStopped is posted, and the stopped state reported
            // from here is always STATE_STOPPING.
            mState = STATE_IDLE;
            recordingStopped(success, STATE_STOPPING);
        }
    };

    /**
     * Runs on the timer's thread every second and posts to the handler's thread, where the icon is
     * changed. A GONE icon ends the blinking, and so does any exception.
     */
    private Runnable mRecNoticeAnimationTimerTask = new Runnable() {

        @Override
        public void run() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mIconView != null) {
                        try {
                            if (mIconView.getVisibility() == View.GONE) {
                                stopRecAnimation();
                            } else {
                                switchRecIcon();
                            }
                        } catch (Exception e) {
                            stopRecAnimation();
                        }
                    }
                }
            });
        }
    };

    /**
     * All three callbacks are posted to the handler's thread. onStopped gets the merge result, a
     * state or error code, and the take's paths as read when the callback runs.
     */
    public interface EditRecorderListener {
        void onPrepared();

        void onStopped(final boolean success, final int stoppedState, final String facecamFilePath, final String voiceFilePath);

        void invalidRecordingNotify(final int type);
    }

    /**
     * Read when the recorder is built, before the constructor installs its own handler, so it
     * holds the handler that was in place beforehand.
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    public EditRecorder(final EditRecorderListener listener) {
        // Installs a process-wide default handler that stops any recording before passing the
        // crash on to whichever handler was installed before. release() puts that one back.
        mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Stops the blink timer and the active recorder before the crash goes on; the
                // segment files are neither merged nor deleted.
                stopRecInternal();
                mDefaultHandler.uncaughtException(t, e);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        mListener = listener;
        // A Handler made without a Looper argument uses the constructing thread's Looper, so the
        // recorder must be built on a thread that has one.
        mHandler = new Handler();
    }

    /**
     * Called when the recorder is no longer used. The handler it replaced is the default again,
     * unless another has been installed over this recorder's since.
     */
    public void release() {
        if (Thread.getDefaultUncaughtExceptionHandler() == mUncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
        }
    }

    public int getState() {
        return mState;
    }

    /**
     * Type 1 is facecam, type 2 voice; any other value leaves both paths null, so no recorder is
     * made and the call ends in a prepare error. Camera preparation finishes later through
     * mPreparedListener, while voice preparation happens here and onPrepared is posted at once.
     * When setViews returns false it has already reported the error.
     */
    public synchronized void prepare(final Context context, final int type, final View icon, final FrameLayout preview) {
        mState = STATE_PREPARING;
        switch (type) {
            case 1:
                mFacecamFilePath = UploadFileUtils.getFacecamOutputFilePath(context);
                mVoiceFilePath = null;
                break;
            case 2:
                mVoiceFilePath = UploadFileUtils.getVoiceOutputFilePath(context);
                mFacecamFilePath = null;
                break;
            default:
                mFacecamFilePath = null;
                mVoiceFilePath = null;
                break;
        }
        if (setViews(context, type, icon, preview)) {
            // The icon stays hidden but keeps its layout space until recording starts.
            setIconVisible(View.INVISIBLE);
            if (mCameraPreview != null) {
                mCameraPreview.prepareRec(mPreparedListener);
            } else if (mVoiceRecorder != null) {
                try {
                    // The voice recorder's first segment is number mNumber, which is 0 once the
                    // previous take has ended.
                    mVoiceRecorder.prepareRec(getFilePath(mVoiceFilePath, mNumber));
                    mState = STATE_PREPARED;
                    recorderPrepared();
                } catch (Exception e) {
                    stopRec(false, INVALID_TYPE_PREPARE, true);
                    invalidRecordingNotify(INVALID_TYPE_PREPARE);
                }
            } else {
                stopRec(false, INVALID_TYPE_PREPARE, true);
                invalidRecordingNotify(INVALID_TYPE_PREPARE);
            }
        }
    }

    /**
     * mNumber restarts at 0 so the first segment written carries "-0"; the icon starts blinking.
     */
    public synchronized void startRec() {
        mState = STATE_RECORDING;
        mNumber = 0;
        setIconVisible(View.VISIBLE);
        startRecInternal();
    }

    /**
     * mNumber is raised before pauseRecInternal, so the voice recorder receives the next segment's
     * path, and the camera view's getFilePath callback returns that path from then on.
     */
    public synchronized void pauseRec() {
        mState = STATE_PAUSING;
        mNumber++;
        setIconVisible(View.GONE);
        pauseRecInternal();
    }

    /**
     * mNumber stays as pauseRec set it, so the resumed recording goes to the segment numbered
     * there.
     */
    public synchronized void resumeRec() {
        mState = STATE_RECORDING;
        setIconVisible(View.VISIBLE);
        startRecInternal();
    }

    /**
     * true keeps the take, merges it and reports onStopped; false deletes the segments and reports
     * nothing, because the same flag also turns the callback off.
     */
    public void stopRec(final boolean isEnableRecord) {
        stopRec(isEnableRecord, STATE_STOPPING, isEnableRecord);
    }

    /**
     * Synchronized and reentrant, so the error paths inside prepare and startRec can call it while
     * already holding the lock. Once a discarding stop has set STATE_IDLE, later calls return at
     * once.
     */
    private synchronized void stopRec(final boolean isEnableRecord, final int stoppedState, final boolean isEnableCallback) {
        boolean isEnable = isEnableRecord;
        if (mState == STATE_IDLE) {
            return;
        }

        mState = STATE_STOPPING;
        setIconVisible(View.GONE);
        // A failed stop of the active recorder turns a keeping stop into a discard, so the
        // segments are deleted instead of merged and, with callbacks on, onStopped reports
        // failure.
        if (!stopRecInternal()) {
            isEnable = false;
        }

        removeFrames();

        // A keeping stop leaves mState at STATE_STOPPING; the merge thread sets it to idle and
        // posts onStopped.
        if (isEnable) {
            integrationFiles();
        } else {
            // Every number from 0 to mNumber is passed to removeFiles, whether or not that segment
            // was recorded.
            for (int i = 0; i <= mNumber; i++) {
                String path = getRecordFilePath(i);
                FileUtils.removeFiles(path);
            }

            mNumber = 0;
            mState = STATE_IDLE;
            if (isEnableCallback) {
                recordingStopped(false, stoppedState);
            }
        }
    }

    /**
     * Only one merge thread runs at a time; a call while one runs starts nothing, and the thread
     * clears the field under this lock when it ends.
     */
    private synchronized void integrationFiles() {
        if (mIntegrationFilesThread == null) {
            mIntegrationFilesThread = new Thread(mIntegrationFilesRunnable);
            mIntegrationFilesThread.start();
        }
    }

    /**
     * Returns false only when the camera preview could not be set up, after reporting that; a
     * voice or unknown type always returns true.
     */
    private boolean setViews(final Context context, final int type, final View icon, final FrameLayout preview) {
        // The camera view or voice recorder of an earlier take is not used again.
        mCameraPreview = null;
        mVoiceRecorder = null;
        if (type == 1) {
            try {
                setPreview(context, preview);
                preview.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                stopRec(false, INVALID_TYPE_PREPARE, true);
                invalidRecordingNotify(INVALID_TYPE_PREPARE);
                return false;
            }
        } else if (type == 2) {
            mVoiceRecorder = new VoiceRecorder();
        }

        mIconView = icon;
        return true;
    }

    /**
     * The touch listener is attached and the frame placed in the top-right corner before the
     * camera view is created inside it; mRecordingCameraListener gives that view its size and file
     * path and takes its errors.
     */
    private void setPreview(final Context context, final FrameLayout preview) throws Exception {
        MovingListener preview_listener = new MovingListener(context);
        preview.setOnTouchListener(preview_listener);

        setCameraFrameInitialPosition(preview, preview_listener);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mCameraPreview = EditRecordCameraView.setCameraPreview(preview, mRecordingCameraListener);
        } else {
            mCameraPreview = EditRecordCamera2View.setCameraPreview(preview, mRecordingCameraListener);
        }
        preview.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the frame in the parent's top-right corner, inside its padding plus the drag margin,
     * and sets the right and bottom margins to the rest so the frame keeps its size. Example:
     * parent 1080 wide, no padding, margin 4, frame 270 wide gives left 806 and right margin 4.
     */
    private void setCameraFrameInitialPosition(View preview, MovingListener preview_listener) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) preview.getLayoutParams();
        View veiwGroup = (View) preview.getParent();

        final int margin = preview_listener.getMargin();
        final int top = veiwGroup.getPaddingTop() + margin;
        final int left = veiwGroup.getWidth() - veiwGroup.getPaddingRight() - margin - lp.width;

        lp.setMargins(
                left,
                top,
                veiwGroup.getWidth() - lp.width - left,
                veiwGroup.getHeight() - lp.height - top
        );
        veiwGroup.requestLayout();
    }

    /**
     * Starts or resumes whichever recorder prepare made; with neither, or on an exception, the
     * take is discarded and a start error is posted.
     */
    private void startRecInternal() {
        try {
            if (mCameraPreview != null) {
                mCameraPreview.startRec();
            } else if (mVoiceRecorder != null) {
                mVoiceRecorder.startRec();
            } else {
                stopRec(false, STATE_RECORDING, true);
                invalidRecordingNotify(INVALID_TYPE_REC_START);
            }
        } catch (Exception e) {
            stopRec(false, STATE_RECORDING, true);
            invalidRecordingNotify(INVALID_TYPE_REC_START);
        }
    }

    /**
     * The voice recorder is handed the path of the segment after the pause, while the camera view
     * gets no path here. A missing recorder or an exception discards the take and posts a pause
     * error.
     */
    private void pauseRecInternal() {
        try {
            if (mCameraPreview != null) {
                mCameraPreview.pauseRec();
            } else if (mVoiceRecorder != null) {
                mVoiceRecorder.pauseRec(getFilePath(mVoiceFilePath, mNumber));
            } else {
                stopRec(false, STATE_PAUSING, true);
                invalidRecordingNotify(INVALID_TYPE_REC_PAUSE);
            }
        } catch (Exception e) {
            stopRec(false, STATE_PAUSING, true);
            invalidRecordingNotify(INVALID_TYPE_REC_PAUSE);
        }
    }

    /**
     * Returns false only when the active recorder reports a failed stop, and true with no
     * recorder. The crash handler also calls it, and it takes no lock apart from
     * stopRecAnimation's.
     */
    private boolean stopRecInternal() {
        stopRecAnimation();
        boolean isEnable = true;
        if (mCameraPreview != null) {
            isEnable = mCameraPreview.stopRec();
        } else if (mVoiceRecorder != null) {
            isEnable = mVoiceRecorder.stopRec();
        }
        return isEnable;
    }

    /**
     * VISIBLE starts the blink timer and any other value stops it; the visibility itself is
     * applied later on the handler's thread, not during this call.
     */
    private void setIconVisible(final int visible) {
        if (mIconView != null) {
            try {
                if (visible == View.VISIBLE) {
                    startRecAnimation();
                } else {
                    stopRecAnimation();
                }

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mIconView.setVisibility(visible);
                    }
                });
            } catch (Exception e) {
                stopRecAnimation();
            }
        } else {
            stopRecAnimation();
        }
    }

    /**
     * Facecam wins when both paths are set; null when neither is, so the merge loop skips every
     * number and the delete loop passes null.
     */
    private String getRecordFilePath(final int number) {
        String path = null;
        if (!TextUtils.isEmpty(mFacecamFilePath)) {
            path = getFilePath(mFacecamFilePath, number);
        } else if (!TextUtils.isEmpty(mVoiceFilePath)) {
            path = getFilePath(mVoiceFilePath, number);
        }
        return path;
    }

    private String getOriginalFilePath() {
        String path = null;
        if (!TextUtils.isEmpty(mFacecamFilePath)) {
            path = mFacecamFilePath;
        } else if (!TextUtils.isEmpty(mVoiceFilePath)) {
            path = mVoiceFilePath;
        }
        return path;
    }

    /**
     * Inserts "-number" before the dot of the file name, e.g. "/d/rec.mp4" with 2 gives
     * "/d/rec-2.mp4". Every dot in the name gets the number, and a path whose only slash is at
     * index 0 is handled as a plain name.
     */
    private static String getFilePath(String path, final int number) {
        if (path.lastIndexOf("/") > 0) {
            File file = new File(path);
            String directory = file.getParent();
            String name = file.getName();
            path = directory + "/" + name.replace(".", "-" + number + ".");
        } else {
            path = path.replace(".", "-" + number + ".");
        }
        return path;
    }

    /**
     * Synchronized so cancelling the old timer and storing the new one happen together, since the
     * caller's thread and the handler's thread both reach this field.
     */
    private synchronized void startRecAnimation() {
        if (mRecNoticeAnimationTimer != null) {
            mRecNoticeAnimationTimer.cancel();
        }
        mRecNoticeAnimationTimer = new Timer();
        // Toggles the icon once a second after a one-second delay. Any earlier timer is cancelled
        // first. A timer task can be scheduled only once, so each timer gets a new one.
        mRecNoticeAnimationTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                mRecNoticeAnimationTimerTask.run();
            }
        }, 1000, 1000);
    }

    private synchronized void stopRecAnimation() {
        if (mRecNoticeAnimationTimer != null) {
            mRecNoticeAnimationTimer.cancel();
            mRecNoticeAnimationTimer = null;
        }
    }

    /**
     * Strips every "-0" from the path to get the take's path; it is called only for segment 0.
     * Returns File.renameTo's result, false when the rename fails.
     */
    private static boolean renameToOrigin(String path) {
        String destPath = path.replace("-0", "");
        File file = new File(path);
        File dist = new File(destPath);
        return file.renameTo(dist);
    }

    /**
     * Blinks by flipping between VISIBLE and INVISIBLE, keeping the current phase in the view's
     * tag; a null tag starts the cycle at invisible, and a non-Boolean tag leaves the view
     * unchanged.
     */
    private void switchRecIcon() {
        Object object = mIconView.getTag();

        if (object == null) {
            mIconView.setVisibility(View.INVISIBLE);
            mIconView.setTag(false);
        } else if (object instanceof Boolean) {
            if ((Boolean) object) {
                mIconView.setVisibility(View.INVISIBLE);
                mIconView.setTag(false);
            } else {
                mIconView.setVisibility(View.VISIBLE);
                mIconView.setTag(true);
            }
            mIconView.invalidate();
        }
    }

    /**
     * Preview size given to the camera view: a quarter of the display's shorter side, e.g. 270
     * pixels on a 1080 by 1920 screen.
     */
    private int getCameraPreviewSize(final Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int size = 0;
        if (dm.widthPixels <= dm.heightPixels) {
            size = dm.widthPixels / 4;
        } else {
            size = dm.heightPixels / 4;
        }
        return size;
    }

    /**
     * Path of the current segment, asked for by the camera view through mRecordingCameraListener.
     */
    private String getRecordFilePath() {
        return getRecordFilePath(mNumber);
    }

    /**
     * Empties the camera's parent frame and hides it, dropping the camera view; a voice take has
     * no frame, so only the icon is hidden.
     */
    private void removeFrames() {
        setIconVisible(View.GONE);
        if (mCameraPreview != null) {
            FrameLayout preview = (FrameLayout) mCameraPreview.getParent();
            if (preview != null) {
                preview.removeAllViews();
                preview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * At most one error notice is pending; a new one removes the previous before posting.
     */
    private Runnable mInvalidRecordingNotifyRunnable = null;

    private synchronized void invalidRecordingNotify(final int type) {
        if (mInvalidRecordingNotifyRunnable != null) {
            mHandler.removeCallbacks(mInvalidRecordingNotifyRunnable);
        }
        mInvalidRecordingNotifyRunnable = new InvalidRecordingNotifyRunnable(type);
        mHandler.post(mInvalidRecordingNotifyRunnable);
    }

    private Runnable mOnPreparedRunnable = new Runnable() {

        @Override
        public void run() {
            if (mListener != null) {
                mListener.onPrepared();
            }
        }
    };

    /**
     * Removing before posting keeps at most one onPrepared queued, however often preparation
     * reports.
     */
    private synchronized void recorderPrepared() {
        mHandler.removeCallbacks(mOnPreparedRunnable);
        mHandler.post(mOnPreparedRunnable);
    }

    private Runnable mOnStoppedRunnable = null;

    /**
     * A newer stop result replaces one not yet delivered, so the listener sees only the latest.
     */
    private synchronized void recordingStopped(final boolean success, final int stoppedState) {
        if (mOnStoppedRunnable != null) {
            mHandler.removeCallbacks(mOnStoppedRunnable);
        }
        mOnStoppedRunnable = new OnStoppedRunnable(success, stoppedState);
        mHandler.post(mOnStoppedRunnable);
    }

    /**
     * Hands the camera view its preview size and segment path, and turns its errors into a discard
     * plus a prepare error.
     */
    private RecordCameraViewBase.RecordingCameraListener mRecordingCameraListener = new RecordCameraViewBase.RecordingCameraListener() {

        @Override
        public int getPreviewSize(final Context context) {
            return getCameraPreviewSize(context);
        }

        @Override
        public String getFilePath() {
            return getRecordFilePath();
        }

        @Override
        public void onError() {
            stopRec(false, INVALID_TYPE_PREPARE, true);
            invalidRecordingNotify(INVALID_TYPE_PREPARE);
        }
    };

    /**
     * Carries the error code to the handler's thread.
     */
    private class InvalidRecordingNotifyRunnable implements Runnable {

        private int mType;

        public InvalidRecordingNotifyRunnable(final int type) {
            mType = type;
        }

        @Override
        public void run() {
            if (mListener != null) {
                mListener.invalidRecordingNotify(mType);
            }
        }
    }

    private class OnStoppedRunnable implements Runnable {

        private boolean mSuccess;
        private int mStoppedState;

        public OnStoppedRunnable(final boolean success, final int stoppedState) {
            mSuccess = success;
            mStoppedState = stoppedState;
        }

        /**
         * The paths are read when this runs, not when it was posted; clearing the field afterwards
         * marks no stop result as pending.
         */
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onStopped(mSuccess, mStoppedState, mFacecamFilePath, mVoiceFilePath);
            }
            synchronized (EditRecorder.this) {
                mOnStoppedRunnable = null;
            }
        }
    }

    /**
     * Lets the user drag the camera frame inside its parent by shifting its margins by the
     * finger's movement.
     */
    private static class MovingListener implements View.OnTouchListener {
        private int mOldx = 0;
        private int mOldy = 0;
        private int mMargin = 0;

        public MovingListener(final Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // 2 dp in pixels, e.g. 4 on a density-2 screen; kept between the frame and the
            // parent's padding.
            mMargin = (int) (2.0f * dm.density);
        }

        public int getMargin() {
            return mMargin;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int topLimit = 0, leftLimit = 0, rightLimit = 0, bottomLimit = 0;
            int top = 0, left = 0;
            int width = 0, height = 0;

            int action = event.getAction();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            // Only moves shift the frame; every other action just records the position, so a new
            // touch starts from where the finger went down.
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    View viewGroup = (View) v.getParent();

                    topLimit = viewGroup.getPaddingTop() + mMargin;
                    leftLimit = viewGroup.getPaddingLeft() + mMargin;
                    bottomLimit = viewGroup.getHeight() - viewGroup.getPaddingBottom() - mMargin;
                    rightLimit = viewGroup.getWidth() - viewGroup.getPaddingRight() - mMargin;

                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    width = lp.width;
                    height = lp.height;

                    // The frame moves by the change in raw screen position since the last event,
                    // then is clamped to the limits. Example: right limit 1076 and width 270 make
                    // 806 the largest left margin.
                    left = lp.leftMargin + (x - mOldx);
                    if (left < leftLimit) {
                        left = leftLimit;
                    } else if (left + width >= rightLimit) {
                        left = rightLimit - width;
                    }

                    top = lp.topMargin + (y - mOldy);
                    if (top < topLimit) {
                        top = topLimit;
                    } else if (top + height >= bottomLimit) {
                        top = bottomLimit - height;
                    }

                    // Right and bottom margins take the rest of the parent so the frame keeps its
                    // width and height.
                    lp.setMargins(left, top, viewGroup.getWidth() - width - left, viewGroup.getHeight() - height - top);
                    viewGroup.requestLayout();

                    mOldx = x;
                    mOldy = y;
                    break;
                default:
                    mOldx = x;
                    mOldy = y;
                    break;
            }
            // Every event is consumed, so the whole gesture stays with the frame.
            return true;
        }
    }
}

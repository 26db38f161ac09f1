/*
 * Starts and stops a recording for an activity in one of three ways chosen by type. Type 1 puts a
 * draggable, white-framed camera preview panel over the activity and records through that view,
 * type 2 records microphone audio with VoiceRecorder, and any other type starts CoreUtils capture
 * with no output path. startRec reads the immersive state, picks the output path, builds the
 * window panels in setViews, shows the REC icon with its blink timer and then starts recording.
 * stopRec stops whichever recorder is set, removes the panels and, when stopping succeeded and
 * createFlag is set, stores the output path in preferences under the type saved there. Start
 * failures reach the caller only through PlayingRecorderListener.invalidRecordingNotify.
 */
package jp.co.dalrizo.openrec.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.UploadFileUtils;

/**
 * プレイング動画/ボイスの録画依頼を受けるためのクラス
 */
public class PlayingRecorder {

    /**
     * Set on each startRec; while it is null, recording errors are not reported anywhere.
     */
    private PlayingRecorderListener mListener = null;

    /**
     * Image inside the icon panel, set by createRecIconFrame; the blink and visibility code act on
     * it only while it is non-null.
     */
    private ImageView mRecIconView = null;
    /**
     * After setViews at most one of these two is non-null, and that decides in startRecInternal
     * and stopRecInternal whether the camera view, the voice recorder or CoreUtils capture is
     * used.
     */
    private RecordCameraViewBase mCameraPreview = null;
    private VoiceRecorder mVoiceRecorder = null;

    /**
     * Non-null only while the icon blinks; startRecAnimation and stopRecAnimation keep at most one
     * timer alive.
     */
    private Timer mRecNoticeAnimationTimer = null;

    private Handler mHandler; // Viewの操作をメインスレッドで行うためのHandler

    /**
     * When true, panel positions and drag limits use the full display size from getRealMetrics
     * instead of the app area.
     */
    private boolean mOnImmersive = false;

    /**
     * Panels added to the activity's WindowManager; removeFrames takes down those that are
     * non-null and clears both.
     */
    private View mRecIconFrame = null;
    private View mCameraFrame = null;

    /**
     * Null for types other than 1 and 2; the camera view reads it back through
     * mRecordingCameraListener.getFilePath.
     */
    protected String mOutputFilePath = null;

    /**
     * The default handler in effect when this recorder is built, which crashes are handed on to.
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread
            .getDefaultUncaughtExceptionHandler();
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    public PlayingRecorder() {

        // Replaces the process-wide default handler. The previous one is kept, so a crash first
        // stops recording and then passes on to it; release() puts it back.
        mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                stopRecInternal();
                mDefaultHandler.uncaughtException(thread, ex);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);

        // Bound to the looper of the thread that builds the recorder, so the constructor must run
        // on a thread with a Looper; posted icon changes run on that thread.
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

    public void startRec(Activity activity, int type, int position, boolean enableIcon, int iconPosition, PlayingRecorderListener listener) {
        // Below KitKat these flags do not exist and mOnImmersive keeps its earlier value, false on
        // a new recorder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            int immersiveModeFlag = flags & (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // True when either immersive flag or both are set, that is whenever the masked value
            // is non-zero; for example flags holding only IMMERSIVE_STICKY give true.
            mOnImmersive = (immersiveModeFlag == View.SYSTEM_UI_FLAG_IMMERSIVE)
                            || (immersiveModeFlag == View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                            || (immersiveModeFlag == (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        }

        mListener = listener;

        // Type 1 gets the face-camera path and type 2 the voice path; any other type records with
        // no output file.
        switch (type) {
            case 1:
                mOutputFilePath = UploadFileUtils.getPlayingFacecamOutputFilePath(activity);
                break;
            case 2:
                mOutputFilePath = UploadFileUtils.getPlayingVoiceOutputFilePath(activity);
                break;
            default:
                mOutputFilePath = null;
                break;
        }

        // setViews returns false only when the camera preview could not be set up; the listener
        // has then already been told, and nothing is started or shown.
        if (setViews(activity, type, position, enableIcon, iconPosition)) {
            // RECアイコンON
            setIconVisible(View.VISIBLE);
            // 録画開始
            startRecInternal();
        }
    }

    public void stopRec(Activity activity, boolean createFlag) {

        // A failed stop from the camera view or voice recorder keeps the path from being saved
        // even when the caller asked for it.
        if (!stopRecInternal()) {
            createFlag = false;
        }

        // Panels are removed whether or not the stop succeeded.
        removeFrames(activity);

        if (createFlag) {
            Context context = activity;
            // The type is read back from preferences rather than taken from startRec; for a type
            // other than 1 or 2 nothing is stored.
            int type = PreferencesUtils.getPlayingRecType(context);
            switch (type) {
                case 1:
                    PreferencesUtils.setPlayingFacecamMoviePath(context, mOutputFilePath);
                    break;
                case 2:
                    PreferencesUtils.setPlayingVoicePath(context, mOutputFilePath);
                    break;
            }
        }
    }

    /**
     * プレイング動画/ボイス用に用意したViewの背景/アイコン用のFrameをセットする
     *
     * @param context コンテキスト
     * @param iconSize アイコンのサイズ
     * @return アイコンサイズのView
     */
    private View createRecIconFrame(Context context, int iconSize) {
        // Transparent so that only the icon image shows in its panel window.
        final FrameLayout recIconView = new FrameLayout(context);
        int backgroundColor = context.getResources().getColor(android.R.color.transparent);
        recIconView.setBackgroundColor(backgroundColor);

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.openrec_icon_gamescreen_rec_on01);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize);
        recIconView.addView(iconView, params);

        // Kept so the blink timer can swap this image.
        mRecIconView = iconView;
        return recIconView;
    }

    /**
     * プレイング動画/ボイス用に用意したViewの背景/カメラプレビュー用のFrameをセットする
     *
     * @param context コンテキスト
     * @return カメラプレビュー用ののView
     */
    private View createCameraPreviewFrame(Context context, View.OnTouchListener listener) {
        FrameLayout cameraPreviewFrame = new FrameLayout(context);

        // 白枠のパディング(枠太)
        int padding = (int) context.getResources().getDimension(R.dimen.openrec_face_camera_padding_size);
        cameraPreviewFrame.setPadding(padding, padding, padding, padding);

        // 白枠の背景
        int roundCornersBackground = context.getResources().getColor(android.R.color.white);
        cameraPreviewFrame.setBackgroundColor(roundCornersBackground);

        // Touches on the frame drag the whole panel window through MovingListener.
        cameraPreviewFrame.setOnTouchListener(listener);

        // Below Lollipop the preview comes from PlayingRecordCameraView, otherwise from
        // PlayingRecordCamera2View; either gets mRecordingCameraListener for its size, file path
        // and error reports, and the returned view is what startRecInternal and stopRecInternal
        // drive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mCameraPreview = PlayingRecordCameraView.setCameraPreview(cameraPreviewFrame, mRecordingCameraListener);
        } else {
            mCameraPreview = PlayingRecordCamera2View.setCameraPreview(cameraPreviewFrame, mRecordingCameraListener);
        }
        return cameraPreviewFrame;
    }

    /**
     * プレイング動画/ボイス用に録画を開始する
     */
    private void startRecInternal() {
        try {
            // The camera view wins over the voice recorder, and CoreUtils capture is used only
            // when neither exists.
            if (mCameraPreview != null) {
                mCameraPreview.startRec();
            } else {
                if (mVoiceRecorder != null) {
                    mVoiceRecorder.startRec(mOutputFilePath);
                } else {
                    CoreUtils.startCaptureInternal();
                }
            }
        } catch (Exception e) {
            // Any exception while starting becomes one listener call; the panels stay on screen
            // until stopRec removes them.
            invalidRecordingNotify();
        }
    }

    /**
     * プレイング動画/ボイス用に録画を停止する
     * @return 停止に成功したかどうか
     */
    private boolean stopRecInternal() {

        // Blinking is stopped before the recorder, so the timer schedules no further icon swaps.
        stopRecAnimation();

        // Stays true when there is neither a camera view nor a voice recorder, as with CoreUtils
        // capture, since nothing is stopped here then.
        boolean recordResult = true;

        if (mCameraPreview != null) {
            recordResult = mCameraPreview.stopRec();
        } else {
            if (mVoiceRecorder != null) {
                recordResult = mVoiceRecorder.stopRec();
            }
        }

        return recordResult;
    }

    private void invalidRecordingNotify() {
        if (mListener != null) {
            mListener.invalidRecordingNotify();
        }
    }

    // 内部静的クラス
    private static class MovingListener implements View.OnTouchListener {

        /**
         * Drag bounds in screen pixels, a 2 dp margin inside the display edges, computed once when
         * the listener is made.
         */
        private int mLeftLimit;
        private int mRightLimit;

        private int mTopLimit;
        private int mBottomLimit;

        /**
         * Raw screen position of the last event, so each move adds only the delta since then.
         */
        private int mOldx = 0;
        private int mOldy = 0;

        public MovingListener(Context context, boolean onImmersive) {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics =  new DisplayMetrics();
            if (onImmersive) {
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
            } else {
                windowManager.getDefaultDisplay().getMetrics(metrics);
            }

            // For example density 2.0 on a 1080×1920 display gives left and top 4, right 1076 and
            // bottom 1916.
            mTopLimit = (int)(2f * metrics.density);
            mLeftLimit = mTopLimit;
            mBottomLimit = metrics.heightPixels - mLeftLimit;
            mRightLimit = metrics.widthPixels - mLeftLimit;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            int action = event.getAction();

            // Raw screen coordinates are used because the view moves under the finger, which would
            // shift view-relative ones.
            int tx = (int)event.getRawX();
            int ty = (int)event.getRawY();

            // Down, up and other actions only record the pointer, so a new drag starts from where
            // the finger touched instead of jumping.
            if (action != MotionEvent.ACTION_MOVE) {
                mOldx = tx;
                mOldy = ty;
            } else {
                int x = 0;
                int y = 0;
                int w = view.getWidth();
                int h = view.getHeight();

                // レイアウトの修正
                WindowManager.LayoutParams param = (WindowManager.LayoutParams)view.getLayoutParams();
                x = param.x;
                y = param.y;

                // The panel moves by the finger delta and is clamped inside the limits; for
                // example x 880 with width 200 and right limit 1076 meets 880+200 ≥ 1076 and
                // becomes 876.
                x += tx - mOldx;
                if (x < mLeftLimit) {
                    x = mLeftLimit;
                } else if (x+w >= mRightLimit) {
                    x = mRightLimit-w;
                }

                y += ty - mOldy;
                if (y < mTopLimit) {
                    y = mTopLimit;
                } else if (y+h >= mBottomLimit) {
                    y = mBottomLimit-h;
                }

                param.x = x;
                param.y = y;

                WindowManager windowManager = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
                // The panel is a WindowManager window, so it is moved by updating its layout
                // params rather than the view's own position.
                windowManager.updateViewLayout(view, param);

                mOldx = tx;
                mOldy = ty;
            }

            // Every event is consumed so the frame keeps receiving the move events of the drag.
            return true;
        }
    }

    /**
     * The timer is started or stopped on the calling thread, while the visibility change itself is
     * posted to mHandler's thread; a failure, or no icon at all, just stops the blinking.
     */
    private void setIconVisible(final int visible) {
        if (mRecIconView != null) {
            // 録画アニメーション開始・停止
            try {
                if (visible == View.VISIBLE) {
                    startRecAnimation();
                } else {
                    stopRecAnimation();
                }

                // 表示・非表示
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setRecIconVisibility(visible);
                    }
                });
            } catch(Exception e) {
                stopRecAnimation();
            }
        } else {
            stopRecAnimation();
        }
    }

    /**
     * 録画アイコンのvisibilityを設定する
     *
     * @param visible
     */
    private void setRecIconVisibility(int visible) {
        mRecIconView.setVisibility(visible);
    }

    /**
     * 録画アイコンのvisibilityを返す
     *
     * @return アイコンの表示状態
     */
    private int getRecIconVisibility() {
        return mRecIconView.getVisibility();
    }

    /**
     * 録画アイコンが有効かどうか
     *
     * @return Viewの有効/無効
     */
    private boolean isEnableRecIcon() {
        if (mRecIconView == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The tag records whether the REC image is shown; a null tag counts as shown, since the panel
     * starts with that image, so the first tick blanks it and the next restores it. A tag of any
     * other type changes nothing.
     */
    private void switchRecIcon() {
        Object tag = mRecIconView.getTag();
        if (tag == null) {
            // A transparent color resource is set as the image, blanking the icon without changing
            // its size or visibility.
            mRecIconView.setImageResource(android.R.color.transparent);
            mRecIconView.setTag(Boolean.FALSE);
        } else if (tag instanceof Boolean) {
            if ((Boolean)tag) {
                mRecIconView.setImageResource(android.R.color.transparent);
                mRecIconView.setTag(Boolean.FALSE);
            } else {
                mRecIconView.setImageResource(R.drawable.openrec_icon_gamescreen_rec_on01);
                mRecIconView.setTag(Boolean.TRUE);
            }
            mRecIconView.invalidate();
        }
    }

    /**
     * 録画アイコンパタパタアニメーションの開始
     */
    private void startRecAnimation() {
        // First toggle after 1 s, then every 1 s. The timer thread only posts; the view is touched
        // on the Handler's thread, and toggling stops itself once the icon is GONE. Any earlier
        // timer is cancelled first.
        stopRecAnimation();
        mRecNoticeAnimationTimer = new Timer();
        mRecNoticeAnimationTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on mHandler's thread; a GONE icon ends the
                                        // blinking, any other state swaps the image.
                                        if (isEnableRecIcon()) {
                                            try {
                                                if (getRecIconVisibility() == View.GONE) {
                                                    stopRecAnimation();
                                                } else {
                                                    switchRecIcon();
                                                }
                                            } catch (Exception e) {
                                                stopRecAnimation();
                                            }
                                        }
                                    }
                                }
                        );
                    }
                }, 1000, 1000);
    }

    /**
     * 録画アイコンパタパタアニメーションの停止
     */
    private void stopRecAnimation(){
        if (mRecNoticeAnimationTimer != null) {
            mRecNoticeAnimationTimer.cancel();
            mRecNoticeAnimationTimer = null;
        }
    }

    /**
     * A quarter of the shorter screen side, e.g. 270 px on a 1080×1920 display, used both for the
     * preview size and for its placement.
     */
    private int getCameraPreviewSize(Context context) {
        Resources r = context.getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();

        if (displayMetrics.widthPixels <= displayMetrics.heightPixels) {
            return displayMetrics.widthPixels/4;
        } else {
            return displayMetrics.heightPixels/4;
        }
    }

    /**
     * Lets the camera view ask this recorder for the preview size and output path, and report
     * errors, which go to the same listener call as start failures.
     */
    private RecordCameraViewBase.RecordingCameraListener mRecordingCameraListener = new RecordCameraViewBase.RecordingCameraListener() {

        @Override
        public int getPreviewSize(Context context) {
            return PlayingRecorder.this.getCameraPreviewSize(context);
        }

        @Override
        public String getFilePath() {
            return PlayingRecorder.this.getRecordFilePath();
        }

        @Override
        public void onError() {
            PlayingRecorder.this.invalidRecordingNotify();
        }
    };

    private String getRecordFilePath() {
        return mOutputFilePath;
    }

    private boolean setViews(Activity activity, int type, int position, boolean enableIcon, int iconPosition) {

        // Earlier panels are taken down first so repeated startRec calls do not stack windows.
        removeFrames(activity);
        // The camera view or voice recorder of an earlier run is not used again.
        mCameraPreview = null;
        mVoiceRecorder = null;

        // Only type 1 gets a preview and only type 2 a voice recorder; the icon is added for any
        // type when enableIcon is set.
        if (type == 1) {
            try {
                setPreview(activity, position);
            } catch (Exception e) {
                invalidRecordingNotify();
                return false;
            }
        } else if (type == 2) {
            mVoiceRecorder = new VoiceRecorder();
        }
        if (enableIcon) {
            setRecIcon(activity, iconPosition);
        }
        return true;
    }

    /**
     * Adds the REC icon as a panel window over the activity; the flags keep it unfocusable and let
     * touches outside it reach the activity.
     */
    private void setRecIcon(Activity activity, int iconPosition) {

        // Viewの初期設定
        WindowManager.LayoutParams viewParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // 20 dp, e.g. 60 px at density 3.
        int iconSize = getRecIconSize(activity);

        // 座標を初期化 左上基準
        viewParams.y = getTopPosition(activity, iconPosition, iconSize, mOnImmersive);
        // Unlike the preview, the icon goes to the right unless LEFT or CENTER_HORIZONTAL is asked
        // for.
        viewParams.x = getRecIconLeftPosition(activity, iconPosition, iconSize, mOnImmersive);
        viewParams.gravity = (Gravity.TOP | Gravity.LEFT);

        // 配置
        View recIconFrame = createRecIconFrame(activity, iconSize);
        mRecIconFrame = recIconFrame;
        WindowManager windowManager = activity.getWindowManager();
        windowManager.addView(recIconFrame, viewParams);
    }

    /**
     * カメラプレビューを画面上に表示する
     * @param activity 対象のアクティビティ
     * @param position 配置先
     */
    private void setPreview(Activity activity, int position) throws Exception {

        // Viewの初期設定
        WindowManager.LayoutParams cameraViewParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        int previewSize = getCameraPreviewSize(activity);

        // 座標を初期化 左上基準
        cameraViewParams.y = getTopPosition(activity, position, previewSize, mOnImmersive);
        cameraViewParams.x =  getPreviewLeftPosition(activity, position, previewSize, mOnImmersive);
        cameraViewParams.gravity = (Gravity.TOP | Gravity.LEFT);

        // Drag limits use the same choice of display metrics as the initial placement.
        MovingListener listener = new MovingListener(activity, mOnImmersive);

        // 配置
        View cameraFrame = createCameraPreviewFrame(activity, listener);
        WindowManager windowManager = activity.getWindowManager();
        windowManager.addView(cameraFrame, cameraViewParams);
        // Kept only once it is on the screen, so removeFrames takes down no window that never was.
        mCameraFrame = cameraFrame;
    }

    /**
     * Both fields are cleared even when nothing was on screen, so a second call removes nothing.
     */
    private void removeFrames(Activity activity) {

        WindowManager windowManager = activity.getWindowManager();

        if (mCameraFrame != null) {
            windowManager.removeView(mCameraFrame);
        }
        mCameraFrame = null;

        if (mRecIconFrame != null) {
            windowManager.removeView(mRecIconFrame);
        }
        mRecIconFrame = null;
    }

    /**
     * アイコンのサイズを返す.
     *
     * @param context
     *            コンテキスト
     * @return アイコンのサイズ
     */
    private static int getRecIconSize(Context context) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        int size = (int) (20 * metrics.density);

        return size;
    }

    /**
     * Reads the vertical gravity bits (mask 0xf0): BOTTOM places the item 10 dp above the bottom
     * edge, CENTER_VERTICAL centers it, and anything else puts it 10 dp below the top. For example
     * height 1920, density 2 and size 270 give 1630 for BOTTOM and 825 for CENTER_VERTICAL.
     */
    private static int getTopPosition(Context context, int position, int size, boolean onImmersive) {

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();

        if (onImmersive) {
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }

        int y;
        int offset = (int) (10 * displayMetrics.density);

        if ((position & 0xf0) == Gravity.BOTTOM) {
            y = displayMetrics.heightPixels - offset - size;
        } else if ((position & 0xf0) == Gravity.CENTER_VERTICAL) {
            y = (displayMetrics.heightPixels - size) / 2;
        } else {
            y = offset;
        }

        return y;
    }

    /**
     * Reads the horizontal bits (mask 0xf): LEFT puts the icon 10 dp from the left,
     * CENTER_HORIZONTAL centers it, and anything else, including no bits, puts it 10 dp from the
     * right edge.
     */
    private static int getRecIconLeftPosition(Context context, int position, int size, boolean onImmersive) {

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();

        if (onImmersive) {
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }

        int x;
        int offset = (int) (10 * displayMetrics.density);

        if ((position & 0xf) == Gravity.LEFT) {
            x = offset;
        } else if ((position & 0xf) == Gravity.CENTER_HORIZONTAL) {
            x = (displayMetrics.widthPixels - size) / 2;
        } else {
            x = displayMetrics.widthPixels - offset - size;
        }

        return x;
    }

    /**
     * Same layout with the other default: RIGHT goes 10 dp from the right edge, CENTER_HORIZONTAL
     * centers, anything else 10 dp from the left; e.g. width 1080, density 2 and size 270 give 790
     * for RIGHT.
     */
    private static int getPreviewLeftPosition(Context context, int position, int size, boolean onImmersive) {

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();

        if (onImmersive) {
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }

        int x;
        int offset = (int) (10 * displayMetrics.density);

        if ((position & 0xf) == Gravity.RIGHT) {
            x = displayMetrics.widthPixels - offset - size;
        } else if ((position & 0xf) == Gravity.CENTER_HORIZONTAL) {
            x = (displayMetrics.widthPixels - size) / 2;
        } else {
            x = offset;
        }

        return x;
    }

    /**
     * Implemented by the caller of startRec to learn that recording could not start or that the
     * camera view reported an error.
     */
    public interface PlayingRecorderListener {
        public void invalidRecordingNotify();
    }
}

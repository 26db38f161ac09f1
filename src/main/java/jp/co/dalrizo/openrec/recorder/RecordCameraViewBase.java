/*
 * Base for TextureView camera previews that record to a file: subclasses implement startRec and
 * stopRec and may override prepareRec and pauseRec, which do nothing here. They get the preview
 * size and output path from the RecordingCameraListener given at construction, falling back to 0
 * and an empty path without one. Prepared and error results go to a RecordPreparedListener on a
 * new thread, with at most one such thread pending at a time. Each view also installs a
 * process-wide crash handler that stops recording before passing the crash on.
 */
package jp.co.dalrizo.openrec.recorder;

import android.content.Context;
import android.os.Handler;
import android.view.TextureView;

public abstract class RecordCameraViewBase extends TextureView {

    /**
     * Shared encoder settings for subclasses: 512,000 bps video at 30 fps and 65,536 bps audio
     * sampled at 22,050 Hz.
     */
    protected static final int VIDEO_BIT_RATE = 512 * 1000;
    protected static final int VIDEO_FRAME_RATE = 30;
    protected static final int AUDIO_BIT_RATE = 64 * 1024;
    protected static final int AUDIO_SAMPLING_RATE = 22050;

    protected Handler mHandler = null;

    protected RecordingCameraListener mListener;

    private static final int SEND_TYPE_PREPARED = 0;
    private static final int SEND_TYPE_ERROR = 1;

    private SendListenerThread mSendThread = null;

    private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread
            .getDefaultUncaughtExceptionHandler();
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    protected RecordCameraViewBase(Context context, RecordingCameraListener listener) {
        super(context);

        // Bound to the looper of the thread that creates the view.
        mHandler = new Handler();

        mListener = listener;

        // クラッシュ時に録画を停止してから既定のハンドラへ渡す
        mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                stopRec();
                mDefaultHandler.uncaughtException(thread, ex);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
    }

    /**
     * A view taken off the screen records no more, so the handler it replaced is the default
     * again, unless another has been installed over this view's since.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Thread.getDefaultUncaughtExceptionHandler() == mUncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
        }
    }

    protected int getPreviewSize(Context context) {
        int size = 0;

        if (mListener != null) {
            size = mListener.getPreviewSize(context);
        }

        return size;
    }

    protected String getFilePath() {
        String path = "";

        if (mListener != null) {
            path = mListener.getFilePath();
        }

        return path;
    }

    public abstract void startRec() throws Exception;

    public void prepareRec(RecordPreparedListener listener) {
    }

    public void pauseRec() {
    }

    public abstract boolean stopRec();

    /**
     * Dropped while an earlier send thread is still pending or when listener is null; the slot is
     * freed by clearSendThread once the callback returns.
     */
    protected synchronized void sendOnPrepared(RecordPreparedListener listener) {
        if (mSendThread == null && listener != null) {
            mSendThread = new SendListenerThread(SEND_TYPE_PREPARED, listener);
            mSendThread.start();
        }
    }

    protected synchronized void sendOnError(RecordPreparedListener listener) {
        if (mSendThread == null && listener != null) {
            mSendThread = new SendListenerThread(SEND_TYPE_ERROR, listener);
            mSendThread.start();
        }
    }

    protected synchronized void clearSendThread() {
        mSendThread = null;
    }

    public interface RecordingCameraListener {
        public int getPreviewSize(Context context);
        public String getFilePath();
        public void onError();
    }

    public interface RecordPreparedListener {
        public void onPrepared();
        public void onError();
    }

    /**
     * Runs the callback on its own thread, not the caller's or the main thread, so view work
     * inside a listener needs its own posting.
     */
    private class SendListenerThread extends Thread {
        private int mType;
        private RecordPreparedListener mListener;

        public SendListenerThread(int type, RecordPreparedListener listener) {
            mType = type;
            mListener = listener;
        }

        @Override
        public void run() {
            if (mType == SEND_TYPE_PREPARED) {
                mListener.onPrepared();
            } else {
                mListener.onError();
            }
            clearSendThread();
        }
    }
}

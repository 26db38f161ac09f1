/*
 * Logs each uncaught exception, then passes it on to the handler that was the default when this
 * one was constructed.
 */
package jp.co.dalrizo.openrec.util;

/**
 * 画面表示中の例外を記録し、元のハンドラへ渡す
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CustomUncaughtExceptionHandler.class.getSimpleName();

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public CustomUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 画面を開くたびに設定されるので、自分自身は包まずに元のハンドラを引き継ぐ
        if (current instanceof CustomUncaughtExceptionHandler) {
            // Example: with default A, a first instance keeps A and is installed; a second
            // instance unwraps the first and also keeps A, so the chain never grows.
            current = ((CustomUncaughtExceptionHandler) current).mDefaultHandler;
        }
        mDefaultHandler = current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.LOGE(TAG, "uncaughtException", ex);
        // With no previous default handler, the exception is only logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}

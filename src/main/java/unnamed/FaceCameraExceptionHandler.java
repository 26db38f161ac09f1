package unnamed;

import android.hardware.Camera;

import jp.co.dalrizo.openrec.FaceCamera;

/**
 * On a crash, releases the face camera so that other apps can open it, then hands the crash to
 * the handler that was the default before.
 */
public final class FaceCameraExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final FaceCamera faceCamera;
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public FaceCameraExceptionHandler(FaceCamera faceCamera) {
        this.faceCamera = faceCamera;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Camera camera = FaceCamera.getCamera(faceCamera);
        if (camera != null) {
            camera.release();
            FaceCamera.clearCamera(faceCamera, null);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}

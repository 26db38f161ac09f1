package unnamed;

import android.hardware.Camera;

import jp.co.dalrizo.openrec.FaceCamera;

/**
 * On a crash, releases the face camera so that other apps can open it, then hands the crash to
 * the handler that was the default before.
 */
public final class FaceCameraExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final FaceCamera faceCamera;
    private final Thread.UncaughtExceptionHandler previous;

    public FaceCameraExceptionHandler(FaceCamera faceCamera) {
        this.faceCamera = faceCamera;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Each recording makes a face camera, so the handler of an earlier one is replaced, not
        // wrapped.
        if (current instanceof FaceCameraExceptionHandler) {
            current = ((FaceCameraExceptionHandler) current).previous;
        }
        previous = current;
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

package unnamed;

/** Shows the face camera window at the recorder's position (UI thread). */
final class OverlayStartRunnable implements Runnable {

    private final OpenrecRecorder recorder;

    OverlayStartRunnable(OpenrecRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        OpenrecRecorder.showFaceCamera(recorder, recorder.encoder, OpenrecRecorder.toGravity(recorder.faceCamGravity));
    }
}

package unnamed;

/** Ends the one-stream extras (UI thread): the face camera window goes, the microphone is off. */
final class CompositeStopRunnable implements Runnable {

    private final OpenrecRecorder recorder;

    CompositeStopRunnable(OpenrecRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        OpenrecConfig.micRecording = false;
        if (recorder.overlayLayout != null) {
            // Removing the window destroys the camera view's surface, which releases the camera.
            recorder.activity.getWindowManager().removeView(recorder.overlayLayout);
            OpenrecRecorder.clearOverlayLayout(recorder, null);
        }
        OpenrecRecorder.clearFaceCamera(recorder, null);
    }
}

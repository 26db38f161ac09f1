package unnamed;

/**
 * Starts a recording with the face camera (UI thread). In one-stream mode the camera frames and
 * the microphone go into the recording itself.
 */
final class OverlayShowRunnable implements Runnable {

    private final OpenrecRecorder recorder;

    OverlayShowRunnable(OpenrecRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        boolean oneStream = recorder.compositeMode == 2;
        OpenrecRecorder.onRecordingReady(recorder, OpenrecConfig.publish, oneStream);
        if (oneStream) {
            OpenrecConfig.micRecording = true;
            recorder.startAudioThread();
        }
    }
}

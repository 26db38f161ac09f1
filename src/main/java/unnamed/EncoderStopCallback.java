package unnamed;

import jp.co.dalrizo.openrec.TextureMovieEncoder;

/** Tells the game that the recording has stopped, once the encoder has closed its file. */
final class EncoderStopCallback implements TextureMovieEncoder.StopCallback {

    private final OpenrecRecorder recorder;

    EncoderStopCallback(OpenrecRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onStopped(boolean started) {
        OpenrecRecorder.notifyRecordingStopped(recorder, started);
    }
}

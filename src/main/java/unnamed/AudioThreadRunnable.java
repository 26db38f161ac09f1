package unnamed;

import jp.co.dalrizo.openrec.TextureMovieEncoder;

/**
 * Reads the microphone while the state says recording and hands the sound to the recording. The
 * AudioRecord is only stopped, as the recorder uses it again.
 */
final class AudioThreadRunnable implements Runnable {

    private final AudioRecordState state;

    AudioThreadRunnable(AudioRecordState state) {
        this.state = state;
    }

    @Override
    public void run() {
        state.audioRecord.startRecording();
        while (state.recording) {
            int read = state.audioRecord.read(state.buffer, 0, state.buffer.length);
            if (read > 0) {
                TextureMovieEncoder.micAudio(state.buffer, read);
            }
        }
        state.audioRecord.stop();
    }
}

package unnamed;

import android.media.AudioRecord;

/** The microphone capture shared by the recorder and its capture thread. */
final class AudioRecordState {
    AudioRecord audioRecord;
    int sampleRate;
    int bufferSize;
    byte[] buffer;
    volatile boolean recording;
}

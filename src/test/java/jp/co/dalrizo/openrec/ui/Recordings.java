package jp.co.dalrizo.openrec.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jp.soldatra.kaminote.host.Device;
import unnamed.OpenrecRecorder;

/** The recordings the post tests make through the recorder, as the game makes them. */
final class Recordings {

    /** Five frames with their sound; returns the bytes of the file at the record path. */
    static byte[] shortOne(Device device, OpenrecRecorder recorder) throws IOException {
        recorder.startRecordingNow();
        device.settle();
        recorder.resetEncoder(0, 0);
        for (int i = 0; i < 5; i++) {
            recorder.onAudioFrame(new byte[] {1, 2, 3, (byte) i}, 320, 480, 0); // the first gives the size
            recorder.flushEncoder(0, 0, 320, 480);
        }
        recorder.stopRecording();
        device.settle();
        return Files.readAllBytes(new File(recorder.getRecordPath()).toPath());
    }
}

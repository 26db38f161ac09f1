/*
 * Robolectric tests of the SDK's MediaPlayer. Each test writes raw bytes as a track file and plays
 * it on the test Device. They check that the sample-data listener gets the whole track, that the
 * decoder thread ends with the track, and that release waits for a callback still running.
 */
package jp.co.dalrizo.openrec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.soldatra.kaminote.host.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    /**
     * A fresh Device for each test instance gives each test its own app files directory.
     */
    private final Device device = new Device();

    @Test
    public void playingHandsOnTheSoundOfTheTrack() throws Exception {
        byte[] sound = new byte[3000];
        for (int i = 0; i < sound.length; i++) {
            // A repeating pattern of bytes, so lost, doubled or reordered bytes fail the array
            // comparison below.
            sound[i] = (byte) (i * 7);
        }
        File file = new File(device.app().getFilesDir(), "bgm.pcm");
        Files.write(file.toPath(), sound);
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // Holds the running total of frames and the last channel count, since the lambda cannot
        // assign locals.
        int[] frames = new int[2];

        MediaPlayer player = new MediaPlayer();
        player.setOnSampleDataListener((mp, data, position, frameCount, channelCount) -> {
            heard.write(data, 0, data.length);
            frames[0] += frameCount;
            frames[1] = channelCount;
        });
        player.setDataSource(file.getPath());
        player.prepare();
        player.start();
        // Lets the player run before release. The assertions expect that by then the whole track
        // has gone to the listener.
        device.run(300);
        player.release();

        assertArrayEquals(sound, heard.toByteArray());
        // 3000 bytes give 750 frames. With two channels, as checked next, that is 4 bytes per
        // frame, 2 per sample.
        assertEquals(sound.length / 4, frames[0]);
        assertEquals(2, frames[1]);
    }

    /**
     * Writes a silent track of the given byte length and returns a prepared, not yet started,
     * player with the listener attached.
     */
    private MediaPlayer player(int length, MediaPlayer.OnMediaPlayerSampleDataListener listener) throws Exception {
        File file = new File(device.app().getFilesDir(), "bgm.pcm");
        Files.write(file.toPath(), new byte[length]);
        MediaPlayer player = new MediaPlayer();
        player.setOnSampleDataListener(listener);
        player.setDataSource(file.getPath());
        player.prepare();
        return player;
    }

    /**
     * True while any thread has MediaPlayer.run on its stack, which these tests take as the
     * decoder loop still going.
     */
    private static boolean decoding() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(f -> f.getClassName().equals(MediaPlayer.class.getName()) && f.getMethodName().equals("run")));
    }

    @Test
    public void theDecoderEndsWithTheTrack() throws Exception {
        // 48000 bytes of silence. The test only checks that playback and then the decoder stop on
        // their own within 2000.
        MediaPlayer player = player(48000, (mp, data, position, frameCount, channelCount) -> { });
        player.start();
        assertTrue(device.until(() -> !player.isPlaying(), 2000));
        assertTrue(device.until(() -> !decoding(), 2000));
        player.release();
    }

    @Test
    public void releaseWaitsForTheDecoder() throws Exception {
        AtomicBoolean busy = new AtomicBoolean();
        // The callback sleeps so that release is called while it is still inside. The busy flag
        // shows whether release returned before the callback ended.
        MediaPlayer player = player(3000, (mp, data, position, frameCount, channelCount) -> {
            busy.set(true);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            busy.set(false);
        });
        player.start();
        // Waits until a callback has begun, so release really meets a running one.
        assertTrue(device.until(busy::get, 1000));
        player.release();
        // Had release not waited, the flag would still be true here and a decoder frame would
        // still be found.
        assertFalse(busy.get());
        assertFalse(decoding());
    }
}

package jp.co.dalrizo.openrec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import jp.soldatra.kaminote.host.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    private final Device device = new Device();

    @Test
    public void playingHandsOnTheSoundOfTheTrack() throws Exception {
        byte[] sound = new byte[3000];
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) (i * 7);
        }
        File file = new File(device.app().getFilesDir(), "bgm.pcm");
        Files.write(file.toPath(), sound);
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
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
        device.run(300);
        player.release();

        assertArrayEquals(sound, heard.toByteArray());
        assertEquals(sound.length / 4, frames[0]);
        assertEquals(2, frames[1]);
    }
}

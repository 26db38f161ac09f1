package unnamed;

import jp.co.dalrizo.openrec.MediaPlayer;
import jp.co.dalrizo.openrec.TextureMovieEncoder;

/**
 * The size of the game's frames, which the recording takes. 0 until the game has given it.
 */
public final class VideoSize {

    private static final VideoSize instance = new VideoSize();

    private int width = 0;
    private int height = 0;

    private VideoSize() {
    }

    public static VideoSize getInstance() {
        return instance;
    }

    /**
     * The game's sound played through this player goes into the recording, unless the game
     * takes the samples itself with its own listener.
     */
    public static void attach(MediaPlayer player) {
        player.setOnSampleDataListener(new MediaPlayer.OnMediaPlayerSampleDataListener() {
            @Override
            public void onSampleData(MediaPlayer mp, byte[] audioData, long position, int frameCount, int channelCount) {
                TextureMovieEncoder.gameAudio(audioData);
            }
        });
    }

    public synchronized void setWidth(int width) {
        this.width = width;
    }

    public synchronized void setHeight(int height) {
        this.height = height;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }
}

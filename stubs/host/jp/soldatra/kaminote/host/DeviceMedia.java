/*
 * Stand-in for the device's media framework for movies, on top of Robolectric's media shadows
 * (registered in robolectric.properties): a video view plays the file it is given for the file's
 * length (Robolectric's MediaPlayer keeps the time), the metadata retriever tells a file's length
 * and shows each frame as a plain grey picture, and the MediaRecorder writes what the microphone
 * heard as a real mp4 (an AAC sound track of the time it recorded). A file is an mp4 when it holds
 * an "ftyp" box; any other file is taken as raw sound, as Device's player does. Robolectric's
 * encoders write the game's raw samples, so movie() makes the last recording a real movie for the
 * jobs that edit it.
 */
package jp.soldatra.kaminote.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeviceMedia {

	private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};

	/** The file's length in ms: an mp4's own, else raw 16-bit stereo sound at 48 kHz. */
	public static int duration(File file) {
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] head = new byte[8];
			if (in.read(head) == 8 && new String(head, 4, 4, "ISO-8859-1").equals("ftyp")) {
				try (IsoFile iso = new IsoFile(file.getPath())) {
					MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
					return (int) (header.getDuration() * 1000 / header.getTimescale());
				}
			}
		} catch (IOException e) {
			return 0;
		}
		return (int) (file.length() * 1000 / 192000);
	}

	/** Writes an mp4 of about the given length: one AAC sound track (mono, at the given rate) of empty frames. */
	public static void write(File file, long millis, int rate) throws IOException {
		int index = 0;
		while (index < RATES.length - 1 && RATES[index] > rate) {
			index++;
		}
		ByteArrayOutputStream adts = new ByteArrayOutputStream();
		for (long frames = Math.max(1, millis * rate / 1024000); frames > 0; frames--) {
			int length = 7 + 8;
			adts.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (1 << 6 | index << 2), (byte) (1 << 6 | length >> 11),
					(byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
			adts.write(new byte[8]);
		}
		Movie movie = new Movie();
		movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
		try (FileOutputStream out = new FileOutputStream(file)) {
			new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
		}
	}

	/** Makes the game's last recording (the record path the recorder keeps) a real movie of that many seconds. */
	public static void movie(Context context, int seconds) throws IOException {
		File file = new File(context.getSharedPreferences("db_openrec", 0).getString("openrec_record_path", null));
		write(file, seconds * 1000L, 44100);
		System.out.println("[device] " + file.getName() + " is a movie of " + duration(file) + " ms");
	}

	/** A video view that plays its file through the device's player. */
	@Implements(VideoView.class)
	public static class Video extends ShadowVideoView {
		private MediaPlayer player;
		private MediaPlayer.OnPreparedListener prepared;
		private MediaPlayer.OnErrorListener error;
		private MediaPlayer.OnCompletionListener completion;

		@Implementation
		protected void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
			prepared = listener;
		}

		@Implementation
		protected void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
			error = listener;
		}

		@Implementation
		protected void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
			completion = listener;
		}

		@Implementation
		protected void setVideoPath(String path) {
			setVideoURI(Uri.parse(path));
		}

		@Implementation
		protected void setVideoURI(Uri uri) {
			stopPlayback();
			player = new MediaPlayer();
			File file = new File(uri.getPath());
			DataSource source = DataSource.toDataSource(file.getPath());
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration(file), 0));
			player.setOnPreparedListener(mp -> {
				if (prepared != null) {
					prepared.onPrepared(mp);
				}
			});
			player.setOnCompletionListener(mp -> {
				if (completion != null) {
					completion.onCompletion(mp);
				}
			});
			try {
				if (!file.isFile()) {
					throw new IOException("no file " + file);
				}
				player.setDataSource(file.getPath());
				player.prepareAsync();
			} catch (IOException e) {
				if (error != null) {
					error.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
			}
		}

		@Implementation
		protected void start() {
			if (player != null) {
				player.start();
			}
		}

		@Implementation
		protected void pause() {
			if (player != null && player.isPlaying()) {
				player.pause();
			}
		}

		@Implementation
		protected void seekTo(int msec) {
			if (player != null) {
				player.seekTo(msec);
			}
		}

		@Implementation
		protected boolean isPlaying() {
			return player != null && player.isPlaying();
		}

		@Implementation
		protected int getCurrentPosition() {
			return player == null ? 0 : player.getCurrentPosition();
		}

		@Implementation
		protected int getDuration() {
			return player == null ? -1 : player.getDuration();
		}

		@Implementation
		protected void stopPlayback() {
			if (player != null) {
				player.release();
				player = null;
			}
		}
	}

	/** The metadata retriever: a file's length, and its frames as a plain grey 640x360 picture. */
	@Implements(MediaMetadataRetriever.class)
	public static class Retriever extends ShadowMediaMetadataRetriever {
		private File file;

		@Implementation
		protected void setDataSource(String path) {
			file = new File(path);
			if (!file.isFile()) {
				throw new IllegalArgumentException("no file " + path);
			}
		}

		@Implementation
		protected void setDataSource(Context context, Uri uri) {
			setDataSource(uri.getPath());
		}

		@Implementation
		protected String extractMetadata(int key) {
			return key == MediaMetadataRetriever.METADATA_KEY_DURATION ? String.valueOf(duration(file)) : null;
		}

		@Implementation
		protected Bitmap getFrameAtTime(long timeUs, int option) {
			Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.GRAY);
			return frame;
		}
	}

	/** The MediaRecorder: on stop, its file holds the sound of the time it recorded. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		private long started = -1;

		@Implementation
		protected void start() {
			super.start();
			started = SystemClock.uptimeMillis();
		}

		@Implementation
		protected void stop() {
			super.stop();
			if (started >= 0 && getOutputPath() != null) {
				try {
					int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 44100;
					write(new File(getOutputPath()), SystemClock.uptimeMillis() - started, rate);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			started = -1;
		}
	}
}

/*
 * Trims a main video, and optionally a second one, to a millisecond range with mp4parser, then
 * reports one result code through AmazonS3NetworkService.sendEndTrim. trim waits, checks its
 * arguments, and runs trimVideo on the main pair and then the sub pair. Between steps it polls
 * AmazonS3NetworkService.isTrimCanceled, and a cancel outranks both success and failure. trimVideo
 * loads the source, snaps the range to sync samples, crops every track to the matching sample
 * range and writes a new MP4 to the output path.
 */
package jp.co.dalrizo.openrec.service;

import android.text.TextUtils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.MovieParser;

import static jp.co.dalrizo.openrec.util.LogUtils.LOGE;

public class TrimVideo {

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_CANCELED = 2;

	private static final String TAG = TrimVideo.class.getName();

	public static void trim(String input_video_path, String output_video_path, String sub_input_video_path, String sub_output_video_path, int start_time, int end_time) {
		// trim開始前に待機する
		try {
			// A fixed 30-second pause comes before any work; an interruption is only logged and
			// the trim still goes ahead.
			Thread.sleep(30000);
		} catch (Exception e) {
			LOGE(TAG, e);
		}
		// Only empty paths and negative times are rejected here, so an end_time below start_time
		// still reaches trimVideo.
		if (TextUtils.isEmpty(input_video_path) || TextUtils.isEmpty(output_video_path) || start_time < 0 || end_time < 0) {
			// path設定が狂っていたり、startとendがあってなかったりする場合は問答無用で強制的にtrimは失敗とする
			AmazonS3NetworkService.sendEndTrim(RESULT_FAILED);
		} else {
			// trim処理
			int result = RESULT_FAILED;
			try {
				// An exception from the main trim is logged and leaves the result at RESULT_FAILED.
				trimVideo(input_video_path, output_video_path, start_time, end_time);
				// This is set before the second 30-second pause, so an interruption during that
				// pause is logged but still reported as success.
				result = RESULT_SUCCESS;
				Thread.sleep(30000);
			} catch (Exception e) {
				LOGE(TAG, e);
			}

			// trim処理がキャンセルされてないかチェック
			if (AmazonS3NetworkService.isTrimCanceled()) {
				// キャンセルの場合は、RESULT_CANCELEDとして返却
				AmazonS3NetworkService.sendEndTrim(RESULT_CANCELED);
			} else {
				// sub_path処理
				if (!TextUtils.isEmpty(sub_input_video_path) && !TextUtils.isEmpty(sub_output_video_path)) {
					// サブ動画のtrim処理
					try {
						trimVideo(sub_input_video_path, sub_output_video_path, start_time, end_time);
					} catch (Exception e) {
						LOGE(TAG, e);
						// A failed sub trim makes the overall result failed even when the main
						// trim succeeded.
						result = RESULT_FAILED;
					}

					// trim処理がキャンセルされてないかチェック
					if (AmazonS3NetworkService.isTrimCanceled()) {
						AmazonS3NetworkService.sendEndTrim(RESULT_CANCELED);
						// Returning here keeps sendEndTrim to a single call per trim.
						return;
					}
				}
				AmazonS3NetworkService.sendEndTrim(result);
			}
		}
	}

	/**
	 * videoをtrimする
	 */
	private static void trimVideo(String input_video_path, String output_video_path, int start_time, int end_time) throws IOException {

		// Canonical paths are resolved before anything is deleted; resolving can throw
		// IOException, which trim catches and logs.
		String src = new File(input_video_path).getCanonicalPath();
		String dst = new File(output_video_path).getCanonicalPath();

		// ファイル残っていたら消す
		FileUtils.removeFiles(dst);

		// trimVideo returns normally on a cancel, so trim's own cancel check decides the reported
		// result.
		if (AmazonS3NetworkService.isTrimCanceled()) {
			return;
		}

		Movie movie = MovieCreator.build(src);

		List<Track> tracks = movie.getTracks();
		// The movie's track list is emptied so that only the cropped copies built below are
		// written out.
		movie.setTracks(new LinkedList<Track>());
		double startTime = start_time / 1000.0;
		double endTime = end_time / 1000.0;
		for (Track track : tracks) {
			if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
				// Each track with sync samples adjusts the already adjusted times again, so later
				// tracks work from times that earlier tracks have moved.
				startTime = MovieParser.correctTimeToSyncSample(track, startTime, false);
				endTime = MovieParser.correctTimeToSyncSample(track, endTime, false);
			}
			if (AmazonS3NetworkService.isTrimCanceled()) {
				return;
			}
		}

		for (Track track : tracks) {
			long currentSample = 0;
			double currentTime = 0;
			double lastTime = -1;
			long startSample = -1;
			long endSample = -1;

			// startSample ends as the last sample starting at or before startTime, and endSample
			// as the last starting at or before endTime; with timescale 1000, 500-unit samples and
			// times 1.2 to 2.0 s, starts are 0, 0.5, 1.0, 1.5, 2.0, giving startSample 2 and
			// endSample 4.
			for (int i = 0; i < track.getSampleDurations().length; i++) {
				long delta = track.getSampleDurations()[i];

				if (currentTime > lastTime && currentTime <= startTime) {
					// current sample is still before the new starttime
					startSample = currentSample;
				}
				if (currentTime > lastTime && currentTime <= endTime) {
					// current sample is after the new start time and still before the new endtime
					endSample = currentSample;
				}
				lastTime = currentTime;
				currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
				currentSample++;
			}
			movie.addTrack(new AppendTrack(new CroppedTrack(track, startSample, endSample)));
			if (AmazonS3NetworkService.isTrimCanceled()) {
				return;
			}
		}
		Container out = new DefaultMp4Builder().build(movie);

		FileOutputStream fos = null;
		FileChannel fc = null;
		try {
			fos = new FileOutputStream(dst);
			fc = fos.getChannel();
			out.writeContainer(fc);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The channel is closed before its stream, and close errors are only printed, so they
			// never hide the write exception rethrown above.
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

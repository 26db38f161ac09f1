/*
 * Uses mp4parser to snap cut times to key frames and to join MP4 files. correctTimeToSyncSample
 * rebuilds each sync sample's start time by summing sample durations. concat groups every input's
 * tracks by handler type and writes one AppendTrack per type.
 */
package jp.co.dalrizo.openrec.util;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MP4ファイルの解析・結合
 */
public class MovieParser {

    /**
     * 指定時刻に最も近い同期サンプル(キーフレーム)の時刻を返す
     *
     * @param track   トラック
     * @param cutHere 切り取る時刻 (秒)
     * @param next    trueなら指定時刻より後の同期サンプル、falseなら指定時刻以前の同期サンプル
     * @return 同期サンプルの時刻 (秒)
     */
    public static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        long[] syncSamples = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        // Ticks per second; each duration is divided by this to get seconds.
        double timescale = track.getTrackMetaData().getTimescale();
        double[] syncTimes = new double[syncSamples.length];
        int sync = 0;
        double time = 0;
        // Walks the samples once, matching the next expected sync number. Example: with durations
        // of 3000 at a timescale of 90000 and sync samples 1 and 31, the times are 0.0 and 1.0.
        for (int i = 0; i < durations.length && sync < syncSamples.length; i++) {
            // 同期サンプルの番号は1から始まる
            if (syncSamples[sync] == i + 1) {
                syncTimes[sync++] = time;
            }
            time += durations[i] / timescale;
        }
        // Starts at 0, so a track with no sync sample yields 0.
        double previous = 0;
        for (int i = 0; i < sync; i++) {
            // Example with sync times 0, 1 and 2: a cut at 1.5 gives 2 for next and 1 otherwise. A
            // cut at exactly 1.0 also gives 2 and 1, since the comparison is strict. A cut past
            // the last sync time returns that last time either way.
            if (syncTimes[i] > cutHere) {
                return next ? syncTimes[i] : previous;
            }
            previous = syncTimes[i];
        }
        return previous;
    }

    /**
     * 複数のMP4ファイルを順に結合する (映像・音声のトラックごとにつなぐ)
     *
     * @param inputPaths 入力ファイル
     * @param outputPath 出力ファイル
     */
    public static void concat(List<String> inputPaths, String outputPath) throws IOException {
        // LinkedHashMap keeps types in first-seen order, so track order follows the first input.
        // Within a type, pieces are appended in input order, and an input lacking that type adds
        // nothing.
        Map<String, List<Track>> tracksByType = new LinkedHashMap<>();
        for (String path : inputPaths) {
            for (Track track : MovieCreator.build(path).getTracks()) {
                List<Track> tracks = tracksByType.get(track.getHandler());
                if (tracks == null) {
                    tracks = new ArrayList<>();
                    tracksByType.put(track.getHandler(), tracks);
                }
                tracks.add(track);
            }
        }
        Movie result = new Movie();
        for (List<Track> tracks : tracksByType.values()) {
            result.addTrack(new AppendTrack(tracks.toArray(new Track[tracks.size()])));
        }
        // The whole movie is built, then written; the stream is closed in finally even if writing
        // throws.
        Container container = new DefaultMp4Builder().build(result);
        FileOutputStream out = new FileOutputStream(outputPath);
        try {
            container.writeContainer(out.getChannel());
        } finally {
            out.close();
        }
    }
}

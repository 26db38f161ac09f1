/*
 * Plays media through the platform player while a second thread decodes the file's audio track
 * with MediaExtractor and MediaCodec and hands each block of decoded PCM to a sample-data
 * listener. setDataSource gives the same source to both and requires an audio track. prepare or
 * prepareAsync then creates the codec and starts the decoder thread, which waits until start()
 * sets the decoding flag and the player reports that it is playing. The thread paces itself
 * against getCurrentPosition, applies seeks posted in pendingSeekUs, and ends on stop, release,
 * end of stream or an error, releasing the codec as it does. Each flag shared between the caller's
 * threads and the decoder thread has its own lock.
 */
package jp.co.dalrizo.openrec;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import unnamed.VideoSize;

public class MediaPlayer extends android.media.MediaPlayer implements Runnable {
    public static String LOG_TAG = MediaPlayer.class.getSimpleName();

    public interface OnMediaPlayerStateListener {
        void onStart();
        void onStop();
    }

    public interface OnMediaPlayerSampleDataListener {
        void onSampleData(MediaPlayer mp, byte[] audioData, long position, int frameCount, int channelCount);
    }

    /**
     * Each lock guards one of the flags below; caller threads write the flags and the decoder
     * thread reads them.
     */
    private Object decodingLock = new Object();
    private Object stopLock = new Object();
    private Object finishLock = new Object();
    private Object seekLock = new Object();

    private boolean decoding = false;
    private boolean stopRequested = false;
    private boolean finished = false;

    /**
     * Extractor position in microseconds that the decoder thread seeks to before its next
     * sample, or -1 for none.
     */
    private long pendingSeekUs = -1;

    /**
     * How long, in microseconds, each codec call waits for a free input or a filled output buffer.
     */
    private long dequeueTimeoutUs = 100;

    /**
     * Index of the audio track chosen in setDataSource, or -1 when there is none.
     */
    private int audioTrack = -1;

    private MediaCodec codec;

    private MediaExtractor extractor = new MediaExtractor();

    private Thread decoder;

    /**
     * Presentation time in ms of the last decoded block; the decoder waits while this is ahead of
     * playback.
     */
    private long lastPresentationMs = 0;

    private OnMediaPlayerSampleDataListener sampleDataListener;
    private int sampleRate;
    private int channelCount;

    private OnMediaPlayerStateListener stateListener;

    public MediaPlayer () {
        VideoSize.attach(this);
    }

    private void setDecoding(boolean decoding) {
        synchronized (decodingLock) {
            this.decoding = decoding;
        }
    }

    private boolean isDecoding() {
        synchronized (decodingLock) {
            return decoding;
        }
    }

    private void setStopRequested(boolean stopRequested) {
        synchronized (stopLock) {
            this.stopRequested = stopRequested;
        }
    }

    private boolean isStopRequested() {
        synchronized (stopLock) {
            return stopRequested;
        }
    }

    private void setFinished(boolean finished) {
        synchronized (finishLock) {
            this.finished = finished;
        }
    }

    private boolean isFinished() {
        synchronized (finishLock) {
            return finished;
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        // A file: URI is turned into a plain path, and any other string is used as a path
        // directly. If the file does not exist, nothing is set and no exception is thrown.
        if ("file".equals((Uri.parse(path)).getScheme())) {
            path = (Uri.parse(path)).getPath();
        }

        File file = new File(path);
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            setDataSource(fis.getFD(), 0, 0x7ffffffffffffffL);
            // The stream is closed only after the player and the extractor have both been given
            // its descriptor.
            fis.close();
        }
    }

    @Override
    public void setDataSource(FileDescriptor fileDescriptor, long offset, long length) throws IOException {
        // The platform player takes the source first, so it keeps that source even when the audio
        // check below throws.
        super.setDataSource(fileDescriptor, offset, length);

        extractor.setDataSource(fileDescriptor, offset, length);

        MediaExtractor ext = this.extractor;
        int trackCount = ext.getTrackCount();
        int track = -1;
        // Every audio track is selected and the index of the last one is kept; a file with no
        // audio track throws IllegalStateException.
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = ext.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                ext.selectTrack(i);
                track = i;
            }
        }

        audioTrack = track;
        if (audioTrack != -1) {
            return;
        }

        throw new IllegalStateException("Invalid audio");
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();

        // Decoding stays off until start(), so the new thread only polls.
        setDecoding(false);

        startDecoder();
    }

    @Override
    public void prepare() throws IOException {
        super.prepare();

        setDecoding(false);

        startDecoder();
    }

    /**
     * Needs audioTrack from setDataSource. Any failure, checked or not, is rethrown unchanged, so
     * prepareAsync can throw exceptions it does not declare.
     */
    private void startDecoder() {
        try {
            MediaFormat format = extractor.getTrackFormat(audioTrack);

            String mime = format.getString(MediaFormat.KEY_MIME);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            // Kept for the listener, which receives channelCount with every block.
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            // A stop before this prepare has ended the previous thread, and its flag must not end
            // this one. The extractor starts over with the playback, which starts at 0.
            setStopRequested(false);
            extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
            // A decoder thread is only created here, so after a stop, playback needs a new prepare
            // before audio is decoded again.
            decoder = new Thread(this);
            decoder.start();
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public void start() {
        setStopRequested(false);
        setFinished(false);

        super.start();

        if (this.stateListener != null) { this.stateListener.onStart(); }

        // Decoding is switched on only after super.start, so when the thread sees it, the player
        // has already been started.
        setDecoding(true);
    }

    @Override
    public void stop() {
        // The listener hears of the stop before the decoder thread is joined and playback is
        // stopped.
        if (this.stateListener != null) { this.stateListener.onStop(); }

        // The decoder thread ends and releases the codec before the platform player stops.
        requestStopAndWait();

        super.stop();
    }

    /**
     * Waits until the decoder thread has released the codec and ended, unless it is the caller.
     */
    private void requestStopAndWait() {
        setStopRequested(true);
        // A thread that joins itself would wait forever, so the decoder thread skips the join. If
        // the wait is interrupted it is abandoned, and the thread may still be running.
        if (decoder != null && decoder != Thread.currentThread()) {
            try {
                decoder.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);

        // Extractor positions are in microseconds. The decoder thread seeks the extractor and
        // flushes the codec itself, so neither is used by two threads at once.
        synchronized (seekLock) {
            // The long literal keeps the product out of int range: 3,000,000 ms times 1000 exceeds
            // 2,147,483,647. For example, 2500 ms becomes 2,500,000 µs.
            pendingSeekUs = msec * 1000L;
        }
    }

    @Override
    public void release() {
        // The codec is released before the platform player is.
        requestStopAndWait();

        super.release();
    }

    /**
     * Polls every 1ms until decoding and playing are both true, then runs one decode session. It
     * releases the codec and marks finished when a stop is requested, end of stream is reached or
     * a call fails.
     */
    @Override
    public void run() {
        try {
            // The fields are read once into locals because the codec field is nulled when the
            // codec is released.
            MediaCodec codec = this.codec;
            MediaExtractor extractor = this.extractor;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            // Set once end of stream has been queued; from then on output is only drained.
            boolean inputEnded = false;

            do {
                // Once inside, the thread stays in the loop until a stop or end of stream and does
                // not check isPlaying again. While playback is paused, the position stands still,
                // so the pacing check sleeps instead of decoding.
                if (this.isDecoding() && this.isPlaying()) {
                    while (!this.isStopRequested()) {
                        synchronized (seekLock) {
                            if (pendingSeekUs >= 0) {
                                // Pacing starts over from the new position.
                                extractor.seekTo(pendingSeekUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                                // The flush drops blocks still queued from the old position.
                                codec.flush();
                                this.lastPresentationMs = 0;
                                inputEnded = false;
                                pendingSeekUs = -1;
                            }
                        }

                        long currentPosition = this.getCurrentPosition();
                        // A position of 0 clears the mark, so a time left from an earlier pass
                        // does not hold decoding back.
                        if (currentPosition == 0) {
                            this.lastPresentationMs = 0;
                        }

                        // Wait until playback catches up with the decoded audio
                        if (this.lastPresentationMs > currentPosition) {
                            try {
                                // Example: with the last block at 1200 ms and playback at 1190 ms,
                                // the thread sleeps in 5 ms steps until playback reaches 1200.
                                Thread.sleep(5);
                                continue;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }

                        boolean mediaProcessed = false;

                        // After end of stream has been queued, no input buffer is requested, and
                        // -1 sends control straight to draining.
                        int inputBufIndex = inputEnded ? -1 : codec.dequeueInputBuffer(dequeueTimeoutUs);
                        if (inputBufIndex >= 0) {
                            int size = extractor.readSampleData(codecInputBuffers[inputBufIndex], 0);
                            // At end of input the extractor rewinds to the start. When looping the
                            // codec is flushed; otherwise it is given end of stream, which ends
                            // the session once the last samples are out.
                            if (size < 0) {
                                extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
                                if (this.isLooping()) {
                                    codec.flush();
                                } else {
                                    codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    inputEnded = true;
                                    mediaProcessed = true;
                                }
                            } else {
                                // The sample time, in microseconds, becomes the block's
                                // presentation time; it is read before advance moves to the next
                                // sample.
                                codec.queueInputBuffer(inputBufIndex, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();

                                mediaProcessed = true;
                            }
                        } else {
                            // No free input buffer, or input has ended, but output is still
                            // drained.
                            mediaProcessed = true;
                        }

                        // After a looping rewind nothing was queued, so output draining is
                        // skipped for this pass.
                        if (!mediaProcessed) { continue; }

                        int index = codec.dequeueOutputBuffer(info, dequeueTimeoutUs);
                        // Negative results are status codes, and a non-negative result is the
                        // index of a filled buffer.
                        switch(index) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                                // The earlier buffer array is stale after this and must be fetched
                                // again.
                                codecOutputBuffers = codec.getOutputBuffers();
                                break;
                            }
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            case MediaCodec.INFO_TRY_AGAIN_LATER:{
                                break;
                            }
                            default: {
                                ByteBuffer buffer = codecOutputBuffers[index];
                                byte[] audioData = new byte[info.size];
                                buffer.get(audioData);
                                ((Buffer) buffer).clear();
                                if (this.sampleDataListener != null) {
                                    // frameCount assumes 2 bytes per sample: 4096 bytes in 2
                                    // channels gives 4096/(2*2) = 1024 frames. The position passed
                                    // is the player's, not the block's presentation time.
                                    this.sampleDataListener.onSampleData(this, audioData, this.getCurrentPosition(), audioData.length / (this.channelCount * 2), this.channelCount);
                                }
                                codec.releaseOutputBuffer(index, true);
                                // Microseconds become milliseconds: 1,234,567 µs gives 1234.
                                this.lastPresentationMs = (info.presentationTimeUs / 1000);
                                break;
                            }
                        }

                        // info still holds the flags of the last buffer dequeued, so the session
                        // ends once the end-of-stream block has come out.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }

                    // After one session the thread releases the codec and ends; it does not go
                    // back to polling.
                    if (this.codec != null) {
                        this.codec.stop();
                        this.codec.release();
                        this.codec = null;
                    }

                    this.setFinished(true);

                    return;
                }

                // Polls every 1 ms until playback starts; a stop request made before then ends the
                // loop.
                Thread.sleep(1);
            } while (!this.isStopRequested());

            // Reached only when a stop came before playback began.
            this.codec.stop();
            this.codec.release();
            this.codec = null;

            this.setFinished(true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "decoding failed", e);
            if (this.codec != null) {
                this.codec.release();
                this.codec = null;
            }
            // finished is set on failure as well, so it marks every way the thread can end.
            this.setFinished(true);
        }
    }

    public void setOnSampleDataListener(OnMediaPlayerSampleDataListener listener) {
        this.sampleDataListener = listener;
    }

    public void setOnStateListener(OnMediaPlayerStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Returns null when the resource has no descriptor or setup throws one of the caught
     * exceptions. The IllegalStateException thrown for a resource without audio is not caught.
     * Because prepare runs here, the decoder thread is already waiting when this returns.
     */
    public static MediaPlayer create(Context context, int resid) {
        MediaPlayer ret = null;
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resid);
            if (afd != null) {
                ret = new MediaPlayer();
                ret.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                ret.prepare();
            }
            return ret;
        } catch (IOException | IllegalArgumentException | SecurityException e) {
        }
        return null;
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so callers need no throws clause.
        // The cast is erased, and the original throwable is thrown unchanged. The return type lets
        // callers write throw, although nothing is ever returned.
        throw (T) thrown;
    }
}

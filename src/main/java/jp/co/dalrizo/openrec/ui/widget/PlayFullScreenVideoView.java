/*
 * Plays a video full screen together with up to two companion streams: a face video shown over it
 * and a separate voice track in a MediaPlayer. playVideo sets up all three. The main VideoView's
 * prepared callback seeks everything to the saved position and starts it. From then on, startAll,
 * pauseAll and seekAll drive the streams together from the controller's callbacks. The voice
 * player prepares asynchronously and is used only once mVoicePrepared is set; if it becomes ready
 * after the video, it seeks to the video's current position and joins it itself.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.IOException;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.ui.TabWebFragment;
import jp.co.dalrizo.openrec.util.LogUtils;

/**
 * 動画を全画面で再生するビュー (顔カメラ・音声の実況も合わせて再生する)
 */
public class PlayFullScreenVideoView extends FrameLayout implements FullscreenVideoControllerView.OnControlListener {

    private static final String TAG = PlayFullScreenVideoView.class.getSimpleName();

    /**
     * 再生画面の呼び出し元
     */
    public interface Listener {
        int getOrientation();

        /**
         * Receives an ActivityInfo screen-orientation constant chosen from the video's shape.
         */
        void requestOrientation(int orientation);

        void onClose();
    }

    private final FrameLayout mVideoLayout;
    private final FrameLayout mUserLayout;
    private final FullscreenVideoControllerView mController;
    private final VideoView mVideoView;
    /**
     * Created only when playVideo gets a non-empty faceUrl; each helper checks for null.
     */
    private VideoView mFaceView;
    private MediaPlayer mVoicePlayer;
    /**
     * The helpers check this flag rather than null, because start, pause or seekTo on a
     * MediaPlayer still preparing is an invalid-state call.
     */
    private boolean mVoicePrepared = false;
    private Listener mListener;
    /**
     * Set when the main video is prepared; until then getDuration returns 0.
     */
    private boolean mPrepared = false;

    public PlayFullScreenVideoView(Activity activity) {
        super(activity);
        LayoutInflater.from(activity).inflate(R.layout.openrec_view_play_fullscreen_video, this, true);
        mVideoLayout = (FrameLayout) findViewById(R.id.view_play_fullscreen_video_layout);
        mUserLayout = (FrameLayout) findViewById(R.id.view_play_fullscreen_video_user_layout);
        mController = (FullscreenVideoControllerView) findViewById(R.id.view_play_fullscreen_video_controller);
        mVideoView = new VideoView(activity);
        mVideoView.setId(R.id.openrec_full_screen_video_view);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        // Inserted at index 0, so it is drawn beneath the layout's other children.
        mVideoLayout.addView(mVideoView, 0, params);
        // A tap on the video area goes to the controller's click handling.
        mVideoLayout.setOnClickListener(mController);
        mController.setOnControlListener(this);
    }

    /**
     * 動画を再生する
     */
    public void playVideo(final TabWebFragment.MovieState movieState, Listener listener) {
        mListener = listener;
        // Example: 1280x720 requests landscape, while 720x1280 and a square 720x720 request
        // portrait, since width must be strictly greater. If either size is 0, the orientation is
        // left unchanged.
        if (movieState.videoWidth > 0 && movieState.videoHeight > 0) {
            listener.requestOrientation(movieState.videoWidth > movieState.videoHeight
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        mController.showLoading();

        if (movieState.faceUrl != null && !movieState.faceUrl.isEmpty()) {
            mFaceView = new VideoView(getContext());
            // A size of 0 or less falls back to WRAP_CONTENT.
            int width = movieState.faceWidth > 0 ? movieState.faceWidth : LayoutParams.WRAP_CONTENT;
            int height = movieState.faceHeight > 0 ? movieState.faceHeight : LayoutParams.WRAP_CONTENT;
            mUserLayout.addView(mFaceView, new LayoutParams(width, height));
            mFaceView.setVideoPath(movieState.faceUrl);
        }
        if (movieState.voiceUrl != null && !movieState.voiceUrl.isEmpty()) {
            mVoicePlayer = new MediaPlayer();
            try {
                mVoicePlayer.setDataSource(movieState.voiceUrl);
                mVoicePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // 音声は準備ができた時点で映像に合わせる
                        mVoicePrepared = true;
                        // Example: if the voice finishes preparing while the video plays at 5000
                        // ms, it seeks to 5000 and starts. If the video is paused, it only seeks,
                        // and the next startAll starts it.
                        mp.seekTo(mVideoView.getCurrentPosition());
                        if (mVideoView.isPlaying()) {
                            mp.start();
                        }
                    }
                });
                mVoicePlayer.prepareAsync();
            } catch (IOException e) {
                LogUtils.LOGE(TAG, e);
                mVoicePlayer.release();
                mVoicePlayer = null;
            }
        }

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                mController.setTotalTime(mp.getDuration());
                // The seek runs before the start so that every stream begins at
                // movieState.videoPosition.
                seekAll(movieState.videoPosition);
                startAll();
                mController.hideLoading();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                pauseAll();
                mController.setEnded();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtils.LOGE(TAG, "play error what:" + what + " extra:" + extra);
                mController.hideLoading();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        // The path is set last, after every listener is attached.
        mVideoView.setVideoPath(movieState.videoUrl);
    }

    /**
     * 再生位置 (ミリ秒)
     */
    public int getVideoPosition() {
        return mVideoView.getCurrentPosition();
    }

    /**
     * 再生を止める (何度呼んでもよい)
     */
    public void stopVideo() {
        mVideoView.stopPlayback();
        if (mFaceView != null) {
            mFaceView.stopPlayback();
        }
        if (mVoicePlayer != null) {
            // The player is released and nulled and the flag cleared, so a second call skips this
            // block and the helpers no longer touch it.
            mVoicePlayer.release();
            mVoicePlayer = null;
            mVoicePrepared = false;
        }
    }

    private void startAll() {
        mVideoView.start();
        if (mFaceView != null) {
            mFaceView.start();
        }
        if (mVoicePrepared) {
            mVoicePlayer.start();
        }
        mController.setPlaying(true);
    }

    private void pauseAll() {
        mVideoView.pause();
        if (mFaceView != null) {
            mFaceView.pause();
        }
        if (mVoicePrepared) {
            mVoicePlayer.pause();
        }
        mController.setPlaying(false);
    }

    private void seekAll(int position) {
        mVideoView.seekTo(position);
        if (mFaceView != null) {
            mFaceView.seekTo(position);
        }
        if (mVoicePrepared) {
            mVoicePlayer.seekTo(position);
        }
    }

    @Override
    public void onClickStart() {
        startAll();
    }

    @Override
    public void onClickStop() {
        pauseAll();
    }

    @Override
    public void onClickRestart() {
        // Used after the end: every stream seeks to 0 and plays again.
        seekAll(0);
        startAll();
    }

    @Override
    public int getDuration() {
        return mPrepared ? mVideoView.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public void onClose() {
        stopVideo();
        if (mListener != null) {
            mListener.onClose();
        }
    }

    @Override
    public void onProgressChanged(int progress, boolean fromUser) {
        if (fromUser) {
            // While dragging, only the controller's time display follows the thumb. The players
            // move when the touch ends.
            mController.setCurrentTime(progress, true);
        }
    }

    @Override
    public void onStartTrackingTouch() {
    }

    @Override
    public void onStopTrackingTouch(int progress) {
        // All streams jump to the released position, in milliseconds.
        seekAll(progress);
    }
}

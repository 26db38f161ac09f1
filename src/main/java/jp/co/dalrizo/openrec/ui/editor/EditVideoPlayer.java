/*
 * Plays a main game video and a sub video (a face or voice recording) together for editing, over
 * one EditVideoData whose startTime, endTime and currentTime it changes in place. prepare loads
 * both views, and each prepared listener seeks its player, while the matching seek-complete
 * listener clears that player's loading flag. Once both flags are clear, onPrepared is posted to
 * the listener. startVideo plays both views and runs a 200 ms timer that moves currentTime
 * forward, posts the position and stops at endTime. All listener callbacks except touches are
 * posted through one Handler. A touch listener lets the user drag the sub video layout inside its
 * parent.
 */
package jp.co.dalrizo.openrec.ui.editor;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalrizo.openrec.entity.EditVideoData;
import jp.co.dalrizo.openrec.ui.widget.SquareVideoView;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LogUtils;

public class EditVideoPlayer {
    /**
     * Main video volume that startVideo sets when any sub video type is active;
     * VIDEO_VOLUME_LEVEL_ONLY is used when there is none.
     */
    public static final float VIDEO_VOLUME_LEVEL_WITH_PLAY_REC = 0.2f;
    public static final float VIDEO_VOLUME_LEVEL_ONLY = 1.0f;

    private static final String TAG = EditVideoPlayer.class.getName();

    private Context mContext;
    private Handler mHandler;
    /**
     * The data being edited, with times in milliseconds of the main video. Seeks, the interval
     * timer and the modify methods write into this object, so the caller's instance sees every
     * change.
     */
    private EditVideoData mPlayingData = null;
    private EditVideoPlayerListener mListener;
    private VideoView mVideoView;
    private View mSubVideoViewLayout;
    private SquareVideoView mSubVideoView;
    private MovingListener mMovingListener;
    /**
     * Polling timer for playback position. startVideo replaces it each time and stopVideo cancels
     * it, so at most one poll runs.
     */
    private Timer mVideoIntervalTimer;
    /**
     * Each loading flag is true from a load or an awaited seek until that seek completes.
     * onPrepared is posted only when both flags are false.
     */
    private boolean mVideoLoading = false;
    private boolean mSubVideoLoading = false;
    private boolean mRecording = false;
    /**
     * Set by the prepared listener. A null value means the current data has not yet prepared, and
     * the error listener uses this to choose between retrying once and reporting failure.
     */
    private MediaPlayer mVideoMediaPlayer = null;
    private MediaPlayer mSubVideoMediaPlayer = null;

    /**
     * Marks one failed load before a prepare. A second failure before a prepare reports
     * invalidStartVideoNotify instead of loading again. A successful prepare clears it.
     */
    private boolean mGotVideoError = false;
    private boolean mGotSubVideoError = false;

    /**
     * Drags the view it is attached to by rewriting its margins, keeping it inside the parent's
     * padding plus a small gap on every side.
     */
    private static class MovingListener implements android.view.View.OnTouchListener
    {
        private int mOldx = 0;
        private int mOldy = 0;
        private int mMargin = 0;

        public MovingListener(final Context context)
        {
            final DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // A 2 dp gap in pixels; at density 3.0 this is 6 px.
            mMargin = (int)(dm.density * 2.f);
        }

        public int getMargin()
        {
            return mMargin;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_MOVE:
                    // Raw screen coordinates are used because the view moves under the pointer,
                    // and view-relative coordinates would shift with it.
                    final int x = (int) event.getRawX();
                    final int y = (int) event.getRawY();
                    final View parent = (View) v.getParent();

                    // The allowed box is the parent's area less its padding and mMargin on each
                    // side; bottom and right are the far edges of that box.
                    final int topLimit = parent.getPaddingTop() + mMargin;
                    final int leftLimit = parent.getPaddingLeft() + mMargin;
                    final int bottom = parent.getHeight() - parent.getPaddingBottom() - mMargin;
                    final int right = parent.getWidth() - parent.getPaddingRight() - mMargin;

                    final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    final int w = params.width;
                    final int h = params.height;

                    // The new left is the old margin plus the pointer's x delta, clamped into the
                    // box. Example: parent width 1080, no padding, gap 6 gives right 1074; with w
                    // 300 a left of 900 reaches 1200, so left becomes 774.
                    int left = params.leftMargin + (x - mOldx);
                    if (left < leftLimit)
                    {
                        left = leftLimit;
                    }
                    else if (left + w >= right)
                    {
                        left = right - w;
                    }

                    int top = params.topMargin + (y - mOldy);
                    if (top < topLimit)
                    {
                        top = topLimit;
                    }
                    else if (top + h >= bottom)
                    {
                        top = bottom - h;
                    }

                    final int pw = parent.getWidth();
                    final int ph = parent.getHeight();

                    // The right and bottom margins take up the rest of the parent, so the margins
                    // plus w and h add up to its size; with the example, 1080 - 300 - 774 gives a
                    // right margin of 6.
                    params.setMargins(left, top, pw - w - left, ph - h - top);
                    parent.requestLayout();

                    mOldx = x;
                    mOldy = y;
                    break;
                default:
                    // Down, up and other events only record the pointer, so the next move measures
                    // its delta from here.
                    mOldx = (int) event.getRawX();
                    mOldy = (int) event.getRawY();
                    break;
            }
            // Every event is consumed so the rest of the gesture keeps coming to this view.
            return true;
        }
    }

    /**
     * onVideoTouch is called directly on the touch; the other callbacks arrive later through the
     * Handler's posts.
     */
    public interface EditVideoPlayerListener
    {
        void onVideoTouch(final MotionEvent event);

        void onComplete(EditVideoData data);

        void notifyVideoPosition(EditVideoData data);

        void onPrepared(EditVideoData data);

        void invalidStartVideoNotify();
    }

    /**
     * Touches on the main video go to the listener; mListener is used here without a null check.
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(final View v, final MotionEvent event)
        {
            boolean consumed = false;
            if (v.equals(mVideoView))
            {
                mListener.onVideoTouch(event);
                consumed = true;
            }
            return consumed;
        }
    };

    private final MediaPlayer.OnErrorListener mVideoErrorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra)
        {
            // The player is reset and the main video loaded again. Before any prepare of the
            // current data, only one retry is made; after a prepare, every error reloads.
            mp.reset();
            if (mVideoMediaPlayer == null)
            {
                if (!mGotVideoError) {
                    mGotVideoError = true;
                    setInitialVideo();
                } else {
                    invalidStartVideoNotify();
                }
            }
            else
            {
                setInitialVideo();
            }
            return true;
        }
    };

    private final MediaPlayer.OnErrorListener mSubVideoErrorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra)
        {
            // Works like the main video's handler, but reloads through setInitialSubVideo, which
            // loads only when the sub file exists.
            mp.reset();
            if (mSubVideoMediaPlayer == null)
            {
                if (!mGotSubVideoError) {
                    mGotSubVideoError = true;
                    setInitialSubVideo();
                } else {
                    invalidStartVideoNotify();
                }
            }
            else
            {
                setInitialSubVideo();
            }

            return true;
        }
    };

    // video prepared
    private final MediaPlayer.OnPreparedListener mVideoPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(final MediaPlayer mp)
        {
            // The seek-complete listener set here clears mVideoLoading, so onPrepared waits until
            // the seek to currentTime below has finished.
            mp.setOnSeekCompleteListener(mVideoSeekCompleteListener);

            // Game video size is filled in from the player only when it is not already known.
            if( mPlayingData.gameVideoWidth == 0 || mPlayingData.gameVideoHeight == 0 ) {
                mPlayingData.gameVideoWidth = mp.getVideoWidth();
                mPlayingData.gameVideoHeight = mp.getVideoHeight();
            }
            mVideoMediaPlayer = mp;
            mGotVideoError = false;
            // The seekTo after start and pause fires the seek-complete listener, which ends main
            // loading.
            mVideoView.start();
            mVideoView.pause();
            mVideoView.seekTo(mPlayingData.currentTime);
        }
    };

    // sub video prepared
    private final MediaPlayer.OnPreparedListener mSubVideoPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(final MediaPlayer mp)
        {
            mp.setOnSeekCompleteListener(mSubVideoSeekCompleteListener);
            mSubVideoMediaPlayer = mp;
            mGotSubVideoError = false;
            mSubVideoView.start();
            mSubVideoView.pause();
            // Playing types seek to the same time as the main video. Added types seek to 0,
            // because seekTo maps main time t to t - startTime for them. Any other type does no
            // seek here.
            switch (mPlayingData.subVideoType) {
                case EditVideoData.SUB_VIDEO_PLAYING_FACE:
                    if( mPlayingData.faceVideoWidth == 0 || mPlayingData.faceVideoHeight == 0 ) {
                        mPlayingData.faceVideoWidth = mp.getVideoWidth();
                        mPlayingData.faceVideoHeight = mp.getVideoHeight();
                    }
                    mSubVideoView.seekTo(mPlayingData.currentTime);
                    break;
                case EditVideoData.SUB_VIDEO_PLAYING_VOICE:
                    mSubVideoView.seekTo(mPlayingData.currentTime);
                    break;
                case EditVideoData.SUB_VIDEO_ADDED_FACE:
                    if( mPlayingData.faceVideoWidth == 0 || mPlayingData.faceVideoHeight == 0 ) {
                        mPlayingData.faceVideoWidth = mp.getVideoWidth();
                        mPlayingData.faceVideoHeight = mp.getVideoHeight();
                    }
                    mSubVideoView.seekTo(0);
                    break;
                case EditVideoData.SUB_VIDEO_ADDED_VOICE:
                    mSubVideoView.seekTo(0);
                    break;
                default:
                    break;
            }
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mVideoSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener()
    {
        @Override
        public void onSeekComplete(final MediaPlayer mp)
        {
            // Pauses again and ends main loading. A checked seekTo swaps this listener for its
            // own.
            mVideoLoading = false;
            mVideoView.pause();
            checkSeekEnd();
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mSubVideoSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener()
    {
        @Override
        public void onSeekComplete(final MediaPlayer mp)
        {
            mSubVideoLoading = false;
            mSubVideoView.pause();
            checkSeekEnd();
        }
    };

    /**
     * Each notification runnable is one field, so removeCallbacks can drop a pending copy before
     * the new post; repeated notifications then collapse into one.
     */
    private Runnable mInvalidStartVideoNotifyRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mListener != null)
            {
                mListener.invalidStartVideoNotify();
            }
        }
    };
    private Runnable mOnPreparedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mListener != null)
            {
                mListener.onPrepared(mPlayingData);
            }
        }
    };
    private Runnable mOnCompleteRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mListener != null)
            {
                mListener.onComplete(mPlayingData);
            }
        }
    };
    private Runnable mNotifyVideoPositionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mListener != null)
            {
                // Holds the player's lock so the timer thread cannot change mPlayingData while the
                // listener reads it.
                synchronized (EditVideoPlayer.this) {
                    mListener.notifyVideoPosition(mPlayingData);
                }
            }
        }
    };

    public EditVideoPlayer(Context context, VideoView videoView, View subVideoViewLayout, SquareVideoView subVideoView, EditVideoPlayerListener listener)
    {
        mContext = context;
        // The Handler is tied to the Looper of the thread that builds this player, and posted
        // callbacks run there.
        mHandler = new Handler();
        mVideoView = videoView;
        mSubVideoViewLayout = subVideoViewLayout;
        mSubVideoView = subVideoView;
        mListener = listener;

        videoView.setOnTouchListener(mOnTouchListener);
        videoView.setOnErrorListener(mVideoErrorListener);
        videoView.setOnPreparedListener(mVideoPreparedListener);
        subVideoView.setOnErrorListener(mSubVideoErrorListener);
        subVideoView.setOnPreparedListener(mSubVideoPreparedListener);

        mMovingListener = new MovingListener(context);
        subVideoViewLayout.setOnTouchListener(mMovingListener);
    }

    /**
     * After the delay, shows the main video and sets the sub layout by type: face types are shown
     * and moved to the top right, voice types are invisible, and any other type is gone. With no
     * data yet, only the main video is shown.
     */
    public void showVideoViewDelayed(final int delay)
    {
        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        mVideoView.setVisibility(View.VISIBLE);
                        if( mPlayingData != null ) {
                            switch (mPlayingData.subVideoType) {
                                case EditVideoData.SUB_VIDEO_PLAYING_FACE:
                                case EditVideoData.SUB_VIDEO_ADDED_FACE:
                                    mSubVideoViewLayout.setVisibility(View.VISIBLE);
                                    setSubVideoInitialPosition();
                                    break;
                                case EditVideoData.SUB_VIDEO_PLAYING_VOICE:
                                case EditVideoData.SUB_VIDEO_ADDED_VOICE:
                                    mSubVideoViewLayout.setVisibility(View.INVISIBLE);
                                    break;
                                default:
                                    mSubVideoViewLayout.setVisibility(View.GONE);
                                    break;
                            }
                        }
                    }
                },
                delay
        );
    }

    public synchronized boolean isPlaying()
    {
        return mVideoView.isPlaying();
    }

    public synchronized boolean isLoading()
    {
        return mVideoLoading || mSubVideoLoading;
    }

    /**
     * For data equal to the current data, onPrepared is re-posted only if nothing is loading;
     * otherwise the pending seeks post it when they finish. New data clears recording and loads
     * both views. The result is always true.
     */
    public synchronized boolean prepare(EditVideoData data)
    {
        if (data.equals(mPlayingData))
        {
            if ( !mVideoLoading && !mSubVideoLoading )
            {
                onVideoPrepared();
            }
        }
        else
        {
            mRecording = false;
            mPlayingData = data;
            // The players of the earlier data go with it, so errors of this load count as errors
            // before a prepare.
            mVideoMediaPlayer = null;
            mSubVideoMediaPlayer = null;

            setInitialVideo();
            setInitialSubVideo();
        }
        return true;
    }

    /**
     * Starts only when nothing is loading, the main player has prepared and currentTime is before
     * endTime. Otherwise it returns false and changes nothing.
     */
    public synchronized boolean startVideo()
    {
        boolean ret = false;

        if (!mVideoLoading && !mSubVideoLoading
                && mVideoMediaPlayer != null
                && mPlayingData.currentTime < mPlayingData.endTime )
        {
            switch (mPlayingData.subVideoType) {
                case EditVideoData.SUB_VIDEO_PLAYING_FACE:
                case EditVideoData.SUB_VIDEO_PLAYING_VOICE:
                case EditVideoData.SUB_VIDEO_ADDED_FACE:
                case EditVideoData.SUB_VIDEO_ADDED_VOICE:
                    setVideoVolume(VIDEO_VOLUME_LEVEL_WITH_PLAY_REC);
                    mSubVideoView.start();
                    break;
                default:
                    setVideoVolume(VIDEO_VOLUME_LEVEL_ONLY);
                    break;
            }
            mVideoView.start();
            // The old timer is cancelled so two polling tasks never run at once.
            if (mVideoIntervalTimer != null)
            {
                mVideoIntervalTimer.cancel();
            }

            mVideoIntervalTimer = new Timer();
            mVideoIntervalTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    videoIntervalTask();
                }
            }, 200, 200);

            ret = true;
        }

        return ret;
    }

    /**
     * Runs on the Timer thread. A forward position becomes currentTime and is posted. While
     * recording, a position before startTime pulls startTime back; with startTime 5000,
     * currentTime 5000 and position 4800, startTime becomes 4800.
     */
    private synchronized void videoIntervalTask()
    {
        int position = mVideoView.getCurrentPosition();
        if (position >= mPlayingData.currentTime)
        {
            mPlayingData.currentTime = position;
            notifyVideoPosition();
        }
        else if (mRecording && position < mPlayingData.startTime)
        {
            mPlayingData.startTime = position;
        }

        // Playback that stopped by itself or reached endTime cancels this timer through stopVideo,
        // then onComplete is posted.
        if (!mVideoView.isPlaying() || position >= mPlayingData.endTime)
        {
            stopVideo();
            onVideoCompletion();
        }
    }

    /**
     * Can be called when nothing is playing; the timer is cancelled only when one exists.
     */
    public synchronized void stopVideo()
    {
        mVideoView.pause();
        mSubVideoView.pause();
        if (mVideoIntervalTimer != null)
        {
            mVideoIntervalTimer.cancel();
            mVideoIntervalTimer = null;
        }
    }

    public synchronized void seekTo(final int milliseconds, final boolean isCheckSeekEnd)
    {
        int videoTime = milliseconds;
        // Clamps the target: with start 1000 and end 8000, 500 becomes 1000 and 9000 becomes 7999.
        // Exactly 8000 stays 8000, because only values above endTime are changed.
        if (milliseconds < mPlayingData.startTime)
        {
            videoTime = mPlayingData.startTime;
        }
        else if (milliseconds > mPlayingData.endTime)
        {
            videoTime = mPlayingData.endTime - 1;
        }

        int subVideoTime = videoTime;

        // A checked seek marks loading and sets a one-off listener that stores the actual landing
        // position in currentTime before checkSeekEnd. This needs mVideoMediaPlayer to be
        // prepared.
        if( isCheckSeekEnd ) {
            mVideoLoading = true;
            mVideoMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                public void onSeekComplete(final MediaPlayer mp) {
                    mVideoView.start();
                    mVideoView.pause();
                    mPlayingData.currentTime = mVideoView.getCurrentPosition();
                    mVideoLoading = false;
                    checkSeekEnd();
                }
            });
        }
        mVideoView.seekTo(videoTime);

        switch (mPlayingData.subVideoType) {
            case EditVideoData.SUB_VIDEO_PLAYING_FACE:
            case EditVideoData.SUB_VIDEO_PLAYING_VOICE:
                // Without its file the sub video was never prepared, so there is no seek to wait
                // for.
                if( isCheckSeekEnd && mSubVideoMediaPlayer != null ) {
                    mSubVideoLoading = true;
                    mSubVideoMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        public void onSeekComplete(final MediaPlayer mp) {
                            mSubVideoLoading = false;
                            checkSeekEnd();
                        }
                    });
                }
                mSubVideoView.seekTo(subVideoTime);
                break;
            case EditVideoData.SUB_VIDEO_ADDED_FACE:
            case EditVideoData.SUB_VIDEO_ADDED_VOICE:
                if( isCheckSeekEnd && mSubVideoMediaPlayer != null ) {
                    mSubVideoLoading = true;
                    mSubVideoMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        public void onSeekComplete(final MediaPlayer mp) {
                            mSubVideoLoading = false;
                            checkSeekEnd();
                        }
                    });
                }
                // Added sub videos begin at the main video's startTime, so their time is offset.
                // With startTime 2000 and videoTime 5000, the sub seeks to 3000.
                subVideoTime -= mPlayingData.startTime;
                mSubVideoView.seekTo(subVideoTime);
                break;

            default:
                break;
        }


        // currentTime takes the clamped target at once; a checked seek later overwrites it with
        // the position it actually reached.
        mPlayingData.currentTime = videoTime;
        notifyVideoPosition();
    }

    /**
     * Playback is reset to startTime. The old sub video file is deleted whether or not the switch
     * succeeds, except after a success when the new file was written to the same path. If it
     * fails, the data falls back to type 0 with no path and the exception is rethrown.
     */
    public synchronized EditVideoData changeSubVideo(int subVideoType, String subVideoPath) throws Exception {
        mPlayingData.currentTime = mPlayingData.startTime;
        mVideoView.seekTo(mPlayingData.startTime);

        // The old sub video is stopped before the new path loads. For face and voice types,
        // loading is set first, so the prepared listener's seek completion clears it and posts
        // onPrepared. Other types load nothing and clear the flag.
        mSubVideoView.stopPlayback();
        String beforeSubVideoPath = mPlayingData.getSubVideoPath();
        try {
            switch (subVideoType) {
                case EditVideoData.SUB_VIDEO_PLAYING_FACE:
                case EditVideoData.SUB_VIDEO_ADDED_FACE:
                    mSubVideoViewLayout.setVisibility(View.VISIBLE);
                    setSubVideoInitialPosition();
                    mSubVideoLoading = true;
                    mSubVideoView.setVideoPath(subVideoPath);
                    break;
                case EditVideoData.SUB_VIDEO_PLAYING_VOICE:
                case EditVideoData.SUB_VIDEO_ADDED_VOICE:
                    mSubVideoViewLayout.setVisibility(View.INVISIBLE);
                    mSubVideoLoading = true;
                    mSubVideoView.setVideoPath(subVideoPath);
                    break;
                default:
                    mSubVideoViewLayout.setVisibility(View.GONE);
                    mSubVideoLoading = false;
                    break;
            }
        } catch (Exception e) {
            FileUtils.removeFiles(beforeSubVideoPath);
            mPlayingData.changeSubVideo(mContext, EditVideoData.SUB_VIDEO_NONE, null);
            throw e;
        }
        // TextUtils.equals treats two nulls as equal, so no file is removed when there was no old
        // path and no new one.
        if (!TextUtils.equals(beforeSubVideoPath, subVideoPath)) {
            FileUtils.removeFiles(beforeSubVideoPath);
        }
        // The data records the new type and path only after loading has started; the catch block
        // sets it to no sub video instead.
        mPlayingData.changeSubVideo(mContext, subVideoType, subVideoPath);
        notifyVideoPosition();
        return mPlayingData;
    }

    /**
     * Stops playback, then seeks to the new start. seekTo's clamp already uses the new startTime,
     * so the seek lands exactly on it.
     */
    public synchronized EditVideoData modifyStartTime(final int milliseconds, boolean isCheckSeekEnd)
    {
        stopVideo();
        mPlayingData.startTime = milliseconds;
        seekTo(milliseconds, isCheckSeekEnd);
        return mPlayingData;
    }

    /**
     * The seek target equals the new endTime, which seekTo does not clamp, so the view sits at
     * endTime itself.
     */
    public synchronized EditVideoData modifyEndTime(final int milliseconds, boolean isCheckSeekEnd)
    {
        stopVideo();
        mPlayingData.endTime = milliseconds;
        seekTo(milliseconds, isCheckSeekEnd);
        return mPlayingData;
    }

    /**
     * Not synchronized; videoIntervalTask reads this flag to decide whether startTime may move
     * back.
     */
    public void startRecording()
    {
        mRecording = true;
    }

    public void endRecording()
    {
        mRecording = false;
    }

    /**
     * Puts the sub layout in the parent's top-right corner, inside padding plus the drag gap,
     * using the same margin scheme as MovingListener.
     */
    private void setSubVideoInitialPosition()
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSubVideoViewLayout.getLayoutParams();
        View parentLayout = (View) mSubVideoViewLayout.getParent();
        int margin = mMovingListener.getMargin();
        int top = parentLayout.getPaddingTop() + margin;
        int left = parentLayout.getWidth() - parentLayout.getPaddingRight() - margin - params.width;

        int pw = parentLayout.getWidth();
        int ph = parentLayout.getHeight();
        params.setMargins(left, top, pw - params.width - left, ph - params.height - top);
        parentLayout.requestLayout();
    }

    private synchronized void setInitialVideo() {
        // Loading is set before the URI is given, so the prepared and seek listeners are the ones
        // that clear it.
        mVideoLoading = true;
        String compressedVideoPath = mPlayingData.getGameVideoPath();
        mVideoView.setVideoURI(Uri.parse(compressedVideoPath));
    }

    private synchronized void setInitialSubVideo() {
        String subVideoPath = mPlayingData.getSubVideoPath();
        // The sub video loads only when the path is non-empty and the file exists. Otherwise
        // nothing loads and mSubVideoLoading keeps its value. An exception from setVideoPath is
        // reported through invalidStartVideoNotify.
        if (!TextUtils.isEmpty(subVideoPath) && new File(subVideoPath).exists())
        {
            mSubVideoLoading = true;
            try {
                mSubVideoView.setVideoPath(subVideoPath);
            } catch (Exception e) {
                invalidStartVideoNotify();
            }
        }
    }

    private void setVideoVolume(float volume)
    {
        // Volume failures are logged and do not stop playback from starting.
        try {
            mVideoMediaPlayer.setVolume(volume, volume);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
    }

    private void checkSeekEnd()
    {
        // Called from each seek listener; onPrepared is posted only when both loading flags are
        // clear.
        if (!mVideoLoading && !mSubVideoLoading)
        {
            onVideoPrepared();
        }
    }

    private synchronized void invalidStartVideoNotify()
    {
        // Removing the pending runnable before posting leaves at most one notification queued.
        mHandler.removeCallbacks(mInvalidStartVideoNotifyRunnable);
        mHandler.post(mInvalidStartVideoNotifyRunnable);
    }

    private synchronized void onVideoPrepared()
    {
        mHandler.removeCallbacks(mOnPreparedRunnable);
        mHandler.post(mOnPreparedRunnable);
    }

    private synchronized void onVideoCompletion()
    {
        mHandler.removeCallbacks(mOnCompleteRunnable);
        mHandler.post(mOnCompleteRunnable);
    }

    private synchronized void notifyVideoPosition()
    {
        mHandler.removeCallbacks(mNotifyVideoPositionRunnable);
        mHandler.post(mNotifyVideoPositionRunnable);
    }
}

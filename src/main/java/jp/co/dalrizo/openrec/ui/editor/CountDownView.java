/*
 * Shows a 3-2-1 countdown overlay and then tells a listener it has finished. startCountDown starts
 * a java.util.Timer whose task posts mCountSetRunnable to a Handler once a second, so the view
 * changes run on the Handler's thread. The runnable shows mCount and then decrements it, and
 * setCountView picks the step from that value. cancelCountDown stops the timer, drops any queued
 * post and hides the view.
 */
package jp.co.dalrizo.openrec.ui.editor;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.LogUtils;

public class CountDownView extends RelativeLayout {
    private static final String TAG = CountDownView.class.getName();

    private CountDownListener mListener = null;

    private TextView mTimeText;
    private Timer mTimer;
    private Handler mHandler;
    /**
     * Value the next tick will show. It runs 3, 2, 1, 0, -1, and it is decremented even when
     * showing it threw.
     */
    private int mCount;
    private static final int START_COUNT_NUM = 3;
    private Runnable mCountSetRunnable = new Runnable() {
        @Override public void run() {
            try {
                setCountView(mCount);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
            mCount--;
        }
    };

    public CountDownView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(context); }
    public CountDownView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    private void init(Context context) {
        inflate(context, R.layout.openrec_view_count_down, this);
        mTimeText = (TextView)findViewById(R.id.count_down_time_text);
        mHandler = new Handler();
    }

    /**
     * The text reads 3 at once, but the view only becomes visible on the first tick, one second
     * later. Later ticks show 2, 1 and the end title, and the fifth tick, about five seconds after
     * the call, ends the countdown.
     */
    public synchronized void startCountDown(CountDownListener listener) {
        mListener = listener;
        mCount = START_COUNT_NUM;
        mTimeText.setText(String.valueOf(mCount));

        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                // Removing before posting keeps at most one copy of the runnable queued, so a tick
                // still waiting is replaced rather than run twice.
                mHandler.removeCallbacks(mCountSetRunnable);
                mHandler.post(mCountSetRunnable);
            }
        }, 1000, 1000);
    }

    public synchronized void cancelCountDown() {
        mListener = null;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mHandler.removeCallbacks(mCountSetRunnable);
        setVisibility(GONE);
    }

    private synchronized void setCountView(int count) {
        switch (count) {
            case START_COUNT_NUM:
                mTimeText.setText(String.valueOf(count));
                setVisibility(VISIBLE);
                break;
            case 0:
                mTimeText.setText(getResources().getText(R.string.openrec_count_end_title));
                break;
            // Fifth tick: stops the timer so no further ticks are posted, then reports the end to
            // the listener given to startCountDown.
            case -1:
                mTimer.cancel();
                mTimer = null;
                mListener.onCountEnd();
                break;
            default:
                mTimeText.setText(String.valueOf(count));
                break;
        }
    }

    /* * *
     * call back interface
     * * */
    public interface CountDownListener {
        void onCountEnd();
    }
}

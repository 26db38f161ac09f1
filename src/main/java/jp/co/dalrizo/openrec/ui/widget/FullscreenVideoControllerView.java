/*
 * Draws the full-screen playback controls over a video and passes user actions to an
 * OnControlListener, which in turn drives the view through setPlaying, setEnded, setTotalTime,
 * setCurrentTime and the loading methods. A Handler created on the constructing thread carries
 * every timed step: a one-second auto-hide that fires only while playing, a 10 ms deferred spinner
 * swap gated by mLoadingState, and a 200 ms loop that polls the listener's position into the seek
 * bar while playing. mState records which action the start/stop button will trigger next, and
 * mViewsHide records whether the fade-out has run, so taps on hidden buttons only bring the
 * controls back.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import jp.co.dalrizo.openrec.R;

/**
 * 全画面再生の動画上に表示するコントローラ
 */
public class FullscreenVideoControllerView extends FrameLayout implements View.OnClickListener {
  /**
   * Each state names what the button will do next, not what the player is doing: setPlaying(true)
   * stores STATE_PAUSE, so STATE_PAUSE means playback is running.
   */
  public static final int STATE_START   = 0;
  public static final int STATE_PAUSE   = 1;
  public static final int STATE_REPLAY  = 2;

  private ImageButton mStartStopButton;
  private TextView    mCurrentTimeLabel;
  private SeekBar     mSeekBar;
  private TextView    mTotalTimeLabel;
  private ProgressBar mLoading;

  /**
   * Also used by postHide as the delay before the controls fade out while playing.
   */
  private static final int ANIM_DURATION_FADE = 1000;

  /** 現在の状態 */
  private int mState = STATE_START;
  /** ローディング中か */
  private boolean mLoadingState = false;
  /** 各ビューが非表示か */
  private boolean mViewsHide = false;

  /** コントロールのリスナ */
  private OnControlListener mOnControlListener = null;

  /** ハンドラ */
  private Handler mHandler;

  /**
   * コンストラクタ
   * @param context コンテキスト
   * @param attrs 属性
   */
  public FullscreenVideoControllerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // インフレート
    LayoutInflater inflater = LayoutInflater.from(context);
    // With attachToRoot true the inflated views become children of this FrameLayout, so the
    // findViewById calls below search this view's own subtree.
    inflater.inflate(R.layout.openrec_view_fullscreen_video_controller, this, true);

    // 各コンポーネントを検索
    View closeButton = findViewById(R.id.fullscreen_video_controller_close_button);
    mStartStopButton    = (ImageButton) findViewById(R.id.fullscreen_video_controller_start_stop_button);
    mCurrentTimeLabel   = (TextView)    findViewById(R.id.fullscreen_video_controller_current_time_label);
    mSeekBar            = (SeekBar)     findViewById(R.id.fullscreen_video_controller_seek_bar);
    mTotalTimeLabel     = (TextView)    findViewById(R.id.fullscreen_video_controller_total_time_label);
    mLoading            = (ProgressBar) findViewById(R.id.fullscreen_video_controller_loading);

    // イベントリスナ設定
    closeButton.setOnClickListener(this);
    mStartStopButton.setOnClickListener(this);

    // ハンドラ初期化
    mHandler = new Handler();

    // イベントリスナ設定
    mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

    // 初期表示
    this.setCurrentTime(0, false);
    // Starts at "0:00" with a seek bar max of 0; the delayed hide queued next does nothing unless
    // playback has reached STATE_PAUSE by the time it runs.
    this.setTotalTime(0);

    // 遅延非表示タスクを登録する
    this.postHide();
  }

  /** コンストラクタ */
  public FullscreenVideoControllerView(Context context)
  {
    this(context, null);
  }

  /** コンストラクタ */
  public FullscreenVideoControllerView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  /**
   * OnClickListener.onClick()のオーバーライド
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v)
  {
    int id = v.getId();
    // A click on the element with this id toggles the controls; while they are hidden, the two
    // buttons below also only toggle them, so an invisible button never starts, stops or closes
    // playback.
    if (id == R.id.view_play_fullscreen_video_layout) {
      onTouchBackground();
    } else if (id == R.id.fullscreen_video_controller_start_stop_button) {
      // 隠れてるときはイベント透過
      if(mViewsHide==true) {
    	onTouchBackground();
      } else {
        onStartStop();
      }
    } else if (id == R.id.fullscreen_video_controller_close_button) {
    	// 隠れてるときはイベント透過
        if(mViewsHide==true) {
          onTouchBackground();
        } else {
          onClose();
        }
    }
  }

  /**
   * 背景をタッチしたときに呼び出される
   */
  private void onTouchBackground()
  {
    // Showing always re-arms the auto-hide. Hiding is skipped while the spinner is visible, but
    // the pending auto-hide is cancelled either way, so a tap during loading keeps the controls
    // up.
    if (mViewsHide) {
      show();
      postHide();
    } else {
      if (mLoading.getVisibility() == View.GONE) {
        hide();
      }
      cancelPostHide();
    }
  }

  /**
   * 再生/停止ボタンをタッチしたときに呼び出される
   */
  private void onStartStop()
  {
    if (mOnControlListener != null) {
      // mState is not changed here; the listener is expected to report the result back through
      // setPlaying or setEnded, which update mState and the icon.
      switch (mState) {
        case STATE_START:
          mOnControlListener.onClickStart();
          break;
        case STATE_PAUSE:
          mOnControlListener.onClickStop();
          break;
        case STATE_REPLAY:
          mOnControlListener.onClickRestart();
          postHide();
          break;
      }
    }
  }

  /**
   * 閉じるのボタンをタッチしたときに呼び出される
   */
  private void onClose() {
    if (mOnControlListener != null) {
      mOnControlListener.onClose();
    }
  }

  /**
   * コントロールのリスナを設定する
   * @param onControlListener リスナ
   */
  public void setOnControlListener(OnControlListener onControlListener)
  {
    mOnControlListener = onControlListener;
  }

  /**
   * 状態を取得する
   * @return 状態
   */
  public int getState()
  {
    return mState;
  }

  /**
   * 長さを設定する
   * @param totalTime 長さ（ミリ秒）
   */
  public void setTotalTime(int totalTime)
  {
    // The label takes whole seconds while the seek bar works in milliseconds, e.g. 125000 shows
    // "2:05" and sets max 125000.
    setTimetable(mTotalTimeLabel, totalTime / 1000);
    mSeekBar.setMax(totalTime);
  }

  /**
   * ポジションを設定する
   * @param currentTime ポジション（ミリ秒）
   * @param fromUser ユーザによる変更か
   */
  public void setCurrentTime(int currentTime, boolean fromUser)
  {
    setTimetable(mCurrentTimeLabel, currentTime / 1000);
    // A user drag has already moved the thumb, so only the label is updated, to avoid fighting the
    // finger.
    if (!fromUser) {
      mSeekBar.setProgress(currentTime);
    }
  }

  /**
   * 再生中にするか設定する
   * @param playing 再生中か
   */
  @SuppressWarnings("deprecation")
  public void setPlaying(boolean playing)
  {
    if (playing) {
      mStartStopButton.setImageResource(R.drawable.openrec_bu_playvideo_pause_01);
      mState = STATE_PAUSE;
      postHide();
    } else {
      mStartStopButton.setImageResource(R.drawable.openrec_bu_playvideo_play_01) ;
      mState = STATE_START;
      // Cancelling the hide keeps the controls on screen while paused.
      cancelPostHide();
    }
  }

  /**
   * 再生が終了になる
   */
  @SuppressWarnings("deprecation")
  public void setEnded()
  {
    mStartStopButton.setImageResource(R.drawable.openrec_bu_playvideo_replay_01);
    mState = STATE_REPLAY;
    this.show();
    this.cancelPostHide();
    // Fills the bar and copies the total label text so the position reads as exactly the end.
    mSeekBar.setProgress(mSeekBar.getMax());
    mCurrentTimeLabel.setText(mTotalTimeLabel.getText());
  }

  /**
   * ローディングスピナーを表示する
   */
  public synchronized void showLoading()
  {
    mLoadingState = true;
    // The 10 ms delay lets a hideLoading that follows quickly cancel the swap, since the task
    // rechecks mLoadingState under the same lock before touching any view.
    mHandler.postDelayed(mPostShowLoadingTask, 10);
    cancelPostHide();
  }

  /**
   * ローディングスピナーの表示をやめる
   */
  public synchronized void hideLoading()
  {
    mLoadingState = false;
    mHandler.postDelayed(mPostHideLoadingTask, 10);
    // Once loading ends during playback, the controls fade out at once, unless already hidden.
    if (mState == STATE_PAUSE && !mViewsHide) {
      hide();
    }
  }

  /**
   * 各種ビューを表示する
   */
  public void show()
  {
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.openrec_fade_in);
    animation.setAnimationListener(new AnimationAdapter() {
      @Override
      public void onAnimationStart(Animation animation) {
    	  // アニメーション開始時にシークバーを有効にする
    	  mSeekBar.setEnabled(true);
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        // Resumes position polling once the controls are fully visible; the task stops itself
        // unless mState is STATE_PAUSE.
        mHandler.post(mUpdateProgressTask);
      }
    });
    startAnimation(animation);
    // Set at once rather than at animation end, so taps during the fade already see the new state.
    mViewsHide = false;
  }

  /**
   * 各種ビューを非表示にする
   */
  public void hide()
  {
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.openrec_fade_out);
    animation.setAnimationListener(new AnimationAdapter() {
      @Override
      public void onAnimationStart(Animation animation) {
        mSeekBar.setEnabled(false);
      }
    });
    startAnimation(animation);
    // Polling continues while hidden, so the seek bar is current the next time the controls
    // appear.
    postProgressUpdate();
    mViewsHide = true;
  }

  /**
   * A closed player's pending hide, spinner and position tasks go with its view.
   */
  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    mHandler.removeCallbacksAndMessages(null);
  }

  /**
   * 遅延して各種ビューを非表示にするタスクを登録する
   */
  public void postHide()
  {
    // Cancelling first keeps at most one pending hide, so each call restarts the full delay.
    cancelPostHide();
    mHandler.postDelayed(mDelayedHideTask, ANIM_DURATION_FADE);
  }

  /**
   * 遅延して各種ビューを非表示にするタスクを削除する
   */
  private void cancelPostHide()
  {
    mHandler.removeCallbacks(mDelayedHideTask);
  }

  /**
   * 一定時間後に位置情報を更新するタスクを登録する
   */
  private void postProgressUpdate()
  {
    cancelPostProgressUpdate();
    mHandler.postDelayed(mUpdateProgressTask, 200);
  }

  /**
   * 一定時間後に位置情報を更新するタスクを削除する
   */
  private void cancelPostProgressUpdate()
  {
    mHandler.removeCallbacks(mUpdateProgressTask);
  }

  /**
   * TextViewを編集して時間として表示する
   * @param view テキストビュー
   * @param time 時間（秒単位。0:00のような形式で出力）
   */
  private static void setTimetable(TextView view, int time)
  {
    // テキストを編集
    if (time < 0) {
      time = 0;
    }
    // Integer division already truncates; e.g. 3725 s gives hour 1, min 2, sec 5 and prints
    // "1:02:05", while 65 s prints "1:05".
    int hour = (int)Math.floor(time / 60 / 60);
    int min = (int)Math.floor((time / 60) % 60);
    int sec = (int)Math.floor(time % 60);
    String timeStr;
    if (hour > 0) {
      timeStr = String.format(Locale.getDefault(), "%01d:%02d:%02d", hour, min, sec);
    } else {
      timeStr = String.format(Locale.getDefault(), "%01d:%02d", min, sec);
    }

    view.setText(timeStr);
  }

  /**
   * 各種ビューを非表示にするタスク
   */
  private Runnable mDelayedHideTask = new Runnable() {
    public void run() {
      // Hides only while playing, with no spinner and not already hidden, so a pause, loading or
      // an earlier hide in the meantime makes the delayed task a no-op.
      if (mState == STATE_PAUSE &&
          mLoading.getVisibility() == View.GONE &&
          mViewsHide == false) {
        hide();
      }
    }
  };

  /**
   * ローディングスピナーを表示するタスク
   */
  private Runnable mPostShowLoadingTask = new Runnable() {
    public void run() {
      synchronized (FullscreenVideoControllerView.this) {
        if (mLoadingState) {
          mStartStopButton.setVisibility(View.GONE);
          mLoading.setVisibility(View.VISIBLE);
        }
      }
    }
  };

  /**
   * ローディングスピナーを非表示するタスク
   */
  private Runnable mPostHideLoadingTask = new Runnable() {
    public void run() {
      synchronized (FullscreenVideoControllerView.this) {
        // Skipped if showLoading ran again after this task was posted, so the latest loading call
        // wins.
        if (!mLoadingState) {
          mStartStopButton.setVisibility(View.VISIBLE);
          mLoading.setVisibility(View.GONE);
        }
      }
    }
  };

  /**
   * 位置情報を更新するタスク
   */
  private Runnable mUpdateProgressTask = new Runnable() {
    public void run() {
      // Reschedules itself every 200 ms only while playing; a listener must be set before that
      // state is reached, since it is read here without a check.
      if (mState == STATE_PAUSE) {
        setCurrentTime(mOnControlListener.getCurrentPosition(), false);
        postProgressUpdate();
      }
    }
  };

  /**
   * シークバーの変更を受け取るリスナ
   */
  private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (mOnControlListener != null) {
        mOnControlListener.onProgressChanged(progress, fromUser);
      }
    }
    public void onStartTrackingTouch(SeekBar seekBar) {
      // Stops the auto-hide and the polling loop so neither hides the bar nor moves the thumb
      // during a drag.
      cancelPostHide();
      cancelPostProgressUpdate();
      if (mOnControlListener != null) {
          mOnControlListener.onStartTrackingTouch();
        }
    }
    public void onStopTrackingTouch(SeekBar seekBar) {
      if (mOnControlListener != null) {
        // Polling resumes only after the final position is reported, so the next poll reads the
        // position the listener has seeked to.
        mOnControlListener.onStopTrackingTouch(seekBar.getProgress());
        postProgressUpdate();
      }
    }
  };

  /**
   * コントロールのリスナ
   */
  public static interface OnControlListener {
    /**
     * Chosen by onStartStop from mState: STATE_START, STATE_PAUSE and STATE_REPLAY in that order.
     */
    void onClickStart();
    void onClickStop();
    void onClickRestart();
    int getDuration();
    /**
     * In milliseconds, matching the seek bar's max set by setTotalTime.
     */
    int getCurrentPosition();
    void onClose();

    /**
     * Progress is in milliseconds; fromUser separates drags from updates made by setCurrentTime
     * and setEnded.
     */
    void onProgressChanged(int progress, boolean fromUser);
    void onStartTrackingTouch();
    void onStopTrackingTouch(int progress);
  }

  /**
   * AnimationListenerの実装クラス
   */
  static private class AnimationAdapter implements Animation.AnimationListener {
    /**
     * Empty bodies let show and hide override only the callback each needs.
     */
    public void onAnimationStart(Animation animation) {}
    public void onAnimationEnd(Animation animation) {}
    public void onAnimationRepeat(Animation animation) {}
  }
}

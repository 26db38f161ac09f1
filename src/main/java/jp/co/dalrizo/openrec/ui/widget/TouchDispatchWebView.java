/*
 * Extends WebView so that vertical flings are reported as up or down through OnTouchEventCallback.
 * Text-selection action modes are reported through TouchDispatchWebViewListener. Every touch goes
 * first to a GestureDetector, which calls back into this view's own OnGestureListener methods, and
 * then to the normal WebView handling. Action modes are wrapped in LocalActionModeCallback, which
 * forwards every call to the system callback and notifies the listener on creation and
 * destruction. Both setters must run before use: touches need the detector that
 * setOnTouchEventCallback builds, and action modes need the listener.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchDispatchWebView extends WebView implements GestureDetector.OnGestureListener {

  public static final String TAG = TouchDispatchWebView.class.getName();

  /**
   * ジェスチャーの感度 大きくすると鈍くなる
   */
  public static final int THRESHOLD = 20;

  /**
   * Created only in setOnTouchEventCallback, so it stays null until that call.
   */
  private GestureDetector gestureDetector = null;
  private TouchDispatchWebViewListener mListener = null;
  private OnTouchEventCallback mOnTouchEventCallback = null;

  public TouchDispatchWebView(Context context) {
    super(context);
  }

  public TouchDispatchWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TouchDispatchWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setListener(TouchDispatchWebViewListener listener) {
    mListener = listener;
  }

  public void setOnTouchEventCallback(OnTouchEventCallback onTouchEventCallback) {
    // The detector is rebuilt on each call, which drops any gesture in progress.
    gestureDetector = new GestureDetector(getContext(), this);
    mOnTouchEventCallback = onTouchEventCallback;
  }

  @Override
  public ActionMode startActionMode(ActionMode.Callback callback) {
    return super.startActionMode(new LocalActionModeCallback(callback));
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The detector's result is ignored and super always runs, so the WebView still scrolls and
    // handles taps on the same events.
    gestureDetector.onTouchEvent(event);
    return super.onTouchEvent(event);
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Only the vertical distance between the down and up events counts. Example: down at y=300 and
    // up at y=250 with velocityY=-900 gives 50 > 20 and upwardVelocity 900, so
    // onTouchStateChanged(true) fires; a 15-pixel move returns false with no callback.
    if (Math.abs(e2.getY() - e1.getY()) > THRESHOLD) {
      float upwardVelocity = -velocityY;
      if (mOnTouchEventCallback != null) {
        if (upwardVelocity > 0) {
          mOnTouchEventCallback.onTouchStateChanged(true);
        } else {
          mOnTouchEventCallback.onTouchStateChanged(false);
        }
      }
      // Returns true for any fling past the threshold, even when no callback is set.
      return true;
    }
    return false;
  }

  private class LocalActionModeCallback implements ActionMode.Callback {
    ActionMode.Callback mParent;

    public LocalActionModeCallback(ActionMode.Callback parent) {
      mParent = parent;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // mListener is used without a null check, so setListener must run before any text selection
      // starts. The listener hears of the mode before the system callback builds the menu.
      mListener.onCreateActionMode();
      return mParent.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return mParent.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return mParent.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // The system callback ends the mode before the listener is told, the reverse of the order in
      // onCreateActionMode.
      mParent.onDestroyActionMode(mode);
      mListener.onDestroyActionMode();
    }
  }

  public interface TouchDispatchWebViewListener {

    public void onCreateActionMode();

    public void onDestroyActionMode();
  }


  /**
   * WebView操作のコールバック.
   */
  public interface OnTouchEventCallback {

    /**
     * タッチ状態が変化.
     */
    void onTouchStateChanged(boolean isUp);

  }

}

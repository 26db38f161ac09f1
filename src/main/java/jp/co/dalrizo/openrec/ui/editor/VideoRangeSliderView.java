/*
 * Draws a video trim bar on a translucent SurfaceView and lets the user drag a left slider, a
 * right slider and a playback marker along it. Pixel positions map linearly to milliseconds
 * through the edit data's totalTime: posToSec turns positions into times and secToPos turns times
 * into positions. Each item moves only through a clamping setter, so the left slider, the marker
 * and the right slider keep that left-to-right order without overlapping. Touch moves report
 * provisional times, and releasing reports final ones. Any change reaches the screen only when
 * drawSlider locks the surface and paints the whole bar again.
 */
package jp.co.dalrizo.openrec.ui.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.EditVideoData;

public class VideoRangeSliderView extends SurfaceView {
    /**
     * While true, onTouchEvent ignores every touch, so nothing can be dragged during recording.
     */
    private boolean mIsRecording = false;
    /**
     * False after setTrimFix(true); then only the marker can be dragged, and the slider bitmaps
     * are not drawn.
     */
    private boolean mDraggableSlier = true;

    private Bitmap mSliderBitmap = null;
    private Bitmap mSeekPosBitmap = null;

    private Paint mPaint;
    private int mBackgroundColor;
    private int mBarColor;
    private int mInvalidBarColor;
    private RectF mSliderLeft;
    private RectF mSliderRight;
    /**
     * Only the x offset of these rectangles changes after init; their width and height come from
     * the bitmaps and bar dimension.
     */
    private RectF mSeekPos;
    /**
     * Only top and bottom are used; each bar segment supplies its own horizontal extent when
     * drawn.
     */
    private RectF mBar;
    /**
     * Left edge of the right slider when it sits at the far right, i.e. view width minus slider
     * width; it is set in surfaceChanged and is 0 until then.
     */
    private float mMaxPos;
    /**
     * Extra touch margin on each side of a slider, so the grab zone matches the wider wrapper
     * dimension rather than the bitmap.
     */
    private float mExtraWidth;

    /**
     * Set on touch down and cleared on touch up; more than one can be true, and onTouchMove then
     * honours left slider, right slider, marker in that order.
     */
    private boolean mMoveSliderLeft;
    private boolean mMoveSliderRight;
    private boolean mMoveSeekPos;

    /**
     * Distance from the touch x to the grabbed item's left edge at touch down, so dragging keeps
     * the item under the finger instead of jumping its left edge to the finger.
     */
    private float mOffset;

    public interface OnChangeListener {
        /**
         * 削除範囲スライダー切れ目変更時
         */
        public void onSeparated();

        /**
         *
         * @param rangeView
         *            スライダー
         * @param start
         *            削除範囲開始地時間
         * @param end
         *            削除範囲終了時間
         * @param current
         *            再生時間
         * @param isFinal
         *            スライダーを離した際にtrue
         */
        public void onChange(VideoRangeSliderView rangeView, int start, int end, int current, boolean isFinal);
    };

    private OnChangeListener mListener;

    /**
     * Null until setEditVideoData; posToSec and secToPos divide by its totalTime, so time
     * conversions need it set first.
     */
    private EditVideoData mData = null;

    public VideoRangeSliderView(Context context) {
        this(context, null);
    }


    public VideoRangeSliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public VideoRangeSliderView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void changeRecording(boolean recording) {
        mIsRecording = recording;
        drawSlider();
    }

    /**
     * 削除範囲開始時間の取得
     *
     * @return 削除範囲開始時間
     */
    public int getStart() {
        // Uses the left slider's own range, 0 to getSliderLeftMaxPos, so the slider at 0 gives 0.
        return posToSec(mSliderLeft.left, getSliderLeftMinPos(), getSliderLeftMaxPos());
    }

    /**
     * OnChangeListenerの設定
     *
     * @param listener
     */
    public void setOnChangeListener(OnChangeListener listener) {
        this.mListener = listener;
    }

    /**
     * シークバーのシーク
     *
     * @param value
     *            再生時間(msec)
     */
    public void setSeek(int value) {
        // The marker's range starts after the left slider's width and ends one marker width before
        // mMaxPos, so 0 ms maps to the slider's width.
        float pos = secToPos(value, getSeekMinPos(), getSeekMaxPos());
        // The position is still clamped between the two sliders, so a time outside the trimmed
        // range shows at the nearest edge.
        setSeekPos(pos);
        if (mData != null) {
            // Storing the time lets refreshData restore the marker when the surface size changes.
            mData.currentTime = value;
        }
        drawSlider();
    }

    /**
     * 編集データの設定
     *
     * @param data
     *            編集データ
     */
    public void setEditVideoData(EditVideoData data) {
        // After the first call the same instance is updated with set, so refreshData always reads
        // one object; no redraw happens here, and the values take effect on the next
        // surfaceChanged.
        if (mData == null) {
            this.mData = new EditVideoData(data);
        } else {
            this.mData.set(data);
        }
    }

    public boolean isDraggableSlier() {
        return mDraggableSlier;
    }

    public boolean isChanged() {
        // True once either slider is more than 10 px away from its outermost position, i.e. 0 for
        // the left one and mMaxPos for the right one.
        return Math.abs(mSliderLeft.left - 0.f) > 10.f || Math.abs(mMaxPos - mSliderRight.left) > 10.f;
    }

    /**
     * 編集トリムのFix状態設定
     *
     * @param fix
     *            Fix状態にする
     */
    public void setTrimFix(boolean fix) {
        // Only changes state and colour; the new look shows on the next drawSlider call.
        if (fix) {
            mDraggableSlier = false;
            mBarColor = getResources().getColor(R.color.openrec_rec);
        } else {
            mDraggableSlier = true;
            mBarColor = getResources().getColor(R.color.openrec_green_on);
        }
    }

    private void init(Context context) {
        getHolder().addCallback(mSurfaceCallback);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        Resources res = context.getResources();

        mBackgroundColor = res.getColor(R.color.openrec_dark_black_half);
        mBarColor = res.getColor(R.color.openrec_green_on);
        mInvalidBarColor = res.getColor(R.color.openrec_white_half);
        mSliderBitmap = BitmapFactory.decodeResource(res, R.drawable.openrec_edit_video_seekbar_start);
        mSeekPosBitmap = BitmapFactory.decodeResource(res, R.drawable.openrec_edit_video_seekbar_now);

        int sliderase_height = mSliderBitmap.getHeight();
        int sliderase_width = mSliderBitmap.getWidth();
        int seekpos_height = mSeekPosBitmap.getHeight();
        int seekpos_width = mSeekPosBitmap.getWidth();

        int barSize = res.getDimensionPixelSize(R.dimen.openrec_bar_height);
        int slider_wrapper_size = res.getDimensionPixelSize(R.dimen.openrec_slider_wrapper_width);
        // Half of the width difference goes on each side; a wrapper of 80 px around a 40 px bitmap
        // adds 20 px on each side.
        mExtraWidth = (slider_wrapper_size - sliderase_width) / 2.f;

        mBar = new RectF();
        // Centres the bar vertically within the slider bitmap's height.
        mBar.top = (sliderase_height - barSize) / 2.f;
        mBar.bottom = mBar.top + barSize;

        mSliderLeft = new RectF(0, 0, sliderase_width, sliderase_height);
        mSliderRight = new RectF(0, 0, sliderase_width, sliderase_height);
        mSeekPos = new RectF(0, 0, seekpos_width, seekpos_height);

        mPaint.setColor(Color.WHITE);
    }

    private void drawSlider() {
        // A hidden view skips painting entirely; lockCanvas below also yields null when no surface
        // exists yet.
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        SurfaceHolder holder = getHolder();

        if (null != holder) {
            Canvas canvas = holder.lockCanvas();
            if (null != canvas) {
                // The surface is translucent, so pixels are cleared to transparent before the
                // background colour is laid over them; otherwise old frames would show through.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawColor(mBackgroundColor);

                if (mDraggableSlier) {
                    // red以外
                    // スライダー前
                    if (mSliderLeft.left > 0) {
                        mPaint.setColor(mInvalidBarColor);
                        // The greyed part before the left slider starts at one slider width, not
                        // at 0, and ends at the slider's left edge.
                        canvas.drawRect(mSliderLeft.width(), mBar.top, mSliderLeft.left, mBar.bottom, mPaint);
                    }

                    // スライダー位置
                    mPaint.setColor(Color.WHITE);
                    // Paint is reset to white so the bitmap is drawn at full opacity rather than
                    // with the previous bar colour's alpha.
                    canvas.drawBitmap(mSliderBitmap, mSliderLeft.left, mSliderLeft.top, mPaint);

                    // 有効期間
                    mPaint.setColor(mBarColor);
                    canvas.drawRect(mSliderLeft.right, mBar.top, mSliderRight.left, mBar.bottom, mPaint);

                    // 再生位置アイコン
                    canvas.drawBitmap(mSeekPosBitmap, mSeekPos.left, mSeekPos.top, mPaint);

                    // スライダー位置
                    canvas.drawBitmap(mSliderBitmap, mSliderRight.left, mSliderRight.top, mPaint);

                    // スライダー後ろ
                    if (mSliderRight.left < mMaxPos) {
                        mPaint.setColor(mInvalidBarColor);
                        // The greyed tail stops one slider width before the view's right edge,
                        // mirroring the left side.
                        canvas.drawRect(mSliderRight.right, mBar.top, getWidth() - mSliderRight.width(), mBar.bottom, mPaint);
                    }
                } else {
                    // red
                    // スライダー前
                    if (mSliderLeft.left > 0) {
                        mPaint.setColor(mInvalidBarColor);
                        // Without slider bitmaps, the greyed parts run to the view edges and also
                        // cover where the sliders would be.
                        canvas.drawRect(0, mBar.top, mSliderLeft.right, mBar.bottom, mPaint);
                    }
                    // 有効期間
                    mPaint.setColor(mBarColor);
                    canvas.drawRect(mSliderLeft.right, mBar.top, mSliderRight.left, mBar.bottom, mPaint);

                    // 再生位置アイコン
                    canvas.drawBitmap(mSeekPosBitmap, mSeekPos.left, mSeekPos.top, mPaint);
                    // スライダー後ろ
                    if (mSliderRight.left < mMaxPos) {
                        mPaint.setColor(mInvalidBarColor);
                        canvas.drawRect(mSliderRight.left, mBar.top, getWidth(), mBar.bottom, mPaint);
                    }

                }
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            // Positions are reset to the extremes first, so the clamps in refreshData are checked
            // against the new width rather than stale positions.
            mMaxPos = width - mSliderRight.width();
            mSliderLeft.offsetTo(0, 0);
            mSliderRight.offsetTo(mMaxPos, 0);
            // The marker starts just after the left slider, at the start of the valid range.
            mSeekPos.offsetTo(mSliderLeft.right, 0);
            if (mData != null) {
                refreshData(mData);
            }
            drawSlider();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsRecording) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDoun(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(x);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp();
                break;
            default:
            }
        }
        // Touches are consumed even while recording, so the view keeps receiving the rest of each
        // gesture.
        return true;
    }

    private void onTouchDoun(float x, float y) {
        if (mSeekPos.contains(x, y)) {
            mMoveSeekPos = true;
            // Later hits overwrite mOffset, so when areas overlap the last matching item's offset
            // is the one kept.
            mOffset = mSeekPos.left - x;
        } else {
            mMoveSeekPos = false;
        }
        if (mDraggableSlier) {
            // The grab zone is the bitmap widened by mExtraWidth on both sides but not vertically.
            if (mSliderLeft.left - mExtraWidth < x
                    && mSliderLeft.right + mExtraWidth > x
                    && mSliderLeft.top < y && mSliderLeft.bottom > y) {

                mMoveSliderLeft = true;
                mOffset = mSliderLeft.left - x;
            } else {
                mMoveSliderLeft = false;
            }
            if (mSliderRight.left - mExtraWidth < x
                    && mSliderRight.right + mExtraWidth > x
                    && mSliderRight.top < y && mSliderRight.bottom > y) {

                mMoveSliderRight = true;
                mOffset = mSliderRight.left - x;
            } else {
                mMoveSliderRight = false;
            }
        } else {
            mMoveSliderLeft = false;
            mMoveSliderRight = false;
        }
    }

    private void onTouchMove(float x) {
        float pos = x + mOffset;
        if (mMoveSliderLeft) {
            setSliderLeft(pos);
            // Dragging the left slider snaps the marker to the new range start.
            setSeekPos(mSliderLeft.right);
            callOnMove();
        } else if (mMoveSliderRight) {
            setSliderRight(pos);
            // The seek marker stays before the right slider.
            setSeekPos(mSeekPos.left);
            callOnMove();
        } else if (mMoveSeekPos) {
            setSeekPos(pos);
            callOnMove();
        }

    }

    /**
     * Listeners get onSeparated before the final onChange with isFinal true.
     */
    private void onTouchUp() {
        // Flags are cleared before the listener check, so the drag ends even when no listener is
        // set.
        mMoveSliderLeft = false;
        mMoveSliderRight = false;
        mMoveSeekPos = false;
        if (mListener == null) {
            return;
        }
        mListener.onSeparated();
        int start = posToSec(mSliderLeft.left, getSliderLeftMinPos(),
                getSliderLeftMaxPos());
        int end = posToSec(mSliderRight.left, getSliderRightMinPos(),
                getSliderRightMaxPos());
        int current = posToSec(mSeekPos.left, getSeekMinPos(), getSeekMaxPos());

        mListener.onChange(this, start, end, current, true);
    }

    private float getSliderLeftMaxPos() {
        // Leaves room for the marker and the left slider before the right slider at its far right:
        // with width 1000, slider 40 and marker 20, mMaxPos is 960 and this is 900.
        return mMaxPos - mSeekPos.width() - mSliderLeft.width();
    }

    private float getSliderRightMaxPos() {
        return mMaxPos;
    }

    private float getSeekMaxPos() {
        return mMaxPos - mSeekPos.width();
    }

    private float getSliderLeftMinPos() {
        return 0;
    }

    private float getSliderRightMinPos() {
        // Smallest right-slider position when the left slider is at 0: with slider 40 and marker
        // 20 this is 60, so an end time of 0 maps there.
        return mSliderLeft.width() + mSeekPos.width();
    }

    private float getSeekMinPos() {
        return mSliderLeft.width();
    }

    private void refreshData(EditVideoData data) {

        // The left slider is placed before the right one because its clamp depends on the right
        // slider, which surfaceChanged has just put at mMaxPos.
        float x = secToPos(data.startTime, getSliderLeftMinPos(),
                getSliderLeftMaxPos());
        setSliderLeft(x);

        float y = secToPos(data.endTime, getSliderRightMinPos(),
                getSliderRightMaxPos());
        setSliderRight(y);

        // The marker goes last because its clamp depends on both sliders' final positions.
        float z = secToPos(data.currentTime, getSeekMinPos(), getSeekMaxPos());
        setSeekPos(z);
    }

    private void setSliderLeft(float x) {
        // The upper bound keeps room for the marker between the sliders; with the right slider at
        // 960, a 20 px marker and a 40 px slider, x is capped at 900.
        if (x < 0) {
            x = 0;
        } else if (x > mSliderRight.left - mSeekPos.width()
                - mSliderLeft.width()) {
            x = mSliderRight.left - mSeekPos.width() - mSliderLeft.width();
        }
        mSliderLeft.offsetTo(x, mSliderLeft.top);
    }

    private void setSliderRight(float x) {
        // The lower bound is checked first; it keeps the right slider at least one marker width
        // after the left slider's right edge.
        if (x < mSliderLeft.right + mSeekPos.width()) {
            x = mSliderLeft.right + mSeekPos.width();
        } else if (x > mMaxPos) {
            x = mMaxPos;
        }
        mSliderRight.offsetTo(x, mSliderRight.top);
    }

    private void setSeekPos(float x) {
        // Keeps the marker wholly between the sliders: from the left slider's right edge to one
        // marker width before the right slider.
        if (x < mSliderLeft.right) {
            x = mSliderLeft.right;
        } else if (x > mSliderRight.left - mSeekPos.width()) {
            x = mSliderRight.left - mSeekPos.width();
        }
        mSeekPos.offsetTo(x, mSeekPos.top);
    }

    private void callOnMove() {
        if (mListener != null) {
            int start = posToSec(mSliderLeft.left, getSliderLeftMinPos(),
                    getSliderLeftMaxPos());
            int end = posToSec(mSliderRight.left, getSliderRightMinPos(),
                    getSliderRightMaxPos());
            int current = posToSec(mSeekPos.left, getSeekMinPos(),
                    getSeekMaxPos());

            mListener.onChange(this, start, end, current, false);
            // Redrawing during a drag happens only here, so without a listener the bar is not
            // repainted while moving.
            drawSlider();
        }
    }

    private int posToSec(float pos, float minpos, float maxpos) {
        // Linear map truncated toward zero: with pos 450, min 0, max 900 and totalTime 60000, (450
        // * 60000) / 900 gives 30000.
        return (int) ((pos - minpos) * mData.totalTime / (maxpos - minpos));
    }

    private float secToPos(float sec, float minpos, float maxpos) {
        // Inverse of posToSec: 30000 of 60000 over the range 0 to 900 gives 450.
        return sec / mData.totalTime * (maxpos - minpos) + minpos;
    }
}

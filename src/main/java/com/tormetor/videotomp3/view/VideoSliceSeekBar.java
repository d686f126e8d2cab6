/*
 * A custom view that maps values from 0 to maxValue onto a horizontal track inset by the thumb
 * radius, turns touches back into values to move the nearer thumb, and reports every change of
 * either bound to one listener. setLeftProgress and setRightProgress are the only paths that
 * change the bounds, for touch and for code alike, and each clamps against the other bound and
 * progressMinDiff. Setting a playing position blocks touch until setSliceBlocked(false) is called;
 * reset only clears the mark.
 */
package com.tormetor.videotomp3.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar from 0 to the max value with a left and a right thumb that select a slice, and a mark for
 * the playing position.
 */
public class VideoSliceSeekBar extends View {

    public interface OnSliceChangeListener {
        void onSliceChanged(int from, int to);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSliceChangeListener listener;
    private int maxValue = 100;
    private int progressMinDiff = 0;
    private int leftProgress = 0;
    private int rightProgress = 0;
    // -1 while nothing plays
    private int currentPosition = -1;
    // 0 when no thumb moves, 1 for the left one, 2 for the right one
    private int selectedThumb = 0;
    private boolean sliceBlocked = false;

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeekBarChangeListener(OnSliceChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setProgressMinDiff(int progressMinDiff) {
        this.progressMinDiff = progressMinDiff;
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public int getSelectedThumb() {
        return selectedThumb;
    }

    // keeps 0 <= left and left + min diff <= right
    public void setLeftProgress(int progress) {
        // Example with max 1000 and min diff 100, and the right bound at 1000:
        // setLeftProgress(950) gives 900 and setLeftProgress(-5) gives 0.
        leftProgress = Math.max(0, Math.min(progress, rightProgress - progressMinDiff));
        notifySliceChanged();
    }

    // keeps right <= max and left + min diff <= right
    public void setRightProgress(int progress) {
        // Example with max 1000 and min diff 100: setRightProgress(2000) gives 1000, and with the
        // left bound at 0, setRightProgress(50) gives 100.
        rightProgress = Math.min(maxValue, Math.max(progress, leftProgress + progressMinDiff));
        notifySliceChanged();
    }

    // marks the playing position; the thumbs stay put until setSliceBlocked(false)
    public void setCurrentPosition(int position) {
        currentPosition = position;
        sliceBlocked = true;
        invalidate();
    }

    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
    }

    // clears the playing mark
    public void reset() {
        currentPosition = -1;
        invalidate();
    }

    /**
     * Fires even when the value did not change, and for calls from code as well as from touch.
     */
    private void notifySliceChanged() {
        invalidate();
        if (listener != null) {
            listener.onSliceChanged(leftProgress, rightProgress);
        }
    }

    /**
     * Derived from the height, so the thumb size and the track inset change with the view's
     * measured height.
     */
    private float thumbRadius() {
        return getHeight() / 3f;
    }

    private float toX(int value) {
        // Leaves one radius at each end so that thumbs at 0 and at max are drawn whole; with
        // height 30 (radius 10) and width 220, value 3000 of 10000 lands at 10 + 200 * 0.3 = 70.
        return thumbRadius() + (getWidth() - 2 * thumbRadius()) * value / Math.max(1, maxValue);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so no later events of that gesture arrive
        // here.
        if (sliceBlocked) {
            return false;
        }
        // The inverse of toX: on that same bar, x 70 gives round(60 * 10000 / 200) = 3000; touches
        // past either end give values outside 0..max, which the setters clamp.
        int value = Math.round((event.getX() - thumbRadius()) * maxValue / Math.max(1f, getWidth() - 2 * thumbRadius()));
        switch (event.getActionMasked()) {
            // Ties go to the right thumb; with left 0 and right 5000, a touch at 3000 picks the
            // right one, since 3000 is not less than 2000.
            case MotionEvent.ACTION_DOWN:
                // the nearer thumb moves
                selectedThumb = value - leftProgress < rightProgress - value ? 1 : 2;
                // falls through: the thumb moves to the touch at once
            case MotionEvent.ACTION_MOVE:
                if (selectedThumb == 1) {
                    setLeftProgress(value);
                } else if (selectedThumb == 2) {
                    setRightProgress(value);
                }
                break;
            default:
                // Up, cancel and any other action end the drag, so a later move changes nothing
                // until the next down.
                selectedThumb = 0;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float r = thumbRadius();
        paint.setStrokeWidth(r / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(r, y, getWidth() - r, y, paint);
        paint.setColor(Color.rgb(63, 81, 181));
        // The selected segment and the left thumb share one colour; the right thumb is drawn
        // afterwards and covers the left one where they meet.
        canvas.drawLine(toX(leftProgress), y, toX(rightProgress), y, paint);
        canvas.drawCircle(toX(leftProgress), y, r, paint);
        paint.setColor(Color.rgb(255, 152, 0));
        canvas.drawCircle(toX(rightProgress), y, r, paint);
        if (currentPosition >= 0) {
            paint.setColor(Color.RED);
            canvas.drawLine(toX(currentPosition), 0, toX(currentPosition), getHeight(), paint);
        }
    }
}

/*
 * Makes a SeekBar that is drawn and touched vertically. Measuring and resizing swap width and
 * height, drawing rotates the canvas by 90 degrees, and touch handling turns the finger's y
 * position into progress. It reports to its own nested listener type, which receives the
 * VerticalSeekBar itself. Touch-down starts tracking, touch-up stops it, and both move and up set
 * progress and notify the listener.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    public VerticalSeekBar(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context) {
        super(context);
    }

    /**
     * Its parameter is the nested interface, so this overloads rather than overrides SeekBar's
     * setter and never registers a listener with the base class.
     */
    public void setOnSeekBarChangeListener(
            OnSeekBarChangeListener l) {
        mOnSeekBarChangeListener = l;
    }

    public void onStartTrackingTouch() {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(this);
        }
    }

    public void onStopTrackingTouch() {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
    }

    public synchronized void setProgressAndThumb(int progress) {
        // getMax() - (getMax() - progress) is just progress; setProgress keeps values within 0 to
        // max.
        setProgress(getMax() - (getMax() - progress));
        // Calling onSizeChanged again with the current size makes the base class lay the thumb out
        // once more for the new progress, using swapped dimensions.
        onSizeChanged(getWidth(), getHeight(), 0, 0);

    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes height as width and the reverse, so the base class lays out a horizontal bar as
        // long as this view is tall.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec) {
        // Measures with swapped specs, then swaps the result back, turning a horizontal bar's size
        // into a tall, narrow view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected void onDraw(Canvas c) {
        // Rotating 90 degrees clockwise and shifting up by the width puts the base class's
        // horizontal drawing inside the vertical bounds.
        c.rotate(90);
        c.translate(0, -getWidth());

        super.onDraw(c);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not consume touches, so they pass on to other views.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                setPressed(true);

                onStartTrackingTouch();
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onStopTrackingTouch();

                    setPressed(false);
                }

                // Progress is max * y / height. With max 100, a touch at half height
                // gives 50, the top gives 0 and the bottom gives 100.
                setProgressAndThumb(getMax() - (getMax() - (int) (getMax() * event.getY() / getHeight())));
                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), true);
                }
                // Logs the progress on every move and up event.
                Log.i("Progress", getProgress() + "");
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }

        // Consumes every event while enabled; other actions, such as cancel, are accepted and
        // ignored.
        return true;
    }

    public interface OnSeekBarChangeListener {

        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar seekBar);

        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

}

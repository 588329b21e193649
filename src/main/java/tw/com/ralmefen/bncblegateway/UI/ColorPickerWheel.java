/*
 * Draws a circular hue and saturation wheel as a square custom View and reports the chosen color
 * to one listener. onSizeChanged derives every radius from the width and prebuilds the wheel
 * bitmap, which onDraw then copies before drawing the pointer ring and a small filled dot in the
 * top-left corner, so a size pass must come before the first draw. Touches inside the wheel write
 * hue and saturation into the shared colorHSV array and currColor. A Timer started on press
 * resends currColor every 500 ms until release, when the color is sent once more. setColor and
 * state restore refill the same array.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class ColorPickerWheel extends View {

    /**
     * Built in onSizeChanged as a square 2 × colorWheelRadius wide; onDraw uses it with no null
     * check, so the view must be sized before it draws.
     */
    private Bitmap colorWheelBitmap;
    private int arrowPointerSize, valueSliderWidth;
    private int colorWheelRadius;
    private int colorViewDotX, colorViewDotY, colorViewDotR;
    private int innerWheelRadius, outerWheelRadius;
    private int innerPadding, outerPadding;
    private Matrix gradientRotationMatrix;
    private Paint colorWheelPaint;
    private Paint colorViewPaint;
    private Paint colorPointerPaint;
    private Paint valuePointerPaint;
    private Paint valuePointerArrowPaint;
    private Paint valueSliderPaint;  //  lightness slider
    private Path arrowPointerPath;
    private Path valueSliderPath; // lightness slider track
    private Path colorViewPath;
    private RectF colorPointerCoords;
    private RectF innerWheelRect, outerWheelRect;

    private final int paramOuterPadding = 2;
    private final int paramInnerPadding = 5;
    private final int paramValueSliderWidth = 10;
    private final int paramArrowPointerSize = 4;

    private OnColorChangeListener mListener;
    private Timer senderTimer = null;
    /**
     * Last color derived from colorHSV; both the repeating timer and the release handler pass this
     * value to the listener.
     */
    private int currColor = 0;

    private final boolean enableColorView = false;
    private final boolean enableValueSlider = false;
    private final boolean enableColorWheelPointer = true;
    private final boolean enableColorViewDot = true;

    public ColorPickerWheel(Context context) {
        super(context);
        init();
    }

    public ColorPickerWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Hue in degrees, saturation 0 to 1, and value; the start value {0, 0, 1} is white, so the
     * pointer begins at the wheel centre.
     */
    private float colorHSV[] = {0f, 0f, 1f};

    private void init() {
        colorPointerPaint = new Paint();
        colorPointerPaint.setStyle(Paint.Style.STROKE);
        colorPointerPaint.setStrokeWidth(2f);
        colorPointerPaint.setARGB(255, 0, 0, 0);

        valuePointerPaint = new Paint();
        valuePointerPaint.setStyle(Paint.Style.STROKE);
        valuePointerPaint.setStrokeWidth(2f);

        valuePointerArrowPaint = new Paint();

        colorWheelPaint = new Paint();
        colorWheelPaint.setAntiAlias(true);
        colorWheelPaint.setDither(true);

        valueSliderPaint = new Paint();
        valueSliderPaint.setAntiAlias(true);
        valueSliderPaint.setDither(true);

        colorViewPaint = new Paint();
        colorViewPaint.setAntiAlias(true);

        colorViewPath = new Path();
        valueSliderPath = new Path();
        arrowPointerPath = new Path();
        outerWheelRect = new RectF();
        innerWheelRect = new RectF();
        colorPointerCoords = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the smaller of the two offered sizes for both sides, so an offer of 400 × 600
        // measures as 400 × 400 and the wheel stays circular.
        int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, width);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        // The bitmap, the pointer and the touch maths all use the view centre as their origin.
        final int translationOffset = getWidth() / 2;
        final int centerYOfView = getHeight() / 2;

        /** Draw color wheel. */
        canvas.drawBitmap(colorWheelBitmap, translationOffset - colorWheelRadius, centerYOfView - colorWheelRadius, null);

        /** Draw color wheel pointer. */
        if (enableColorWheelPointer) {
            // This inverts the touch mapping: onTouchEvent stores atan2 + 180°, and negating cos
            // and sin undoes that half turn, so the pointer lands where the finger was. A touch
            // 100 px right of centre on a 200 px wheel gives hue 180 and saturation 0.5, and
            // -cos(π) · 0.5 · 200 puts the pointer back at +100, 0.
            final double hueAngle = (float) Math.toRadians(colorHSV[0]);
            final int colorPointerX = (int) (-Math.cos(hueAngle) * colorHSV[1] * colorWheelRadius) + translationOffset;
            final int colorPointerY = (int) (-Math.sin(hueAngle) * colorHSV[1] * colorWheelRadius) + centerYOfView;

            // The ring diameter is 7.5% of the wheel radius, for example 15 px for a radius of
            // 200.
            final float mPointerSize = colorWheelRadius * 0.075f;
            final float mPointerHalfSize = mPointerSize / 2f;
            final float pointerLeft = (int) (colorPointerX - mPointerHalfSize);
            final float pointerTop = (int) (colorPointerY - mPointerHalfSize);
            colorPointerCoords.set(pointerLeft, pointerTop, pointerLeft + mPointerSize, pointerTop + mPointerSize);

            canvas.drawOval(colorPointerCoords, colorPointerPaint);
        }

        /** Draw shadow of the color view. */
        if (enableColorViewDot) {

            // A gray disc one pixel larger on every side than the color dot, so it shows as a thin
            // outline behind it.
            Paint paintShadow = new Paint();
            paintShadow.setColor(Color.GRAY);
            canvas.drawOval(new RectF(colorViewDotX - colorViewDotR - 1, colorViewDotY - colorViewDotR - 1, colorViewDotX + colorViewDotR + 1, colorViewDotY + colorViewDotR + 1), paintShadow);
        }

        /** Draw color view. */
        colorViewPaint.setColor(Color.HSVToColor(colorHSV));
        // The dot is filled with the full HSV color, value included, and is drawn on every pass,
        // separate from the flags above.
        canvas.drawOval(new RectF(colorViewDotX - colorViewDotR, colorViewDotY - colorViewDotR, colorViewDotX + colorViewDotR, colorViewDotY + colorViewDotR), colorViewPaint);
    }

    private void drawPointerArrow(Canvas canvas) {
        final int translationOffset = getWidth() / 2;
        final int centerYOfView = getHeight() / 2;

        // Maps value 0 to 1 onto −90° to +90°. Since y grows downward, value 0 points straight up,
        // 0.5 points right and 1 points straight down, so the arrow moves along the right half of
        // the ring.
        final double valueSliderAngle = (colorHSV[2] - 0.5f) * Math.PI;

        // Arrowhead length
        final int mPointerHalfLength = (outerWheelRadius + arrowPointerSize);

        // Half of the arrow's base angle, in radians
        final double mAngleDiff = 0.032724923474893676;

        // The two base corners sit on either side of the tip angle, arrowPointerSize further out
        // than the tip at outerWheelRadius.
        final double leftAngle = valueSliderAngle + mAngleDiff;
        final double rightAngle = valueSliderAngle - mAngleDiff;

        final float startArrowX = (float) (outerWheelRadius * Math.cos(valueSliderAngle)) + translationOffset;
        final float startArrowY = (float) (outerWheelRadius * Math.sin(valueSliderAngle)) + centerYOfView;

        final float leftPointerX = (float) (mPointerHalfLength * Math.cos(leftAngle)) + translationOffset;
        final float leftPointerY = (float) (mPointerHalfLength * Math.sin(leftAngle)) + centerYOfView;

        final float rightPointerX = (float) (mPointerHalfLength * Math.cos(rightAngle)) + translationOffset;
        final float rightPointerY = (float) (mPointerHalfLength * Math.sin(rightAngle)) + centerYOfView;

        // Reset so that repeated draws do not append to the previous triangle; the last lineTo
        // closes the shape back at the tip.
        arrowPointerPath.reset();
        arrowPointerPath.moveTo(startArrowX, startArrowY);
        arrowPointerPath.lineTo(leftPointerX, leftPointerY);
        arrowPointerPath.lineTo(rightPointerX, rightPointerY);
        arrowPointerPath.lineTo(startArrowX, startArrowY);

        // The triangle is filled first in the current color, then stroked in black with the same
        // path so the outline sits on top.
        valuePointerArrowPaint.setColor(Color.HSVToColor(colorHSV));
        valuePointerArrowPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPointerPath, valuePointerArrowPaint);

        valuePointerArrowPaint.setStyle(Paint.Style.STROKE);
        valuePointerArrowPaint.setStrokeJoin(Paint.Join.ROUND);
        valuePointerArrowPaint.setColor(Color.BLACK);
        canvas.drawPath(arrowPointerPath, valuePointerArrowPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int midx = w / 2;
        int midy = h / 2;

        // Inner padding is 2.5% of the width. For w = 400 this gives padding 10, innerWheelRadius
        // 190, outerWheelRadius 191 and colorWheelRadius 180, so the bitmap is 360 × 360.
        innerPadding = ((paramInnerPadding * w) / 200);
        outerPadding = 1;
        arrowPointerSize = 1;
        valueSliderWidth = 1;

        innerWheelRadius = midx - innerPadding;
        outerWheelRadius = innerWheelRadius + 1;
        colorWheelRadius = innerWheelRadius - innerPadding;

        outerWheelRect.set(midx - outerWheelRadius, midy - outerWheelRadius, midx + outerWheelRadius, midy + outerWheelRadius);
        innerWheelRect.set(midx - innerWheelRadius, midy - innerWheelRadius, midx + innerWheelRadius, midy + innerWheelRadius);

        // colorWheelRadius must already be set at this point, because createColorWheelBitmap reads
        // that field for its gradient and circle.
        colorWheelBitmap = createColorWheelBitmap(colorWheelRadius * 2, colorWheelRadius * 2);

        gradientRotationMatrix = new Matrix();
        gradientRotationMatrix.preRotate(270, midx, midy);

        // Each path is a half ring between the outer and inner rects: it runs the outer arc one
        // way and the inner arc back. The first covers the left half from the top, and the second
        // covers the right half.
        colorViewPath.arcTo(outerWheelRect, 270, -180);
        colorViewPath.arcTo(innerWheelRect, 90, 180);

        valueSliderPath.arcTo(outerWheelRect, 270, 180);
        valueSliderPath.arcTo(innerWheelRect, 90, -180);

        // Places the dot in the corner outside the wheel, where 2k² = midx² − inner². With w =
        // 400, k = √1950 ≈ 44, so the dot sits at (44, 44) with radius 22.
        double kathete = (Math.pow(midx, 2) - Math.pow(innerWheelRadius, 2)) / 2;
        colorViewDotX = (int) Math.sqrt(kathete);
        colorViewDotY = (int) Math.sqrt(kathete);
        colorViewDotR = Math.min((int) Math.sqrt(kathete), (int) Math.sqrt(kathete)) / 2;
    }

    private Bitmap createColorWheelBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        /** Set up a buffer to hold hues. */
        final int[] hues = new int[13];
        final float[] hsv = {0, 1f, 1f};
        for (int x = 0; x < hues.length; x++) {
            // Thirteen stops 30° apart starting at hue 180: 180, 210, … , 150, 180. SweepGradient
            // starts on the positive x axis, so the right edge of the wheel is hue 180, matching
            // the atan2 + 180 used for touches.
            float angle = (x * 30 + 180) % 360;
            hsv[0] = angle;
            hues[x] = Color.HSVToColor(hsv);
        }

        /** Last item is same as first hue. */
        hues[12] = hues[0];

        // The bitmap is 2 × colorWheelRadius wide, so this centre equals colorWheelRadius on both
        // axes.
        final int mCenterX = width / 2;
        final int mCenterY = height / 2;

        final SweepGradient sweepGradient = new SweepGradient(mCenterX, mCenterY, hues, null);
        // Opaque white at the centre fades to transparent white at colorWheelRadius. Drawn over
        // the sweep, it whitens the middle, so saturation grows with distance in the way
        // onTouchEvent computes it.
        final RadialGradient radialGradient = new RadialGradient(mCenterX,
                mCenterY,
                colorWheelRadius,
                0xFFFFFFFF,
                0x00FFFFFF,
                Shader.TileMode.CLAMP);
        final ComposeShader composeShader = new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);

        colorWheelPaint.setShader(composeShader);

        final Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(mCenterX, mCenterY, colorWheelRadius, colorWheelPaint);

        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int lastAction = event.getAction();

        int touchX = (int) event.getX();
        int posX = touchX - getWidth() / 2;
        int posY = (int) event.getY() - getHeight() / 2;
        double touchDistance = Math.sqrt(posX * posX + posY * posY);

        // Only touches inside the colored disc change the selection; other touches keep colorHSV
        // and currColor but still go through the timer handling below.
        if (touchDistance <= colorWheelRadius) {
            // atan2 returns −180° to 180°, so the stored hue falls between 0 and 360.
            colorHSV[0] = (float) (Math.toDegrees(Math.atan2(posY, posX)) + 180f);
            colorHSV[1] = Math.max(0f, Math.min(1f, (float) (touchDistance / colorWheelRadius)));
            currColor = Color.HSVToColor(colorHSV);
            invalidate();

        } else if (touchX >= getWidth() / 2 && touchDistance >= innerWheelRadius) {
            invalidate();
        }

        switch (lastAction) {
            case MotionEvent.ACTION_DOWN:
                // The first tick runs at once and then every 500 ms on the Timer's own thread. The
                // listener can therefore be called off the UI thread, and it picks up currColor as
                // moves update it.
                senderTimer = new Timer();
                senderTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (mListener != null)
                            mListener.onColorChanged(ColorPickerWheel.this, currColor);
                    }
                }, 0, 500);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stops the periodic sends, then delivers one last callback so the color at
                // release is reported even if it changed after the last tick.
                if (senderTimer != null) {
                    senderTimer.cancel();
                    senderTimer = null;
                }
                if (mListener != null)
                    mListener.onColorChanged(this, currColor);
                break;

            default:
                break;
        }

        // Returning true claims the gesture, so this view keeps receiving the move and up events
        // that drive the sends.
        return true;
    }

    public void setColor(int color) {
        Color.colorToHSV(color, colorHSV);
        // Value is pinned to 1, so getColor can differ in brightness from the color passed in; for
        // example, a dark red comes back as full red.
        colorHSV[2] = 1; // always set lightness = 1
        currColor = Color.HSVToColor(colorHSV);
        postInvalidate(); // redraw in main UI thread
    }

    public int getColor() {
        // Rebuilt from colorHSV each call instead of returning currColor.
        return Color.HSVToColor(colorHSV);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The HSV array and the parent's state share one Bundle under the keys "color" and
        // "super", and onRestoreInstanceState reads those same keys.
        bundle.putFloatArray("color", colorHSV);
        bundle.putParcelable("super", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Replaces colorHSV with the saved array and recomputes currColor, so the next
            // listener callback matches the restored selection.
            colorHSV = bundle.getFloatArray("color");
            currColor = Color.HSVToColor(colorHSV);
            super.onRestoreInstanceState(bundle.getParcelable("super"));
        } else {
            // Any state that is not a Bundle goes to the parent unchanged.
            super.onRestoreInstanceState(state);
        }
    }

    public interface OnColorChangeListener {
        /**
         * Called from the Timer thread while a touch is held, and from the UI thread on release or
         * cancel.
         */
        void onColorChanged(ColorPickerWheel view, int selectedColor);
    }

    /**
     * Holds one listener; a later call replaces the earlier one, and null stops the callbacks.
     */
    public void setOnColorChangeListener(OnColorChangeListener l) {
        mListener = l;
    }

}

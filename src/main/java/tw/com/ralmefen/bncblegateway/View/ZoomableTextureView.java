package tw.com.ralmefen.bncblegateway.View;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

/**
 * TextureView for the "Z" hardware that the player draws into. Two fingers zoom the picture
 * between 1x and MAX_SCALE around the pinch, one finger pans it while zoomed; the picture always
 * covers the view. Touches come through onTouch from the view that holds it.
 */
public class ZoomableTextureView extends TextureView implements View.OnTouchListener {
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleGestureDetector;
    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private float lastX, lastY;
    private int displayWidth, displayHeight;

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                scale = newScale;
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * The size the picture is kept inside; 0 means the view's own size.
     */
    public void setDisplayMetrics(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    /**
     * A turn of the screen gives the view a new size, so the zoom starts over.
     */
    public void setOrientation(byte heightLandscape) {
        scale = 1f;
        matrix.reset();
        setTransform(matrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pan goes on from the finger that stays down.
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stay);
                lastY = event.getY(stay);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleGestureDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    private void applyMatrix() {
        float width = displayWidth > 0 ? displayWidth : getWidth();
        float height = displayHeight > 0 ? displayHeight : getHeight();
        float[] values = new float[9];
        matrix.getValues(values);
        float x = Math.max(width - width * scale, Math.min(0, values[Matrix.MTRANS_X]));
        float y = Math.max(height - height * scale, Math.min(0, values[Matrix.MTRANS_Y]));
        matrix.setScale(scale, scale);
        matrix.postTranslate(x, y);
        setTransform(matrix);
    }
}

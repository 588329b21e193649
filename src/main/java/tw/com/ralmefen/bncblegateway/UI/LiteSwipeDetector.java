package tw.com.ralmefen.bncblegateway.UI;

import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Detects quick horizontal swipes: more than 200 px along x within 500 ms between down and up.
 */
public class LiteSwipeDetector {

    private final float SWIPE_DISTANCE_THRESHOLD = 200.f;
    private final long SWIPE_DURATION_THRESHOLD = 500;

    private float x1,x2;
    private float y1,y2;

    private long actionDownMs;

    private ArrayList<LiteSwipeListener> listeners;

    /**
     * Constructor
     */
    public LiteSwipeDetector() {
        listeners = new ArrayList<>();
    }

    /**
     * Add detector listeners
     *
     * @param listener
     */
    public void setLiteSwipeListener(LiteSwipeListener listener) {
        // Adds rather than replaces. A listener added twice is called twice.
        listeners.add(listener);
    }

    /**
     * Detect a quick horizontal swipe from the touch events.
     *
     * @param event
     * @return true on touch down or when a swipe is detected
     */
    public boolean detectSwipe(MotionEvent event) {

        boolean isSwipeDetected = false;

        switch (event.getAction())
        {
            // Start timer when touch
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                y1 = event.getY();
                actionDownMs = System.currentTimeMillis();
                // Returns true on down so that a touch listener using this result keeps receiving
                // the gesture.
                isSwipeDetected = true;
                break;

            // End timer when touch released
            case MotionEvent.ACTION_UP:

                x2 = event.getX();
                y2 = event.getY();

                long spentTimeMs = System.currentTimeMillis() - actionDownMs;

                // Swipe gesture detection if timer is under threshold
                if (spentTimeMs < SWIPE_DURATION_THRESHOLD) {

                    // To right
                    if (x2 - x1 > SWIPE_DISTANCE_THRESHOLD) {
                        isSwipeDetected = true;
                        if (listeners.size() > 0) {
                            for (LiteSwipeListener listener : listeners) {
                                listener.toRight();
                            }
                        }
                    } // To left
                    else if (x1 - x2 > SWIPE_DISTANCE_THRESHOLD) {
                        isSwipeDetected = true;
                        if (listeners.size() > 0) {
                            for (LiteSwipeListener listener : listeners) {
                                listener.toLeft();
                            }
                        }
                    }
                }
                break;
        }
        return isSwipeDetected;
    }

    /**
     * Lite swipe gesture listener interface
     */
    public interface LiteSwipeListener {
        void toRight();
        void toLeft();
    }
}

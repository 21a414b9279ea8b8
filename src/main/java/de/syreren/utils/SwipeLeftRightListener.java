package de.syreren.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

import de.syreren.BaseActivity;
import de.syreren.views.AFExtendedWebView;

/**
 * Turns a mainly horizontal fling into swipeLeft or swipeRight of the web view. A finger moving to
 * the right pulls towards the left edge, so it swipes left when the view is at its left edge; a
 * finger moving to the left swipes right at the right edge.
 */
public class SwipeLeftRightListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Minimum horizontal distance and speed of a swipe, in dp and dp per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 200;

    private final BaseActivity activity;
    private final Swipeable swipeable;

    public SwipeLeftRightListener(BaseActivity activity, AFExtendedWebView swipeable) {
        this.activity = activity;
        this.swipeable = swipeable;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        float density = activity != null ? activity.getResources().getDisplayMetrics().density : 1f;
        if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_MIN_DISTANCE * density
                && Math.abs(velocityX) > SWIPE_MIN_VELOCITY * density) {
            if (dx > 0 && swipeable.canSwipeLeft()) {
                swipeable.swipeLeft();
                return true;
            } else if (dx < 0 && swipeable.canSwipeRight()) {
                swipeable.swipeRight();
                return true;
            }
        }
        return false;
    }
}

/*
 * Vertical scroll view that hands its touches to a MultiScrollListener: each move becomes pixel
 * deltas plus a velocity in pixels per second, and the deltas go to onScrolled. On release after a
 * move the listener accepted, a background thread keeps calling onScrolled with a velocity that
 * decays each step, until it rounds to zero or the listener reports an edge. Positions, velocities
 * and the last timestamp are shared by the touch path and that thread, and both change them only
 * while holding this view's monitor.
 */
package de.syreren.custom;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

public class MultiScrollVertical extends ScrollView {

    /**
     * Finger count seen by the last move; it starts at 0 and is not reset on down, so the first
     * move ever seen only re-anchors.
     */
    private int pointerCount = 0;

    /**
     * Last raw screen position (mx, my) and velocity in pixels per second (vx, vy), with the same
     * sign as the deltas passed to onScrolled.
     */
    private double mx, my, vx, vy;
    /**
     * Uptime in milliseconds of the last move or fling step; velocities and fling deltas are
     * measured from it.
     */
    private long lastMoved;

    /**
     * scrolled holds what onScrolled returned for the last move and decides whether release starts
     * a fling.
     */
    private boolean externalTouch, scrolled;

    private Thread movingThread;
    private MultiScrollListener listener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private static final int ANIMATION_INTERVAL = 10;

    /**
     * Example: after 100 steps, at least one second, 0.97^100 leaves under 5% of the release
     * speed.
     */
    private static final double ANIMATION_CURVE = 0.97; // must be lower than 1.0

    public MultiScrollVertical(Context context) {
        super(context);
    }

    public MultiScrollVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiScrollVertical(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(MultiScrollListener listener) {
        this.listener = listener;
    }

    public void setScaleGestureDetector(ScaleGestureDetector scaleGestureDetector) {
        this.scaleGestureDetector = scaleGestureDetector;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    /**
     * When true, onTouchEvent returns false at once, and touches take effect only through direct
     * calls to customOnTouch.
     */
    public void setExternalTouch(boolean externalTouch) {
        this.externalTouch = externalTouch;
    }

    /**
     * Always consumes the event. A listener must be set before calling this directly. Holds the
     * same lock as each fling step, so touch and fling don't change the state at once.
     */
    public synchronized boolean customOnTouch(MotionEvent event) {
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(event);
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        // getAction is not masked, so pointer down and up actions carrying an index fall into
        // default; a change in finger count is caught on the next move instead.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mx = event.getRawX();
                my = event.getRawY();
                vy = 0;
                vx = 0;
                lastMoved = event.getEventTime();
                if (movingThread != null) {
                    movingThread.interrupt();
                    movingThread = null;
                }
                scrolled = false;
                break;

            case MotionEvent.ACTION_UP:
                // Counted from release, so the first fling step moves only by the time since
                // lifting the finger.
                lastMoved = SystemClock.uptimeMillis();
                if (scrolled) {
                    // fling: keep scrolling with decaying velocity until it stops or hits an edge
                    movingThread = new Thread() {
                        @Override
                        public void run() {
                            long currentTime, diffTime;
                            int dx, dy;

                            while (true) {
                                // interrupted() also clears the flag; interrupts that arrive later
                                // are caught by sleep or by the isInterrupted check under the
                                // lock.
                                if (interrupted()) {
                                    break;
                                }

                                try {
                                    sleep(ANIMATION_INTERVAL);
                                } catch (InterruptedException e) {
                                    break;
                                }

                                // A touch that came while this step waited for the lock has
                                // interrupted it and reset the state, so the fling ends.
                                synchronized (MultiScrollVertical.this) {
                                    if (isInterrupted()) {
                                        break;
                                    }

                                    vx *= ANIMATION_CURVE;
                                    vy *= ANIMATION_CURVE;

                                    // Speed toward an edge the listener already reports is zeroed,
                                    // so the other axis can keep going alone.
                                    if (vx < 0 && listener.isMostLeft() || vx > 0 && listener.isMostRight()) {
                                        vx = 0;
                                    }
                                    if (vy < 0 && listener.isMostTop() || vy > 0 && listener.isMostBottom()) {
                                        vy = 0;
                                    }

                                    currentTime = SystemClock.uptimeMillis();
                                    diffTime = currentTime - lastMoved;
                                    // Example: vx 750 decays to 727.5, and with diffTime 10 dx =
                                    // (int) 7.275 = 7. The cast truncates, so with steps near 10
                                    // ms the fling ends once both speeds fall below about 100
                                    // px/s.
                                    dx = (int) (diffTime * vx / 1000);
                                    dy = (int) (diffTime * vy / 1000);

                                    if (dx == 0 && dy == 0) {
                                        break;
                                    }

                                    // Runs on the fling thread, not the UI thread, under the lock.
                                    listener.onScrolled(dx, dy);

                                    // Advanced only after a step that moved, so the next diffTime
                                    // covers the sleep plus any wait for the lock.
                                    lastMoved = currentTime;
                                }
                            }
                        }
                    };
                    movingThread.start();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Raw coordinates come from the first pointer, so when a finger is added or lifted
                // the gesture is re-anchored with no scroll for this event instead of a jump.
                int newPointerCount = event.getPointerCount();
                if (newPointerCount != pointerCount) {
                    pointerCount = newPointerCount;
                    mx = event.getRawX();
                    my = event.getRawY();
                    vy = 0;
                    vx = 0;
                    lastMoved = event.getEventTime();
                    scrolled = false;
                    break;
                }
                float curX = event.getRawX();
                // Previous minus current: moving the finger left or up gives a positive delta, and
                // the fraction dropped by the cast is not carried to the next move.
                int dx = (int) (mx - curX);
                mx = curX;

                float curY = event.getRawY();
                int dy = (int) (my - curY);
                my = curY;

                long currentMoved = event.getEventTime();
                long diffMoved = currentMoved - lastMoved;
                // Two events with the same timestamp keep the previous velocity. Example: dx 12
                // over 16 ms gives vx = 12000 / 16 = 750 px/s, using integer division.
                if (diffMoved > 0) {
                    vx = (dx * 1000) / diffMoved;
                    vy = (dy * 1000) / diffMoved;
                }
                lastMoved = event.getEventTime();

                // Only when an axis moves toward an edge the listener has not reached is the
                // parent asked not to intercept, so an outer scroller can take over a drag this
                // view cannot follow.
                boolean didMove = false;
                if (dx != 0) {
                    if (dx > 0) {
                        if (!listener.isMostRight()) didMove = true;
                    } else {
                        if (!listener.isMostLeft()) didMove = true;
                    }
                }
                if (dy != 0) {
                    if (dy > 0) {
                        didMove |= !listener.isMostBottom();
                    } else {
                        didMove |= !listener.isMostTop();
                    }
                }
                if (didMove) {
                    requestDisallowInterceptTouchEvent(true);
                }
                scrolled = listener.onScrolled(dx, dy);
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return listener != null && !externalTouch && customOnTouch(event);
    }
}

/*
 * Turns scrolling by touch on and off at runtime, for example while a child handles drags itself.
 */
package de.syreren.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling by touch can be switched off. While locked, touches go to the
 * children only.
 */
public class LockableScrollView extends ScrollView {

    /**
     * Starts unlocked, so the view behaves like a plain ScrollView until setScrollable(false) is
     * called.
     */
    private boolean scrollable = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes effect with the next touch event; the scroll position does not change.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, the view neither intercepts nor consumes touches, so moves never scroll it.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}

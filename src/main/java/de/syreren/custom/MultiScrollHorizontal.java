package de.syreren.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that takes no touches itself: it is moved only by scrollBy from the
 * MultiScrollVertical it works with, whose listener handles both directions.
 */
public class MultiScrollHorizontal extends HorizontalScrollView {

    public MultiScrollHorizontal(Context context) {
        super(context);
    }

    public MultiScrollHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiScrollHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}

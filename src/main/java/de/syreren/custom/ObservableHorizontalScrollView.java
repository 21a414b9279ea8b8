/*
 * Reports each scroll change of a horizontal scroll view, with new and old positions, to a single
 * listener.
 */
package de.syreren.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll position change to one listener.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    /**
     * Holds one listener; each setScrollViewListener call replaces the previous one, and null
     * stops the reports.
     */
    private HorizontalScrollViewListener scrollViewListener = null;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(HorizontalScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The framework runs its own handling first, so the listener sees the updated scroll
        // state.
        super.onScrollChanged(x, y, oldx, oldy);
        // Scrolls that happen while no listener is set are simply not reported.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}

/*
 * Draws the circle indicator for a ViewPager and translates a looping adapter's position into its
 * real page. The scroll callbacks record the scroll state, the current page and the drag offset,
 * and onDraw turns these into circle positions. It keeps its own pager reference and paints, which
 * onDraw reads.
 */
package de.syreren.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * CirclePageIndicator that also follows a looping pager: with a LoopingPagerAdapter it draws one
 * circle per real page and fills the one of the real position, wrapped into range. A null
 * ViewPager unbinds it, and nothing is drawn.
 */
public class LoopingCirclePageIndicator extends CirclePageIndicator {
    private ViewPager viewPager;
    /**
     * currentPage follows every scroll callback, while snapPage changes only in onPageSelected
     * during snap mode or at rest.
     */
    private int currentPage;
    private int snapPage;
    private float pageOffset;
    private int scrollState;

    /**
     * The paints are set from the indicator's colours and stroke width at each draw, so style
     * changes show on the next invalidate.
     */
    private final Paint paintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoopingCirclePageIndicator(Context context) {
        super(context);
        paintPageFill.setStyle(Paint.Style.FILL);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintFill.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Only the local reference is cleared, so onDraw returns early and draws nothing.
        if (view == null) {
            viewPager = null;
            invalidate();
            return;
        }
        super.setViewPager(view);
        viewPager = view;
        currentPage = view.getCurrentItem();
        snapPage = currentPage;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The state is kept so onPageSelected can tell a jump at rest from a selection during a
        // drag.
        scrollState = state;
        super.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, position is the page on the left or top, and positionOffset is the
        // fraction (0 to 1) of the way to the next page.
        currentPage = position;
        pageOffset = positionOffset;
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // In snap mode, or when the page is set while the pager is idle, the fill jumps at once.
        // During a drag, the scroll callbacks already move currentPage.
        if (isSnap() || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            snapPage = position;
        }
        super.onPageSelected(position);
    }

    /**
     * Same drawing as CirclePageIndicator, on the real count and the real position.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        boolean looping = adapter instanceof LoopingPagerAdapter;
        // With a looping adapter, circles are counted over the real pages, not over the longer
        // adapter count.
        final int count = looping ? ((LoopingPagerAdapter) adapter).getRealCount() : adapter.getCount();
        if (count <= 0) {
            return;
        }
        // Snap mode shows the selected page, and otherwise the page under the current drag.
        int page = snapPage;
        if (!isSnap()) {
            page = currentPage;
        }
        if (looping) {
            page = ((LoopingPagerAdapter) adapter).getRealPosition(page);
        }
        // e.g. real position -1 of 5 pages is page 4
        page = ((page % count) + count) % count;

        int longSize;
        int longPaddingBefore;
        int longPaddingAfter;
        int shortPaddingBefore;
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            longSize = getWidth();
            longPaddingBefore = getPaddingLeft();
            longPaddingAfter = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
        } else {
            longSize = getHeight();
            longPaddingBefore = getPaddingTop();
            longPaddingAfter = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
        }

        final float radius = getRadius();
        // Circle centres are three radii apart, leaving one radius of space between circles.
        final float threeRadius = radius * 3;
        final float shortOffset = shortPaddingBefore + radius;
        float longOffset = longPaddingBefore + radius;
        // Centring: width 300, no padding, radius 10 and 5 circles give 10 + 150 - 75 = 85. The
        // centres then lie at 85, 115 … 205 inside a 150-wide strip from 75 to 225.
        if (isCentered()) {
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
        }

        paintPageFill.setColor(getPageColor());
        paintStroke.setColor(getStrokeColor());
        paintStroke.setStrokeWidth(getStrokeWidth());
        paintFill.setColor(getFillColor());

        float pageFillRadius = radius;
        // The stroke lies half inside the circle, so the fill shrinks by half the stroke width:
        // radius 10 and stroke 2 give 9. The outline is drawn only when the stroke width is above
        // 0.
        if (getStrokeWidth() > 0) {
            pageFillRadius -= getStrokeWidth() / 2.0f;
        }

        float dX;
        float dY;
        for (int i = 0; i < count; i++) {
            float drawLong = longOffset + (i * threeRadius);
            if (getOrientation() == LinearLayout.HORIZONTAL) {
                dX = drawLong;
                dY = shortOffset;
            } else {
                dX = shortOffset;
                dY = drawLong;
            }
            // A fully transparent page colour skips the background fill.
            if (paintPageFill.getAlpha() > 0) {
                canvas.drawCircle(dX, dY, pageFillRadius, paintPageFill);
            }
            if (pageFillRadius != radius) {
                canvas.drawCircle(dX, dY, radius, paintStroke);
            }
        }

        // With page 2 and radius 10 the fill sits 60 past the first centre. A drag offset of 0.5
        // moves it to 75.
        float cx = page * threeRadius;
        // The fill slides towards the next circle while dragging, but not past the last one.
        if (!isSnap() && page < count - 1) {
            cx += pageOffset * threeRadius;
        }
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            dX = longOffset + cx;
            dY = shortOffset;
        } else {
            dX = shortOffset;
            dY = longOffset + cx;
        }
        // The selected fill is drawn last so it covers the background circle at that position.
        canvas.drawCircle(dX, dY, radius, paintFill);
    }
}

/*
 * Shows a node's child nodes as swipeable pages in a ViewPager with a dot indicator. When an
 * update completes, onUpdateComplete builds one child view per child node on the UI thread and
 * appends it to the pages list that the PageAdapter reads. It then loads the first page. Web-view
 * pages are loaded by load(), which takes the selected page plus up to preloadPageCount neighbours
 * on each side and runs again from the page-change listener on every selection. Back presses,
 * resume and pause are forwarded to the pages, and nagivate moves a clamped number of steps from
 * the last selected index.
 */
package de.syreren.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.viewpagerindicator.CirclePageIndicator;

import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.JSON;
import de.syreren.R;
import de.syreren.adapter.PageAdapter;
import de.syreren.enums.AFDefaultAction;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PageView extends AFView {

    /**
     * Passed to the PageAdapter in the constructor; onUpdateComplete appends to it and then calls
     * notifyDataSetChanged so the pager picks up the new pages.
     */
    private List<AFView> pages = new ArrayList<AFView>();
    /**
     * Holds this view so the anonymous Runnable in onUpdateComplete can hand it to each page as
     * its parent.
     */
    private PageView that = this;
    ViewPager viewPager;
    PageAdapter pagerAdapter;
    CirclePageIndicator indicator;

    /**
     * Set only by onPageSelected; nagivate counts its steps from this index.
     */
    private int currentIndex;
    /**
     * Number of pages on each side of the selected one that load() also loads; a negative value
     * removes the limit. It defaults to 1 when the node's extras give none.
     */
    private int preloadPageCount;

    public PageView(Context ctx) {
        super(ctx);
    }

    public PageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public PageView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    /**
     * Reads mActivity, mNode and mStyle right after super(context), so they must already be set by
     * then.
     */
    public PageView(AppContext context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_pages, this, true);

        navbar = (Navbar) findViewById(R.id.navbar);

        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        viewPager = (ViewPager) findViewById(R.id.pager);

        pagerAdapter = new PageAdapter(pages);
        viewPager.setAdapter(pagerAdapter);

        indicator = (CirclePageIndicator) findViewById(R.id.pagerIndicator);
        indicator.setViewPager(viewPager);
        preloadPageCount = SystemHelper.getNullable(mNode.getExtras()
                .getPreloadPageCount(), 1);

        // Uses the content background colour for the current orientation, or black if the style
        // gives none or it can't be parsed.
        root.setBackgroundColor(SystemHelper.parseColor(mStyle
                        .getContentBackgroundColor(Application
                                .isLandscape(mActivity)),
                "#000000"));

        // The same listener is registered on both the pager and the indicator. A selection from
        // either one updates currentIndex, loads the page and its neighbours, and keeps the
        // indicator in sync.
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                currentIndex = index;
                load(index);
                indicator.setCurrentItem(index);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        viewPager.setOnPageChangeListener(listener);
        indicator.setOnPageChangeListener(listener);

        boolean isLandscape = Application.isLandscape(mActivity);
        // The dots stay hidden unless the style explicitly enables them. When shown, they have no
        // stroke, a grey (#555555) default for unselected dots and a white default for the
        // selected one.
        boolean displayPagingIndicator = SystemHelper.getNullable(mStyle
                .getContentDisplayPagingIndicator(isLandscape), false);
        if (displayPagingIndicator) {
            indicator.setStrokeWidth(0);
            indicator.setPageColor(SystemHelper.parseColor(mStyle
                            .getContentPagingDotColor(isLandscape),
                    "#555555"));
            indicator
                    .setFillColor(SystemHelper
                            .parseColor(mStyle
                                            .getContentPagingDotHighlightColor(isLandscape),
                                    "#FFFFFF"));
        } else {
            indicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBeforeUpdateComplete(final AFNode node, AFDefaultAction action) {

        // A null style value counts as true, so the navbar is hidden unless the style explicitly
        // sets it to false.
        boolean hideNavbar = SystemHelper.getNullable(
                mStyle.getContentNavbarDisabled(Application
                        .isLandscape(mActivity)), true);

        if (hideNavbar ) {
            hideNavbar();
        }

        super.onBeforeUpdateComplete(node, action);

    }

    /**
     * A null node leaves the view unchanged. The child count is read before posting, so the
     * UI-thread loop visits exactly that many children of mNode.
     */
    @Override
    public void onUpdateComplete(final AFNode node, AFDefaultAction action) {

        if (node != null) {

            mNode = node;

            final int total = mNode.getNodes().size();

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (mActivity != null) {

                        for (int i = 0; i < total; i++) {

                            AFNode childNode = mNode.getNodes().get(i);
                            JSONObject json = new JSONObject();

                            // Children without data content get an empty JSON object, so every
                            // AppContext receives a non-null JSON value.
                            JSON data = childNode.getExtras().getDataContent();
                            if (data != null) {
                                json = data.toJSONObject();
                            }

                            // Each child gets this view's style merged with its own and this node
                            // as its parent. When getView returns null no page is added, so page
                            // indices can fall behind child indices.
                            AFView cc = getView(new AppContext(mActivity,childNode, mNode, mergeStyles(mStyle, childNode.getStyle()),json));

                            if (cc != null) {

                                cc.setAFParent(that);

                                // Web views from child index 2 onward are marked for delayed
                                // loading, and load() below calls loadWebView for the pages near
                                // the selection.
                                if (cc instanceof AFWebView) {
                                    ((AFWebView) cc).setLoadDelayed(i > 1);
                                }

                                cc.updateNode();
                                pages.add(cc);
                                // Pages made while this view is shown start at once; onResume
                                // resumes the others.
                                if (!isInBackground) {
                                    cc.onResume();
                                }
                            }
                        }

                        // The adapter is told about the new pages before load(0), so page 0 and
                        // its neighbours load and the indicator moves to the first dot.
                        pagerAdapter.notifyDataSetChanged();
                        load(0);
                        indicator.setCurrentItem(0);

                    }

                }
            });

        }

    }

    @Override
    public boolean onBackPressed() {

        // The current page gets the back press first, and the default handling runs only if that
        // page doesn't consume it. The bounds check covers a pager that has no pages yet.
        int item = viewPager.getCurrentItem();
        if (item >= 0 && item < pages.size() && pages.get(item) != null
                && pages.get(item).onBackPressed()) {
            return true;
        }

        return super.onBackPressed();
    }
	
	@Override
	public void onResume() {
		// Runs this view's own resume before each page's; onPause below follows the same order.
		super.onResume();
		for (AFView page : pages) {
			if (page != null) {
				page.onResume();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		for (AFView page : pages) {
			if (page != null) {
				page.onPause();
			}
		}
	}

    /**
     * Example with preloadPageCount 1, five pages and i = 2: page 2 loads, then page 1 (j >= 1),
     * then page 3 (j <= 3), while pages 0 and 4 wait. A negative count loads every web-view page,
     * and non-web pages are skipped.
     */
    private void load(int i) {
        if (i >= 0 && i < pages.size()
                && (pages.get(i) instanceof AFWebView)) {
            ((AFWebView) pages.get(i)).loadWebView();
        }

        for (int j = i - 1; j >= 0 && (preloadPageCount < 0 || j >= i - preloadPageCount); j--) {
            if (pages.get(j) instanceof AFWebView) {
                ((AFWebView) pages.get(j)).loadWebView();
            }
        }

        for (int j = i + 1; j < pages.size() && (preloadPageCount < 0 || j <= i + preloadPageCount); j++) {
            if (pages.get(j) instanceof AFWebView) {
                ((AFWebView) pages.get(j)).loadWebView();
            }
        }

    }
	
	/**
	 * Moves steps pages from currentIndex with smooth scrolling, clamped to the first and last
	 * page. For example, currentIndex 3 with steps -5 gives 0, and steps +10 with six pages gives
	 * 5.
	 */
	public void nagivate(int steps) {
		int target = currentIndex + steps;
		if (target < 0) {
			target = 0;
		}
		if (target >= pages.size()) {
			target = pages.size() - 1;
		}
		viewPager.setCurrentItem(target, true);
	}
}

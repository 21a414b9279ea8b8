/*
 * Builds a tabbed container: each update turns every child node into a view wrapped in a
 * ViewStack, shows the stacks as pages of an ExtendedViewPager, and adds one tab per shown child
 * to a top or bottom AFTabbar chosen by style. Tab taps, back presses and pager swipes all go
 * through switchTab or the page-change listener, which keep currentItem, the tabbar highlight and
 * the title in step. Pages other than the selected one are paused, and the selected one is resumed
 * only while the active flag is set by onResume. showNode pushes new views onto the current tab's
 * stack, so every entry of pages must be a ViewStack.
 */
package de.syreren.views;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.JSON;
import de.syreren.R;
import de.syreren.adapter.PageAdapter;
import de.syreren.custom.ExtendedViewPager;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFTabbarLocation;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.AppContext;
import de.syreren.utils.context.ShowNodeContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TabView extends AFView {
    /**
     * Every entry added by onUpdateComplete is a ViewStack, and the casts in switchTab, showNode,
     * getCurrentView and goToRoot rely on that.
     */
    List<AFView> pages = new ArrayList<AFView>();
    ExtendedViewPager viewPager;
    PageAdapter pagerAdapter;
    AFTabbar tabbarBottom;
    AFTabbar tabbarTop;
    /**
     * Tabbar that receives the tabs; starts as the top bar and is reassigned from the style's
     * tabbar location on each update.
     */
    AFTabbar activeTabbar;
    /**
     * Tab named by the node extras; back presses return here before leaving the view.
     */
    private int activeTab;
    private AFTabbarLocation tabbarLocation;
    /**
     * Fallback height when the style gives none; orientationChanged resets it to this value in
     * that case.
     */
    private int tabbarheight = 70;
    private boolean titleFromChild = false;
    /**
     * Index of the selected page, kept in step by onPageSelected and switchTab; switchTab compares
     * against it to detect a tap on the already selected tab.
     */
    private int currentItem = 0;
    /**
     * Makes the deferred loading of pages 1..n-1 run once per update, although both the finish
     * listener and the 3-second fallback call it.
     */
    private boolean firstFinished = false;
    /**
     * Set in onResume and cleared in onPause; switchTab only moves the pager and resumes a page
     * while it is true.
     */
    private boolean active = false;
    /**
     * Last keyboard state seen by the layout listener, so layout is redone only when it flips.
     */
    private boolean keyboardOpen = false;

    public TabView(Context ctx) {
        super(ctx);
    }

    public TabView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public TabView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
    }

    /**
     * Only this constructor inflates the layout and wires the pager; the other constructors just
     * pass through to AFView.
     */
    public TabView(AppContext context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_tabview, this, true);

        titleFromChild = mActivity.getResources().getBoolean(R.bool.tabViewTitleFromChild);

        tabbarBottom = (AFTabbar) findViewById(R.id.tabbar);
        tabbarTop = (AFTabbar) findViewById(R.id.toptabbar);

        navbar = (Navbar) findViewById(R.id.navbar);

        // Placeholder until onUpdateComplete reads the tabbar location from the style.
        activeTabbar = tabbarTop;

        boolean isLandscape = Application.isLandscape(mActivity);

        setBackgroundColor(SystemHelper.parseColor(mStyle.getContentBackgroundColor(isLandscape), "#FFFFFF"));
        String bgimg = mStyle.getContentBackgroundImage(Application.isLandscape(mActivity));
        if (bgimg != null && !bgimg.isEmpty()) {
            ImageView bgImage = (ImageView) findViewById(R.id.backgroundImage);
            StyleHelper.setImage(mActivity, bgImage, bgimg, null);
        }

        Integer tabbarHeightTmp = StyleHelper.getContentTabbarHeight(mActivity, mStyle, isLandscape);
        // The style height is scaled to pixels first and then converted to dp, because setup takes
        // the height in dp.
        if (tabbarHeightTmp != null)
            tabbarheight = (int) SystemHelper.PxToDp(mActivity, (float) mActivity.getSystemHelper().toScaledPx(tabbarHeightTmp));

        viewPager = (ExtendedViewPager) findViewById(R.id.pager);
        // Keeps up to four pages on each side of the selected one attached, so switching between
        // nearby tabs does not rebuild their views.
        viewPager.setOffscreenPageLimit(4);
        // Adapter over the still empty pages list; onUpdateComplete replaces it after filling the
        // list.
        pagerAdapter = new PageAdapter(pages);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setBackgroundColor(SystemHelper.parseColor(mStyle.getContentBackgroundColor(isLandscape), "#000000"));

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float arg1, int arg2) {
            }

            // Called for swipes as well as for setCurrentItem from switchTab, so the highlight,
            // title, pausing and keyboard hiding happen on both paths.
            public void onPageSelected(int position) {
                if (activeTabbar != null) {
                    activeTabbar.setActiveTab(position);
                }
                setTitle(position);
                currentItem = position;

                // pause the inactive pages
                for (int i = 0; i < pages.size(); i++) {
                    if (i != currentItem) {
                        AFView page = pages.get(i);
                        page.onPause();
                    }
                }

                // notify active page
                AFView currentView = getCurrentView();
                // The page is resumed only while this view itself is active, so a background
                // TabView does not wake its pages.
                if (active && currentView != null) {
                    currentView.onResume();
                }

                if (mActivity != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        });
        // Swiping stays on when the extras leave the flag null.
        if (!SystemHelper.getNullable(mNode.getExtras().getAllowSwipeBetweenTabs(), true)) {
            viewPager.disableSwipe();
        }

        // determine if keyboard is opened
        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Only a bottom tabbar is hidden for the keyboard; before the first update
                        // tabbarLocation is null, so the listener returns early.
                        if (mActivity == null || tabbarLocation != AFTabbarLocation.Bottom) {
                            return;
                        }
                        int height = getHeight();
                        SystemHelper systemHelper = mActivity.getSystemHelper();
                        if (systemHelper != null) {
                            // A view shorter than 70% of the screen height counts as keyboard
                            // open; for a 1920 px screen the limit is 1344 px, so a height of 1000
                            // px means open.
                            boolean heightChanged = (height < (systemHelper.getHeightPx() * .7));
                            // Acting only on a change avoids redoing the layout on every global
                            // layout pass.
                            if (heightChanged != keyboardOpen) {
                                keyboardOpen = heightChanged;
                                if (activeTabbar == tabbarBottom) {
                                    activeTabbar.setVisibility(heightChanged ? View.GONE : View.VISIBLE);
                                }
                                setupLayout();
                            }
                        }
                    }
                });

    }

    @Override
    public void hideNavbar() {
        // With titleFromChild the navbar stays, because setTitle fills it from the selected child.
        if (!titleFromChild) {
            super.hideNavbar();
        }
    }

    @Override
    public void onUpdateComplete(final AFNode node, final AFDefaultAction action) {
        // Rebuilds when an update is flagged in progress, when there is no node yet, or when the
        // node differs from the current one.
        if (isUpdateInProgress || mNode == null || !mNode.equals(node)) {
            if (node != null) {
                isUpdateInProgress = false;
                mNode = node;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null) {
                            return;
                        }

                        // Both bars are cleared because the location, and so the bar in use, can
                        // change between updates.
                        tabbarTop.clearTabs();
                        tabbarBottom.clearTabs();

                        // A missing location in the style means Top.
                        tabbarLocation = SystemHelper.getNullable(mStyle.getContentTabbarLocation(Application.isLandscape(mActivity)), AFTabbarLocation.Top);
                        if (tabbarLocation == AFTabbarLocation.Bottom) {
                            activeTabbar = tabbarBottom;
                        } else {
                            activeTabbar = tabbarTop;
                        }

                        pages.clear();
                        final List<AFNode> shownNodes = new ArrayList<AFNode>();

                        // Children for which getView returns null get no page and no tab, so
                        // shownNodes stays index-aligned with pages and with the tab click
                        // indexes.
                        for (int i = 0; i < mNode.getNodes().size(); i++) {
                            AFNode child = mNode.getNodes().get(i);
                            JSONObject data = new JSONObject();

                            JSON childData = child.getExtras().getDataContent();
                            if (childData != null) data = childData.toJSONObject();

                            AFView cc = AFView.getView(new AppContext(mActivity, child, mNode, AFView.mergeStyles(mStyle, child.getStyle()), data));

                            if (cc != null) {
                                cc.hideNavbar();
                                cc.setAFParent(TabView.this);

                                // Each child sits in its own stack so showNode can push deeper
                                // views into the current tab.
                                ViewStack stack = new ViewStack(mActivity);
                                stack.push(cc);

                                pages.add(stack);
                                shownNodes.add(child);
                                // Only the first page is loaded at once; the rest wait for its
                                // finish signal to spread the loading cost.
                                if (pages.size() == 1) {
                                    firstFinished = false;
                                    cc.updateNode();
                                    final OnViewFinishListener listener = new OnViewFinishListener() {
                                        @Override
                                        public void viewFinished() {
                                            // Loads every later page and pauses those not
                                            // selected, since updateNode may leave them running in
                                            // the background.
                                            if (!firstFinished) {
                                                firstFinished = true;
                                                for (int i = 1; i < pages.size(); i++) {
                                                    AFView afView = pages.get(i);
                                                    afView.updateNode();
                                                    if (i != currentItem) {
                                                        AFView page = afView;
                                                        page.onPause();
                                                    }
                                                }
                                            }
                                        }
                                    };
                                    cc.registerOnViewFinishListener(listener);

                                    // fallback in case the first page has not finished after 3 seconds
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.viewFinished();
                                        }
                                    }, 3000);
                                }
                            }
                        }

                        // A fresh adapter makes the pager pick up the rebuilt list.
                        pagerAdapter = new PageAdapter(pages);
                        viewPager.setAdapter(pagerAdapter);
                        activeTabbar.setup(mActivity, mStyle, tabbarheight);

                        int size = shownNodes.size();
                        for (int i = 0; i < size; i++) {
                            // Copy of the loop index that the click listener can capture.
                            final int k = i;
                            final AFNode child = shownNodes.get(i);

                            AFItem item = activeTabbar.addTab(child, TabView.this, mNode, mStyle, mData);
                            item.getItemOverlay().setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchTab(k);
                                }
                            });
                            if (item instanceof TabItem) {
                                String hc = mStyle.getContentTabbarHighlightColor(Application.isLandscape(mActivity));
                                ((TabItem) item).setHighlightColor(hc);
                            }
                        }

                        // Out-of-range values fall back to the first tab; with 3 tabs, 5 or -1
                        // both become 0. With no tabs the value becomes 0 and switchTab does
                        // nothing.
                        activeTab = SystemHelper.getNullable(mNode.getExtras().getActiveTab(), 0);
                        if (activeTab > size - 1 || activeTab < 0) {
                            activeTab = 0;
                        }

                        activeTabbar.setActiveTab(activeTab);

                        // The first selection is not animated; switchTab(int, boolean) also leaves
                        // the menus as they are.
                        switchTab(activeTab, false);

                        // The base completion runs on a separate thread after the tabs and pages
                        // are in place.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TabView.super.onUpdateComplete(node, action);
                            }
                        }).start();

                        Logger.d("Pager has " + pagerAdapter.getCount() + " pages");
                    }
                });
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        int item = viewPager.getCurrentItem();
        if (item >= 0 && item < pages.size() && pages.get(item) != null) {
            boolean success = pages.get(item).onBackPressed();
            if (success) {
                setTitle(item);
                return true;
            }
        }
        // The size check keeps switchTab from being asked for a home tab that has no page.
        if (item != activeTab && pages.size() > activeTab) {
            switchTab(activeTab);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Does nothing unless titleFromChild is set; otherwise copies the child's title, node, style
     * and data to the navbar and applies the child's navbar-disabled setting.
     */
    private void setTitle(int item) {
        if (navbar != null && titleFromChild) {
            if (item >= 0 && item < pages.size()) {
                AFView child = pages.get(item);
                navbar.setTitle(child.getNodeTitle());
                JSONObject data = child.mData;
                // For a stack the data comes from the stack itself rather than its own mData
                // field.
                if (child instanceof ViewStack) {
                    ViewStack stack = (ViewStack) child;
                    data = stack.getData().toJSONObject();
                }
                navbar.setNewParent(child.getNode(), child.getStyle(), data);
                if (mActivity != null) {
                    // When the view carries no style, the node's style is tried before giving up.
                    AFStyle style = child.getStyle();
                    if (style == null) {
                        AFNode node = child.getNode();
                        if (node != null) style = node.getStyle();
                    }
                    if (style != null) {
                        Boolean navbarHidden = SystemHelper.getNullable(style.getContentNavbarDisabled(Application.isLandscape(mActivity)), false);
                        // Navbar and layout are redone only when the hidden state actually
                        // changes.
                        if (navbarHidden.booleanValue() != mHideNavbar) {
                            mHideNavbar = navbarHidden;
                            setupNavbar();
                            setupLayout();
                        }
                    }
                }
            }
        }
    }

    /**
     * Selecting the tab that is already current pops its stack down to the root; with three views
     * stacked on tab 2, a tap on tab 2 pops twice.
     */
    public void switchTab(final int item, final boolean animated) {
        if (item >= 0 && item < pages.size() && mActivity != null) {

            // hide keyboard
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);

            // Shows the tabbar again even if the keyboard listener hid it.
            activeTabbar.setVisibility(View.VISIBLE);
            boolean goToRoot = false;
            if (item == currentItem) {
                goToRoot = true;
            }
            currentItem = item;

            // pause the inactive pages
            for (int i = 0; i < pages.size(); i++) {
                if (i != item) {
                    AFView page = pages.get(i);
                    page.onPause();
                }
            }

            if (goToRoot) {
                ViewStack stack = (ViewStack) pages.get(currentItem);
                while (stack.getSize() > 1) {
                    stack.pop();
                }
            }
            // While inactive only currentItem changes; onResume later moves the pager to it.
            if (active) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activeTabbar.setActiveTab(item);
                        viewPager.setCurrentItem(item, animated);
                        setTitle(item);
                        AFView currentView = getCurrentView();
                        if (currentView != null) {
                            currentView.onResume();
                        }

                    }
                });
            }
        }
    }

    /**
     * Used by tab taps and back presses; unlike the two-argument form it also hides the side
     * menus.
     */
    public void switchTab(final int item) {
        switchTab(item, true);
        hideMenus(false);
    }

    @Override
    public void onResume() {
        // Set before super.onResume so page selection in this call already counts as active.
        active = true;
        super.onResume();
        // Moves the pager without animation to the tab chosen while inactive, then resumes only
        // that page.
        viewPager.setCurrentItem(currentItem, false);
        for (int i = 0; i < pages.size(); i++) {
            AFView view = pages.get(i);
            if (i != currentItem) {
                view.onPause();
            } else {
                view.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        active = false;
        super.onPause();
        for (AFView view : pages) {
            if (view != null) {
                view.onPause();
            }
        }
    }

    /**
     * Returns true once the new view is queued, before it is built; the view is pushed onto the
     * stack of the pager's current item at run time, and replace pops the top view first.
     */
    public boolean showNode(final ShowNodeContext context, final boolean replace) {
        final AFNode node = context.getNode();
        boolean hasStack = (currentItem >= 0 && currentItem < pages.size() && pages.get(currentItem) != null);
        if (node != null && mActivity != null && hasStack) {
            final AFNode parentNode = context.getParentNode();
            final MergeContainer container = context.getContainer();

            // hide keyboard
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);

            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AFView view = AFView.getView(new AppContext(mActivity, node, parentNode, container.style, container.data));
                    if (view != null) {
                        view.setAFParent(TabView.this);
                        view.hideNavbar();
                        // The new view is updated and resumed before it goes onto the stack.
                        view.updateNode();
                        view.onResume();
                        int item = viewPager.getCurrentItem();
                        // If the pager index is out of range the view is built but not pushed, and
                        // setTitle ignores the index.
                        if (item >= 0 && item < pages.size() && pages.get(item) != null) {
                            ViewStack stack = (ViewStack) pages.get(item);
                            if (replace) {
                                stack.pop();
                            }
                            stack.push(view);
                        }
                        if (menuLeft != null) {
                            menuLeft.hide(true);
                        }
                        if (menuRight != null) {
                            menuRight.hide(true);
                        }
                        setTitle(item);
                    }
                }
            });

            hideMenus(false);
            return true;
        }
        return false;
    }

    /**
     * Returns the top view of the selected tab's stack, or null when there are no pages.
     */
    public AFView getCurrentView() {
        if (currentItem >= 0 && currentItem < pages.size() && pages.get(currentItem) != null) {
            ViewStack stack = (ViewStack) pages.get(currentItem);
            return stack.get();
        }
        return null;
    }

    /**
     * Null for an index outside the pages list.
     */
    public ViewStack getViewStack(int index) {
        if (index >= 0 && index < pages.size()) {
            return (ViewStack) pages.get(index);
        }
        return null;
    }

    /**
     * Leaves only the root view in the selected tab's stack.
     */
    public void goToRoot() {
        if (currentItem >= 0 && currentItem < pages.size() && pages.get(currentItem) != null) {
            ViewStack stack = (ViewStack) pages.get(currentItem);
            stack.goToRoot();
        }
    }

    @Override
    public void orientationChanged(final boolean isLandscape) {
        // Uses the base variant that skips the layout update, since the layout is redone once
        // below after restyling.
        super.orientationChangedWhithoutUpdateLayout(isLandscape);
        if (mStyle != null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBackgroundColor(SystemHelper.parseColor(mStyle.getContentBackgroundColor(isLandscape), "#FFFFFF"));
                    String bgimg = mStyle.getContentBackgroundImage(Application.isLandscape(mActivity));
                    if (bgimg != null && !bgimg.isEmpty()) {
                        ImageView bgImage = (ImageView) findViewById(R.id.backgroundImage);
                        StyleHelper.setImage(mActivity, bgImage, bgimg, null);
                    }

                    Integer tabbarHeightTmp = StyleHelper.getContentTabbarHeight(mActivity, mStyle, isLandscape);
                    if (tabbarHeightTmp != null)
                        tabbarheight = (int) SystemHelper.PxToDp(mActivity, (float) mActivity.getSystemHelper().toScaledPx(tabbarHeightTmp));
                    else
                        tabbarheight = 70;
                    viewPager.setBackgroundColor(SystemHelper.parseColor(mStyle.getContentBackgroundColor(isLandscape), "#000000"));
                    // The tabbar is set up again so the new height takes effect before the layout
                    // pass.
                    activeTabbar.setup(mActivity, mStyle, tabbarheight);
                    setupLayout();
                }
            });
        }

        // Pages are told at once on the calling thread, without waiting for the posted restyle
        // above.
        for (AFView afView : pages) {
            afView.orientationChanged(isLandscape);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to every page, not just the selected one, since the request may have come
        // from any tab.
        for (AFView afView : pages) {
            afView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void childUpdateComplete(AFView child) {
        super.childUpdateComplete(child);
        if (viewPager != null) {
            // Uses the pager's index, which is the page the user sees, to refresh the title after
            // a child update.
            setTitle(viewPager.getCurrentItem());
        }
    }

    @Override
    public void hideDisableOverlay() {
        super.hideDisableOverlay();

        // Only the selected page's overlay is hidden; other pages keep theirs.
        if (currentItem >= 0 && currentItem < pages.size()) {
            AFView page = pages.get(currentItem);
            if (page != null) {
                page.hideDisableOverlay();
            }
        }
    }

}

/*
 * Robolectric tests that launch the app on a backend node and drive it the way a user would,
 * through ViewTestBase's taps, back presses, elapsed time and drawn frames, then check which
 * activity and root view come to the front. Most tests wait for a preview's node to be complete
 * before tapping it. One test taps early on purpose, to reach the path where the screen gets an
 * incomplete node. Backend request counts from requests() show that load-more and pull-to-refresh
 * each fetch exactly once more. The private pull helper sends raw touch events to the decor view
 * and then draws frames so the refresh spinner can run.
 */
package de.syreren;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import de.syreren.views.AFWebView;
import de.syreren.views.FormElementTextBox;
import de.syreren.views.FormView;
import de.syreren.views.MenuItem;
import de.syreren.views.NavbarItem;
import de.syreren.views.PageView;
import de.syreren.views.TabView;
import de.syreren.views.TileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Moving between screens: preview taps, navbar items and their sliding menu, back,
 * pull-to-refresh and load-more.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest extends ViewTestBase {

    @Test
    public void tapOnAPreviewShowsItsNodeAndBackReturns() throws Exception {
        launch("/index.json");
        waitForPreview("Contact form");
        // The starting activity is kept so that waitFor can tell when a new one has come to the
        // front, and so that back can be checked to return this same instance rather than a new
        // copy.
        Activity start = current;
        tap("Contact form");
        waitFor(() -> current != start && root() instanceof FormView && texts().contains("Send"));
        back();
        assertTrue(current == start);
        assertTrue(texts().contains("Contact form"));
    }

    @Test
    public void nodeTappedBeforeItsPreviewLoadedShowsInItsOwnStyle() throws Exception {
        launch("/viewtypes/index.json");
        // this preview does not preload its node (noCache): the screen gets it incomplete
        waitForText("Image left");
        // Only waitForText is used here, not waitForPreview, so the node is still incomplete when
        // it is tapped; the two text boxes counted below show that the form was still built from
        // the full node.
        tap("Image left");
        waitFor(() -> root() instanceof FormView && texts().contains("Send"));
        assertEquals(2, all(FormElementTextBox.class).size());
    }

    @Test
    public void previewsWithoutAViewRunTheirDefaultActionOrTouchEvents() throws Exception {
        launch("/viewtypes/index.json");
        waitForText("More");
        Activity start = current;

        // the loadMore dummy gives way to the children loaded for it
        tap("More");
        waitForShown("Loaded later");
        assertFalse(texts().contains("More"));
        // Exactly one request for the more node: the dummy fetches its children once, and later
        // frames do not fetch again.
        assertEquals(1, requests("/viewtypes/more.json"));
        ViewGroup grid = root().findViewById(R.id.tileGrid);
        // The loaded children are checked at the end of the grid, where the dummy item was.
        assertTrue(grid.getChildAt(grid.getChildCount() - 1) instanceof TileItem);

        tap("Match");
        waitFor(() -> current != start && root() instanceof AFWebView);
        assertEquals("Page from the node", root().getNode().getTitle());
    }

    @Test
    public void navbarItemsOpenTheirNodesAndTheMenuItemSlidesIn() throws Exception {
        launch("/viewtypes/index.json");
        waitForText("Tabs");
        Activity start = current;
        assertEquals(2, all(NavbarItem.class).size());

        tap("Tabs");
        waitFor(() -> current != start && root() instanceof TabView);
        back();
        assertTrue(current == start);

        // the menu item opens the sliding menu; a node chosen there opens once it has closed
        tap("Menu");
        // 500 ms of looper time lets the menu's slide animation finish before isMenuShowing is
        // read.
        pass(500);
        SlidingMenu menu = first(SlidingMenu.class);
        assertTrue(menu != null && menu.isMenuShowing());
        assertEquals(1, all(MenuItem.class).size());
        tap("Pages");
        // The menu must already be closed here, before the chosen node's screen is waited for.
        pass(500);
        assertFalse(menu.isMenuShowing());
        waitFor(() -> current != start && root() instanceof PageView);
    }

    @Test
    public void pullToRefreshLoadsTheNodeAgain() throws Exception {
        launch("/index.json");
        waitForPreview("Contact form");
        // The load count is taken only after the preview is ready, so the start's own loads are
        // excluded and the refresh must add exactly one.
        int loads = requests("/index.json");
        pull(first(SwipeRefreshLayout.class));
        waitFor(() -> requests("/index.json") == loads + 1);
        // Refreshing must also end, so the spinner does not keep running.
        waitFor(() -> !first(SwipeRefreshLayout.class).isRefreshing());
    }

    /** A finger pulls the content down from its top, far enough to refresh; frames run the spinner. */
    private void pull(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        // The finger starts 10 px below the view's top edge, so the first event lands inside the
        // refresh layout where a pull begins.
        float y = at[1] + 10;
        View screen = current.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // There are 20 moves, each 50 px further down and 10 ms later, so the finger is 1000
            // px down at 200 ms; the UP event follows at 250 ms, still 1000 px down.
            screen.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 50, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 250, MotionEvent.ACTION_UP, x, y + 1000, 0));
        // 30 frames of 16 ms each, about 480 ms; each screenshot stamps the drawing time, which
        // advances the spinner's animation.
        for (int i = 0; i < 30; i++) {
            screenshot();
            pass(16);
        }
    }
}

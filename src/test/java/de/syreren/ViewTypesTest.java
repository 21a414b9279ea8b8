/*
 * Tests that reach each view type of the example backend content, mostly by launching the root
 * node and tapping the preview with the node's title (open). They then check the root view's
 * class, the classes of the tile grid's children, the texts shown, and what the web views were
 * asked to load. Web content and links come from ShadowWebView's records of loadUrl and
 * loadDataWithBaseURL. A link tap is simulated by handing a url, taken from the page's html with
 * href, to the web view client. The deepload tests replace the backend with one on port 8087.
 */
package de.syreren;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;
import de.syreren.views.AFExtendedWebView;
import de.syreren.views.AFTabbar;
import de.syreren.views.AFWebView;
import de.syreren.views.DeeploadView;
import de.syreren.views.FormElementButton;
import de.syreren.views.FormElementImagePicker;
import de.syreren.views.FormElementTextBox;
import de.syreren.views.FormView;
import de.syreren.views.GalleryItem;
import de.syreren.views.ImageLeftItem;
import de.syreren.views.LayeredItem;
import de.syreren.views.LayeredView;
import de.syreren.views.MapView;
import de.syreren.views.MatchItem;
import de.syreren.views.PageView;
import de.syreren.views.PreloadView;
import de.syreren.views.TabItem;
import de.syreren.views.TabView;
import de.syreren.views.TileItem;
import de.syreren.views.TileView;
import de.syreren.views.ViewStack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each view type opens from the example content, tapped from the root node as a user does, and
 * shows its node's content.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewTypesTest extends ViewTestBase {

    /** Starts on the root node and taps the tile with the title. */
    private void open(String title) throws Exception {
        // Used by single tests only: each call launches a fresh root screen.
        launch("/index.json");
        waitForPreview(title);
        tap(title);
        // The null checks cover the time while the new screen and its node are still arriving; the
        // title match confirms that the tapped node is the one shown.
        waitFor(() -> root() != null && root().getNode() != null && title.equals(root().getNode().getTitle()));
    }

    /** The item classes of the tile grid, shown or not yet scrolled to. */
    private static List<Class<?>> items(View tileView) {
        // Children are read directly from the grid rather than through all(), which skips views
        // that are not VISIBLE.
        ViewGroup grid = tileView.findViewById(R.id.tileGrid);
        List<Class<?>> items = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            items.add(grid.getChildAt(i).getClass());
        }
        return items;
    }

    @Test
    public void tileViewShowsItsTiles() throws Exception {
        launch("/index.json");
        waitForPreview("Contact form");
        assertTrue(root() instanceof TileView);
        List<TileItem> tiles = all(TileItem.class);
        // The root node's grid holds 9 items.
        assertEquals(9, items(root()).size());

        // a frame shows the faded-in tiles in the preview background colour
        Bitmap screen = screenshot();
        try (OutputStream out = new FileOutputStream("target/tiles.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] at = new int[2];
        tiles.get(0).getLocationInWindow(at);
        // The pixel is sampled at the horizontal middle and three quarters down the first tile,
        // and must equal that opaque ARGB value exactly.
        assertEquals(0xFF1565C0, screen.getPixel(at[0] + tiles.get(0).getWidth() / 2, at[1] + tiles.get(0).getHeight() * 3 / 4));
    }

    @Test
    public void previewLayoutsChooseTheirItems() throws Exception {
        launch("/viewtypes/index.json");
        waitForText("Guests");
        waitForText("A layered preview");
        // The list is compared in grid order, so each preview layout must map to this item class
        // at this position.
        assertEquals(Arrays.asList(GalleryItem.class, TabItem.class, ImageLeftItem.class, MatchItem.class, LayeredItem.class, TileItem.class),
                items(root()));
        assertTrue(texts().containsAll(Arrays.asList("Gallery", "Slide 1", "First slide", "Tab item", "Image left",
                "Subtitle beside the image", "Home", "2", "1", "Guests", "More")));
    }

    @Test
    public void webViewFromUrlLoadsThePageAndItsLinksRunActions() throws Exception {
        open("Tabs");
        waitForPreview("Page from the server");
        tap("Page from the server");
        waitFor(() -> root() instanceof AFWebView && page().getLastLoadedUrl() != null);
        assertEquals(server.getBaseUrl() + "/pages/about.html", page().getLastLoadedUrl());

        // The served page is fetched again to find the link's href, because the shadow records
        // only which url was loaded.
        String html = new Scanner(new URL(server.getBaseUrl() + "/pages/about.html").openStream(), "UTF-8").useDelimiter("\\A").next();
        // A link in the served page leads to a node (here, the map) instead of another page.
        follow(href(html, "Open the map"));
        waitFor(() -> root() instanceof MapView);
    }

    @Test
    public void webViewFromSourceLoadsTheContentAndGoesToWebLinksItself() throws Exception {
        open("Tabs");
        waitForPreview("Page from the node");
        tap("Page from the node");
        waitFor(() -> root() instanceof AFWebView && page().getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL loaded = page().getLastLoadDataWithBaseURL();
        // The base url is the pages folder, so relative links in the node's html resolve against
        // it.
        assertEquals(server.getBaseUrl() + "/pages/", loaded.baseUrl);
        assertTrue(loaded.data.contains("<h2>Node page</h2>"));

        // The href is relative, so it is joined to the base url by hand, as the web view would
        // resolve it.
        follow(server.getBaseUrl() + "/pages/" + href(loaded.data, "A relative link to the served page"));
        assertEquals(server.getBaseUrl() + "/pages/about.html", page().getLastLoadedUrl());
        // A web link loads in the same web view: the root stays the web view and no node opens.
        assertTrue(root() instanceof AFWebView);
    }

    private ShadowWebView page() {
        return shadowOf((WebView) first(AFExtendedWebView.class));
    }

    /** The web view is asked to follow the (resolved) link, as when the user taps it. */
    private void follow(String url) {
        WebView webView = first(AFExtendedWebView.class);
        // The client is called directly; callers check its effect, not its return value.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static String href(String html, String text) {
        // Matches the exact form <a href="...">text</a>, with the text quoted so its characters
        // match literally; the first match wins.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(html);
        assertTrue("no link " + text, link.find());
        return link.group(1);
    }

    @Test
    public void pageViewShowsAPagePerChildWithItsIndicator() throws Exception {
        launch("/viewtypes/index.json");
        waitForPreview("Tab item");
        tap("Tab item");
        waitFor(() -> root() instanceof PageView);
        ViewPager pager = root().findViewById(R.id.pager);
        // The adapter fills only after the node has loaded, so the count of 3 is awaited.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        CirclePageIndicator indicator = root().findViewById(R.id.pagerIndicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // A height above 0 shows that the indicator has been laid out, not just made visible.
        waitFor(() -> indicator.getHeight() > 0);
        waitFor(() -> loadedPages().contains("Page 1 of 3"));

        // the third page loads once its neighbour is shown
        assertFalse(loadedPages().contains("Page 3 of 3"));
        // Index 1 is the second page; showing it makes the third page, its neighbour, load.
        pager.setCurrentItem(1);
        waitFor(() -> loadedPages().contains("Page 3 of 3"));
    }

    /** The content loaded by the web views on the screen. */
    private String loadedPages() {
        StringBuilder result = new StringBuilder();
        for (AFExtendedWebView webView : all(AFExtendedWebView.class)) {
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) webView).getLastLoadDataWithBaseURL();
            // Web views that have not loaded data add nothing.
            result.append(loaded != null ? loaded.data : "");
        }
        return result.toString();
    }

    @Test
    public void tabViewSwitchesTabsAndStacksNodesShownOnATab() throws Exception {
        launch("/viewtypes/tabs.json");
        waitFor(() -> root() instanceof TabView && texts().contains("Web"));
        // the other tabs load when the first has finished, at the latest after 3 s
        pass(3000);
        TabView tabView = (TabView) root();
        AFTabbar tabbar = tabView.findViewById(R.id.toptabbar);
        assertTrue(tabbar.isShown());
        // the first child has no view type: it gets neither page nor tab
        assertEquals(2, all(TabItem.class).size());

        tap("Web");
        // The tab switch is awaited through the current view's node title.
        waitFor(() -> tabView.getCurrentView().getNode().getTitle().equals("Web"));
        back();
        // Back on the switched tab returns to the first tab instead of closing the activity.
        waitFor(() -> tabView.getCurrentView().getNode().getTitle().equals("Links"));

        // a link with target tabActive shows its node on the tab's stack; back pops it
        waitFor(() -> page().getLastLoadDataWithBaseURL() != null);
        tapLink(href(page().getLastLoadDataWithBaseURL().data, "Open in this tab"));
        // The stack of tab 0 holds the Links node and, after the link, the pushed node.
        ViewStack stack = tabView.getViewStack(0);
        waitFor(() -> stack.getSize() == 2 && "Page from the node".equals(tabView.getCurrentView().getNode().getTitle()));
        back();
        // Back pops only the pushed node; the activity stays open.
        assertEquals(1, stack.getSize());
        assertEquals("Links", tabView.getCurrentView().getNode().getTitle());
        assertFalse(current.isFinishing());
    }

    @Test
    public void formShowsItsElements() throws Exception {
        open("Contact form");
        assertTrue(root() instanceof FormView);
        waitForText("Send");
        // Form elements appear in the node's order: two text boxes, then an image picker, then a
        // button.
        assertEquals(Arrays.asList(FormElementTextBox.class, FormElementTextBox.class, FormElementImagePicker.class, FormElementButton.class),
                items(root()));
    }

    @Test
    public void mapViewOpens() throws Exception {
        open("Map");
        assertTrue(root() instanceof MapView);
    }

    @Test
    public void preloadLoadsTheListedNodesAndCloses() throws Exception {
        open("Preload");
        assertTrue(root() instanceof PreloadView);
        waitForText("Cancel");
        assertTrue(texts().containsAll(Arrays.asList("Loads the demo screens into the cache.", "Load")));
        // The count is taken before Load, so the load must add exactly one request.
        int pages = requests("/views/pages.json");
        tap("Load");
        // The preload view finishes its activity once the listed nodes have loaded.
        waitFor(() -> current.isFinishing());
        assertEquals(pages + 1, requests("/views/pages.json"));
    }

    @Test
    public void deeploadOffersToStartAndCancel() throws Exception {
        server.stop();
        // A fresh backend on port 8087 serves the same stub content.
        server = BackendServer.start(8087, new File("stubs/backend/content"));
        open("Offline copy");
        assertTrue(root() instanceof DeeploadView);
        waitForText("Cancel");
        assertTrue(texts().containsAll(Arrays.asList("Loads every screen of the app for offline use.", "Start")));
        // the bar in the preview colour shows the count, not an endless run
        assertFalse(((ProgressBar) current.findViewById(R.id.progressBar)).isIndeterminate());
        tap("Start");
        tap("Cancel");
        // Cancel finishes the activity at once.
        assertTrue(current.isFinishing());
        // the crawl ends with the node that it is fetching, before the screens that only it fetches
        Thread.sleep(1500);
        // The wait is a wall-clock sleep, not looper time, so it covers work off the main looper;
        // no request for tiles.json shows that the crawl stopped.
        assertEquals(0, requests("/views/tiles.json"));
    }

    @Test
    public void deeploadCopiesTheAppForOffline() throws Exception {
        // the crawl starts at start_url, on the port that the backend takes here
        server.stop();
        server = BackendServer.start(8087, new File("stubs/backend/content"));
        open("Offline copy");
        tap("Start");
        // the view closes once it has fetched every node, image and web page it found
        followBack();
        // With the server stopped, anything shown from here on has to come from the cache.
        server.stop();

        // a screen two levels down, which only the crawl fetched, opens from the cache
        tap("Tabs");
        waitForPreview("Page from the server");
        tap("Page from the server");
        // The deeper page opens with its title, so it was served from the crawl's cached copy.
        waitFor(() -> root() instanceof AFWebView && "Page from the server".equals(root().getNode().getTitle()));
    }

    @Test
    public void layeredShowsItsLayout() throws Exception {
        open("Feedback");
        assertTrue(root() instanceof LayeredView);
        waitForText("How do you like the demo?");
        // The layered node's texts, including its buttons and its setting option, all show.
        assertTrue(texts().containsAll(Arrays.asList("Send", "Ask the server", "Keep my stars as a setting")));
    }
}

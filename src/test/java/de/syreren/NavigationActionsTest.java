/*
 * The tests open the navigation content (or the tiles, pages and tabs files) and tap layers or
 * links that run navigation actions. They then check which NodeActivity is current, what text it
 * shows, which flags its intent carries, and how many requests the backend server received for a
 * path. Screens stacked by showNode are left with followBack, and actions from a notification are
 * replayed through controller().newIntent with actionType and actionParams extras. Request counts
 * are read before a tap and compared after it, because the same content file is requested again on
 * each load.
 */
package de.syreren;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import backend.BackendServer;
import de.syreren.views.TabView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The navigation actions, run by taps on the layers of the example content in actions/, by its
 * events and by an intent.
 */
public class NavigationActionsTest extends ActionTest {

    /**
     * Path of the navigation content on the backend server; most tests open it and count requests
     * to it.
     */
    private static final String NAVIGATION = "/actions/navigation.json";

    @Test
    public void showReplaceAndReplaceAllNodes() throws Exception {
        // The screen is kept so the test can check afterwards that showing a node left it open.
        NodeActivity navigation = open(NAVIGATION, "Show node");
        // without a url nothing is shown; with one the node opens in a new screen above
        tap("Show node without url");
        tap("Show node");
        waitForText("Target node");
        assertFalse(navigation.isFinishing());
        assertNull(shadowOf(navigation).getNextStartedActivity());
        // Exactly one request for the target means the tap without a url fetched nothing.
        assertEquals(1, requests("/actions/target.json"));

        // the intent of a notification names the action
        NodeActivity target = (NodeActivity) current;
        // actionParams here is the absolute url built from the server's base url.
        controller().newIntent(new Intent().putExtra("actionType", "showNode")
                .putExtra("actionParams", server.getBaseUrl() + NAVIGATION));
        // The intent opens a new activity showing the navigation content again.
        waitFor(() -> current != target && texts(current.getWindow().getDecorView()).contains("Show node"));

        // replaceNode closes the screen it was run on, replaceAllNodes all of the task
        NodeActivity again = (NodeActivity) current;
        tap("Replace node");
        waitFor(() -> current != again);
        assertTrue(again.isFinishing());
        waitForText("Target node");
        // replaceNode opens its screen without FLAG_ACTIVITY_CLEAR_TASK; only replaceAllNodes
        // below sets it.
        assertEquals(0, current.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        controller().newIntent(new Intent().putExtra("actionType", "replaceAllNodes")
                .putExtra("actionParams", server.getBaseUrl() + NAVIGATION));
        waitFor(() -> (current.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        waitForText("Show node");
    }

    @Test
    public void showNodeWithPosition() throws Exception {
        open(NAVIGATION, "Show node");
        // Permissions are granted and then every provider is disabled, so the first tap fails only
        // because location is off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) current.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager locationManager = shadowOf(manager);
        for (String provider : manager.getAllProviders()) {
            locationManager.setProviderEnabled(provider, false);
        }
        tap("Show node with position");
        waitForToast("Location is off");

        // With GPS enabled and a location reported, the second tap can add the position to the
        // request.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.520008);
        location.setLongitude(13.404954);
        location.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(location);
        tap("Show node with position");
        waitForText("Target node");
        BackendServer.Received request = null;
        // Keeps the last request to the target, which is the one made after the location was
        // available.
        for (BackendServer.Received received : server.getRequests()) {
            if (received.path.equals("/actions/target.json")) {
                request = received;
            }
        }
        // The coordinates are sent as string parameters with the same six decimals they were
        // given.
        assertEquals("52.520008", request.params.get("latitude"));
        assertEquals("13.404954", request.params.get("longitude"));
    }

    @Test
    public void backInHistory() throws Exception {
        open(NAVIGATION, "Show node");
        tap("Show node");
        waitForText("Target node");
        NodeActivity first = (NodeActivity) current;
        tap("Show again");
        waitFor(() -> current != first);
        // Back twice leaves both target screens, returning to the screen with Show node, and the
        // first target screen is finishing.
        tap("Back twice");
        followBack();
        waitForText("Show node");
        assertTrue(first.isFinishing());

        // a parameter that is no number still goes back once
        tap("Show node");
        waitForText("Back without number");
        tap("Back without number");
        followBack();
        waitForText("Show node");
    }

    @Test
    public void reloadNode() throws Exception {
        open(NAVIGATION, "Show node");
        // Baseline count of loads of the navigation content, so the reload shows up as an
        // increase.
        int loads = requests(NAVIGATION);
        tap("Reload");
        waitFor(() -> requests(NAVIGATION) > loads);

        // 1 reloads the screen below once it is back in front
        tap("Show node");
        waitForText("Reload below and go back");
        int before = requests(NAVIGATION);
        tap("Reload below and go back");
        // The reload is only counted once the screen below is in front again after going back.
        followBack();
        waitFor(() -> requests(NAVIGATION) > before);
    }

    @Test
    public void layerActionSwitchStateAndShowLayout() throws Exception {
        NodeActivity navigation = open(NAVIGATION, "Show node");
        tap("Set label");
        waitForText("Label changed");

        // the states cycle: hidden, shown
        tap("Switch box");
        waitFor(() -> !texts(current.getWindow().getDecorView()).contains("Box"));
        tap("Switch box");
        waitForText("Box");

        tap("Show layout");
        waitForText("Other layout");
        assertFalse(texts(current.getWindow().getDecorView()).contains("Show node"));
        // The layer actions change the current screen's content in place; the activity stays the
        // same.
        assertTrue(current == navigation);
    }

    @Test
    public void fireEventAndCheckForInactivity() throws Exception {
        open(NAVIGATION, "Show node");
        tap("Fire event");
        waitForToast("Event fired");
        tap("Watch inactivity");
        waitForToast("You are idle");
    }

    @Test
    public void loadMoreAndFilterChildren() throws Exception {
        open("/actions/tiles.json", "Blue one");
        waitForText("Blue one");
        tap("Load more");
        waitForText("Red two");
        waitForText("Blue two");
        // Load more removes its own layer once the extra children are shown.
        assertFalse(texts(current.getWindow().getDecorView()).contains("Load more"));

        // the filter is chosen on the next screen and applied to this one
        tap("Filter");
        tap("Only red");
        // Going back applies the filter chosen on the filter screen: blue children disappear and
        // red ones stay.
        followBack();
        waitFor(() -> !texts(current.getWindow().getDecorView()).contains("Blue one"));
        assertTrue(texts(current.getWindow().getDecorView()).contains("Red two"));
        assertFalse(texts(current.getWindow().getDecorView()).contains("Blue two"));
    }

    @Test
    public void pageViewNavigate() throws Exception {
        launch("/actions/pages.json");
        // A page argument that is no number is tapped first; the later links must still move the
        // pager after it.
        tapLink("af://pageViewNavigate/x");
        tapLink("af://pageViewNavigate/1");
        ViewPager pager = current.findViewById(R.id.pager);
        waitFor(() -> pager.getCurrentItem() == 1);
        tapLink("af://pageViewNavigate/-1");
        waitFor(() -> pager.getCurrentItem() == 0);
    }

    @Test
    public void switchTab() throws Exception {
        NodeActivity tabs = open("/actions/tabs.json", "To the second tab");
        tap("To the second tab");
        // The tab switch is checked through the current tab view's node title, followed by its
        // toast.
        waitFor(() -> "Second tab".equals(((TabView) tabs.getRootView()).getCurrentView().getNode().getTitle()));
        waitForToast("Tab switched");
        // an index that is no number selects the first tab
        tap("To a tab without number");
        // With a non-numeric index the first tab becomes current again.
        waitFor(() -> "First tab".equals(((TabView) tabs.getRootView()).getCurrentView().getNode().getTitle()));
    }
}

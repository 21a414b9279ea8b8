package de.syreren;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.syreren.utils.SystemHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Nodes without the backend: from the disk cache of an earlier load and from the assets bundle;
 * the user settings that node events keep.
 */
public class CacheTest extends ServicesAppTest {

    @Test
    public void shownAgainFromDiskCacheWithoutBackend() throws Exception {
        launch("/index.json");
        waitForText("Contact form");
        server.stop();
        launch("/index.json");
        waitForText("Contact form");
    }

    @Test
    public void bundledNodeCountsVisitsInUserSettings() throws Exception {
        // the bundle's url answers nothing here: the node comes from assets/bundle
        server.stop();
        launchUrl("http://localhost:8087/bundle/welcome.json");
        waitFor(() -> "1".equals(SystemHelper.GetSharedPrefString(current, "welcomeVisits", null)));
        assertEquals("Welcome", ((NodeActivity) current).getRootView().getNode().getTitle());
        assertNull(ShadowToast.getTextOfLatestToast());

        launchUrl("http://localhost:8087/bundle/welcome.json");
        waitFor(() -> "Welcome back!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", SystemHelper.GetSharedPrefString(current, "welcomeVisits", null));
    }
}

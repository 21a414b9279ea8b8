package de.syreren;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.syreren.utils.SystemHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Nodes and images without the backend: from the disk and image caches of an earlier load and from
 * the assets bundle; the user settings that node events keep.
 */
public class CacheTest extends ServicesAppTest {

    @Test
    public void nodeAndImageShownAgainWithoutBackend() throws Exception {
        launch("/services/gallery.json");
        waitFor(() -> tileImageShown());
        // the node from the disk cache, its image from the image cache
        server.stop();
        launch("/services/gallery.json");
        waitForText("Blue period");
        waitFor(() -> tileImageShown());
    }

    private boolean tileImageShown() {
        return imageShown(current.getWindow().getDecorView());
    }

    private static boolean imageShown(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (imageShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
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

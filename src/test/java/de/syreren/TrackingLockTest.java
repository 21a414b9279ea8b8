package de.syreren;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import de.syreren.utils.SystemHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tracking set up from the root context's googleTrackerId (screen views and events through the
 * analytics stand-in); the lock screen of lockScreenNodeUrl shown by redirect when the app is left.
 */
public class TrackingLockTest extends ViewTestBase {

    @Test
    public void tracksScreenViewsAndEvents() throws Exception {
        launch("/services/tour.json");
        waitForText("Paintings");
        List<Tracker> trackers = GoogleAnalytics.getInstance(current).getTrackers();
        Tracker tracker = trackers.get(trackers.size() - 1);
        waitFor(() -> tracker.getSentHits().size() >= 2);

        Map<String, String> screen = null;
        Map<String, String> event = null;
        for (Map<String, String> hit : tracker.getSentHits()) {
            if ("screenview".equals(hit.get("&t"))) {
                screen = hit;
            } else if ("event".equals(hit.get("&t"))) {
                event = hit;
            }
        }
        assertEquals("UA-12345-1", screen.get("&tid"));
        assertEquals("Museum tour", screen.get("&cd"));
        assertEquals(SystemHelper.getDeviceID(current), screen.get("&uid"));
        assertEquals("1", screen.get("&aip"));
        assertEquals("tour", event.get("&ec"));
        assertEquals("start", event.get("&ea"));
        assertEquals("museum", event.get("&el"));
        assertEquals("1", event.get("&ev"));
    }

    @Test
    public void leavingTheAppShowsLockScreen() throws Exception {
        launch("/services/tour.json");
        waitForText("Paintings");
        // the system ends the finished splash screen
        for (ActivityController<?> controller : started) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
            }
        }

        // a screen opened from inside the app: the one left for it does not lock
        waitForPreview("Paintings");
        tap("Paintings");
        waitFor(() -> "Paintings".equals(((NodeActivity) current).getRootView().getNode().getTitle()));
        started.get(started.size() - 2).pause();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(started.get(started.size() - 2).get()).getNextStartedActivity());
        assertNull(shadowOf(current).getNextStartedActivity());

        // the user leaves the app: the lock screen node comes by redirect
        started.get(started.size() - 1).pause();
        waitForText("Enter your PIN to go on");

        // the lock screen itself does not lock again
        started.get(started.size() - 1).pause();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(current).getNextStartedActivity());
    }
}

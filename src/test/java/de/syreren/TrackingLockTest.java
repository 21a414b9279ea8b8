package de.syreren;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import de.syreren.utils.LockHelper;
import de.syreren.utils.SystemHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tracking set up from the root context's googleTrackerId (screen views and events through the
 * analytics stand-in); the lock screen of lockScreenNodeUrl shown by redirect when the app is left.
 */
public class TrackingLockTest extends AppTest {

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
        // this build sets lock_screen_after_minutes to 0 (no lock); a build with 5 minutes
        LockHelper.getInstance().init(lockAfterMinutes(5), server.getBaseUrl() + "/services/lock.json");
        LockHelper.getInstance().enableLock();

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

    /** The app's context, with the lock screen timeout of another build. */
    private static Context lockAfterMinutes(final int minutes) {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources resources = app.getResources();
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public int getInteger(int id) {
                        return id == R.integer.lock_screen_after_minutes ? minutes : super.getInteger(id);
                    }
                };
            }
        };
    }
}

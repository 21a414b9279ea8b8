package de.syreren;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Tracking: buttons send analytics events (seen in the hits of the analytics stand-in), the user
 * switches tracking off and on again (kept over a new start), and registers for push messages at
 * the backend.
 */
@Config(shadows = ShadowGoogleApiAvailability.class)
public class TrackingActionsTest extends ActionTest {

    private static final Map<String, String> LIKE = Map.of("&t", "event", "&ec", "feedback", "&ea", "like",
            "&el", "tracking page", "&ev", "1");

    @Test
    public void eventsAndOptOut() throws Exception {
        start();
        tap("Like");
        // a value alone is not tracked
        tap("Count");
        assertEquals(List.of(LIKE), events());

        tap("Don't track me");
        tap("Like");
        assertEquals(1, events().size());

        // the choice holds at the next start
        start();
        tap("Like");
        assertEquals(0, events().size());
        tap("Track me");
        tap("Like");
        assertEquals(List.of(LIKE), events());
        assertEquals("false", pref("googleTrackingDisabled"));
    }

    /** Starts the app; the splash closes once it has set up the tracker and the push url. */
    private void start() throws Exception {
        NodeActivity splash = launch("/actions2/tracking.json");
        waitFor(splash::isFinishing);
    }

    /** The tracker set up last. */
    private Tracker tracker() {
        List<Tracker> trackers = GoogleAnalytics.getInstance(current).getTrackers();
        return trackers.get(trackers.size() - 1);
    }

    /** The event hits of the app's tracker, without the tracker's own fields. */
    private List<Map<String, String>> events() {
        List<Map<String, String>> events = new ArrayList<>();
        for (Map<String, String> hit : tracker().getSentHits()) {
            if ("event".equals(hit.get("&t"))) {
                Map<String, String> event = new HashMap<>(hit);
                event.keySet().retainAll(LIKE.keySet());
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void pushRegistration() throws Exception {
        start();
        // the root context does not enable push: no registration by itself
        waitForText("Get news");
        assertTrue(server.getPushTokens().isEmpty());
        tap("Get news");
        waitFor(() -> server.getPushTokens().size() == 1);
        assertEquals(pref("gmcRegId"), server.getPushTokens().get(0));
    }
}

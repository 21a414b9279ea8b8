package de.syreren;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.w3c.dom.Document;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import de.syreren.utils.GMapV2Direction;
import de.syreren.views.MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The map screen's route and travel time: GMapV2Direction asks the directions server
 * (R.string.directions_url, the backend stand-in on port 8087) and reads the route and duration
 * for driving and walking. GoogleMap itself does not render under Robolectric.
 */
public class MapTest extends AppTest {

    @Test
    public void routeAndTravelTimeByMode() throws Exception {
        server.stop();
        server = BackendServer.start(8087, new File("stubs/backend/content"));
        launch("/views/map.json");
        waitFor(() -> ((NodeActivity) current).getRootView() instanceof MapView);

        List<AFNode> places = ((NodeActivity) current).getRootView().getNode().getNodes();
        LatLng townHall = new LatLng(places.get(0).getExtras().getLatitude(), places.get(0).getExtras().getLongitude());
        LatLng harbour = new LatLng(places.get(1).getExtras().getLatitude(), places.get(1).getExtras().getLongitude());

        GMapV2Direction direction = new GMapV2Direction();
        Document walking = route(direction, townHall, harbour, "walking");
        Document driving = route(direction, townHall, harbour, "driving");
        List<LatLng> points = direction.getDirection(walking);
        assertEquals(townHall, points.get(0));
        assertEquals(harbour, points.get(points.size() - 1));
        // about 1.1 km: a quarter of an hour on foot, a few minutes by car
        int walkingSeconds = direction.getDurationValue(walking);
        int drivingSeconds = direction.getDurationValue(driving);
        assertTrue(walkingSeconds > 600 && walkingSeconds < 1200);
        assertEquals(walkingSeconds / 10.0, drivingSeconds, 2);
    }

    private Document route(GMapV2Direction direction, LatLng from, LatLng to, String mode) throws Exception {
        AtomicReference<Document> result = new AtomicReference<>();
        direction.getDocument((NodeActivity) current, from, to, mode, result::set);
        waitFor(() -> result.get() != null);
        return result.get();
    }
}

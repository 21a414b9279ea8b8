/*
 * Checks that location tracking started from a form copies GPS fixes into the form, and that
 * stopping tracking leaves the form unchanged. phoneWithGps runs before each test: it grants the
 * location permissions and enables the GPS provider on the shadow kept in locationManager. The
 * test pushes fixes through that shadow and reads the displayed texts. location builds one fix,
 * and buttons collects the view tree's buttons so the stop button can be found by its label.
 */
package de.syreren;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device position through GeoHelper: start/stopLocationTracking write the position into a
 * form (showNodeWithPosition is in NavigationActionsTest).
 */
public class LocationTest extends AppTest {

    /**
     * Set in phoneWithGps before each test; simulateLocation on it delivers fixes to the app's
     * listeners.
     */
    private ShadowLocationManager locationManager;

    @Before
    public void phoneWithGps() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Fine and coarse permissions and the enabled GPS provider are all set up before any node
        // is launched.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void trackingWritesPositionIntoForm() throws Exception {
        launch("/services/tracking.json");
        waitForText("Stop tracking");
        locationManager.simulateLocation(location(53.5413, 9.9841));
        // The form shows coordinates with six decimals: latitude 53.5413 appears as 53.541300.
        waitForText("53.541300");
        assertTrue(texts(current.getWindow().getDecorView()).contains("9.984100"));

        // after stop, new positions leave the form as it is
        for (Button button : buttons(current.getWindow().getDecorView())) {
            if (button.getText().toString().equals("Stop tracking")) {
                button.performClick();
            }
        }
        // Running the looper lets the click take effect before the next fix arrives.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        locationManager.simulateLocation(location(53.5511, 9.9937));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first latitude still shown means the second fix, 53.5511, was not written.
        assertTrue(texts(current.getWindow().getDecorView()).contains("53.541300"));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Walks the tree depth first, adding a view before its children, so nested buttons are found
     * too.
     */
    private static java.util.List<Button> buttons(android.view.View view) {
        java.util.List<Button> result = new java.util.ArrayList<>();
        if (view instanceof Button) {
            result.add((Button) view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                result.addAll(buttons(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}

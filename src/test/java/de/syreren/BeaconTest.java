/*
 * Tests how the app reacts to beacons and geofences set up by the content file
 * /services/beacons.json, checking the notifications and shared preferences its events produce.
 * Each test launches that content and waits for its text first, so the content is loaded before
 * any service runs. The beacon test builds the beacon manager service, then reports a beacon in
 * range to every ranging notifier the library holds. The geofence test feeds a hand-built
 * transition intent to GeofenceIntentService.
 */
package de.syreren;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.syreren.utils.AFBeaconManager;
import de.syreren.utils.GeofenceIntentService;
import de.syreren.utils.SystemHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Beacons and geofences of the root context and the beacon list: the app's beacon manager ranges
 * the configured UUID and fires its events for a beacon the library reports; a geofence
 * transition fires enterRegion/exitRegion.
 */
public class BeaconTest extends ServicesAppTest {

    /**
     * The beacon ranged by the app and reported by the test; the test asserts that the ranged
     * region's first identifier equals it.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    @Test
    public void beaconInRangeFiresEnterAndNearEvents() throws Exception {
        // a phone with Bluetooth LE whose user allowed the location
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Without this feature and the location permission the app has no reason to range, so the
        // test grants both before launching.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        launch("/services/beacons.json");
        waitForText("Entrance hall");
        // The intent comes from the inherited startedService helper with "start"; startCommand
        // runs the service as the system would, and idling the main looper lets its posted work
        // finish.
        Robolectric.buildService(AFBeaconManager.class, startedService(AFBeaconManager.class, "start")).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        // If several regions are ranged, the loop keeps the last one, and the assertion below
        // checks only that one.
        Region region = null;
        for (Region ranged : beaconManager.getRangedRegions()) {
            region = ranged;
        }
        assertEquals(Identifier.parse(UUID), region.getId1());

        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2("1").setId3("2").setRssi(-60).setTxPower(-59).build();
        // The test calls every registered notifier directly, as the library would after a scan, so
        // the app's own notifier gets the beacon.
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Welcome to the entrance hall.", lastNotification());
        assertEquals("yes", SystemHelper.GetSharedPrefString(app, "nearEntrance", null));
    }

    @Test
    public void geofenceTransitionsFireRegionEvents() throws Exception {
        launch("/services/beacons.json");
        waitForText("Sculpture garden");

        // The ENTER transition should post the welcome notification and send an addBeacon command
        // named after the geofence's request id.
        Robolectric.buildIntentService(GeofenceIntentService.class, transition(Geofence.GEOFENCE_TRANSITION_ENTER)).create().handleIntent();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Welcome to the sculpture garden.", lastNotification());
        Intent listen = startedService(AFBeaconManager.class, "addBeacon");
        assertEquals("garden", listen.getStringExtra("name"));

        Robolectric.buildIntentService(GeofenceIntentService.class, transition(Geofence.GEOFENCE_TRANSITION_EXIT)).create().handleIntent();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("You left the sculpture garden.", lastNotification());
    }

    /** The intent Play Services sends to the app's geofence PendingIntent. */
    private static Intent transition(int type) {
        // The request id "garden" becomes the "name" extra checked above; the other settings only
        // make a valid Geofence.
        Geofence fence = new Geofence.Builder()
                .setRequestId("garden")
                .setCircularRegion(53.5503, 9.9925, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        // The list extra holds each fence as parcel bytes; the parcel is recycled once marshall
        // has copied them.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        return new Intent(RuntimeEnvironment.getApplication(), GeofenceIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    private static String lastNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Returns the text of the most recently posted notification, or null when none has been
        // posted yet.
        return notifications.isEmpty() ? null : shadowOf(notifications.get(notifications.size() - 1)).getContentText().toString();
    }
}

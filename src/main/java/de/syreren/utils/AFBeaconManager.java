/*
 * Runs as an Android service that watches beacon configurations from the backend's store and fires
 * their events when the device enters, stays near or leaves them. Once BackendService is bound,
 * readConfig sorts each configuration that has events into one of two kinds. If it has latitude,
 * longitude and radius and the API client is connected, it becomes a Play Services geofence;
 * otherwise it becomes a UUID entry in uuidToRegions for ranging with the AltBeacon library. init
 * binds the beacon library, and once its consumer reports the connection, init runs again and
 * startMonitoring starts one ranging region per UUID. The range notifier matches ranged beacons
 * against that UUID's configs, tracks visibility per config in regions, and calls enterRegion,
 * inRegion or exitRegion, which throttle through timestamps kept in shared preferences.
 */
package de.syreren.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.orhanobut.logger.Logger;

import de.syreren.AFEvent;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.BeaconConfig;
import de.syreren.NodeActivity;
import de.syreren.database.BeaconStore;
import de.syreren.events.AFEventManager;
import de.syreren.views.SplashView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implements the store and Google API listener callbacks so that any beacon change or new API
 * connection rebuilds the whole setup through readConfig.
 */
public class AFBeaconManager extends Service implements BeaconStore.BeaconStoreListener, BackendService.GoogleApiListener {
    /**
     * Created by the first init call and null until then, which stopMonitoring, goBackground,
     * onDestroy and the stop action check for.
     */
    private BeaconManager beaconManager = null;
    /**
     * Maps a UUID string, which is also the Region unique id used when ranging, to the configs
     * that share it; every access sits in a block synchronized on the map itself.
     */
    private final Map<String, List<BeaconConfig>> uuidToRegions = new HashMap();
    /**
     * Visibility state per ranged config; readConfig clears and refills it, and the notifier adds
     * entries lazily for configs added later by addBeaconToListening.
     */
    private Map<BeaconConfig, RegionInfo> regions = new HashMap<>();
    /**
     * Set by goBackground and cleared by goForeground; while set, the notifier skips configs that
     * do not allow display in background.
     */
    private boolean isBackground = false;
    /**
     * True from the library's connect callback until the consumer's unbindService; startMonitoring
     * and stopMonitoring do nothing while it is false.
     */
    private boolean connected = false;
    /**
     * Milliseconds a visible beacon may go unseen before exitRegion fires; 21000 is longer than
     * the 20000 ms background pause that init sets.
     */
    private static final long INVISIBLE_BORDER = 21000;
    /**
     * Built in onCreate and passed to both addGeofences and removeGeofences, so each rebuild
     * removes the geofences an earlier readConfig added with it.
     */
    private PendingIntent geofenceIntent;

    /**
     * Serves only as the suffix of the preference key from getSettingsString, giving enter, exit
     * and in separate timestamps.
     */
    private enum eventType {
        enter,
        exit,
        in
    }

    /**
     * lastSeen holds the wall-clock milliseconds of the latest matching sighting; visible records
     * that enterRegion has fired with no exitRegion since.
     */
    private class RegionInfo {
        boolean visible = false;
        long lastSeen = 0;
    }

    /**
     * Runs twice in the normal flow. The first call creates the manager, adds the parser and the
     * notifier, and binds the consumer. Binding leads to onBeaconServiceConnect, which sets
     * connected and calls init again. That second call takes the else branch: it sets background
     * timing to 500 ms scans every 20000 ms and starts ranging.
     */
    private void init() {
        Logger.d("Init");
        if (beaconManager == null) {
            Logger.d("New beacon manager");
            beaconManager = BeaconManager.getInstanceForApplication(this);
            // Adds a parser for this frame layout so that ranged beacons expose the second and
            // third identifiers the notifier compares.
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
            // Checked first because the manager is one instance per application, so the notifier
            // may already be registered.
            if (!beaconManager.getRangingNotifiers().contains(rangeNotifier))
                beaconManager.addRangeNotifier(rangeNotifier);
            // The connection completes later, in onBeaconServiceConnect; until then connected
            // stays false and no region is ranged.
            beaconManager.bind(consumer);
            beaconManager.setBackgroundMode(true);
        }
        else {
            beaconManager.setBackgroundBetweenScanPeriod(20000);
            beaconManager.setBackgroundScanPeriod(500);
            startMonitoring();
        }
    }

    /**
     * Two null identifiers count as equal and a single null never matches, so a config with major
     * or minor 0 matches only beacons that lack that identifier.
     */
    private boolean compareIdentifier(Identifier first, Identifier second) {
        if (first == null && second == null)
            return true;
        if (first == null || second == null)
            return false;
        return first.equals(second);
    }

    /**
     * Called by the library for each ranged region; the region's unique id is the UUID string,
     * which leads back to the configs in uuidToRegions.
     */
    private RangeNotifier rangeNotifier = new RangeNotifier() {

        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            List<BeaconConfig> regions = uuidToRegions.get(region.getUniqueId());
            if (regions != null) {
                for (BeaconConfig entry : regions) {
                    // In background, a config is checked only when getNullable on its
                    // showWhileInBackground value, with true as the fallback argument, yields
                    // true.
                    if (!isBackground || SystemHelper.getNullable(entry.getShowWhileInBackground(), true)) {
                        int major = entry.getMajor();
                        int minor = entry.getMinor();
                        // A major or minor of 0 becomes a null identifier. For example, major 5
                        // and minor 0 match only a beacon whose second identifier is 5 and which
                        // has no third identifier.
                        Identifier majorI = null;
                        if (major != 0)
                            majorI = Identifier.fromInt(major);
                        Identifier minorI = null;
                        if (minor != 0)
                            minorI = Identifier.fromInt(minor);

                        boolean isInRange = false;
                        RegionInfo info = AFBeaconManager.this.regions.get(entry);
                        if (info == null) {
                            info = new RegionInfo();
                            AFBeaconManager.this.regions.put(entry, info);
                        }

                        // The first matching beacon stamps lastSeen and fires enterRegion only on
                        // the change from invisible to visible. It fires inRegion on every
                        // matching callback and leaves repeats to inRegion's own throttle.
                        for (Beacon beacon : beacons) {
                            if (compareIdentifier(beacon.getId2(), majorI) && compareIdentifier(beacon.getId3(), minorI)) {
                                isInRange = true;
                                info.lastSeen = new Date().getTime();
                                if (!info.visible) {
                                    info.visible = true;
                                    enterRegion(entry);
                                }
                                inRegion(entry);
                                break;
                            }
                        }
                        // A beacon counts as gone only after it has been unseen for longer than INVISIBLE_BORDER
                        if (!isInRange && info.visible && new Date().getTime() - info.lastSeen > INVISIBLE_BORDER) {
                            // For example, a beacon last seen at 100000 ms and checked at 121001
                            // ms gives 21001, which is above 21000, so the config turns invisible
                            // and exitRegion fires once.
                            info.visible = false;
                            exitRegion(entry);
                        }
                    }
                }
            }
        }
    };

    /**
     * Starts one ranging region per UUID key, using the UUID as both unique id and first
     * identifier and leaving the other two open; does nothing before the library connects.
     */
    private void startMonitoring() {
        if (connected) {
            Logger.d("Registering regions");
            synchronized (uuidToRegions) {
                for (String uuid : uuidToRegions.keySet()) {
                    // Without fine location permission on Android 6 and later, a helper thread
                    // asks for it and the method returns at once, so no UUID in the map is ranged
                    // on this call. A later grant runs readConfig, which rebuilds the map and
                    // calls here again.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        (new Thread() {
                            public void run() {
                                // Request code from 0 to 255, registered with the callback just
                                // below so that the activity's permission result can be routed
                                // back to it.
                                int code = (new Random()).nextInt() & 0xFF;
                                SystemHelper.PermissionRequestCallback callback = new SystemHelper.PermissionRequestCallback() {

                                    @Override
                                    public void gotResult(String[] perm, int[] granted) {
                                        // Acts only on a single result that is granted; a denial
                                        // leaves ranging off.
                                        if (granted.length == 1) {
                                            if (granted[0] == PackageManager.PERMISSION_GRANTED) {
                                                readConfig();
                                            }
                                        }
                                    }
                                };
                                SystemHelper.registerPermissionRequestCallback(code, callback);
                                BaseActivity context = Application.getContext();
                                // Polls once per second until there is an activity whose root view
                                // is not the splash view, because the request goes through that
                                // activity; an interrupt ends the thread without asking.
                                while (context == null || ((NodeActivity) context).getRootView() instanceof SplashView) {
                                    try {
                                        this.sleep(1000);
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                    context = Application.getContext();
                                }
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    ((NodeActivity) context).requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, code);
                                }
                            }
                        }).start();
                        return;
                    }
                    try {
                        Identifier uuidIdentifier = Identifier.parse(uuid);
                        beaconManager.startRangingBeaconsInRegion(new Region(uuid, uuidIdentifier, null, null));

                    } catch (RemoteException e) {
                        Logger.e("Error registering region: " + uuid, e);
                    }
                }
            }
        }
    }

    /**
     * Mirrors startMonitoring, stopping a region with the same unique id and identifiers for each
     * UUID. Callers run it before changing uuidToRegions so that the stop covers exactly the
     * regions that were started.
     */
    private void stopMonitoring() {
        if (beaconManager != null && connected) {
            Logger.d("Unregistering regions");
            synchronized (uuidToRegions) {
                for (String uuid : uuidToRegions.keySet()) {
                    try {
                        Identifier uuidIdentifier = Identifier.parse(uuid);
                        beaconManager.stopRangingBeaconsInRegion(new Region(uuid, uuidIdentifier, null, null));
                    } catch (RemoteException e) {
                        Logger.e("Error unregistering region: " + uuid, e);
                    }
                }
            }
        }
    }

    /**
     * Binding to BackendService with BIND_AUTO_CREATE leads to
     * serviceConnection.onServiceConnected, which loads the configuration; nothing is ranged or
     * geofenced before that.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, BackendService.class);
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Intent intent1 = new Intent(this, GeofenceIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each build, and
        // removeGeofences in readConfig matches geofences by it.
        geofenceIntent = PendingIntent.getService(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only this path forces the library into background mode; goForeground clears the flag but
     * leaves the library mode and scan timing unchanged.
     */
    private void goBackground() {
        Logger.d("Going background");
        if (beaconManager != null)
            beaconManager.setBackgroundMode(true);
        isBackground = true;
    }

    private void goForeground() {
        Logger.d("Going foreground");
        isBackground = false;
     }

    /**
     * Adds one store config for ranging unless it is already listed under its UUID. Ranging for
     * every UUID is stopped and restarted around the change so that a new UUID gets its own
     * region. Does nothing before BackendService binds or when the config has no UUID.
     */
    private void addBeaconToListening(String name) {
        if (backendService != null) {
            BeaconStore store = backendService.getBeaconStore();
            BeaconConfig config = store.getBeacon(name);
            String uuid = config.getUuid();
            if (uuid != null) {
                synchronized (uuidToRegions) {
                    boolean notListening = true;
                    if (uuidToRegions.containsKey(uuid)) {
                        List<BeaconConfig> regions = uuidToRegions.get(uuid);
                        if (regions.contains(config))
                            notListening = false;
                    }
                    if (notListening) {
                        stopMonitoring();
                        if (!uuidToRegions.containsKey(uuid))
                            uuidToRegions.put(uuid, new ArrayList<BeaconConfig>());
                        uuidToRegions.get(uuid).add(config);
                        startMonitoring();
                    }
                }
            }
        }
    }

    /**
     * Reverse of addBeaconToListening: a listed config is removed between a full stop and restart
     * of ranging, and an unlisted config changes nothing.
     */
    private void removeBeaconFromListening(String name) {
        if (backendService != null) {
            BeaconStore store = backendService.getBeaconStore();
            BeaconConfig config = store.getBeacon(name);
            String uuid = config.getUuid();
            if (uuid != null) {
                synchronized (uuidToRegions) {
                    boolean isListening = false;
                    if (uuidToRegions.containsKey(uuid)) {
                        List<BeaconConfig> regions = uuidToRegions.get(uuid);
                        if (regions.contains(config))
                            isListening = true;
                    }
                    if (isListening) {
                        stopMonitoring();
                        uuidToRegions.get(uuid).remove(config);
                        startMonitoring();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds everything from the store: it stops ranging, clears both maps and removes earlier
     * geofences, then sorts each config that has events. Configs with coordinates go to geofencing
     * while the API client is connected, others with a UUID go to ranging, and configs without
     * events are dropped. Ranging restarts if any config was put in regions; otherwise the service
     * stops itself, including when every config became a geofence.
     */
    private void readConfig() {
        if (backendService != null) {
            stopMonitoring();
            synchronized (uuidToRegions) {
                uuidToRegions.clear();
            }
            regions.clear();
            HashMap<String, BeaconConfig> beacons = backendService.getBeaconStore().getAllBeacons();
            GoogleApiClient client = backendService.getGoogleApiClient();
            if (client.isConnected())
                LocationServices.GeofencingApi.removeGeofences(client, geofenceIntent);
            for (String key : beacons.keySet()) {
                BeaconConfig entry = beacons.get(key);
                List<AFEvent> events = entry.getEvents();
                if (events != null && events.size() != 0) {
                    Double latitude = entry.getLatitude();
                    Double longitude = entry.getLongitude();
                    Integer radius = entry.getRadius();
                    // A disconnected client sends a config that has coordinates to the UUID branch
                    // instead, so it is ranged until apiConnected triggers another rebuild.
                    if (latitude != null && longitude != null && radius != null && client.isConnected()) {
                        try {
                            // The request id is the store key. The circle uses the radius as
                            // given, alerts may lag up to 10000 ms, and the fence never expires.
                            Geofence geofence = new Geofence.Builder()
                                    .setRequestId(key)
                                    .setCircularRegion(latitude, longitude, radius)
                                    .setNotificationResponsiveness(10000)
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                    .setTransitionTypes(
                                            Geofence.GEOFENCE_TRANSITION_ENTER |
                                                    Geofence.GEOFENCE_TRANSITION_EXIT)
                                    .build();
                            // INITIAL_TRIGGER_ENTER makes a device that is already inside the
                            // circle report an enter when the fence is added.
                            GeofencingRequest request = new GeofencingRequest.Builder()
                                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                                    .addGeofence(geofence)
                                    .build();

                            // Same permission request as in startMonitoring. Returning here skips
                            // the remaining configs and the final start or stop, leaving the
                            // rebuild to the readConfig that runs after a grant.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                (new Thread() {
                                    public void run() {
                                        int code = (new Random()).nextInt() & 0xFF;
                                        SystemHelper.PermissionRequestCallback callback = new SystemHelper.PermissionRequestCallback() {

                                            @Override
                                            public void gotResult(String[] perm, int[] granted) {
                                                if (granted.length == 1) {
                                                    if (granted[0] == PackageManager.PERMISSION_GRANTED) {
                                                        readConfig();
                                                    }
                                                }
                                            }
                                        };
                                        SystemHelper.registerPermissionRequestCallback(code, callback);
                                        BaseActivity context = Application.getContext();
                                        while (context == null || ((NodeActivity) context).getRootView() instanceof SplashView) {
                                            try {
                                                this.sleep(1000);
                                            } catch (InterruptedException e) {
                                                return;
                                            }
                                            context = Application.getContext();
                                        }
                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            ((NodeActivity) context).requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, code);
                                        }
                                    }
                                }).start();
                                return;
                            }
                            LocationServices.GeofencingApi.addGeofences(client, request, geofenceIntent);
                        } catch (IllegalArgumentException e) {
                            Logger.e("Invalid coordinates", e);
                        }
                    }
                    else {
                        String uuid = entry.getUuid();
                        if (uuid != null) {
                            synchronized (uuidToRegions) {
                                if (!uuidToRegions.containsKey(uuid))
                                    uuidToRegions.put(uuid, new ArrayList<BeaconConfig>());
                                uuidToRegions.get(uuid).add(entry);
                            }
                            // A fresh RegionInfo starts invisible, so the first sighting after any
                            // rebuild fires enterRegion again, subject to its stored throttle.
                            regions.put(entry, new RegionInfo());
                        }
                    }
                }
            }
            if (regions.size() > 0)
                startMonitoring();
            else
                stopSelf();
        }
    }

    /**
     * Dispatches on the intent action and reads the beacon name for addBeacon and removeBeacon. A
     * null intent, which the system passes when it restarts a sticky service, starts ranging in
     * background mode. Every path except realStop returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            String name = intent.getStringExtra("name");
            switch (action) {
                case "start":
                    init();
                    break;
                // Does not end ranging; it only widens the background pause to 60000 ms.
                case "stop":
                    if (beaconManager != null)
                        beaconManager.setBackgroundBetweenScanPeriod(60000);
                    break;
                // The only action that ends the service and asks not to be restarted.
                case "realStop":
                    stopMonitoring();
                    stopSelf();
                    return START_NOT_STICKY;
                case "goBackground":
                    goBackground();
                    break;
                case "goForeground":
                    goForeground();
                    break;
                case "addBeacon":
                    addBeaconToListening(name);
                    break;
                case "removeBeacon":
                    removeBeaconFromListening(name);
                    break;
            }
        }
        else {
            init();
            goBackground();
        }
        return START_STICKY;
    }

    /**
     * Set while bound to BackendService and null otherwise; readConfig and both listening methods
     * do nothing while it is null.
     */
    private BackendService backendService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder svc) {
            backendService = ((BackendService.BackendBinder)svc).getService();
            backendService.getBeaconStore().registerBeaconListener(AFBeaconManager.this);
            backendService.registerGoogleApiListener(AFBeaconManager.this);
            // Runs after both listeners are registered, so a change that arrives later triggers
            // its own rebuild.
            readConfig();
        }

        public void onServiceDisconnected(ComponentName className) {
            if (backendService != null) {
                backendService.getBeaconStore().unregisterBeaconListener(AFBeaconManager.this);
                backendService.deregisterGoogleApiListener(AFBeaconManager.this);
            }
            backendService = null;
        }
    };

    /**
     * Returning null means the service cannot be bound; it is driven only by start intents through
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Lets the beacon library bind through this service. bindService records each connection so
     * that unbindService can release all of them; unbindService ignores its argument.
     */
    private final BeaconConsumer consumer = new BeaconConsumer() {
        final List<ServiceConnection> connections = new ArrayList<>();
        @Override
        public void unbindService(ServiceConnection conn) {
            Logger.d("unbind service");
            // Cleared before unbinding so that startMonitoring and stopMonitoring stop calling
            // into the library.
            connected = false;
            for (ServiceConnection connection : connections) {
                AFBeaconManager.this.unbindService(connection);
            }
            connections.clear();
        }

        @Override
        public void onBeaconServiceConnect() {
            Logger.d("service connect");
            connected = true;
            init();
        }

        @Override
        public android.content.Context getApplicationContext() {
            Logger.d("get application context");
            return AFBeaconManager.this;
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
            Logger.d("bind service");
            connections.add(serviceConnection);
            return AFBeaconManager.this.bindService(intent, serviceConnection, i);
        }
    };

    /**
     * Joins UUID, major, minor and type. For example, UUID U, major 1 and minor 2 on enter give
     * regionTimeU1-2-enter, with the major written directly after the UUID.
     */
    private String getSettingsString(BeaconConfig region, eventType type) {
        return "regionTime" + region.getUuid() + region.getMajor() + "-" + region.getMinor() + "-" + type.toString();
    }

    /**
     * Fires only when now is later than the stored time plus getShowOnceInSecondsExit seconds, so
     * 5000 blocks repeats for 5000 s. The time is stored only when the event fires.
     */
    public void exitRegion(BeaconConfig entry) {
        Logger.d("Exit region " + entry.getUuid());
        String settingsString = getSettingsString(entry, eventType.exit);
        long lastTimestamp = SystemHelper.GetSharedPrefLong(this, settingsString, 0);
        long timestamp = new Date().getTime();
        // Multiplying by 1000L widens the value to long before the product forms, so a large
        // seconds value cannot overflow int.
        if (timestamp > lastTimestamp + entry.getShowOnceInSecondsExit() * 1000L) {
            SystemHelper.PutSharedPrefLong(this, settingsString, timestamp);
            AFEventManager.fireEvent("exitBeacon", this, Application.getView(), Application.getNode(), entry.getEvents());
        }
    }

    /**
     * Same throttle as exitRegion, under the enter key with getShowOnceInSecondsEnter. For
     * example, an interval of 60 and a stored time of 1000000 ms let the event fire only after
     * 1060000 ms. With no stored time, the default 0 lets the first enter fire.
     */
    public void enterRegion(BeaconConfig entry) {
        Logger.d("Enter region " + entry.getUuid());
        String settingsString = getSettingsString(entry, eventType.enter);
        long lastTimestamp = SystemHelper.GetSharedPrefLong(this, settingsString, 0);
        long timestamp = new Date().getTime();
        if (timestamp > lastTimestamp + entry.getShowOnceInSecondsEnter() * 1000L) {
            SystemHelper.PutSharedPrefLong(this, settingsString, timestamp);
            AFEventManager.fireEvent("enterBeacon", this, Application.getView(), Application.getNode(), entry.getEvents());
        }
    }

    /**
     * Fires nearBeacon on repeated sightings. It is throttled by getShowOnceInSecondsEnter, but
     * under its own in key, so it does not share a timestamp with enterRegion.
     */
    public void inRegion(BeaconConfig entry) {
        Logger.d("In region " + entry.getUuid());
        String settingsString = getSettingsString(entry, eventType.in);
        long lastTimestamp = SystemHelper.GetSharedPrefLong(this, settingsString, 0);
        long timestamp = new Date().getTime();
        if (timestamp > lastTimestamp + entry.getShowOnceInSecondsEnter() * 1000L) {
            SystemHelper.PutSharedPrefLong(this, settingsString, timestamp);
            AFEventManager.fireEvent("nearBeacon", this, Application.getView(), Application.getNode(), entry.getEvents());
        }
    }

    /**
     * Store changes and a new API connection both rebuild from scratch rather than applying only
     * what changed.
     */
    @Override
    public void beaconChanged() {
        readConfig();
    }

    @Override
    public void apiConnected() {
        readConfig();
    }

    /**
     * Stops ranging before unbinding the library, then releases BackendService and any connections
     * the library opened through the consumer; the null argument to consumer.unbindService is
     * ignored.
     */
    @Override
    public void onDestroy() {
        Logger.d("On destroy");
        stopMonitoring();
        if (beaconManager != null)
            beaconManager.unbind(consumer);
        this.unbindService(serviceConnection);
        consumer.unbindService(null);
        super.onDestroy();
    }
}

/*
 * Turns geofence transitions delivered to this IntentService into app events and beacon-manager
 * commands. onCreate binds BackendService. onHandleIntent runs on the IntentService worker thread:
 * if the binding is already up it fires the triggering fences at once, and otherwise it parks them
 * in enterList or exitList. onServiceConnected drains those queues through the same fireEvents
 * path. onDestroy drops the binding only when nothing is queued; otherwise the connection callback
 * fires the backlog and then unbinds, guided by the destroyed flag.
 */
package de.syreren.utils;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.orhanobut.logger.Logger;

import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.BeaconConfig;
import de.syreren.database.BeaconStore;
import de.syreren.events.AFEventManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class GeofenceIntentService extends IntentService {

    /**
     * Fences that arrived before BackendService connected. Each list is also the lock object that
     * orders queueing against draining.
     */
    private final List<Geofence> enterList = new ArrayList<>();
    private final List<Geofence> exitList = new ArrayList<>();
    /**
     * Null until onServiceConnected runs and again after unbinding. Its null check decides whether
     * a fence fires now or is queued.
     */
    private BackendService backendService;
    private boolean destroyed = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            backendService = ((BackendService.BackendBinder) iBinder).getService();
            synchronized (enterList) {
                if (enterList.size() > 0) {
                    fireEvents(enterList, true);
                }
            }
            synchronized (exitList) {
                if (exitList.size() > 0) {
                    fireEvents(exitList, false);
                }
            }
            // Destroyed before the binding came up: the queued fences have fired now.
            if (destroyed) {
                unbindService(serviceConnection);
                backendService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };


    @SuppressWarnings("unused")
    public GeofenceIntentService() {
        super(GeofenceIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, BackendService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An intent that carries no geofencing data yields null and is ignored, and an error event
        // is only logged.
        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                Logger.e("Error in geofence event");
            } else {
                int transition = geofencingEvent.getGeofenceTransition();
                List<Geofence> triggeredFences = geofencingEvent.getTriggeringGeofences();

                // Any transition value other than enter is handled as an exit.
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    synchronized (enterList) {
                        // The check runs under the same lock that onServiceConnected drains with,
                        // so a fence queued here is picked up by that drain.
                        if (backendService != null) {
                            fireEvents(triggeredFences, true);
                        } else {
                            enterList.addAll(triggeredFences);
                        }
                    }
                } else {
                    synchronized (exitList) {
                        if (backendService != null) {
                            fireEvents(triggeredFences, false);
                        } else {
                            exitList.addAll(triggeredFences);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each fence with a stored BeaconConfig, fires the enter or exit event at most once per
     * the config's show-once interval. It also tells AFBeaconManager to add or remove the beacon
     * named by the request id; fences without a config are skipped. It does nothing while unbound,
     * which is why callers queue instead.
     */
    private void fireEvents(List<Geofence> fences, boolean enter) {
        if (backendService != null) {
            BeaconStore store = backendService.getBeaconStore();
            for (Geofence fence : fences) {
                String geofenceId = fence.getRequestId();
                BeaconConfig config = store.getBeacon(geofenceId);
                if (config != null) {
                    // Timestamps are kept separately per direction and fence id, so an exit does
                    // not throttle the next enter.
                    String lastSeenKey = "geoFence_lastSeen_" + (enter ? "enter_" : "exit_") + geofenceId;
                    long lastSeen = SystemHelper.GetSharedPrefLong(this, lastSeenKey, 0);
                    long now = new Date().getTime();
                    // Example: with showOnceInSecondsEnter 60 and a stored enter time of 1,000,000
                    // ms, the event fires only once the clock passes 1,060,000 ms. With no stored
                    // time, the default 0 lets the first one through.
                    if (now > lastSeen + 1000L * (enter ? config.getShowOnceInSecondsEnter() : config.getShowOnceInSecondsExit())) {
                        SystemHelper.PutSharedPrefLong(this, lastSeenKey, now);
                        AFEventManager.fireEvent(enter ? "enterRegion" : "exitRegion", this, Application.getView(), Application.getNode(), config.getEvents());
                    }
                    // The beacon command goes out even when the event itself was throttled.
                    Intent intent = new Intent(this, AFBeaconManager.class);
                    intent.setAction(enter ? "addBeacon" : "removeBeacon");
                    intent.putExtra("name", geofenceId);
                    startService(intent);
                }
            }
            // Clears the list it was given, which empties the queue when called from
            // onServiceConnected.
            fences.clear();
        }
    }

    @Override
    public void onDestroy() {
        // Queued fences keep the binding until onServiceConnected has fired them.
        destroyed = true;
        // Unbinds when connected, or when no connection exists and nothing waits to be fired.
        if (backendService != null || (enterList.isEmpty() && exitList.isEmpty())) {
            unbindService(serviceConnection);
            backendService = null;
        }
        super.onDestroy();
    }
}

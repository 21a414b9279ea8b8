/*
 * Provides the device location in two ways. getLocation is a blocking one-shot lookup: it asks for
 * permission if needed, then returns the newest last-known fix younger than five minutes, or else
 * waits up to 30 seconds for a single update. Continuous tracking is shared: the public
 * startTracking registers a PositionCallback per view and key triple and starts one system
 * listener on first use. That listener reverse-geocodes each fix and passes it to every view that
 * is not paused. stopTracking removes a registration and stops the listener once no view is left.
 * All state lives in static fields shared across the app.
 */
package de.syreren.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.orhanobut.logger.Logger;

import de.syreren.utils.SystemHelper.PermissionRequestCallback;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GeoHelper {

    /**
     * Registrations per view, each view holding one callback per KeyTupel; a second registration
     * with equal keys replaces the first.
     */
    private static Map<View,Map<KeyTupel,PositionCallback>> callbacks = new HashMap<>();
    /**
     * Whether each registered view currently receives updates; pauseView and resumeView flip it
     * without dropping the callbacks.
     */
    private static Map<View,Boolean> viewRunning = new HashMap<>();
    /**
     * Set only once the system listener is actually requesting updates; while it is true, the
     * public startTracking skips starting a new request.
     */
    private static boolean running = false;
    /**
     * Most recent fix from the listener. It is replayed to new registrations and cleared when the
     * provider is disabled.
     */
    private static Location lastLocation = null;
    /**
     * Context of the last start or stop, reused by the listener's restart and by the key-based
     * stopTracking, which receive no context of their own.
     */
    private static Context ctx;
    /**
     * Created on start and cleared on stop; while it is null, fixes are delivered without an
     * address.
     */
    private static Geocoder geocoder;
    /**
     * 5 * 60 * 1000 = 300000 milliseconds, five minutes.
     */
    private static final long MAX_AGE = 5*60*1000;

    /**
     * Blocks the calling thread while waiting for the permission answer and for a fresh fix. The
     * status is "ok" with a location, or "failed" or "disabled" without one. accuracy must be
     * non-null; "high" and "medium" match case-insensitively, and any other string means low
     * accuracy.
     */
    public static GeoHelperResult getLocation(Context ctx, String accuracy)
    {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        if(accuracy.equalsIgnoreCase("high")) criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        else if(accuracy.equalsIgnoreCase("medium")) criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
        else criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setBearingRequired(false);

        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        // check for permissions
        if (ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // permissions can only be requested from an activity
            if(!(ctx instanceof Activity)) {
                return new GeoHelperResult("failed", "gps", null);
            }

            // A single-element array serves as both the lock and the shared state: 0 means still
            // waiting, 1 granted, -1 refused.
            final int[] result = {0};
            PermissionRequestCallback callback = new PermissionRequestCallback() {

                @Override
                public void gotResult(String[] permissions, int[] grantResults) {
                    synchronized (result) {
                        // Both requested permissions must be granted; a partial grant such as
                        // coarse only counts as refused.
                        if(grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            result[0] = 1;
                        } else {
                            result[0] = -1;
                        }
                        result.notifyAll();
                    }
                }
            };

            // Addition binds tighter than &, so the sum is masked to 0..255 and used as the
            // request code that routes the answer to this callback.
            int code = criteria.hashCode() + new Random().nextInt() & 0xff;
            SystemHelper.registerPermissionRequestCallback(code, callback);

            synchronized (result) {
                try {
                    ActivityCompat.requestPermissions((Activity) ctx, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, code);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The loop waits again after spurious wakeups and interrupts until gotResult has
                // set a non-zero state.
                while (result[0] == 0) {
                    try {
                        result.wait();
                    } catch (InterruptedException ex) {
                    }
                }
                if (result[0] < 0) {
                    return new GeoHelperResult("failed", "gps", null);
                }
            }
        }

        // Passing true limits the choice to enabled providers; null means none is enabled and the
        // result is "disabled".
        String provider = locationManager.getBestProvider(criteria, true);

        if(provider != null)
        {
            Location back = null;
            // Scans every provider, not just the chosen one, and keeps the newest non-null
            // last-known fix.
            for(String p:locationManager.getAllProviders())
            {
                Location loc = locationManager.getLastKnownLocation(p);
                if(back == null || (loc != null && loc.getTime() > back.getTime())) back = loc;
            }
            // Example: a fix taken six minutes ago is older than now minus 300000 ms, so a single
            // update is requested. A fix two minutes old is returned directly.
            if(back == null || back.getTime() <= (new Date().getTime())-MAX_AGE) //too old
            {
                final Location[] res = new Location[1];
                android.os.Looper looper = android.os.Looper.getMainLooper();
                // Any listener callback wakes the waiting thread, but only onLocationChanged
                // stores a location, so a status or provider change ends the wait with no fix.
                LocationListener listener = new LocationListener()
                {
                    @Override
                    public void onLocationChanged(Location location) {
                        synchronized (res) {
                            res[0] = location;
                            res.notifyAll();
                        }
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        synchronized (res) {
                            res.notifyAll();
                        }
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        synchronized (res) {
                            res.notifyAll();
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        synchronized (res) {
                            res.notifyAll();
                        }
                    }
                };
                synchronized (res)
                {
                    // The request is made while holding the lock, so a callback can only notify
                    // after wait has released it; the wait is capped at 30000 ms.
                    locationManager.requestSingleUpdate(criteria,listener,looper);
                    try {
                        res.wait(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The listener is removed in every case, so a fix arriving after the timeout is
                // not delivered.
                locationManager.removeUpdates(listener);

                GeoHelperResult result = null;
                // "failed" covers both a timeout and a wait ended early by another callback.
                if(res[0] != null) result = new GeoHelperResult("ok",provider,res[0]);
                else result = new GeoHelperResult("failed","gps",null);

                return result;
            }
            return new GeoHelperResult("ok",provider,back);
        }
        else return new GeoHelperResult("disabled","gps",null);

    }

    /**
     * Used by the listener to pick the best provider again after a provider goes away, using the
     * stored context.
     */
    private static boolean restartTracking(Context ctx)
    {
        stopTracking(ctx);
        return startTracking(ctx);
    }

    private static boolean startTracking(Context ctx)
    {
        return startTracking(ctx,true);
    }

    /**
     * Returns true when updates were requested and also when a permission dialog was shown. In the
     * second case running stays false, and tracking begins only if both permissions are granted.
     * Without permission, a false asynch or a non-activity context returns false.
     */
    private static boolean startTracking(final Context ctx, boolean asynch)
    {
        boolean back = false;
        GeoHelper.ctx = ctx;
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(ctx);
        Criteria criteria = new Criteria();

        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setBearingRequired(false);

        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        // check for permissions
        if (ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if(ctx instanceof Activity && asynch) {
                PermissionRequestCallback callback = new PermissionRequestCallback() {

                    @Override
                    public void gotResult(String[] permissions, int[] grantResults) {
                        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            startTracking(ctx);
                        }
                    }
                };

                // Same masked request code as in getLocation, a value from 0 to 255.
                int code = criteria.hashCode() + new Random().nextInt() & 0xff;
                SystemHelper.registerPermissionRequestCallback(code, callback);

                ActivityCompat.requestPermissions((Activity) ctx, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, code);

                back = true;
            }

        } else {

            String provider = locationManager.getBestProvider(criteria, true);

            // With no enabled provider, or only the passive one, back stays false and callers see
            // that tracking could not start.
            if(provider != null && !LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // attention: passive provider is not allowed to use with this method!
                locationManager.requestLocationUpdates(10000L, 100, criteria, listener, Looper.getMainLooper());
                // The request above delivers updates at most every 10000 ms and after 100 m of
                // movement, on the main looper.
                running = true;
                back = true;
            }
        }

        return back;
    }

    private static boolean stopTracking(Context ctx) {

        boolean back = false;
        GeoHelper.ctx = ctx;

        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        // check for permissions
        if(ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Removal is attempted only while a location permission is held; otherwise nothing is
            // stopped and false is returned.
            locationManager.removeUpdates(listener);
            // With geocoder cleared, any fix still arriving is delivered without an address.
            geocoder = null;
            running = false;
            back = true;
        }

        return back;

    }

    private static LocationListener listener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // Stored first, so a view registered later gets this fix replayed at once.
            lastLocation = location;

            String address = null;

            if(geocoder != null) {

                try {
                    // Only the first address is used. Its postal code, locality and country are
                    // joined with ", ", so "12345", "Town" and "Country" give "12345, Town,
                    // Country". Missing parts are skipped, and with none the address stays null.
                    List<Address> adressen = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (adressen != null && adressen.size() > 0) {
                        Address adressObj = adressen.get(0);
                        String zip = adressObj.getPostalCode();
                        if(zip != null) address = zip;
                        String city = adressObj.getLocality();
                        if(city != null) {
                            if(address != null) address += ", "+city;
                            else address = city;
                        }
                        String country = adressObj.getCountryName();
                        if(country != null) {
                            if(address != null) address += ", "+country;
                            else address = country;
                        }
                        Logger.d("Got address: " + address);
                    }
                } catch (IOException e) {
                    // A geocoding failure is only printed; the position is still delivered below
                    // with a null address.
                    e.printStackTrace();
                }
            }

            for(View v : callbacks.keySet()) {
                // Paused views, and views with no running flag, are skipped but keep their
                // callbacks.
                if(!viewRunning.containsKey(v) || !viewRunning.get(v)) continue;
                Map<KeyTupel,PositionCallback> callbackMap = callbacks.get(v);
                for(KeyTupel ktp : callbackMap.keySet()) {
                    PositionCallback cb = callbackMap.get(ktp);
                    // Each callback gets the coordinates first, then the address for the same fix.
                    cb.gotPosition(location.getLatitude(), location.getLongitude());
                    cb.gotAddress(address);
                }
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Clearing the cached fix stops a stale location being replayed to views registered
            // while the provider is off.
            lastLocation = null;
            // only alert callback if it cannot be restarted
            if(!restartTracking(ctx)) {
                // Reached only when no other provider could be started, so every running view is
                // told location is off.
                for(View v : callbacks.keySet()) {
                    if(!viewRunning.containsKey(v) || !viewRunning.get(v)) continue;
                    Map<KeyTupel,PositionCallback> callbackMap = callbacks.get(v);
                    for(KeyTupel ktp : callbackMap.keySet()) {
                        PositionCallback cb = callbackMap.get(ktp);
                        cb.locationDisabled();
                    }
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // OUT_OF_SERVICE triggers a restart so another provider may be chosen; other status
            // changes are ignored.
            if(status == LocationProvider.OUT_OF_SERVICE) restartTracking(ctx);
        }
    };

    /**
     * Registers cb for the view and key triple, starting the shared listener only when running is
     * false. A false return means tracking could not start and nothing was registered.
     */
    public static boolean startTracking(Context ctx, View view, String latKey, String lonKey, String addressKey, PositionCallback cb) {

        if(running || startTracking(ctx)) {
            if(!callbacks.containsKey(view)) {
                callbacks.put(view,new HashMap<KeyTupel, PositionCallback>());
            }
            callbacks.get(view).put(new KeyTupel(latKey,lonKey,addressKey),cb);
            // Registering marks the whole view as running again, even if it had been paused.
            viewRunning.put(view,true);

            if(lastLocation != null) {
                // The replay goes through the listener, so every running view, not only this one,
                // receives the cached fix again with a fresh geocoding lookup.
                listener.onLocationChanged(lastLocation);
            }
            return true;
        }

        return false;
    }

    /**
     * Keys are compared by value through KeyTupel, so the same three strings used when starting
     * find the registration.
     */
    public static void stopTracking(View view, String latKey, String lonKey, String addressKey) {
        if(callbacks.containsKey(view)) {
            Map<KeyTupel,PositionCallback> callbackMap = callbacks.get(view);
            KeyTupel tupel = new KeyTupel(latKey,lonKey,addressKey);
            if(callbackMap.containsKey(tupel)) {
                callbackMap.remove(tupel);
                if(callbackMap.size() < 1) {
                    callbacks.remove(view);
                    viewRunning.remove(view);
                    // Uses the context saved by the last start or stop, because this method
                    // receives none.
                    if(callbacks.size() < 1) stopTracking(ctx);
                }
            }
        }
    }

    /**
     * Only registered views are affected; an unknown view is not added.
     */
    public static void pauseView(View view) {
        if(viewRunning.containsKey(view)) {
            viewRunning.put(view,false);
        }
    }

    public static void resumeView(View view) {
        if(viewRunning.containsKey(view)) {
            viewRunning.put(view,true);
        }
    }

    /**
     * Identifies a registration by its three key strings. equals and hashCode compare them by
     * value, nulls included, so separately created tuples with equal strings act as the same map
     * key.
     */
    static class KeyTupel {

        String latKey;
        String lonKey;
        String addressKey;

        KeyTupel(String latKey, String lonKey, String addressKey) {
            this.latKey = latKey;
            this.lonKey = lonKey;
            this.addressKey = addressKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            KeyTupel keyTupel = (KeyTupel) o;

            if (latKey != null ? !latKey.equals(keyTupel.latKey) : keyTupel.latKey != null)
                return false;
            if (lonKey != null ? !lonKey.equals(keyTupel.lonKey) : keyTupel.lonKey != null)
                return false;
            return !(addressKey != null ? !addressKey.equals(keyTupel.addressKey) : keyTupel.addressKey != null);

        }

        @Override
        public int hashCode() {
            // Standard 31-based combination with 0 for a null key, consistent with equals.
            int result = latKey != null ? latKey.hashCode() : 0;
            result = 31 * result + (lonKey != null ? lonKey.hashCode() : 0);
            result = 31 * result + (addressKey != null ? addressKey.hashCode() : 0);
            return result;
        }
    }

    /**
     * For each fix, gotPosition is called before gotAddress, whose argument may be null.
     */
    public interface PositionCallback
    {
        void gotPosition(double lat, double lon);
        void gotAddress(String adr);
        /**
         * Called only when the provider is disabled and no other could be started.
         */
        void locationDisabled();
    }

}

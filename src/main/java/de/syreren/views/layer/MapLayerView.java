/*
 * Shows a layer's markers on a Google map, draws a route from the device's position to a tapped or
 * preselected marker, and shows the travel time in a custom info window. The constructor inflates
 * the layout on the UI thread and blocks until that is done. The map arrives asynchronously, and
 * checkPermission runs once both the map and layoutFinished have happened, with the two guarded by
 * synchronizing on this object. A granted permission leads to initMap, which installs the
 * listeners and then, on a worker thread, registers for location (if the layer is loaded) and
 * draws the markers. The markers, the last known location and zoomMode decide the region that
 * moveCamera fits after a short delay.
 */
package de.syreren.views.layer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.syreren.Action;
import de.syreren.R;
import de.syreren.enums.AFMapMarkerType;
import de.syreren.events.AFEventHandling;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.MapLayer;
import de.syreren.utils.GMapV2Direction;
import de.syreren.utils.GoogleMapMarker;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;
import de.syreren.utils.context.LayerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Document;

/**
 * class representing the map layer
 * <p/>
 * Map registers for Location changes while the layout is loaded
 */
class MapLayerView extends LayerView implements LocationListener, GoogleMap.InfoWindowAdapter {

    /**
     * Set in the onMapReady callback and null until then; update and layoutFinished test it under
     * the object lock before touching the map.
     */
    private GoogleMap googleMap;
    /**
     * location is the azure marker for the device's position; destination is the route target, set
     * by a marker tap or by a layer marker flagged as selected.
     */
    private Marker location, destination;
    private List<MapLayer.Marker> layerMarkers = new ArrayList<>();
    private LocationManager locationManager;
    /**
     * provider comes from getBestProvider and is null when no enabled provider matches;
     * markerColor is the fallback for layer markers without their own color.
     */
    private String provider, markerColor;
    private GMapV2Direction mapDirection;
    /**
     * Travel time formatted as hours and minutes, or null when no route time is known;
     * getInfoWindow hides the navigation row while it is null.
     */
    private String duration;
    private Polyline route;
    /**
     * navigationMode 0 means driving, 2 turns routing off, and any other value means walking.
     * zoomMode 0 fits markers and location, 1 markers only, 2 location only; any other value adds
     * no points, so the camera never moves.
     */
    private int navigationMode = 2, zoomMode = 0;

    /**
     * Lets an info window click find the layer marker and its actions; showMarker clears and
     * refills it together with mapMarkers.
     */
    private final Map<Marker, MapLayer.Marker> customMarkerToLayerMarker = new HashMap<>();

    /**
     * True between load and unload; initMap registers for location only while this is set,
     * otherwise a later load does it.
     */
    private boolean active = false;
    private boolean layoutReady = false;

    /**
     * Markers currently drawn for the layer, not including the location marker; setLocation reads
     * them to build the camera region.
     */
    private final List<Marker> mapMarkers = new ArrayList<>();

    /**
     * Returns only after the runnable has run on the UI thread, so view and the layer settings are
     * set when the constructor ends.
     */
    @SuppressLint("InflateParams")
    MapLayerView(final LayerContext context, final MapLayer layer) {
        super(context, layer);

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                view = activity.getLayoutInflater().inflate(R.layout.layer_map, null);
                init(layer);
                FragmentManager fragmentManager = activity.getFragmentManager();
                MapFragment mapFragment = (MapFragment) fragmentManager
                        .findFragmentById(R.id.map);
                // The callback may come before or after layoutFinished; whichever of the two comes
                // second triggers checkPermission.
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap googleMap) {
                        MapLayerView.this.googleMap = googleMap;
                        synchronized (MapLayerView.this) {
                            if (layoutReady) {
                                checkPermission();
                            }
                        }
                    }
                });
                // Here this is the runnable itself, the object the constructor waits on.
                synchronized (this) {
                    this.notify();
                }
            }
        };

        /* wait until the view has been inflated on the UI thread */
        synchronized (runnable) {
            // Posting while holding the runnable's lock means its notify cannot run before wait
            // has released that lock, so the wakeup is not lost.
            activity.runOnUiThread(runnable);
            try {
                runnable.wait();
            } catch (final InterruptedException ignored) {
            }
        }
    }

    /**
     * A null transport type becomes 2, which turns routing off, and a null zoomed region becomes
     * 0, which fits markers plus location.
     */
    private void init(final MapLayer layer) {
        layerMarkers = layer.getMarkers();
        markerColor = layer.getMarkerColor();
        navigationMode = SystemHelper.getNullable(layer.getTransportType(), 2);
        zoomMode = SystemHelper.getNullable(layer.getZoomedRegion(), 0);
    }

    /**
     * Reruns checkPermission when the map is ready, which goes through initMap again: listeners
     * are set once more and all markers are removed and redrawn from the new layer.
     */
    @Override
    public void update(final LayerContext context, final Layer layer) {
        super.update(context, layer);

        if (layer instanceof MapLayer) {
            init((MapLayer) layer);
            synchronized (this) {
                if (googleMap != null) {
                    checkPermission();
                }
            }
        }

        setVisibility();
    }

    /**
     * Below API 23 location permission is granted at install, so only newer systems need the
     * runtime check before initMap.
     */
    private void checkPermission() {
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                askForPermission();
            } else {
                initMap();
            }
        }
    }

    @TargetApi(23)
    private void askForPermission() {
        if (activity != null) {
            // Masking keeps the code in 0 to 255; for example, a random value of -1 gives 255.
            final int requestCode = (new Random().nextInt()) & 0xff;  // only lowest byte
            SystemHelper.registerPermissionRequestCallback(requestCode, new SystemHelper.PermissionRequestCallback() {
                @Override
                public void gotResult(final String[] permissions,
                                      final int[] grantResults) {
                    // If the user denies the request, initMap is not called and the map shows no
                    // markers and no location.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        initMap();
                    }
                }
            });
            activity.requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
        }
    }

    /**
     * The map calls run on the UI thread; the final worker thread lets registerUpdate prepare a
     * Looper off the UI thread, and showMarker posts its own drawing back to the UI thread.
     */
    private void initMap() {
        if (activity != null) {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            getBestProvider();

            mapDirection = new GMapV2Direction();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    googleMap.setInfoWindowAdapter(MapLayerView.this);

                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(final Marker marker) {
                            // The location marker is never put in the mapping, so clicks on its
                            // window do nothing; otherwise each action of the layer marker is
                            // dispatched in list order.
                            if (customMarkerToLayerMarker.containsKey(marker) && activity != null) {
                                final MapLayer.Marker layerMarker = customMarkerToLayerMarker.get(marker);
                                final List<Action> actions = layerMarker.getActions();
                                if (actions != null) {
                                    for (final Action action : actions) {
                                        AFEventHandling.handleAction(new EventContext(action.getType(),
                                                action.getParams(),
                                                activity,
                                                parentView,
                                                MapLayerView.this.node, null));
                                    }
                                }
                            }
                        }
                    });

                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(final Marker marker) {
                            // Returning false keeps the map's default handling, so the tapped
                            // marker's info window still opens and the camera moves to it.
                            destination = marker;
                            calculateAndShowRoute();
                            return false;
                        }
                    });

                    new Thread() {
                        @Override
                        public void run() {
                            if (active) registerUpdate();
                            showMarker();
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Asks for coarse accuracy at medium power without altitude or bearing; only enabled providers
     * count, so the result can be null.
     */
    private void getBestProvider() {
        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        provider = locationManager.getBestProvider(criteria, true);
    }

    private void calculateAndShowRoute() {
        // Cleared first so the info window shows no stale time when no route can be computed or
        // the request fails.
        duration = null;
        if (activity != null && location != null && destination != null && navigationMode != 2) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final LatLng latLngLocation = location.getPosition();

                    // Any mode other than 0 reaches this line only when it is not 2, so it means
                    // walking.
                    final String mode = (navigationMode == 0) ? "driving" : "walking";

                    mapDirection.getDocument(activity, latLngLocation, destination.getPosition(), mode,
                            new GMapV2Direction.DocCallback() {
                                @Override
                                public void gotDocument(final Document doc) {
                                    // The value is in seconds, and a negative one leaves duration
                                    // null. For example, 5430 seconds gives 5430 / 3600 = 1 hour
                                    // and 5430 / 60 = 90, 90 % 60 = 30 minutes, so the text is
                                    // "1:30".
                                    final int durationInt = mapDirection.getDurationValue(doc);
                                    if (durationInt >= 0) {
                                        duration = String.format(Locale.GERMAN, "%d:%02d", durationInt / 3600,
                                                (durationInt / 60) % 60);
                                    }
                                    final ArrayList<LatLng> directionPoint = mapDirection.getDirection(doc);
                                    final PolylineOptions rectLine = new PolylineOptions().width(3).color(
                                            Color.BLUE);

                                    for (int i = 0; i < directionPoint.size(); i++) {
                                        rectLine.add(directionPoint.get(i));
                                    }

                                    if (activity != null && destination != null) {
                                        // The polyline is swapped on the UI thread, and the old
                                        // route is removed first, so only one route is drawn at a
                                        // time.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (route != null) {
                                                    route.remove();
                                                }
                                                route = googleMap.addPolyline(rectLine);
                                                // Showing the window again makes the adapter rebuild
                                                // it, so an open window picks up the new duration; a
                                                // closed one stays closed.
                                                if (destination.isInfoWindowShown()) {
                                                    destination.showInfoWindow();
                                                }
                                            }
                                        });
                                    }
                                }
                            });

                }
            });
        }
    }

    /**
     * register to update notification from the provider
     * <p/>
     * and set initial location
     */
    private void registerUpdate() {
        // The provider is chosen again on each call, and permission is checked again because load
        // can run whether or not it was granted.
        if (locationManager != null) {
            getBestProvider();

            if (provider != null && activity != null &&
                    (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                            activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                // requestLocationUpdates with a listener needs a Looper on the calling thread, and
                // the worker thread from initMap has none.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                // Updates are asked for at most every 5000 ms and 10 m, but onLocationChanged
                // ignores them, so the marker comes only from the last known location read below.
                locationManager.requestLocationUpdates(provider, 5000, 10, this);

                // Initialize the location fields
                final Location loc = locationManager.getLastKnownLocation(provider);
                if (loc != null) {
                    setLocation(loc);
                }
            }
        }
    }

    /**
     * The marker options are built on the calling thread and the marker is added on the UI thread.
     * The previous location marker is removed, so there is at most one. With zoomMode 0 or 1 the
     * layer markers seed the region, and moveCamera adds the location for 0 or 2.
     */
    public void setLocation(final Location location) {
        final MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MapLayerView.this.location != null) {
                        MapLayerView.this.location.remove();
                    }

                    MapLayerView.this.location = googleMap.addMarker(markerOptions);

                    final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    if (zoomMode == 0 || zoomMode == 1) {
                        for (final Marker marker : mapMarkers) {
                            builder.include(marker.getPosition());
                        }
                    }

                    moveCamera(builder);
                }
            });

            // The route is recomputed from the new position when a destination is already chosen.
            if (destination != null) {
                calculateAndShowRoute();
            }
        }
    }

    /**
     * show the map markers of the layer
     */
    private void showMarker() {
        // Redraws from scratch: old markers and their mapping are dropped, then each layer marker
        // is drawn with its own color or the layer's markerColor.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        for (final Marker marker : mapMarkers) {
                            marker.remove();
                        }
                        mapMarkers.clear();
                        customMarkerToLayerMarker.clear();

                        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        for (final MapLayer.Marker marker : layerMarkers) {
                            final GoogleMapMarker mapMarker = new GoogleMapMarker(
                                    activity,
                                    new LatLng(marker.getLatitude(), marker.getLongitude()),
                                    marker.getText(),
                                    SystemHelper.getNullable(marker.getColor(), markerColor),
                                    activity,
                                    AFMapMarkerType.realPin);
                            final Marker newMarker = googleMap.addMarker(mapMarker.get());
                            mapMarkers.add(newMarker);
                            customMarkerToLayerMarker.put(newMarker, marker);

                            if (zoomMode == 0 || zoomMode == 1) {
                                builder.include(mapMarker.getPosition());
                            }

                            // A null selected flag counts as false. Each selected marker becomes
                            // the destination in turn and gets a route request, so when several
                            // are selected the last one ends up as the destination.
                            if (SystemHelper.getNullable(marker.getSelected(), false)) {

                                destination = newMarker;
                                // This is already on the UI thread; posting opens the info window
                                // after the current drawing pass.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        newMarker.showInfoWindow();
                                    }
                                });

                                calculateAndShowRoute();
                            }
                        }

                        moveCamera(builder);
                    }
                }
            });
        }
    }

    /**
     * Move the camera to show all markers
     *
     * @param builder Region to fit
     */
    private void moveCamera(final LatLngBounds.Builder builder) {
        // Waits 500 ms on its own thread, then fits the camera on the UI thread. A builder without
        // points throws IllegalStateException and the move is skipped. The move is also skipped
        // while the layer is 10 px or less wide or high, and the region gets 5 px of padding.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);
                } catch (final InterruptedException ignored) {
                }

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Only zoomMode 0 or 2 adds the current location; mode 1 fits the
                            // markers alone.
                            if (zoomMode == 0) {
                                if (location != null) {
                                    builder.include(location.getPosition());
                                }
                            } else if (zoomMode == 2) {
                                if (location != null) {
                                    builder.include(location.getPosition());
                                }
                            }

                            final LatLngBounds bounds;
                            try {
                                bounds = builder.build();
                            } catch (final IllegalStateException noPoints) {
                                return;
                            }

                            final Layouter layouter = getLayouter();

                            final int width = (int) layouter.getWidth();
                            final int height = (int) layouter.getHeight();
                            if (width > 10 && height > 10) {
                                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 5);

                                googleMap.moveCamera(cu);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private void setNavigationText(final TextView navigation, final String duration) {
        navigation.setText(duration);
    }

    /**
     * Before initMap has run, locationManager is null and registerUpdate does nothing; initMap
     * then registers later because active is set.
     */
    @Override
    public void load(final boolean force) {
        super.load(force);

        active = true;
        registerUpdate();
    }

    /**
     * Updates are removed only when permission is held, matching the check used when they were
     * registered.
     */
    @Override
    public void unload() {
        super.unload();

        active = false;
        if (locationManager != null && activity != null &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Sets the flag under the same lock as onMapReady, so checkPermission runs once the map and
     * layout are both ready.
     */
    @Override
    public void layoutFinished() {
        super.layoutFinished();
        synchronized (this) {
            layoutReady = true;
            if (googleMap != null) {
                checkPermission();
            }
        }
    }

    /**
     * Position updates are ignored here; the location marker reflects only the last known location
     * read in registerUpdate.
     */
    @Override
    public void onLocationChanged(final Location location) {
        // not used
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        // not used
    }

    @Override
    public void onProviderEnabled(final String provider) {
        // not used
    }

    @Override
    public void onProviderDisabled(final String provider) {
        // not used
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#getInfoWindow(com.google.android.gms.maps.model.Marker)
     */
    @Override
    public View getInfoWindow(final Marker marker) {

        // A null result, for the location marker or without an activity, makes the map fall back
        // to getInfoContents, which returns null, so the default window is shown.
        View v = null;

        if (activity != null && !marker.equals(location)) {
            v = activity.getLayoutInflater().inflate(R.layout.layer_map_info, null);
            final TextView navigation = (TextView) v.findViewById(R.id.navigation);
            final TextView text = (TextView) v.findViewById(R.id.infoText);
            text.setText(marker.getTitle());

            // Without a travel time the navigation row is hidden and the title uses a background
            // for a single row.
            if (duration == null) {
                navigation.setVisibility(View.GONE);
                text.setBackgroundResource(R.drawable.bg_map_info_title_single);
            } else {
                setNavigationText(navigation, duration);
            }
        }
        return v;
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#getInfoContents(com.google.android.gms.maps.model.Marker)
     */
    @Override
    public View getInfoContents(final Marker marker) {
        // not used, but mandatory
        return null;
    }
}

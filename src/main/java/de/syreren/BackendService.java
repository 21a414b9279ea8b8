/*
 * A bound Android service that creates, wires and owns the app's data and network layer (database,
 * stores, managers, caches) in onCreate, and then hands these objects out through plain getters.
 * Clients bind to it and get the instance from BackendBinder. It also owns a Google API client
 * with the location API; the client connects when the service is created, and on each connection
 * every listener in the synchronized listener list is notified. Every getter returns null until
 * onCreate has run.
 */
package de.syreren;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.syreren.database.BeaconStore;
import de.syreren.database.Database;
import de.syreren.database.LayerStyleStore;
import de.syreren.database.ListManager;
import de.syreren.database.TemplateStore;
import de.syreren.layers.LayoutStore;
import de.syreren.net.DiskCache;
import de.syreren.net.ImageCache;
import de.syreren.net.ImageManager;
import de.syreren.net.MediaManager;
import de.syreren.net.NetworkManager;
import de.syreren.net.NodeCache;
import de.syreren.net.NodeManager;
import de.syreren.net.WebManager;
import de.syreren.utils.ActivityMap;
import de.syreren.utils.SystemHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Service, welcher im Hintergrund Aktualisierungen durchführt,
 * Query-Ergebnisse aus der DB bezieht, Bilder cached etc.
 */
public class BackendService extends Service
{

    /**
     * A single binder instance that returns this service to every client that binds.
     */
    private final BackendBinder binder = new BackendBinder();

    private Database database;
    private DiskCache diskCache;
    private NetworkManager networkManager;
    private ListManager listManager;
    private NodeManager nodeManager;
    private ImageManager imageManager;
    private WebManager webManager;
    private MediaManager mediaManager;
    private NodeCache nodeCache;
    private ImageCache imageCache;
    private BeaconStore beaconStore;
    private SystemHelper systemHelper;
    private LayoutStore layoutStore;
    private TemplateStore templateStore;
    private LayerStyleStore layerStyleStore;
    private ActivityMap activityMap;
    private GoogleApiClient googleApiClient;

    /**
     * Guarded by synchronizing on the list itself in register, deregister and the connection
     * callback.
     */
    private final List<GoogleApiListener> apiListeners = new ArrayList<>();

    public Database getDatabase()
    {
        return database;
    }

    public DiskCache getDiskCache()
    {
        return diskCache;
    }

    public NetworkManager getNetworkManager()
    {
        return networkManager;
    }

    public ListManager getListManager()
    {
        return listManager;
    }

    public NodeManager getNodeManager()
    {
        return nodeManager;
    }

    public NodeCache getNodeCache()
    {
        return nodeCache;
    }

    public ImageManager getImageManager()
    {
        return imageManager;
    }

    public WebManager getWebManager()
    {
        return webManager;
    }

    public MediaManager getMediaManager()
    {
        return mediaManager;
    }

    public SystemHelper getSystemHelper()
    {
        return systemHelper;
    }

    public LayoutStore getLayoutStore()
    {
        return layoutStore;
    }

    public TemplateStore getTemplateStore()
    {
        return templateStore;
    }

    public LayerStyleStore getLayerStyleStore()
    {
        return layerStyleStore;
    }

    public BeaconStore getBeaconStore()
    {
        return beaconStore;
    }

    public GoogleApiClient getGoogleApiClient()
    {
        return googleApiClient;
    }

    public ActivityMap getActivityMap()
    {
        return activityMap;
    }

    public ImageCache getImageCache()
    {
        return imageCache;
    }

    public class BackendBinder extends Binder
    {
        public BackendService getService()
        {
            return BackendService.this;
        }
    }

    /**
     * Android creates the service through this empty constructor; all fields are built in
     * onCreate.
     */
    public BackendService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The construction order follows the constructor dependencies: SystemHelper before
        // NetworkManager, NetworkManager before Database, and Database before the four stores.
        diskCache = new DiskCache(this);
        imageCache = new ImageCache();
        systemHelper = new SystemHelper(this);
        networkManager = new NetworkManager(this, systemHelper);
        database = new Database(this, networkManager);
        layoutStore = new LayoutStore(database);
        templateStore = new TemplateStore(database);
        layerStyleStore = new LayerStyleStore(database);
        beaconStore = new BeaconStore(database);
        listManager = new ListManager(networkManager, database, layoutStore, templateStore, layerStyleStore, beaconStore);
        // NetworkManager and ListManager need each other, so the network manager gets its list
        // manager through a setter after both exist.
        networkManager.setListManager(listManager);
        nodeManager = new NodeManager(this, systemHelper, listManager, networkManager, layoutStore, diskCache);
        nodeCache = new NodeCache(this, systemHelper);
        imageManager = new ImageManager(this, systemHelper, networkManager, diskCache, imageCache);
        webManager = new WebManager(this, systemHelper, networkManager, diskCache);
        mediaManager = new MediaManager(this, systemHelper, networkManager, diskCache);
        // The node cache is also attached through a setter, after both the node manager and the
        // node cache exist.
        nodeManager.setNodeCache(nodeCache);
        activityMap = new ActivityMap();
        // The client is built with LocationServices.API and only a connection callback; suspension
        // does nothing.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                {
                    @Override
                    public void onConnected(@Nullable Bundle bundle)
                    {
                        synchronized (apiListeners)
                        {
                            // Listeners are called while the list is locked, so a register or
                            // deregister from another thread waits until all have been notified.
                            for (GoogleApiListener listener : apiListeners)
                            {
                                listener.apiConnected();
                            }
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i)
                    {
                        // Do nothing...
                    }
                })
                .build();

        // connect() returns without waiting; listeners that register after onConnected has fired
        // are not called for that connection.
        googleApiClient.connect();
    }

    @Override
    public void onDestroy()
    {
        // The API client is disconnected before the service itself is torn down.
        googleApiClient.disconnect();
        super.onDestroy();
    }

    public void setBaseUrl(String baseUrl)
    {
        // Passes the URL on to this service's SystemHelper.
        systemHelper.setBaseUrl(baseUrl);
    }

    /**
     * Allow another component to register a listener. This listener
     * will be notified when the google api client connects.
     *
     * @param listener listener to register.
     */
    public void registerGoogleApiListener(GoogleApiListener listener)
    {
        synchronized (apiListeners)
        {
            // Duplicates, as judged by equals, are ignored, so a listener is notified once per
            // connection.
            if (!apiListeners.contains(listener))
            {
                apiListeners.add(listener);
            }
        }
    }

    /**
     * Remove a google api listener. Subscribers should take care to remove
     * any listeners they register in order to prevent memory leaks.
     *
     * @param listener listener to be removed.
     */
    public void deregisterGoogleApiListener(GoogleApiListener listener)
    {
        synchronized (apiListeners)
        {
            // Removing a listener that was never registered does nothing.
            apiListeners.remove(listener);
        }
    }

    /**
     * Wrapper for ListManager.wasActive.
     */
    public void wasActive()
    {
        // Uses the ListManager built in onCreate, so it must not be called before the service is
        // created.
        listManager.wasActive();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Implementers will be notified when the google api client connects.
     */
    public interface GoogleApiListener
    {
        /**
         * Called when the Google API Client connects.
         */
        public void apiConnected();
    }
}

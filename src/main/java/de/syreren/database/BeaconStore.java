/*
 * Keeps beacon configurations in the database as byte arrays: each BeaconConfig is written into a
 * Parcel, marshalled and stored as a named list entry, and reads unmarshall the bytes to rebuild
 * it. Both writers, one fed by a JSON object with a hash and one by an AFBeaconConfig, go through
 * writeListEntries and then may tell registered listeners that the beacons changed. The listener
 * set is guarded by its own monitor for registration and notification.
 */
package de.syreren.database;

import android.os.Parcel;

import de.syreren.AFBeaconConfig;
import de.syreren.AFRegionEntry;
import de.syreren.BeaconConfig;
import de.syreren.JSON;
import de.syreren.net.AFJSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BeaconStore {

    public interface BeaconStoreListener {
        void beaconChanged();
    }

    /**
     * A HashSet, so registering the same listener twice keeps one entry.
     */
    private final Set<BeaconStoreListener> listeners = new HashSet<>();
    private Database database;

    public BeaconStore(Database database) {
        this.database = database;
    }

    void addBeacons(AFJSONObject json, String hash) {
        BeaconConfig beaconConfig;
        Parcel parcel;
        HashMap<String, byte[]> data = new HashMap<>();
        // A null json writes nothing and notifies no one.
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                AFJSONObject template = json.getJSONObject(key);

                // Keys for which getJSONObject gives null are skipped.
                if (template != null) {
                    beaconConfig = new BeaconConfig(new JSON(template));
                    parcel = Parcel.obtain();
                    beaconConfig.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    data.put(key, parcel.marshall());
                    parcel.recycle();
                }
            }
            // The old hash is read before the write replaces it. Listeners hear only when a hash
            // was stored before and differs, so a first load or a reload with the same hash stays
            // silent.
            String listHash = database.getListHash(Database.TYPE_BEACON);
            database.writeListEntries(Database.TYPE_BEACON, data, hash);
            if (listHash != null && !listHash.equals(hash)) {
                synchronized (listeners) {
                    for (BeaconStoreListener listener : listeners) {
                        listener.beaconChanged();
                    }
                }
            }
        }
    }

    public void addBeacons(AFBeaconConfig beaconConfig) {
        HashMap<String, byte[]> data = new HashMap<>();
        BeaconConfig newBeacon;
        Parcel parcel;
        int i = 0;
        for (AFRegionEntry region : beaconConfig.getBeacons()) {
            newBeacon = new BeaconConfig(region);
            parcel = Parcel.obtain();
            newBeacon.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // Names run deprecated_1, deprecated_2 and so on in the order getBeacons returns
            // regions.
            data.put("deprecated_" + (++i), parcel.marshall());
            parcel.recycle();
        }
        // The write stores no hash.
        database.writeListEntries(Database.TYPE_BEACON, data, null);

        // Listeners are notified after every such write, even when no regions were given.
        synchronized (listeners) {
            for (BeaconStoreListener listener : listeners) {
                listener.beaconChanged();
            }
        }
    }

    public void registerBeaconListener(BeaconStoreListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unregisterBeaconListener(BeaconStoreListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public BeaconConfig getBeacon(String key) {
        // Returns null when no entry exists under the key.
        byte[] listEntry = database.getListEntry(Database.TYPE_BEACON, key);
        BeaconConfig config = null;
        if (listEntry != null) {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(listEntry, 0, listEntry.length);
            // Rewound after unmarshall so the constructor reads from the first byte.
            parcel.setDataPosition(0);
            config = new BeaconConfig(parcel);
            parcel.recycle();
        }
        return config;
    }

    public HashMap<String, BeaconConfig> getAllBeacons() {
        HashMap<String, BeaconConfig> beacons = new HashMap<>();
        BeaconConfig currBeacon;
        Parcel parcel;
        // Each row is rebuilt as in getBeacon and stored under its name; a later row with the same
        // name replaces an earlier one.
        List<Database.ListLikeResult> result = database.getListEntryLike(2, "%");
        for (Database.ListLikeResult listResult : result) {
            parcel = Parcel.obtain();
            parcel.unmarshall(listResult.data, 0, listResult.data.length);
            parcel.setDataPosition(0);
            currBeacon = new BeaconConfig(parcel);
            parcel.recycle();
            beacons.put(listResult.name, currBeacon);
        }
        return beacons;
    }

}

/*
 * Keeps layouts by name in a database as marshalled Parcel bytes, with an in-memory cache of
 * decoded layouts on top. It also notifies listeners registered per name when incoming content
 * differs from the last known hash. addLayouts parses, stores and notifies. getLayout serves the
 * cache first and falls back to the database. Every method except getLayoutNames is synchronized
 * on the store, so the cache, hashes and listener maps are changed under one lock.
 */
package de.syreren.layers;

import android.os.Parcel;

import com.orhanobut.logger.Logger;

import de.syreren.database.Database;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class LayoutStore {
    private final Database database;
    /**
     * Filled only by getLayout; addLayouts evicts from it so the next read decodes the newly
     * stored bytes.
     */
    private final HashMap<String, Layout> cache = new HashMap<>();

    public LayoutStore(Database database) {
        this.database = database;
    }

    private final Map<String, List<LayoutListener>> listeners = new HashMap<>();

    /**
     * Holds the last known hashCode per layout name; it is updated by getLayout and by addLayouts
     * only when that name has listeners.
     */
    private final Map<String, Integer> hashes = new HashMap<>();


    public interface LayoutListener {
        void layoutChanged(Layout layout);
    }

    /**
     * Each key of the JSON object names a layout whose value is its layer array. Layouts are
     * marshalled and compared with the last known hash, and listeners are called before the
     * database write and before cache eviction. A listener that calls getLayout for that name
     * during its callback still gets the earlier layout.
     */
    public synchronized void addLayouts(AFJSONObject json, String hash) {
        HashMap<String, byte[]> data = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {

                String key = keys.next();
                JSONArray jsonArray = json.getJSONArray(key);

                if (jsonArray != null) {
                    try {
                        Layout layout = new Layout(jsonArray);
                        Parcel parcel = Parcel.obtain();
                        layout.writeToParcel(parcel, 0);
                        parcel.setDataPosition(0);
                        data.put(key, parcel.marshall());
                        parcel.recycle();

                        // A name with no recorded hash counts as new. Only hashCode decides, so if
                        // getLayout already recorded the hash of identical content, addLayouts
                        // with that content calls no listener.
                        boolean isNew = true;
                        if (hashes.containsKey(key)) {
                            Integer oldHash = hashes.get(key);
                            if (oldHash != layout.hashCode()) {
                                isNew = true;
                            } else {
                                isNew = false;
                            }
                        }

                        if (isNew) {
                            if (listeners.containsKey(key)) {
                                // The hash is recorded only when listeners exist, so changes to an
                                // unwatched name are not remembered, and the first listener added
                                // later is notified on the next update.
                                hashes.put(key, layout.hashCode());
                                // Iterates over a copy so a listener can register or deregister
                                // during its callback without disturbing the loop.
                                List<LayoutListener> list = new ArrayList<>(listeners.get(key));
                                for (LayoutListener listener : list) {
                                    listener.layoutChanged(layout);
                                }
                            }
                        }


                    } catch (JSONException e) {
                    }
                }
            }

            // All parsed layouts are written in one call together with the given hash, even when
            // no listener was notified.
            database.writeListEntries(Database.TYPE_LAYOUT, data, hash);
            // With a null hash only the written names leave the cache.
            if (hash != null) {
                cache.clear();
            } else {
                cache.keySet().removeAll(data.keySet());
            }
        }
    }



    /**
     * Returns null for a null name, an unknown name or bytes that fail to decode. A decoded layout
     * is cached and its hash recorded, so a later addLayouts with the same content notifies no
     * one.
     */
    public synchronized Layout getLayout(String name) {
        Layout layout;
        if (name == null) {
            layout = null;
        } else if (cache.containsKey(name)) {
            layout = cache.get(name);
        } else {
            byte[] data = database.getListEntry(Database.TYPE_LAYOUT, name);

            if (data == null) {
                layout = null;
            } else {
                try {
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(data, 0, data.length);
                    // unmarshall leaves the position at the end of the data, so it is reset to 0
                    // before the Layout constructor reads the list.
                    parcel.setDataPosition(0);
                    Layout loaded = new Layout(parcel);
                    parcel.recycle();
                    cache.put(name, loaded);
                    hashes.put(name, loaded.hashCode());
                    layout = loaded;
                } catch (Exception e) {
                    Logger.e(e, "Error during read layout parcel");
                    layout = null;
                }
            }
        }
        return layout;
    }

    public Set<String> getLayoutNames() {
        return database.getListNames(Database.TYPE_LAYOUT);
    }

    /**
     * A listener already in the list for that name is not added again, so each gets one callback
     * per change.
     */
    public synchronized void registerListener(String name, LayoutListener listener) {
        if (!listeners.containsKey(name)) {
            listeners.put(name, new ArrayList<LayoutListener>());
        }
        List<LayoutListener> list = listeners.get(name);
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void deregisterListener(String name, LayoutListener listener) {
        if (listeners.containsKey(name)) {
            List<LayoutListener> list = listeners.get(name);
            list.remove(listener);
            // An emptied list is removed, so containsKey in addLayouts means at least one listener
            // is present.
            if (list.size() == 0) {
                listeners.remove(name);
            }
        }
    }
}

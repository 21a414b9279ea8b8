/*
 * Stores layer styles and style conditions as UTF-8 JSON blobs in two Database list tables, with
 * static in-memory caches that every instance shares. A style lookup by base name collects the
 * exact entry plus every entry named "base(...)" and caches that list under the base name. A
 * condition lookup caches one parsed object per name. The add methods write through Database and
 * then invalidate the matching cache, so later reads see the new data.
 */
package de.syreren.database;

import de.syreren.net.AFJSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LayerStyleStore {
    private final Database database;
    /**
     * Maps a requested base name to all of its matching styles, including "(...)" variants.
     */
    private static final HashMap<String, List<LayerStyle>> cache = new HashMap<>();
    private static final HashMap<String, AFJSONObject> conditionCache = new HashMap<>();

    public LayerStyleStore(Database db) {
        database = db;
    }

    /**
     * Stores each top-level key's object as UTF-8 JSON bytes, then clears the style cache, whose
     * entries group several stored names. A null jo writes nothing.
     */
    void addLayerStyles(AFJSONObject jo, String hash) {
        Map<String, byte[]> data = new HashMap<>();
        if (jo != null) {
            for (Iterator<String> iter = jo.keys(); iter.hasNext(); ) {
                String key = iter.next();
                AFJSONObject layerJA = jo.getJSONObject(key);
                if (layerJA != null) {
                    try {
                        data.put(key, layerJA.toString().getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
            }
            database.writeListEntries(Database.TYPE_LAYER_STYLE, data, hash);
            cache.clear();
        }
    }

    /**
     * Full replacement (non-null hash) clears the whole condition cache, while a merge (null hash)
     * evicts only the names just written, so the other cached conditions stay valid.
     */
    void addLayerStyleConditions(AFJSONObject jo, String hash) {
        Map<String, byte[]> data = new HashMap<>();
        if (jo != null) {
            for (Iterator<String> iter = jo.keys(); iter.hasNext(); ) {
                String key = iter.next();
                JSONObject template = jo.getJSONObject(key);
                if (template != null) {
                    try {
                        data.put(key, template.toString().getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
            }
            database.writeListEntries(Database.TYPE_LAYER_STYLE_CONDITION, data, hash);
            if (hash != null) {
                conditionCache.clear();
            } else {
                conditionCache.keySet().removeAll(data.keySet());
            }
        }
    }

    /**
     * Returns null on any decoding or parse failure, so callers skip corrupt entries.
     */
    private static AFJSONObject fromData(byte[] b) {
        AFJSONObject jo = null;
        try {
            String jsonStr = new String(b, "UTF-8");
            jo = new AFJSONObject(jsonStr);
        } catch (Exception ignore) {
        }
        return jo;
    }

    /**
     * For example, "road" returns the entry "road" plus entries such as "road(night)" found by
     * LIKE. Only non-empty results are cached, so a name with no styles is looked up again on
     * every call and yields an empty list; a null name gives null.
     */
    public List<LayerStyle> getLayerStyle(String name) {
        List<LayerStyle> result = null;
        if (name != null) {
            if (cache.containsKey(name)) {
                result = cache.get(name);
            } else {
                result = new ArrayList<>();
                byte[] b = database.getListEntry(Database.TYPE_LAYER_STYLE, name);
                if (b != null) {
                    AFJSONObject jo = fromData(b);
                    if (jo != null) {
                        result.add(new LayerStyle(name, jo));
                    }
                }
                List<Database.ListLikeResult> data = database.getListEntryLike(Database.TYPE_LAYER_STYLE, name + "(%)");
                for (Database.ListLikeResult inner : data) {
                    AFJSONObject jo = fromData(inner.data);
                    if (jo != null) {
                        result.add(new LayerStyle(inner.name, jo));
                    }
                }
                if (result.size() > 0) {
                    cache.put(name, result);
                }
            }
        }
        return result;
    }

    /**
     * Returns null on a miss or a parse failure; neither is cached, so the next call reads the
     * database again.
     */
    public AFJSONObject getLayerStyleCondition(String name) {
        AFJSONObject result = null;
        if (name != null) {
            if (conditionCache.containsKey(name)) {
                result = conditionCache.get(name);
            } else {
                byte[] b = database.getListEntry(Database.TYPE_LAYER_STYLE_CONDITION, name);
                if (b != null) {
                    try {
                        String jsonStr = new String(b, "UTF-8");
                        AFJSONObject jo = new AFJSONObject(jsonStr);
                        conditionCache.put(name, jo);
                        result = jo;
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return result;
    }

    public static class LayerStyle {
        public String name;
        public AFJSONObject layer;

        LayerStyle(String name, AFJSONObject layer) {
            this.name = name;
            this.layer = layer;
        }
    }
}

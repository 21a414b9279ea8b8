/*
 * Serializes template JSON objects to UTF-8 bytes and writes them to the database under a feature
 * id, then reads them back by id, parsing each on first request and caching the result.
 */
package de.syreren.database;

import de.syreren.net.AFJSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stores templates as list type 1 entries keyed by template id, and caches parsed objects in
 * memory until new templates are written.
 */
public class TemplateStore {
    private final Database database;
    /**
     * Parsed templates by id; cleared after every write so objects read before it are not served
     * again.
     */
    private final HashMap<String, JSONObject> cache = new HashMap<>();

    public TemplateStore(Database database) {
        this.database = database;
    }

    /**
     * Null templates writes nothing and keeps the cache; keys whose object is null are left out of
     * the written map.
     */
    void addTemplate(AFJSONObject templates, @SuppressWarnings("SameParameterValue") String featureId) {
        HashMap<String, byte[]> templateMap = new HashMap<>();

        if (templates != null) {
            for (Iterator<String> itr = templates.keys(); itr.hasNext(); ) {
                String key = itr.next();
                JSONObject o = templates.getJSONObject(key);
                if (o != null) {
                    try {
                        templateMap.put(key, o.toString().getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
            }
            // list type 1 holds templates
            database.writeListEntries(Database.TYPE_TEMPLATE, templateMap, featureId);
            cache.clear();
        }
    }

    /**
     * Returns null for a null id, a missing entry or data that fails to parse; failures are not
     * cached, so each call reads again. Cached objects are returned as the same instance.
     */
    public JSONObject getTemplate(String id) {
        if (id == null) return null;

        JSONObject template = null;
        if (cache.containsKey(id)) {
            template = cache.get(id);
        } else {
            byte[] data = database.getListEntry(Database.TYPE_TEMPLATE, id);
            if (data != null) {
                try {
                    String str = new String(data, "UTF-8");
                    JSONObject o = new JSONObject(str);
                    cache.put(id, o);
                    template = o;
                } catch (Exception ignore) {
                }
            }
        }

        return template;
    }
}

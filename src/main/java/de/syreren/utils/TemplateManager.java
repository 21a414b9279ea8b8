/*
 * Renders Mustache templates against JSON or plain data, and applies them across whole JSON
 * structures. applyTemplate converts JSONObject and JSONArray input to maps and lists through
 * prepareData. It then fetches the template from a shared five-entry LRU cache keyed by the
 * template text, or compiles it, and executes it, returning null on any failure. applyTemplateJson
 * and applyTemplateJsonArray walk a JSON tree recursively. They render each string value as its
 * own template with the same data and copy other values unchanged.
 */
package de.syreren.utils;

import android.util.LruCache;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.samskivert.mustache.Template;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateManager {

    /**
     * Static and shared by all callers. The key is the whole template source, so identical text
     * reuses one compiled Template, and a sixth distinct template evicts the least recently used
     * one.
     */
    private static LruCache<String, Template> cache = new LruCache<>(5);

    /**
     * Mustache resolves names on Maps and Lists, so JSON containers are converted to those. Other
     * objects, and JSON that fails to convert, pass through as they are.
     */
    private static Object prepareData(final Object data) {
        Object dataObj = data;
        if (dataObj instanceof JSONObject) {

            try {
                dataObj = JsonHelper.toMap((JSONObject) dataObj);
            } catch (JSONException e) {
                // keep the original data
            }

        } else if (dataObj instanceof JSONArray) {

            try {
                dataObj = JsonHelper.toList((JSONArray) dataObj);
            } catch (JSONException e) {
                // keep the original data
            }
        }
        return dataObj;
    }

    public static String applyTemplate(final String template, final Object data) {
        String result = null;
        Template tmp = null;

        if (template != null) {

            // Conversion runs on every call, so a JSON tree with many strings converts the same
            // data once per string.
            Object dataObj = prepareData(data);

            tmp = cache.get(template);

            if (tmp == null) {
                try {

                    // HTML escaping is off, so values are inserted verbatim. defaultValue("")
                    // renders a missing variable as empty instead of failing, e.g. "Hi {{name}}"
                    // with no name gives "Hi ".
                    tmp =
                            Mustache
                                    .compiler()
                                    .escapeHTML(false)
                                    .defaultValue("")
                                    .compile(template);

                    cache.put(template, tmp);
                } catch (Exception ex) {
                    // A template that fails to compile is not cached, so it is compiled again on
                    // every call.
                    tmp = null;
                }
            }

            if (tmp != null) {
                try {
                    result = tmp.execute(dataObj);
                } catch (MustacheException ex) {
                    // result stays null
                }
            }
        }

        return result;
    }


    public static JSONObject applyTemplateJson(final JSONObject template, final Object data) {
        JSONObject result = null;
        if (template != null) {
            result = new JSONObject();
            Iterator<String> keys = template.keys();
            String key;
            Object oValue;
            try {
                while (keys.hasNext()) {
                    key = keys.next();
                    oValue = template.get(key);

                    if (oValue instanceof String) {
                        // applyTemplate returns null on failure, and JSONObject.put with a null
                        // value removes the key, so a failing string is absent from the result.
                        result.put(key, applyTemplate((String) oValue, data));

                    } else if (oValue instanceof JSONObject) {
                        result.put(key, applyTemplateJson((JSONObject) oValue, data));

                    } else if (oValue instanceof JSONArray) {
                        result.put(key, applyTemplateJsonArray((JSONArray) oValue, data));

                    } else {
                        result.put(key, oValue);
                    }
                }
            } catch (JSONException ex) {
                // return what has been processed so far
            }

        }

        return result;
    }

    public static JSONArray applyTemplateJsonArray(final JSONArray template, final Object data) {
        JSONArray result = null;
        if (template != null) {
            result = new JSONArray();
            Object oValue;
            try {
                for (int i = 0, len = template.length(); i < len; i++) {

                    oValue = template.get(i);

                    if (oValue instanceof String) {
                        // In an array a failed template is appended as null, so the other elements
                        // keep their indexes.
                        result.put(applyTemplate((String) oValue, data));

                    } else if (oValue instanceof JSONObject) {
                        result.put(applyTemplateJson((JSONObject) oValue, data));

                    } else if (oValue instanceof JSONArray) {
                        result.put(applyTemplateJsonArray((JSONArray) oValue, data));

                    } else {
                        result.put(oValue);
                    }
                }
            } catch (JSONException ex) {
                // return what has been processed so far
            }
        }

        return result;
    }
}

/*
 * Wraps a piece of JSON text and reads typed values out of it along a path of keys and array
 * indexes, returning null or an empty collection instead of throwing. A string-backed instance
 * parses its text only on first use, as whichever of object or array the caller asks for.
 * Instances built from a JSONObject or JSONArray hold that object itself and count as already
 * parsed. getJSON walks a path one key at a time and turns each child into a new string-backed
 * JSON; every get method resolves its path that way and then converts the final node with a
 * private to helper. put instead walks the live parsed objects, so the write lands in this tree,
 * and then refreshes the cached text.
 */
package de.syreren;

import de.syreren.enums.AFViewType;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {
    /**
     * Text form of the value, returned by toString and the only input to equals and hashCode; it
     * is null only when a constructor received null.
     */
    private String mJson;
    /**
     * True once a parse has succeeded or the instance was built from a parsed object. A failed
     * parse leaves it false, so the other form can still be tried, and the failed parse is
     * repeated on every later call.
     */
    private boolean parsed;
    private JSONObject jsonObject;
    private JSONArray jsonArray;

    /**
     * Keeps the given object itself rather than its text, which put relies on so writes reach it.
     * A null argument leaves the text and both objects null but still marks the instance parsed,
     * so every reader finds nothing.
     */
    public JSON(JSONObject json) {
        if (json != null) {
            mJson = json.toString();
            jsonObject = json;
        }
        parsed = true;
    }

    public JSON(JSONArray json) {
        if (json != null) {
            mJson = json.toString();
            jsonArray = json;
        }
        parsed = true;
    }

    /**
     * Nothing is checked here; the text is parsed lazily by toJSONObject or toJSONArray.
     */
    public JSON(String json) {
        mJson = json;
    }

    public String toString() {
        return mJson != null ? mJson : "";
    }

    /**
     * The first successful parse fixes the kind. For "[1]", a call to toJSONObject fails and
     * leaves parsed false, so this still succeeds afterwards; for "{}", a prior toJSONObject makes
     * this return null.
     */
    public JSONArray toJSONArray() {
        if (!parsed) {
            try {
                jsonArray = new JSONArray(mJson);
                parsed = true;
            } catch(Exception e) {
                //this is not an array
            }
        }
        return jsonArray;
    }

    public JSONObject toJSONObject() {
        if (!parsed) {
            try {
                jsonObject = new JSONObject(mJson);
                parsed = true;
            } catch(Exception e) {
                //this is not an object
            }
        }
        return jsonObject;
    }

    /**
     * Needs the text to be exactly a constant name; any other text, including null text, yields
     * null.
     */
    private AFViewType toAFViewType() {
        AFViewType result = null;
        try {
            result = AFViewType.valueOf(mJson);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Text that is not an array gives an empty list; elements that are not objects, or that Action
     * rejects with a JSONException, are skipped, so the list can be shorter than the array.
     */
    private List<Action> toActionList() {
        List<Action> result;
        JSONArray array = this.toJSONArray();
        if (array != null) {
            result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(new Action(array.getJSONObject(i)));
                } catch (JSONException e) {
                }
            }
        } else {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Like toActionList, but also skips elements for which AFEvent throws
     * IllegalArgumentException.
     */
    private List<AFEvent> toEventList() {
        List<AFEvent> result;
        JSONArray array = this.toJSONArray();
        if (array != null) {
            result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(new AFEvent(new AFJSONObject(array.getJSONObject(i))));
                } catch (JSONException | IllegalArgumentException e) {
                }
            }
        } else {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Unlike the list helpers, this keeps the array length: an element that getString rejects
     * leaves null at its position.
     */
    public String[] toStringArray() {
        String[] result;
        JSONArray jsonResult = this.toJSONArray();
        if (jsonResult != null) {
            result = new String[jsonResult.length()];
            for (int i = 0; i < jsonResult.length(); i++) {
                try {
                    result[i] = jsonResult.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            result = new String[0];
        }

        return result;
    }

    /**
     * Accepts only base-10 whole numbers in int range: "42" gives 42, while "4.2" and "3000000000"
     * give null; toLong accepts the latter.
     */
    private Integer toInteger() {
        if (mJson != null) {
            try {
                return Integer.parseInt(mJson, 10);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    private Long toLong() {
        if (mJson != null) {
            try {
                return Long.parseLong(mJson, 10);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    private Double toDouble() {
        if (mJson != null) {
            try {
                return Double.parseDouble(mJson);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so other non-null text such as "1"
     * or "yes" gives false, not null.
     */
    private Boolean toBoolean() {
        return mJson != null ? Boolean.parseBoolean(mJson) : null;
    }

    private List<String> toListString() {
        List<String> result = new ArrayList<>();
        if (mJson != null) {
            JSONArray array = this.toJSONArray();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        result.add(array.getString(i));
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keys whose value getString rejects are left out; text that is not an object gives an empty
     * map.
     */
    private Map<String, String> toMapStringString() {
        Map<String, String> result = new HashMap<>();
        if (mJson != null) {
            JSONObject object = this.toJSONObject();
            if (object != null) {
                for (Iterator it = object.keys(); it.hasNext(); ) {
                    String key = (String)it.next();
                    try {
                        result.put(key, object.getString(key));
                    } catch (JSONException e) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Keys whose value getInt rejects are left out rather than failing the whole map.
     */
    private Map<String, Integer> toMapStringInteger() {
        Map<String, Integer> result = new HashMap<>();
        if (mJson != null) {
            JSONObject object = this.toJSONObject();
            if (object != null) {
                for (Iterator it = object.keys(); it.hasNext(); ) {
                    String key = (String)it.next();
                    try {
                        result.put(key, object.getInt(key));
                    } catch (JSONException e) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Each element is turned into its string form and wrapped in a new lazily parsed JSON, so
     * nested objects come back as nodes that can be walked further.
     */
    public List<JSON> toListJSON() {
        List<JSON> result = new ArrayList<>();
        if (mJson != null) {
            JSONArray array = this.toJSONArray();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        result.add(new JSON(array.getString(i)));
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * An empty path returns this. Otherwise the parent is resolved recursively from all keys but
     * the last. The last key is then read by name if the parent parses as an object, or as a
     * base-10 index if it parses as an array. A missing key, a bad index or a parent that is
     * neither gives null. Example: on {"a":[{"b":"x"}]}, the path ("a","0","b") yields the array
     * text, then the first object's text, then a JSON holding "x".
     */
    public JSON getJSON(String... path) {
        JSON result = this;
        int length = path.length;
        if (length > 0) {
            result = null;
            JSON node = this;
            if (length > 1) {
                String[] parentPath = new String[length - 1];
                System.arraycopy(path, 0, parentPath, 0, length - 1);
                node = node.getJSON(parentPath);
            }
            if (node != null) {
                String key = path[length - 1];

                // The object parse is tried first; a failure leaves parsed false, so the array
                // parse below still runs for array text.
                JSONObject object = node.toJSONObject();
                if (object != null) {
                    if (object.has(key)) {
                        try {
                            // The child is re-wrapped from its text, so the result is a detached
                            // node: writing to it does not change this tree.
                            result = new JSON(object.getString(key));
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    JSONArray array = node.toJSONArray();
                    if (array != null) {
                        try {
                            int index = Integer.parseInt(key, 10);
                            result = new JSON(array.getString(index));
                        } catch (NumberFormatException | JSONException e) {
                        }
                    }
                }
            }
        }
        return result;
    }

    public JSONObject getJSONObject(String... path) {
        JSON node = this.getJSON(path);
        return node != null ? node.toJSONObject() : null;
    }

    public JSONArray getJSONArray(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toJSONArray() : null;
    }

    /**
     * Each get method below returns null when the path does not resolve, and otherwise whatever
     * its to helper gives. An empty list from getActions therefore means the node exists but holds
     * no usable array.
     */
    public AFViewType getAFViewType(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toAFViewType() : null;
    }

    public List<Action> getActions(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toActionList() : null;
    }

    List<AFEvent> getEvents(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toEventList() : null;
    }

    /**
     * Returns the node's raw text, so an object or array node comes back as serialized JSON.
     */
    public String getString(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toString() : null;
    }

    public Integer getInteger(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toInteger() : null;
    }

    public Long getLong(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toLong() : null;
    }

    public Double getDouble(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toDouble() : null;
    }

    public Boolean getBoolean(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toBoolean() : null;
    }

    public List<String> getListString(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toListString() : null;
    }

    public Map<String, String> getMapStringString(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toMapStringString() : null;
    }

    public Map<String, Integer> getMapStringInteger(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toMapStringInteger() : null;
    }

    public List<JSON> getListJSON(String... path) {
        JSON json = this.getJSON(path);
        return json != null ? json.toListJSON() : null;
    }

    /**
     * Resolves the parent along the path like getJSON, but in this tree's own objects (getJSON
     * hands back copies), and stores the value under the last key. In an array, a numeric key sets
     * that index; a non-numeric key, or an index the array rejects, appends the value instead. A
     * path that does not resolve does nothing.
     */
    public void put(Object value, String... path) {
        int length = path.length;
        if (length > 0) {
            JSON node = this;
            for (int i = 0; i < length - 1 && node != null; i++) {
                Object child = null;
                // On a string-backed root, the first call here parses it, which is what makes
                // this.jsonObject or this.jsonArray non-null for the text refresh below.
                if (node.toJSONObject() != null) {
                    child = node.toJSONObject().opt(path[i]);
                } else if (node.toJSONArray() != null) {
                    try {
                        child = node.toJSONArray().opt(Integer.parseInt(path[i], 10));
                    } catch (NumberFormatException e) {
                    }
                }
                // Wraps the child object itself rather than its text, so the final write changes
                // this instance's tree. A child that is a plain value or absent ends the walk with
                // null, and nothing is written.
                node = child instanceof JSONObject ? new JSON((JSONObject) child)
                        : child instanceof JSONArray ? new JSON((JSONArray) child) : null;
            }
            if (node != null) {
                JSONObject jsonObject = node.toJSONObject();
                if (jsonObject != null) {
                    try {
                        jsonObject.put(path[length - 1], value);
                    } catch (JSONException e) {
                    }
                } else {
                    JSONArray jsonArray = node.toJSONArray();
                    if (jsonArray != null) {
                        try {
                            int index = Integer.parseInt(path[length - 1], 10);
                            jsonArray.put(index, value);
                        } catch (NumberFormatException | JSONException e) {
                            jsonArray.put(value);
                        }
                    }
                }
                // The parsed objects are already changed in place, but toString, equals and
                // hashCode read mJson, so the text is rebuilt from the root.
                if (this.jsonObject != null) {
                    mJson = this.jsonObject.toString();
                } else if (this.jsonArray != null) {
                    mJson = this.jsonArray.toString();
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JSON json = (JSON) o;

        // True when both texts are null or are identical strings; the same content with different
        // key order or spacing compares unequal.
        return !(mJson != null ? !mJson.equals(json.mJson) : json.mJson != null);
    }

    @Override
    public int hashCode() {
        return mJson != null ? mJson.hashCode() : 0;
    }
}

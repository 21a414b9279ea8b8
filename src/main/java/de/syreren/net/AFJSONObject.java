/*
 * Wraps parsed JSON so layout and configuration data can be read with typed accessors instead of
 * raw library calls. Most accessors take a varargs key path: every key but the last steps into a
 * nested object through the overridden single-key getJSONObject, and the last key is read as a
 * string, number, array, enum constant or domain object. Lenient accessors return null or an empty
 * collection when a key is missing or a value has the wrong shape. Accessors that declare
 * JSONException can instead pass JSONException, NullPointerException or IllegalArgumentException
 * to the caller. List and map builders convert elements one at a time and drop the ones that fail
 * to convert.
 */
package de.syreren.net;

import com.orhanobut.logger.Logger;

import de.syreren.AFEvent;
import de.syreren.AFExtras;
import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Action;
import de.syreren.JSON;
import de.syreren.database.Field;
import de.syreren.database.Table;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFEventScope;
import de.syreren.enums.AFFormElementType;
import de.syreren.enums.AFFormLayout;
import de.syreren.enums.AFKeyboardCondition;
import de.syreren.enums.AFKeyboardLayout;
import de.syreren.enums.AFLineBreakMode;
import de.syreren.enums.AFMapMarkerType;
import de.syreren.enums.AFMapTransportType;
import de.syreren.enums.AFOrientation;
import de.syreren.enums.AFPreviewLayout;
import de.syreren.enums.AFPreviewType;
import de.syreren.enums.AFReloadMode;
import de.syreren.enums.AFReturnKeyType;
import de.syreren.enums.AFScaleType;
import de.syreren.enums.AFTabbarLocation;
import de.syreren.enums.AFTarget;
import de.syreren.enums.AFTextAlign;
import de.syreren.enums.AFViewType;
import de.syreren.enums.DatePickerMode;
import de.syreren.enums.LayerScroll;
import de.syreren.enums.Shape;
import de.syreren.layers.Layer;
import de.syreren.layers.LayerCondition;
import de.syreren.layers.LayerConstraint;
import de.syreren.layers.LayerState;
import de.syreren.layers.LayoutStore;
import de.syreren.layers.SourceParams;
import de.syreren.layers.Value;
import de.syreren.layers.enums.LayerType;
import de.syreren.layers.enums.MediaType;
import de.syreren.layers.enums.ReplayMode;
import de.syreren.layers.enums.ScrollOnAppear;
import de.syreren.layers.subLayer.AgendaLayer;
import de.syreren.layers.subLayer.GalleryItem;
import de.syreren.layers.subLayer.form.AutoComplete;
import de.syreren.utils.FormatHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the single-key getJSONObject, getString and getJSONArray so they return null on a
 * missing or mistyped value. Because Java dispatches on the runtime class, these overrides apply
 * even when an instance is held as a plain JSONObject, and the path loops below depend on that.
 */
public class AFJSONObject extends JSONObject {
    private static final String TAG = "AFJSONObject";

    public AFJSONObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    /**
     * Builds a new object holding every key that getKeys finds in the source. This lets the
     * override methods act on objects that the library created.
     */
    public AFJSONObject(JSONObject jsonObject) throws JSONException {
        super(jsonObject, getKeys(jsonObject));
    }

    /**
     * Turns the source's key iterator into the name array that the copying superclass constructor
     * needs. The array follows the iterator's order, and an object with no keys gives an empty
     * array.
     */
    private static String[] getKeys(JSONObject jsonObject) {
        Iterator<?> keys = jsonObject.keys();

        List<String> keylist = new ArrayList<>();
        while( keys.hasNext() ){
            String key = (String)keys.next();
            keylist.add(key);
        }

        String[] result = new String[keylist.size()];
        return keylist.toArray(result);
    }

    /**
     * Returns null when the key is absent or its value is not an object, because the library's
     * JSONException is swallowed. Each call wraps the result in a fresh AFJSONObject, so every
     * step of a path walk lands on this class again.
     */
    @Override
    public AFJSONObject getJSONObject(String name) {
        if(this.has(name)) {
            try {
                return new AFJSONObject(super.getJSONObject(name));
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * An unknown constant name yields null without logging. A missing key still throws
     * JSONException from super.getString.
     */
    public AFViewType getAFViewType(String name) throws JSONException {
        AFViewType result = null;
        try {
            result = AFViewType.valueOf(super.getString(name));
        }
        catch (IllegalArgumentException e) {
        }
        return result;
    }

    /**
     * Walks all keys but the last, then reads the last key as an array. Each element must be an
     * object. An object with a "type" key becomes one Action. Any other object becomes one Action
     * per key/value pair, so [{"type":…},{"a":"x","b":"y"}] yields three actions. A missing
     * intermediate key leaves current null, and the next step then throws NullPointerException
     * rather than JSONException.
     */
    public List<Action> getActions(String... path) throws JSONException {
        List<Action> result = new ArrayList<>();
        JSONObject current = this;
        int i;
        for (i = 0; i < path.length-1; i++) {
            current = current.getJSONObject(path[i]);
        }
        if(current.has(path[path.length-1])) {
            // current is always an AFJSONObject here, so this call reaches the null-returning
            // override and the check below is needed.
            JSONArray array = current.getJSONArray(path[path.length - 1]);
            if (array != null) {
                for (i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if(obj.has("type")) {
                        result.add(new Action(obj));
                    }
                    else {
                        // names() returns null for an empty object, so {} adds nothing.
                        JSONArray childArray = obj.names();
                        if(childArray != null) {
                            for (int j = 0; j < childArray.length(); j++) {
                                String key = childArray.getString(j);
                                result.add(new Action(key, obj.getString(key)));
                            }
                        }
                    }
                }

            }
        }
        return result;
    }

    /**
     * Builds one AFNode per entry of the object at the path, keyed by the entry's name. Entries
     * whose value is not an object are skipped.
     */
    public Map<String, AFNode> getMapStringAFNode(LayoutStore layoutStore, String... path) throws JSONException {
        Map<String, AFNode> result = new HashMap<>();
        JSONObject current = this;
        for (int i = 0; i < path.length-1; i++) {
            current = current.getJSONObject(path[i]);
        }
        if(current.has(path[path.length-1])) {
            current = current.getJSONObject(path[path.length - 1]);
            Iterator<?> keys = current.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (current.get(key) instanceof JSONObject) {
                    // The child is re-parsed from its text form so that AFNode receives an
                    // instance of this class.
                    AFJSONObject jnode = new AFJSONObject(current.get(key).toString());
                    AFNode node = new AFNode(jnode, layoutStore);
                    result.put(key, node);
                }
            }
        }
        return result;
    }

    public Map<String,String> getMapStringString(String... path) {
        Map<String,String> result = new HashMap<>();
        // The varargs overload is chosen because path is an array. An empty path therefore reads
        // this object's own keys.
        AFJSONObject current = getJSONObject(path);
        if(current != null) {
            Iterator<String> keys = current.keys();
            while( keys.hasNext() ){
                String key = keys.next();
                result.put(key, current.getString(key));
            }
        }
        return result;
    }

    /**
     * Uses the superclass accessor, so a missing or non-array key throws JSONException instead of
     * giving an empty list. Every element must be an object.
     */
    public List<AFNode> getListAFNode(String name, LayoutStore layoutStore) throws JSONException {
        List<AFNode> nodes = new ArrayList<>();
        JSONArray array = super.getJSONArray(name);
        for(int i=0; i<array.length(); i++) {
            AFJSONObject json = new AFJSONObject(array.getJSONObject(i));
            AFNode node = new AFNode(json, layoutStore);
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * A missing key throws JSONException here. The date format itself is whatever
     * FormatHelper.stringToDate accepts.
     */
    public Date getDate(String name) throws JSONException {
        return FormatHelper.stringToDate(super.getString(name));
    }

    /**
     * Unlike most enum readers here, an unknown name is logged as an error before null is
     * returned.
     */
    public AFDefaultAction getAFDefaultAction(String name) throws JSONException {
        AFDefaultAction result = null;
        try {
            result = AFDefaultAction.valueOf(super.getString(name));
        }
        catch (IllegalArgumentException e) {
            Logger.e(e, e.getMessage());
        }
        return result;
    }

    /**
     * The override returns an AFJSONObject or null, and that result is copied once more before
     * AFExtras receives it.
     */
    public AFExtras getAFExtras(String name) throws JSONException {
        JSONObject json = this.getJSONObject(name);
        return new AFExtras(new AFJSONObject(json));
    }

    /**
     * The path read is null-safe, and the string must match a constant name exactly. A differently
     * cased or unknown value gives null. The enum readers that follow are built the same way.
     */
    public AFScaleType getAFScaleType(String... path) {
        String scaleType = this.getString(path);
        if(scaleType != null) {
            try {
                return AFScaleType.valueOf(scaleType);
            } catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    public AFTextAlign getTextAlign(String... path) {
        String scaleType = this.getString(path);
        if(scaleType != null) {
            try {
                return AFTextAlign.valueOf(scaleType);
            } catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    public AFOrientation getAFOrientation(String... path) {
        String orientation = this.getString(path);
        if(orientation != null) {
            try {
                return AFOrientation.valueOf(orientation);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    public AFPreviewLayout getAFPreviewLayout(String... path) {
        String layout = this.getString(path);
        if(layout != null) {
            try {
                return AFPreviewLayout.valueOf(layout);
            } catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    public AFTabbarLocation getAFTabbarLocation(String... path) {
        String location = this.getString(path);
        if(location != null) {
            try {
                return AFTabbarLocation.valueOf(location);
            } catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    /**
     * Has no catch. An unknown name throws IllegalArgumentException, and a missing final key
     * passes null to valueOf, which throws NullPointerException.
     */
    public AFPreviewType getAFPreviewType(String... path) throws JSONException {
        JSONObject current = this;
        for (int i = 0; i < path.length-1; i++) {
            current = current.getJSONObject(path[i]);
        }
        return AFPreviewType.valueOf(current.getString(path[path.length-1]));
    }

    /**
     * Same strict path and valueOf behaviour as getAFPreviewType.
     */
    public AFReloadMode getAFReloadMode(String... path) throws JSONException {
        JSONObject current = this;
        for (int i = 0; i < path.length-1; i++) {
            current = current.getJSONObject(path[i]);
        }
        return AFReloadMode.valueOf(current.getString(path[path.length-1]));
    }

    /**
     * Reads through the override and copies the result before AFStyle receives it.
     */
    public AFStyle getAFStyle(String name) throws JSONException {
        JSONObject json = getJSONObject(name);
        return new AFStyle(new AFJSONObject(json));
    }

    /**
     * Returns null both when the key is absent and when the library refuses to read the value as a
     * string. The single-String calls in this class resolve to this method instead of the varargs
     * overload.
     */
    @Override
    public String getString(String name) {
        try {
            if(this.has(name)) {
                return super.getString(name);
            }
        }
        catch (JSONException e) {

        }
        return null;
    }

    /**
     * The trailing O marks the boxed, null-returning variants. An absent key, a JSON null or an
     * unconvertible value all give null instead of an exception.
     */
    public Double getDoubleO(String name) {
        if(this.has(name)) {
            try {
                return super.getDouble(name);
            }
            catch (JSONException e) {

            }
        }
        return null;
    }

    public Integer getIntO(String name) {
        if(this.has(name)) {
            try {
                return super.getInt(name);
            }
            catch (JSONException e) {

            }
        }
        return null;
    }

    public Boolean getBooleanO(String name) {
        if(this.has(name)) {
            try {
                return super.getBoolean(name);
            }
            catch (JSONException e) {

            }
        }
        return null;
    }

    /**
     * Stops stepping as soon as an intermediate object is missing and returns null. A one-key path
     * reads this object directly, so ("a","b") over {"a":{"b":2.5}} gives 2.5.
     */
    public Double getDouble(String... path) {
        AFJSONObject current = this;
        int i = 0;
        while (current != null && i < path.length-1) {
            current = current.getJSONObject(path[i]);
            i++;
        }
        return current != null ? current.getDoubleO(path[path.length-1]) : null;
    }

    /**
     * Same null-safe walk as getDouble, finishing with getIntO.
     */
    public Integer getInt(String... path) {
        AFJSONObject current = this;
        int i = 0;
        while (current != null && i < path.length-1) {
            current = current.getJSONObject(path[i]);
            i++;
        }
        return current != null ? current.getIntO(path[path.length-1]) : null;
    }

    /**
     * Same null-safe walk, finishing with getBooleanO.
     */
    public Boolean getBoolean(String... path) {
        AFJSONObject current = this;
        int i = 0;
        while (current != null && i < path.length-1) {
            current = current.getJSONObject(path[i]);
            i++;
        }
        return current != null ? current.getBooleanO(path[path.length-1]) : null;
    }

    /**
     * Every intermediate step is guarded. An absent key, a non-object value (the override returns
     * null) or a thrown JSONException each end the walk with null.
     */
    public String getString(String... path) {
        JSONObject current = this;
        String value = null;
        for (int i = 0; i < path.length-1; i++) {
            try {
                if (current.has(path[i])) {
                    current = current.getJSONObject(path[i]);
                    if (current == null) {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
        }
        try {
            // For an AFJSONObject this call reaches the single-key override, which can itself
            // return null.
            if(current.has(path[path.length - 1])) {
                value = current.getString(path[path.length - 1]);
            }
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * The strict counterpart of getInt. It returns a primitive, so a missing final key throws
     * JSONException from the library's getInt instead of yielding null.
     */
    public int getInteger(String... path) throws JSONException {
        JSONObject current = this;
        for (int i = 0; i < path.length-1; i++) {
            current = current.getJSONObject(path[i]);
        }
        return current.getInt(path[path.length-1]);
    }

    @Override
    public JSONArray getJSONArray(String name) {
        if(this.has(name)) {
            try {
                return super.getJSONArray(name);
            }
            catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * An empty path returns null instead of failing on index -1, and a broken intermediate step
     * also ends in null.
     */
    public JSONArray getJSONArray(String... path) {
        JSONArray array = null;
        if(path.length >= 1) {
            AFJSONObject current = this;
            for (int i = 0; current != null && i < path.length - 1; i++) {
                current = current.getJSONObject(path[i]);
            }
            if (current != null) {
                array = current.getJSONArray(path[path.length - 1]);
            }
        }
        return array;
    }

    /**
     * Unlike the other path walkers this one also follows the last key. An empty path returns this
     * object itself, and any missing or non-object step gives null.
     */
    public AFJSONObject getJSONObject(String... path) {
        AFJSONObject current = this;
        int i = 0;
        while (current != null && i < path.length) {
            current = current.getJSONObject(path[i]);
            i++;
        }
        return current;
    }

    /**
     * A missing intermediate key throws NullPointerException, and a missing final key passes null
     * on to FormatHelper.stringToDate.
     */
    public Date getDate(String... path) throws JSONException {
        JSONObject current = this;
        for (int i = 0; i < path.length-1; i++) {
            current = current.getJSONObject(path[i]);
        }
        return FormatHelper.stringToDate(current.getString(path[path.length-1]));
    }

    /**
     * Uses optJSONObject, so a present key whose value is not an object stops the walk with false.
     * An empty path fails on index -1, prints the stack trace and returns false.
     */
    public boolean has(String... path) {
        boolean result = false;
        JSONObject current = this;
        try {
            int i = 0;
            while (i < path.length - 1) {
                if (current.has(path[i])) {
                    JSONObject next = current.optJSONObject(path[i]);
                    if (next != null) {
                        current = next;
                    } else {
                        return result;
                    }
                } else {
                    return result;
                }
                i++;
            }
            result = current.has(path[path.length-1]);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Missing arrays give an empty list. Elements the library will not read as strings are
     * dropped, so the result can be shorter than the source array.
     */
    public List<String> getListString(String... path) {
        List<String> nodes = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    String entry = array.getString(i);
                    nodes.add(entry);

                } catch (JSONException e) {
                }
            }
        }
        return nodes;
    }

    /**
     * Each element is tried first as an object and then as a string, and it is dropped only if
     * both attempts fail. For example, [{"k":1},"x"] yields two Values.
     */
    public List<Value> getListValue(String... path) {
        List<Value> values = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Value value = new Value(array.getJSONObject(i));
                    values.add(value);
                } catch (JSONException e) {
                    try {
                        Value value = new Value(array.getString(i));
                        values.add(value);
                    } catch (JSONException e1) {
                    }
                }
            }
        }
        return values;
    }

    /**
     * The value at the path is read as text and handed to the JSON wrapper, so a missing value
     * gives null rather than empty params.
     */
    public SourceParams getSourceParams(String... path) {
        String json = getString(path);
        return json != null ? new SourceParams(new JSON(json)) : null;
    }

    /**
     * Builds the layer-package Action, not the de.syreren.Action used by getActions. Non-object
     * elements are skipped.
     */
    public List<de.syreren.layers.Action> getListAction(String... path) {
        List<de.syreren.layers.Action> actions = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    actions.add(new de.syreren.layers.Action(array.getJSONObject(i)));
                } catch (JSONException e) {
                }
            }
        }
        return actions;
    }

    public List<LayerConstraint> getListConstraint(String... path) {
        List<LayerConstraint> constraints = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    constraints.add(new LayerConstraint(array.getJSONObject(i)));
                } catch (JSONException e) {
                }
            }
        }
        return constraints;
    }

    /**
     * Keys whose value is not an object are skipped by the override. Keys whose LayerState
     * constructor throws JSONException are skipped as well.
     */
    public Map<String, LayerState> getMapStringState(String... path) {
        Map<String, LayerState> states = new HashMap<>();
        AFJSONObject json = getJSONObject(path);
        if(json != null) {
            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                AFJSONObject inner = json.getJSONObject(key);
                if(inner != null) {
                    try {
                        states.put(key, new LayerState(inner));
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return states;
    }

    /**
     * Non-object elements, and those whose LayerCondition constructor throws, are left out.
     */
    public List<LayerCondition> getListCondition(String... path) {
        List<LayerCondition> conditions = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    conditions.add(new LayerCondition(array.getJSONObject(i)));
                } catch (JSONException e) {
                }
            }
        }
        return conditions;
    }

    /**
     * Reads an array of arrays. An element that is not an array is dropped, while an inner array
     * is kept even when empty. For example, [[a,b],"x",[]] gives two lists, and the second is
     * empty.
     */
    public List<List<de.syreren.layers.Action>> getListListAction(String... path) {
        List<List<de.syreren.layers.Action>> actions = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONArray innerArray = array.getJSONArray(i);
                    List<de.syreren.layers.Action> innerActions = new ArrayList<>();
                    for(int j = 0; j < innerArray.length(); j++) {
                        try {
                            innerActions.add(new de.syreren.layers.Action(innerArray.getJSONObject(j)));
                        } catch (JSONException e) {
                        }
                    }
                    actions.add(innerActions);
                } catch (JSONException e) {
                }
            }
        }
        return actions;
    }

    /**
     * Catches every exception per element, so one malformed event only logs a warning and the
     * remaining events are still read.
     */
    public List<AFEvent> getAFEvents(String... path) {
        List<AFEvent> events = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    AFJSONObject eventJson = new AFJSONObject(array.getJSONObject(i));
                    events.add(new AFEvent(eventJson));
                } catch (Exception e) {
                    Logger.w( "Invalid event detected.");
                }
            }
        }
        return events;
    }

    /**
     * An unknown name is logged and yields null. A missing final key gives valueOf a null name,
     * which throws NullPointerException and is not caught here.
     */
    public AFFormElementType getAFFormElementType(String... path) throws JSONException {
        JSONObject current = this;
        for (int i = 0; i < path.length-1; i++) {
            current = current.getJSONObject(path[i]);
        }
        AFFormElementType type;
        try {
            type = AFFormElementType.valueOf(current.getString(path[path.length-1]));
        }
        catch (IllegalArgumentException e) {
            Logger.e(e, e.getMessage());
            type = null;
        }
        return type;
    }

    /**
     * The lenient enum readers below all follow the same pattern: null-safe path read, then exact
     * valueOf, with null on absence or an unknown name.
     */
    public AFKeyboardLayout getAFKeyboardLayout(String... path) {
        String layout = this.getString(path);
        if(layout != null) {
            try {
                return AFKeyboardLayout.valueOf(layout);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    public DatePickerMode getDatePickerMode(String... path) {
        String mode = this.getString(path);
        if(mode != null) {
            try {
                return DatePickerMode.valueOf(mode);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    public MediaType getMediaType(String... path) {
        String type = this.getString(path);
        if(type != null) {
            try {
                return MediaType.valueOf(type);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    public ReplayMode getReplayMode(String... path) {
        String layout = this.getString(path);
        if(layout != null) {
            try {
                return ReplayMode.valueOf(layout);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    public AFReturnKeyType getAFReturnKeyType(String... path) {
        String type = this.getString(path);
        if(type != null) {
            try {
                return AFReturnKeyType.valueOf(type);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    public AFEventScope getAFEventScope(String... path) {
        String scope = this.getString(path);
        if(scope != null) {
            try {
                return AFEventScope.valueOf(scope);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    /**
     * Same strict walk and logged fallback as getAFFormElementType.
     */
    public AFKeyboardCondition getAFKeyboardCondition(String... path) throws JSONException {
        JSONObject current = this;
        for (int i = 0; i < path.length-1; i++) {
            current = current.getJSONObject(path[i]);
        }
        AFKeyboardCondition condition;
        try {
            condition = AFKeyboardCondition.valueOf(current.getString(path[path.length-1]));
        }
        catch (IllegalArgumentException e) {
            Logger.e(e, e.getMessage());
            condition = null;
        }
        return condition;
    }

    /**
     * The last value is read as text and parsed by the JSON wrapper. A missing key passes null to
     * that constructor.
     */
    public JSON getJSON(String... path) throws JSONException {
        JSONObject current = this;
        for (int i = 0; i < path.length-1; i++) {
            current = current.getJSONObject(path[i]);
        }
        return new JSON(current.getString(path[path.length-1]));
    }

    /**
     * Logs an unknown marker name and returns null. A missing intermediate key throws
     * NullPointerException.
     */
    public AFMapMarkerType getAFMapMarkerType(String... path) throws JSONException {
        JSONObject current = this;
        for (int i = 0; i < path.length-1; i++) {
            current = current.getJSONObject(path[i]);
        }
        AFMapMarkerType type;
        try {
            type = AFMapMarkerType.valueOf(current.getString(path[path.length-1]));
        }
        catch (IllegalArgumentException e) {
            Logger.e(e, e.getMessage());
            type = null;
        }
        return type;
    }

    /**
     * Same handling as getAFMapMarkerType, for transport types.
     */
    public AFMapTransportType getAFMapTransportType(String... path) throws JSONException {
        JSONObject current = this;
        for (int i = 0; i < path.length-1; i++) {
            current = current.getJSONObject(path[i]);
        }
        AFMapTransportType type;
        try {
            type = AFMapTransportType.valueOf(current.getString(path[path.length - 1]));
        }
        catch (IllegalArgumentException e) {
            Logger.e(e, e.getMessage());
            type = null;
        }
        return type;
    }

    public AFLineBreakMode getAFLineBreakMode(String... path) {
        String mode = this.getString(path);
        if(mode != null) {
            try {
                return AFLineBreakMode.valueOf(mode);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    /**
     * Wraps the object at the path, including this object itself for an empty path, in the JSON
     * wrapper for AutoComplete.
     */
    public AutoComplete getAutoComplete(String... path) {
        AFJSONObject json = getJSONObject(path);
        return json != null ? new AutoComplete(new JSON(json)) : null;
    }

    public LayerType getLayerType(String... path) {
        String type = this.getString(path);
        if(type != null) {
            try {
                return LayerType.valueOf(type);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;    }

    public AFFormLayout getAFFormLayout(String... path) {
        String layout = this.getString(path);
        if(layout != null) {
            try {
                return AFFormLayout.valueOf(layout);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    /**
     * Catches every exception, so a missing value (null name) and an unknown name both return
     * null. The check before valueOf tests path, not targetString.
     */
    public AFTarget getAFTarget(String... path) throws JSONException {
        String targetString = getString(path);
        if(path != null) {
            try {
                return AFTarget.valueOf(targetString);
            }
            catch (Exception e) {
            }
        }
        return null;
    }

    public Shape getShape(String... path) {
        String shapeString = getString(path);
        if(shapeString != null) {
            try {
                return Shape.valueOf(shapeString);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    /**
     * Each object element is passed to the Layer.getLayer factory, and its result is added as-is.
     * Elements that are not objects are skipped.
     */
    public List<Layer> getListLayer(String... path) {
        List<Layer> result = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    AFJSONObject entry = new AFJSONObject(array.getJSONObject(i));
                    result.add( Layer.getLayer(entry) );
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }

    /**
     * Same skip-on-failure pattern, building GalleryItems.
     */
    public List<GalleryItem> getListGalleryItem(String... path) {
        List<GalleryItem> result = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    AFJSONObject entry = new AFJSONObject(array.getJSONObject(i));
                    result.add( new GalleryItem(entry) );
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }

    /**
     * Builds agenda columns from each object element. Non-object elements are skipped.
     */
    public List<AgendaLayer.Column> getAgendaColumns(String... path) {
        List<AgendaLayer.Column> result = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    AFJSONObject entry = new AFJSONObject(array.getJSONObject(i));
                    result.add( new AgendaLayer.Column(entry) );
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }

    /**
     * Same pattern, building agenda time spans.
     */
    public List<AgendaLayer.TimeSpan> getAgendaTimeSpans(String... path) {
        List<AgendaLayer.TimeSpan> result = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    AFJSONObject entry = new AFJSONObject(array.getJSONObject(i));
                    result.add( new AgendaLayer.TimeSpan(entry) );
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }

    /**
     * Builds one database Field per object element. Non-object elements are skipped.
     */
    public List<Field> getTableFields(String... path) {
        List<Field> result = new ArrayList<>();
        JSONArray array = getJSONArray(path);
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    AFJSONObject entry = new AFJSONObject(array.getJSONObject(i));
                    result.add( new Field(entry) );
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }

    /**
     * Maps each key of the object at the path to a Table.Query. Keys whose value is not an object
     * are left out.
     */
    public Map<String, Table.Query> getMapTableQueries(String... path) {
        Map<String, Table.Query> result = new HashMap<>();
        AFJSONObject json = getJSONObject(path);
        if(json != null) {
            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                AFJSONObject entry = json.getJSONObject(key);
                if(entry != null) {
                    result.put( key, new Table.Query(new JSON(entry)) );
                }
            }
        }
        return result;
    }

    public LayerScroll getScroll(String... path) {
        String scrollString = getString(path);
        if(scrollString != null) {
            try {
                return LayerScroll.valueOf(scrollString);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return null;
    }

    /**
     * The string at the path is converted by ScrollOnAppear.parseValue into an Integer. Any
     * failure inside that parser is not caught here.
     */
    public Integer getScrollOnAppear(String... path) {
        String scrollString = getString(path);
        return scrollString != null ? ScrollOnAppear.parseValue(scrollString) : null;
    }
}

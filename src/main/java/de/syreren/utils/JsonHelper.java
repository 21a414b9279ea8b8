package de.syreren.utils;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonHelper {


  /**
   * Converts a JSON object to a map
   *
   * @param object jsonobject
   * @return mapped object
   * @throws JSONException Some JSONException
   */
  static Map<String, Object> toMap(JSONObject object) throws JSONException {
    Map<String, Object> map = new HashMap<>();
    // keys() is a raw iterator, so each key is cast to String.
    Iterator keysItr = object.keys();
    while (keysItr.hasNext()) {
      String key = (String) keysItr.next();
      Object value = object.get(key);
      // Nested objects and arrays are converted recursively. JSON null is stored as a null value.
      map.put(key, fromJson(value));
    }
    return map;
  }



  /**
   * Converts a JSON array to a list
   * @param array json array
   * @return list of converted values
   * @throws JSONException exception
   */
  @SuppressWarnings({"unused", "unchecked", "rawtypes"})
  static List toList(JSONArray array) throws JSONException {
    List list = new ArrayList();
    for (int i = 0; i < array.length(); i++) {
      Object value = array.get(i);
      list.add(fromJson(value));
    }
    return list;
  }

  /**
   * Access a jsonobject, nested as arrays and objects. Array indices are given as strings,
   * e.g. getJSONObject(json, "object", "array", "0", "optional").
   *
   * @param ja   Jsonarray, we want to look
   * @param path Path to object
   * @return The json object
   * @throws JSONException Some json exception
   */
  public static JSONObject getJSONObject(JSONArray ja, String... path) throws JSONException {
    if (path.length < 1) {
      return null;
    }
    try {
      // In an array the path step must be an integer index; otherwise this logs and returns null.
      int index = Integer.parseInt(path[0]);
      if (path.length == 1) {
        // At the last step a non-object element throws JSONException, while intermediate steps
        // return null.
        return ja.getJSONObject(index);
      } else {
        // The element is tried as an object first, then as an array. If it is neither, the result
        // is null.
        try {
          JSONObject obj = ja.getJSONObject(index);
          return getJSONObject(obj, Arrays.copyOfRange(path, 1, path.length));
        } catch (JSONException e) {
          try {
            JSONArray array = ja.getJSONArray(index);
            return getJSONObject(array, Arrays.copyOfRange(path, 1, path.length));
          } catch (JSONException e1) {
            return null;
          }
        }
      }
    } catch (NumberFormatException e) {
      Logger.e(e, "No valid index");
      return null;
    }
  }

  /**
   * Access a jsonobject, nested as arrays and objects. Array indices are given as strings,
   * e.g. getJSONObject(json, "object", "array", "0", "optional").
   *
   * @param jo   Jsonobject, we want to look into
   * @param path Path to object
   * @return The JsonObject
   * @throws JSONException Some json exception
   */
  public static JSONObject getJSONObject(JSONObject jo, String... path) throws JSONException {
    // An empty path returns null, not the object itself.
    if (path.length < 1) {
      return null;
    } else if (path.length == 1) {
      // The last key must hold an object, or JSONException propagates.
      return jo.getJSONObject(path[0]);
    } else {
      try {
        JSONObject obj = jo.getJSONObject(path[0]);
        return getJSONObject(obj, Arrays.copyOfRange(path, 1, path.length));
      } catch (JSONException e) {
        try {
          JSONArray array = jo.getJSONArray(path[0]);
          return getJSONObject(array, Arrays.copyOfRange(path, 1, path.length));
        } catch (JSONException e1) {
          return null;
        }
      }
    }
  }

  /**
   * Converts nested JSON objects and arrays to maps and lists; JSON null becomes null
   */
  @SuppressWarnings({"unused", "unchecked", "rawtypes"})
  private static Object fromJson(Object json) throws JSONException {
    // JSONObject.NULL is a sentinel, compared by identity.
    if (json == JSONObject.NULL) {
      return null;
    } else if (json instanceof JSONObject) {
      return JsonHelper.toMap((JSONObject) json);
    } else if (json instanceof JSONArray) {
      return JsonHelper.toList((JSONArray) json);
    } else {
      return json;
    }
  }
}

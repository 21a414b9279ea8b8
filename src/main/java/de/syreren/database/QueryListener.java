/*
 * Callback interface whose one method receives a list of JSON objects.
 */
package de.syreren.database;

import java.util.List;

import org.json.JSONObject;

public interface QueryListener {
    void queryChanged(List<JSONObject> result);
}

// Stand-in for a Firebase Realtime Database snapshot (firebase-database), which no registry here
// serves. It holds a key and the value under it as they were when it was taken.
package com.google.firebase.database;

import java.util.List;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * A Map for a node with children, else a String, Boolean, Long or Double; null for no value.
     */
    public Object getValue() {
        return FirebaseDatabase.normalize(value);
    }

    /**
     * The snapshot at a relative path (slash-separated) below this one; it may hold no value.
     */
    public DataSnapshot child(String path) {
        List<String> keys = FirebaseDatabase.split(path);
        return new DataSnapshot(keys.isEmpty() ? key : keys.get(keys.size() - 1), FirebaseDatabase.valueAt(value, keys));
    }
}

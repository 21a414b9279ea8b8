// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
// registry here serves. A small working replacement in memory: one tree of values (a Map for a node
// with children, else a String, Boolean, Long or Double) addressed by slash-separated paths. Writes
// go through DatabaseReference.setValue; child listeners on queries hear of added, changed and
// removed children on the main thread, as with Firebase. No network, nothing written to disk.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /**
     * Never changed in place: a write copies the maps along its path, so snapshots stay as taken.
     */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public void setPersistenceEnabled(boolean enabled) {
        // The tree lives in memory for the life of the process; there is no disk cache to switch.
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    synchronized void setValue(List<String> path, Object value) {
        root = put(root, path, 0, normalize(value));
        for (Registration registration : registrations) {
            deliver(registration, registration.update());
        }
    }

    synchronized void addChildEventListener(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        deliver(registration, registration.update());
    }

    synchronized void removeEventListener(ChildEventListener listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration registration = it.next();
            if (registration.listener == listener) {
                registration.active = false;
                it.remove();
            }
        }
    }

    private void deliver(final Registration registration, final List<Event> events) {
        if (events.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Event event : events) {
                    // Nothing more reaches a listener once it is removed.
                    if (!registration.active) {
                        return;
                    }
                    switch (event.type) {
                        case Event.ADDED:
                            registration.listener.onChildAdded(event.snapshot, event.previousChildName);
                            break;
                        case Event.CHANGED:
                            registration.listener.onChildChanged(event.snapshot, event.previousChildName);
                            break;
                        case Event.REMOVED:
                            registration.listener.onChildRemoved(event.snapshot);
                            break;
                    }
                }
            }
        });
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * A deep copy in the tree's own types: maps keyed by string without empty children (an empty
     * map is no value), whole numbers as Long, other numbers as Double.
     */
    static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> children = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    children.put(String.valueOf(entry.getKey()), child);
                }
            }
            return children.isEmpty() ? null : children;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> children = node instanceof Map
                ? new HashMap<>((Map<String, Object>) node) : new HashMap<String, Object>();
        String key = path.get(index);
        Object child = put(children.get(key), path, index + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : children;
    }

    private class Registration {
        final Query query;
        final ChildEventListener listener;
        volatile boolean active = true;
        private LinkedHashMap<String, Object> shown = new LinkedHashMap<>();

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        /**
         * The events that take the listener from the children it was shown to those the query
         * gives now: removals first, then additions and changes in query order.
         */
        List<Event> update() {
            LinkedHashMap<String, Object> now = query.children(valueAt(root, query.path));
            List<Event> events = new ArrayList<>();
            for (Map.Entry<String, Object> entry : shown.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    events.add(new Event(Event.REMOVED, new DataSnapshot(entry.getKey(), entry.getValue()), null));
                }
            }
            String previousChildName = null;
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                Object before = shown.get(entry.getKey());
                if (before == null) {
                    events.add(new Event(Event.ADDED, new DataSnapshot(entry.getKey(), entry.getValue()), previousChildName));
                } else if (!before.equals(entry.getValue())) {
                    events.add(new Event(Event.CHANGED, new DataSnapshot(entry.getKey(), entry.getValue()), previousChildName));
                }
                previousChildName = entry.getKey();
            }
            shown = now;
            return events;
        }
    }

    private static class Event {
        static final int ADDED = 0;
        static final int CHANGED = 1;
        static final int REMOVED = 2;

        final int type;
        final DataSnapshot snapshot;
        final String previousChildName;

        Event(int type, DataSnapshot snapshot, String previousChildName) {
            this.type = type;
            this.snapshot = snapshot;
            this.previousChildName = previousChildName;
        }
    }
}

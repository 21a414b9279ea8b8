// Stand-in for a Firebase Realtime Database query (firebase-database), which no registry here
// serves. It picks and orders the children of its path in the in-memory tree: one ordering (by a
// child's value, by key, by value, by priority), a range (startAt, endAt, equalTo) on that ordering,
// then limitToFirst/limitToLast. Values order as Firebase documents it: none, false, true, numbers,
// strings, maps, ties by key; keys that are 32-bit integers come first in numeric order. Priorities
// are never set here, so children ordered by priority (or not at all) come in key order, and a range
// on that ordering compares the bound with no value.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each builder call returns a changed copy and accepts anything, whereas Firebase throws
 * IllegalArgumentException on a second orderBy call, a second start or end bound, a second limit,
 * or a limit not above 0. Here a later call replaces the earlier value, both limits can apply at
 * once, and a negative limit makes children throw in subList.
 */
public class Query {

    private static final int ORDER_NONE = 0;
    private static final int ORDER_CHILD = 1;
    private static final int ORDER_KEY = 2;
    private static final int ORDER_VALUE = 3;
    private static final int ORDER_PRIORITY = 4;

    final FirebaseDatabase database;
    final List<String> path;

    private int orderBy = ORDER_NONE;
    private List<String> orderChild;
    private boolean hasStart, hasEnd;
    private Object start, end;
    private Integer limitFirst, limitLast;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderBy = orderBy;
        query.orderChild = orderChild;
        query.hasStart = hasStart;
        query.hasEnd = hasEnd;
        query.start = start;
        query.end = end;
        query.limitFirst = limitFirst;
        query.limitLast = limitLast;
        return query;
    }

    private Query ordered(int orderBy, String child) {
        Query query = copy();
        query.orderBy = orderBy;
        query.orderChild = child != null ? FirebaseDatabase.split(child) : null;
        return query;
    }

    public Query orderByChild(String path) {
        return ordered(ORDER_CHILD, path);
    }

    public Query orderByKey() {
        return ordered(ORDER_KEY, null);
    }

    public Query orderByValue() {
        return ordered(ORDER_VALUE, null);
    }

    public Query orderByPriority() {
        return ordered(ORDER_PRIORITY, null);
    }

    private Query range(boolean setStart, boolean setEnd, Object value) {
        Query query = copy();
        if (setStart) {
            query.hasStart = true;
            query.start = value;
        }
        if (setEnd) {
            query.hasEnd = true;
            query.end = value;
        }
        return query;
    }

    public Query startAt(String value) {
        return range(true, false, value);
    }

    public Query endAt(String value) {
        return range(false, true, value);
    }

    public Query equalTo(String value) {
        return range(true, true, value);
    }

    public Query equalTo(boolean value) {
        return range(true, true, value);
    }

    public Query equalTo(double value) {
        return range(true, true, value);
    }

    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limitFirst = limit;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitLast = limit;
        return query;
    }

    /**
     * The listener first hears of every child the query gives now, then of each change.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildEventListener(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeEventListener(listener);
    }

    /**
     * The children of node that this query gives, in its order.
     */
    @SuppressWarnings("unchecked")
    LinkedHashMap<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            entries.addAll(((Map<String, Object>) node).entrySet());
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int result = orderBy == ORDER_KEY ? 0 : compareValues(sortValue(a), sortValue(b));
                return result != 0 ? result : compareKeys(a.getKey(), b.getKey());
            }
        });
        Iterator<Map.Entry<String, Object>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            if ((hasStart && compareToBound(entry, start) < 0) || (hasEnd && compareToBound(entry, end) > 0)) {
                it.remove();
            }
        }
        int to = entries.size();
        if (limitFirst != null) {
            to = Math.min(to, limitFirst);
        }
        int from = 0;
        if (limitLast != null) {
            from = Math.max(from, to - limitLast);
        }
        LinkedHashMap<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries.subList(from, to)) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }

    private Object sortValue(Map.Entry<String, Object> entry) {
        switch (orderBy) {
            case ORDER_CHILD:
                return FirebaseDatabase.valueAt(entry.getValue(), orderChild);
            case ORDER_VALUE:
                return entry.getValue();
            default:
                // no priorities in memory
                return null;
        }
    }

    private int compareToBound(Map.Entry<String, Object> entry, Object bound) {
        if (orderBy == ORDER_KEY) {
            // A bound that is not a string is turned into its text here, while Firebase throws
            // IllegalArgumentException when orderByKey is combined with a non-string bound.
            return compareKeys(entry.getKey(), String.valueOf(bound));
        }
        return compareValues(sortValue(entry), bound);
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int result = rank(a) - rank(b);
        if (result == 0 && a instanceof Number) {
            result = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (result == 0 && a instanceof String) {
            result = ((String) a).compareTo((String) b);
        }
        return result;
    }

    private static Integer asInt(String key) {
        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int compareKeys(String a, String b) {
        Integer intA = asInt(a);
        Integer intB = asInt(b);
        if (intA != null && intB != null) {
            return intA.compareTo(intB);
        }
        if (intA != null || intB != null) {
            return intA != null ? -1 : 1;
        }
        return a.compareTo(b);
    }
}

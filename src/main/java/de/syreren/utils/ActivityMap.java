/*
 * Keeps bookkeeping for each activity in a sparse array keyed by integer id: a parent id, pop and
 * reload flags, and a filter array. addActivity hands out ids counting up from 0 and never reuses
 * them after removeActivity. Getters on an unknown id return -1, false or null, and setters on one
 * do nothing.
 */
package de.syreren.utils;

import android.util.SparseArray;

public class ActivityMap {
    private class ActivityInfo {
        public int id;
        public String[] filter;
        public int parent;
        boolean shouldPop;
        boolean shouldReload;
    }

    private SparseArray<ActivityInfo> idToInfo = new SparseArray<ActivityInfo>();
    private int nextId = 0;

    /**
     * Stores the parent as given without checking that it exists, so a stored parent of -1 looks
     * the same as an unknown id to getParent.
     */
    public int addActivity(int parent) {
        ActivityInfo newInfo = new ActivityInfo();
        newInfo.id = nextId++;
        newInfo.parent = parent;
        newInfo.shouldPop = false;
        newInfo.shouldReload = false;
        idToInfo.put(newInfo.id, newInfo);
        return newInfo.id;
    }

    public void removeActivity(int id) {
        idToInfo.remove(id);
    }

    public int getParent(int id) {
        ActivityInfo info = idToInfo.get(id);
        if (info != null)
            return info.parent;
        return -1;
    }

    public boolean shouldPop(int id) {
        ActivityInfo info = idToInfo.get(id);
        if (info != null) {
            return info.shouldPop;
        }
        return false;
    }

    public boolean shouldReload(int id) {
        ActivityInfo info = idToInfo.get(id);
        if (info != null) {
            return info.shouldReload;
        }
        return false;
    }

    /**
     * Returns the array as stored, or null both for an unknown id and for an id that was never
     * given a filter.
     */
    public String[] shouldFilter(int id) {
        ActivityInfo info = idToInfo.get(id);
        if (info != null) {
            return info.filter;
        }
        return null;
    }

    public void setPop(int id, boolean shouldPop) {
        ActivityInfo info = idToInfo.get(id);
        if (info != null) {
            info.shouldPop = shouldPop;
        }
    }

    public void setReload(int id, boolean shouldReload) {
        ActivityInfo info = idToInfo.get(id);
        if (info != null) {
            info.shouldReload = shouldReload;
        }
    }

    public void setFilter(int id, String[] filter) {
        ActivityInfo info = idToInfo.get(id);
        if (info != null) {
            info.filter = filter;
        }
    }
}

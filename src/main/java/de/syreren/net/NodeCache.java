package de.syreren.net;

import android.content.Context;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.utils.SystemHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps AFNode objects in memory, keyed by their URL after prepareUrl. Lookups share the read lock
 * and puts take the write lock exclusively, so concurrent reads do not block each other.
 */
public class NodeCache {

    private static final String TAG = "NodeCache";

    private Context context;
    private SystemHelper systemHelper;

    private Map<String, AFNode> namedNodeMap;

    private ReentrantReadWriteLock.ReadLock readLock;
    private ReentrantReadWriteLock.WriteLock writeLock;

    public NodeCache(Context context, SystemHelper systemHelper) {
        this.context = context;
        this.systemHelper = systemHelper;
        this.namedNodeMap = new HashMap<>();
        ReentrantReadWriteLock rrwl = new ReentrantReadWriteLock();
        this.readLock = rrwl.readLock();
        this.writeLock = rrwl.writeLock();
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Returns a AFNode with the given name (url) from the cache if it was put into
     * the cache before. Otherwise it returns null;
     */
    public AFNode getNamedNode(String url) {
        // The key is normalised with prepareUrl exactly as in putNamedNode, so a lookup and an
        // earlier put match on the same string.
        String s = systemHelper.prepareUrl(this.context, url);
        readLock.lock();
        AFNode node = namedNodeMap.get(s);
        readLock.unlock();
        if(node != null) {
            Logger.d("Named node cache hit: " + s);
        }
        return node;
    }

    /**
     * Puts an AFNode into the named node cache using the node's URL.
     * To get it from there the next time use getNamedNode(url)
     */
    public void putNamedNode(AFNode node) {
        String url = node.getUrl();
        // Nodes without a URL are never cached. A second put under the same prepared URL replaces
        // the earlier node.
        if(url != null) {
            url = systemHelper.prepareUrl(this.context, url);
            Logger.d("Put to named node cache: " + url);
            writeLock.lock();
            namedNodeMap.put(url, node);
            writeLock.unlock();
        }
    }

}

/*
 * Builds AFNode trees from JSON responses and keeps them in a disk cache as marshalled Parcel
 * bytes, with bundled data as a further fallback. getNodeSync does this on the calling thread,
 * while getNode and preloadNode run the cache check on a pool thread, schedule the network fetch
 * on the high- or low-priority pool, and report through a NodeCallback. When a response is parsed,
 * its envelope (response, expires, serverTime) sets expiry and clock offset: analyzeNode caches
 * complete children first, then cache stores the root. prepareNode then attaches local or named
 * nodes, and its named-node branch needs setNodeCache to have been called.
 */
package de.syreren.net;

import android.content.Context;
import android.os.Parcel;

import com.orhanobut.logger.Logger;

import de.syreren.AFBundle;
import de.syreren.AFNode;
import de.syreren.database.ListManager;
import de.syreren.layers.LayoutStore;
import de.syreren.utils.SystemHelper;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class NodeManager {

    /**
     * Static, so shared by every NodeManager: at most four low-priority fetches or preload cache
     * checks run at once, and the rest queue.
     */
    private final static ExecutorService lowPriorityPool = Executors.newFixedThreadPool(4);
    /**
     * Grows as needed and runs every getNode cache check plus every high-priority fetch, so these
     * never wait behind the four-thread pool.
     */
    private final static ExecutorService highPriorityPool = Executors.newCachedThreadPool();

    private final Context context;
    private final NetworkManager networkManager;
    private final SystemHelper systemHelper;
    private final ListManager listManager;
    private final LayoutStore layoutStore;
    private final DiskCache diskCache;
    /**
     * Not set by the constructor; prepareNode dereferences it only on the noLocalNodesNode branch,
     * so setNodeCache must run before such a node is prepared.
     */
    private NodeCache nodeCache;

    public NodeManager(
            Context context
            ,SystemHelper systemHelper
            ,ListManager listManager
            ,NetworkManager networkManager
            ,LayoutStore layoutStore
            ,DiskCache diskCache
    ) {
        this.context = context;
        this.systemHelper = systemHelper;
        this.networkManager = networkManager;
        this.listManager = listManager;
        this.layoutStore = layoutStore;
        this.diskCache = diskCache;
    }

    public void setNodeCache(NodeCache nodeCache) {
        this.nodeCache = nodeCache;
    }

    /**
     * Blocking: cache first (unless ignoreCache), then network, then a cache fallback only when
     * the network returns nothing. It returns null when the JSON lacks "response" or parsing
     * throws, and it does not call prepareNode.
     */
    public AFNode getNodeSync(NetworkOptions options) {

        // Overwrites the caller's options, so every later cache key and request in this call uses
        // the prepared URL.
        options.url = systemHelper.prepareUrl(this.context, options.url);
        options.addUpdateHeaders = true;
        AFNode node;

        if(!options.ignoreCache) {
            node = nodeFromCache(options.url, false, true);
            if(node != null) return node;
        }

        NetworkCacheEntry nce = this.networkManager.getDataSynchronous(options);
        if(nce != null) {
            try {
                String json = new String(nce.getContent(),"UTF-8");
                AFJSONObject joe = new AFJSONObject(json);
                long delta = 0;

                if(joe.has("response")) {
                    AFJSONObject response = joe.getJSONObject("response");
                    Date expires;

                    if (joe.has("expires")) {
                        // Locale.US keeps English day and month names parseable whatever the
                        // device locale is; a malformed date throws ParseException, which the
                        // catch below turns into a null result.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                        expires = sdf.parse(joe.getString("expires"));
                    } else {
                        // Default lifetime is one day: 1000 * 3600 * 24 = 86,400,000 ms, which
                        // still fits in int arithmetic before it is added to the long time.
                        expires = new Date((new Date()).getTime() + 1000 * 3600 * 24);
                    }

                    if (joe.has("serverTime")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                        Date serverTime = sdf.parse(joe.getString("serverTime"));
                        // Device clock minus server clock: if the server says 12:00:00 while the
                        // device reads 12:00:05, delta is 5000 ms, and cache adds it to expires
                        // and deleteAfter to move server times onto the device clock.
                        delta = new Date().getTime() - serverTime.getTime();
                    }

                    node = new AFNode(response, this.layoutStore);
                    // Children are cached before the root, each under its own URL only; the root
                    // is then stored under its own URL and under options.url.
                    analyzeNode(node, expires, delta);

                    this.cache(node, expires, delta, options.url);

                    return node;
                }
            }
            catch (Exception e) {
                // Unlike a null network result, a parse failure does not fall back to the cache;
                // the method returns null.
                Logger.e(e, "Error during generating node");
            }
        }
        else {
            // No network data: look in disk cache or bundle with both flags false.
            return nodeFromCache(options.url, false, false);
        }
        return null;
    }

    /**
     * Appends to node's child list in place. With a local-nodes key, each local URL is fetched
     * through getNodeSync on the current thread; without local nodes, a "noLocalNodesNode" entry
     * names a node to take from NodeCache after this node's named nodes are registered there.
     */
    private void prepareNode(AFNode node) {
        if(node == null || node.getExtras() == null || node.getExtras().getLocalNodesKey() == null) {
            return;
        }

        String[] localNodes = SystemHelper.getLocalNodes(this.context, node.getUrl(), node.getExtras().getLocalNodesKey());
        if(localNodes.length > 0) {
            for(String lnk : localNodes) {
                NetworkOptions options = new NetworkOptions(lnk);
                // Blocks the pool thread on a full fetch, which also caches the local node; null
                // results are skipped.
                AFNode x = getNodeSync(options);
                if(x != null) {
                    node.getNodes().add(x);
                }
            }
        }
        else {
            Map<String, String> specialNodesMap = node.getExtras().getSpecialNodesMap();
            if(specialNodesMap.containsKey("noLocalNodesNode")) {
                // put all named nodes from this node into the named node cache
                if(node.getNamedNodes() != null) {
                    for (Map.Entry<String, AFNode> entry : node.getNamedNodes().entrySet()) {
                        // NodeCache keys by the prepared node URL, and getNamedNode prepares its
                        // argument the same way, so the lookup below matches these entries.
                        this.nodeCache.putNamedNode(entry.getValue());
                    }
                }
                // get the "noLocalNodesNode" from the named node cache
                AFNode noLocalNodesNode = this.nodeCache.getNamedNode(specialNodesMap.get("noLocalNodesNode"));
                if(noLocalNodesNode != null) {
                    // and add it to the node
                    node.getNodes().add(noLocalNodesNode);
                }
            }
        }
    }

    /**
     * Returns the NodeRequest at once; the node arrives through callback on a pool thread. A null
     * or empty prepared URL is answered with gotNode(null) on the calling thread before any task
     * starts.
     */
    public NodeRequest getNode(final NetworkOptions options, final NodeCallback callback) {

        options.url = systemHelper.prepareUrl(this.context, options.url);
        options.addUpdateHeaders = true;
        NodeRequest request = new NodeRequest(options.url, options.highPriority);
        
        if(options.url == null || options.url.length() == 0) {
            callback.gotNode(null);
            return request;
        }

        // Outer task on the high-priority pool keeps the disk read off the caller's thread; on a
        // miss it hands the network step to a second task.
        Runnable task = new Runnable () {

            @Override
            public void run() {
                if(!options.ignoreCache) {
                    // A cache hit is prepared and delivered, and no network request is made.
                    AFNode node = nodeFromCache(options.url, !options.useInvalid, true);
                    if(node != null) {
                        prepareNode(node);
                        callback.gotNode(node);
                        return;
                    }
                }
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        NetworkManager.DataCallback dc = new NetworkManager.DataCallback() {
                            @Override
                            public void gotData(byte[] data, String encoding, String mime, Date expires, int statusCode) {
                                // Null data makes nodeFromData fall back to the cache.
                                AFNode node = nodeFromData(data, options.url);
                                prepareNode(node);
                                callback.gotNode(node);
                            }

                            @Override
                            public void gotRedirect(String url) {
                                callback.gotRedirect(url);
                            }

                            @Override
                            public void progress(float progress) {
                                callback.progress(progress);
                            }

                            @Override
                            public void gotError(Exception e) {
                                Logger.e(e, "Error during get Node");
                                // On a network error a cached or bundled copy is still delivered
                                // if one exists; otherwise the callback's gotError runs, whose
                                // default logs and calls gotNode(null).
                                AFNode node = nodeFromCache(options.url, false, false);
                                if(node != null) {
                                    prepareNode(node);
                                    callback.gotNode(node);
                                }
                                else {
                                    callback.gotError(e);
                                }
                            }

                            @Override
                            public boolean wantProgress() {
                                return callback.wantProgress();
                            }
                        };
                        networkManager.getData(options, dc);
                    }
                };

                // highPriority picks the pool for the fetch only; the cache check above has
                // already run on the high-priority pool.
                if(options.highPriority) {
                    Logger.d("High priority: " + options.url);
                    highPriorityPool.execute(task);
                }
                else {
                    lowPriorityPool.execute(task);
                }
            }
        };

        highPriorityPool.execute(task);

        return request;
    }

    /**
     * Diese Routine wird beim Preloading von Nodes verwendet.
     */
    public NodeRequest preloadNode(final NetworkOptions options, final NodeCallback callback) {

        // Unlike getNode, there is no empty-URL check. Progress is ignored, redirects and logged
        // errors end the preload like empty data, and the cache check runs on the low-priority
        // pool.
        options.url = systemHelper.prepareUrl(this.context, options.url);
        options.addUpdateHeaders = true;
        NodeRequest request = new NodeRequest(options.url, options.highPriority);

        Runnable task = new Runnable () {
            @Override
            public void run() {
                if(!options.ignoreCache) {
                    // Here preload is true and first false: diskCache.getData receives true,
                    // AFBundle receives false.
                    AFNode node = nodeFromCache(options.url, true, false);
                    if(node != null) {
                        prepareNode(node);
                        callback.gotNode(node);
                        return;
                    }
                }
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        NetworkManager.DataCallback dc = new NetworkManager.DataCallback() {
                            @Override
                            public void gotData(byte[] data, String encoding, String mime, Date expires, int statusCode) {
                                // Null data falls back to the cache inside nodeFromData.
                                AFNode node = nodeFromData(data, options.url);
                                prepareNode(node);
                                callback.gotNode(node);
                            }

                            @Override
                            public void gotRedirect(String url) {
                                // ends the preload like empty data
                                gotData(null, null, null, null, 0);
                            }

                            @Override
                            public void progress(float progress) {
                                // do nothing
                            }

                            @Override
                            public boolean wantProgress() {
                                return false;
                            }
                        };
                        networkManager.getData(options, dc);
                    }
                };

                if(options.highPriority) {
                    highPriorityPool.execute(task);
                }
                else {
                    lowPriorityPool.execute(task);
                }
            }
        };

        // With highPriority false, both the cache check and the fetch queue on the four-thread
        // pool.
        lowPriorityPool.execute(task);

        return request;
    }

    /**
     * Depth-first walk: only complete children are cached and descended into, so an incomplete
     * child's whole subtree is skipped. Every descendant gets the root's expires and delta and is
     * stored under its own URL only.
     */
    private void analyzeNode(AFNode node, Date expires, long delta) {
        if(node != null) {
            List<AFNode> nodes = node.getNodes();
            if(nodes != null) {
                for(AFNode child : nodes) {
                    if(child.getIsComplete()) {
                        this.cache(child, expires, delta, null);
                        analyzeNode(child, expires, delta);
                    }
                }
            }
        }
    }

    /**
     * Same envelope parse as getNodeSync, plus listManager.checkResult on the whole object; null
     * data reads from the cache instead, and a missing "response" or a thrown exception gives
     * null.
     */
    private AFNode nodeFromData(byte[] data, String url) {
        if(data != null) {
            try {
                String json = new String(data,"UTF-8");
                AFJSONObject joe = new AFJSONObject(json);
                this.listManager.checkResult(joe);
                AFNode node;

                if(joe.has("response")) {
                    AFJSONObject response = joe.getJSONObject("response");
                    Date expires;

                    if (joe.has("expires")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                        expires = sdf.parse(joe.getString("expires"));
                    } else {
                        expires = new Date((new Date()).getTime() + 1000 * 3600 * 24);
                    }

                    node = new AFNode(response, this.layoutStore);
                    long delta = 0;

                    if (joe.has("serverTime")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                        Date serverTime = sdf.parse(joe.getString("serverTime"));
                        delta = (new Date()).getTime() - serverTime.getTime();
                    }

                    analyzeNode(node, expires, delta);
                    this.cache(node, expires, delta, url);
                    return node;
                }
            }
            catch (Exception e) {
                Logger.e(e, "Error during generating node");
            }
        }
        else {
            // Null data, including the preload redirect case, uses the cache lookup with both
            // flags false.
            return nodeFromCache(url, false, false);
        }
        return null;
    }

    /**
     * Tries the disk cache, then the bundle. The disk lookup gets first || preload, the bundle
     * only first.
     */
    private AFNode nodeFromCache(String url, boolean preload, boolean first) {
        NetworkCacheEntry nce = this.diskCache.getData(url, DiskCache.Type.JSON, first || preload);
        if(nce != null) {
            Logger.d("Node from cache");
            return nodeFromNce(nce);
        }
        else if(AFBundle.contains(this.context, systemHelper, url, first)) {
            nce = AFBundle.get(this.context, systemHelper, url, first);
            if(nce != null) {
                try {
                    String json = new String(nce.getContent(),"UTF-8");
                    AFJSONObject joe = new AFJSONObject(json);
                    if(joe.has("response")) {
                        // Bundle JSON is accepted either wrapped in "response" or bare.
                        joe = joe.getJSONObject("response");
                    }
                    AFNode node = new AFNode(joe, this.layoutStore);
                    // Expires is now with zero delta, so unless the node's extras carry their own
                    // expiry the copy written to disk has its expiry set to the moment it was
                    // stored.
                    this.cache(node, new Date(), 0, url);
                    return node;
                }
                catch (UnsupportedEncodingException | JSONException e) {
                    // Only encoding and JSON errors are caught here; other exceptions reach the
                    // caller.
                    Logger.e(e, "Data from bundle invalid");
                }
            }
        }
        return null;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static AFNode nodeFromNce(NetworkCacheEntry nce) {

        if(nce != null) {
            try {
                Parcel p = Parcel.obtain();
                p.unmarshall(nce.getContent(), 0, nce.getContent().length);
                p.setDataPosition(0);
                AFNode node = new AFNode(p);
                p.recycle();
                return node;
            }
            catch (Exception e) {
                Logger.e(e, "Error reading node from cache.");
            }
        }
        return null;
    }

    /**
     * Expiry precedence: the node extras' own expiry, then the expires argument, then now; delta
     * is added to the chosen value. Example: argument 12:00:00 server time, no extras expiry,
     * delta 5000 gives 12:00:05. The shifted values are written back into the node's extras before
     * marshalling, so the node object itself changes.
     */
    public void cache(AFNode node, Date expires, long delta, String requestUrl) {

        if(node == null) return;

        String url = this.systemHelper.prepareUrl(this.context, node.getUrl());

        Date nodeExpires = node.getExtras().getCachingExpires();
        Date extrasExpires = nodeExpires;
        Date deleteAfter = node.getExtras().getCachingDeleteAfter();

        if(extrasExpires != null) {
            expires = extrasExpires;
        }
        else if(expires == null) {
            expires = new Date();
        }
        expires = new Date(expires.getTime() + delta);

        // deleteAfter comes only from the extras and stays null when absent.
        if(deleteAfter != null) {
            deleteAfter = new Date(deleteAfter.getTime() + delta);
        }

        node.getExtras().setCachingExpires(expires);
        node.getExtras().setCachingDeleteAfter(deleteAfter);

        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        Parcel p = Parcel.obtain();
        node.writeToParcel(p, 0);
        byte[] bytes = p.marshall();
        p.recycle();

        NetworkCacheEntry cacheEntry = new NetworkCacheEntry(url, bytes, expires, deleteAfter, null, null, DiskCache.Type.JSON.name(), null);
        this.diskCache.putToCache(cacheEntry, DiskCache.Type.JSON);

        // A second copy under the requested URL lets a later lookup by that URL hit even when the
        // node reports a different one.
        if(requestUrl != null && !url.equals(requestUrl)) {
            Logger.d("Saved node under request URL " + requestUrl);
            cacheEntry = new NetworkCacheEntry(requestUrl, bytes, expires, deleteAfter, null, null, DiskCache.Type.JSON.name(), null);
            this.diskCache.putToCache(cacheEntry, DiskCache.Type.JSON);
        }
    }

    /**
     * Subclasses must implement gotNode and gotRedirect; gotError and wantProgress are
     * package-private, so only classes in this package can override them.
     */
    @SuppressWarnings("UnusedParameters")
    public abstract static class NodeCallback {
        public abstract void gotNode(AFNode node);

        public abstract void gotRedirect(String url);

        public void progress(float progress) {}

        /**
         * Default turns an error into gotNode(null), so a caller that only handles gotNode still
         * gets an answer.
         */
        void gotError(Exception e) {
            Logger.e(e, "Error during getNode");
            gotNode(null);
        }

        boolean wantProgress() {
            return false;
        }
    }

    /**
     * Carries the prepared URL and priority; cancel forwards to innerRequest only when one has
     * been set.
     */
    public static class NodeRequest {
        String url;
        boolean highPriority;
        NetworkManager.NetworkRequest innerRequest;

        NodeRequest(String url, boolean highPriority) {
            this.url = url;
            this.highPriority = highPriority;
        }

        public void cancel() {
            if(this.innerRequest != null) {
                this.innerRequest.cancel();
            }
        }
    }
}

package de.syreren.net;

import android.content.Context;

import com.orhanobut.logger.Logger;

import de.syreren.AFBundle;
import de.syreren.utils.SystemHelper;

import java.util.Date;

/**
 * Helper class to download Media (Videos or other large files)
 * This will not return Media as Bitmap objects but rather as byte[] resultset.
 * Downloading the media content into memory might be expensive and the result
 * will not be cached in memory.
 *
 * It will do disk cache though
 */
public class MediaManager {

    /**
     * Returning class of the Media
     */
    public abstract static class MediaCallback {
        /**
         * The request was redirected
         */
        public abstract void gotRedirect(String url);

        /**
         * Got the Media at byte[] format.
         * Might be null if getting the Media was an error
         */
        public abstract void gotMedia(byte[] data, String url);
    }

    /**
     * Class to manage a request to the MediaManager
     */
    public static class MediaRequest {
        String url;
        NetworkManager.NetworkRequest request;
        boolean cancelled;

        /**
         * Holds the prepared URL from getMedia; it is the disk cache key for downloads.
         */
        MediaRequest(String url) {
            this.url = url;
        }

        /**
         * Cancels the request
         */
        public void cancel() {
            Logger.d("Request canceled");
            // Read once in getMedia before the fetch starts; a fetch already stored in request is
            // cancelled directly.
            cancelled = true;
            if (this.request != null)
                this.request.cancel();
        }
    }


    private final Context context;
    private final DiskCache diskCache;
    private final NetworkManager networkManager;
    private final SystemHelper systemHelper;

    /**
     * Constructor, needs Context, SystemHelper and NetworkManager.
     * The SystemHelper is needed to resolve eventually short
     * hands in the URL
     *
     * @param ctx Context
     * @param systemHelper System Helper
     */
    public MediaManager(Context ctx, SystemHelper systemHelper, NetworkManager networkManager, DiskCache diskCache) {
        this.context = ctx;
        this.systemHelper = systemHelper;
        this.networkManager = networkManager;
        this.diskCache = diskCache;
    }

    /**
     * Get the media in a callback.
     *
     * @param options Options you wanna pass
     * @param callback Callback to return the byte[] data
     * @return Request that can be canceled
     */
    public MediaRequest getMedia(final NetworkOptions options, final MediaCallback callback) {
        // Rewrites the caller's options.url with the prepared URL.
        options.url = systemHelper.prepareUrl(context, options.url);
        final MediaRequest request = new MediaRequest(options.url);

        // Each call starts its own thread; no pool bounds concurrent media downloads.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkCacheEntry entry = null;
                if (!options.ignoreCache) {
                    // Media shares the Image type in the disk cache, matching how downloads are
                    // stored below.
                    entry = diskCache.getData(options.url, DiskCache.Type.Image);
                    if (entry == null && AFBundle.contains(context, systemHelper, options.url, true)) {
                        entry = AFBundle.get(context, systemHelper, options.url, true);
                    }
                }
                if (entry != null) {
                    // A cache or bundle hit is delivered even if the request was cancelled
                    // meanwhile; cancelled is checked only before a network fetch.
                    callback.gotMedia(entry.getContent(), options.url);
                    Logger.d("Media from cache");
                } else if (!request.cancelled) {
                    NetworkManager.DataCallback dataCb = new NetworkManager.DataCallback() {
                        @Override
                        public void gotData(byte[] data, String enc, String mime, Date validUntil, int code) {
                            if (data != null) {
                                // Only whitelisted URLs are written to disk; the bytes are
                                // delivered either way.
                                if(SystemHelper.urlInWhiteList(request.url)) {
                                    NetworkCacheEntry entry = new NetworkCacheEntry(request.url, data, validUntil, null, null, DiskCache.Type.JSON.name());
                                    diskCache.putToCache(entry, DiskCache.Type.Image);
                                }
                                callback.gotMedia(data, options.url);
                            } else {
                                // got an error, try from bundle
                                if (AFBundle.contains(context, systemHelper, options.url, false)){
                                    // The bundle is tried with false after a failed download. If
                                    // it lists the URL but returns no entry, gotMedia receives
                                    // null.
                                    NetworkCacheEntry entry = AFBundle.get(context, systemHelper, options.url, false);
                                    byte[] tmp = null;
                                    if (entry != null) {
                                        tmp = entry.getContent();
                                    }
                                    callback.gotMedia(tmp, options.url);
                                } else {
                                    callback.gotMedia(null, options.url);
                                }
                            }
                        }

                        @Override
                        public void gotRedirect(String targetURL) {
                            callback.gotRedirect(targetURL);
                        }
                    };
                    // Assigned after getData returns, so a cancel before then only sets the flag.
                    request.request = networkManager.getData(options, dataCb);
                }
            }
        });
        t.start();
        return request;
    }
}

package de.syreren.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import de.syreren.AFBundle;
import de.syreren.utils.SystemHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps through the memory cache, disk cache, app bundle and network. The static
 * currentRequest set is shared by all instances, so at most one load per URL runs at a time across
 * the process.
 */
public class ImageManager {

    // thread pools for image loading
    private final static ExecutorService lowPriorityPool;
    private final static ExecutorService highPriorityPool;
    // keep track of the network requests, to prevent double load of requests
    private final static HashSet<String> currentRequest;
    // to dispatch the preloads
    private static final Integer maxPreload = 3;
    /**
     * Guarded by the monitor of maxPreload.
     */
    private static int preloadCount = 0;

    static {
        // Network fetches of normal priority share four threads; preloads also run here and
        // compete with them.
        lowPriorityPool = Executors.newFixedThreadPool(4);
        // A cached pool grows without limit, and every getImage call first runs here, so a burst
        // of calls can create many threads.
        highPriorityPool = Executors.newCachedThreadPool();
        // Guarded by its own monitor. A URL stays in the set from the moment a loader claims it
        // until that loader calls remove and notifyAll.
        currentRequest = new HashSet<>();
    }

    /**
     * Class to manage a request to the ImageManager
     */
    public static class ImageRequest {
        String url;
        NetworkManager.NetworkRequest request;
        boolean cancelled;
        boolean highPriority;

        ImageRequest(String url, boolean highPriority) {
            this.url = url;
            this.highPriority = highPriority;
        }

        /**
         * Cancels the request
         */
        public synchronized void cancel() {
            // The network task checks this flag under the same monitor before starting the fetch.
            // Before request.request is assigned, cancelling only sets the flag, and the task
            // cancels the fetch when it assigns request.request.
            cancelled = true;
            if (request != null)
                request.cancel();
        }
    }

    /**
     * Resulting class of the request
     */
    public abstract static class ImageCallback {
        /**
         * An error occurred, the Image callback will be called with null on error
         */
        void gotError(Exception e){
            // Subclasses that override only gotImage receive errors as a null bitmap.
            gotImage(null);
        }

        /**
         * An forwarding occurred.
         */
        public abstract void gotRedirect(String url);

        /**
         * This image request wants a progress callback
         */
        boolean wantProgress(){
            return false;
        }

        /**
         * progress update
         */
        public void progress(float val) {
        }

        /**
         * the requested image
         */
        abstract public void gotImage(Bitmap image);
    }

    private final Context context;
    private final SystemHelper sh;
    private final NetworkManager networkManager;
    private final DiskCache diskCache;
    private final ImageCache imageCache;

    /**
     * Constructor, needs Context, SystemHelper and NetworkManager.
     * The SystemHelper is needed to resolve eventually short
     * hands in the URL
     */
    public ImageManager(Context ctx, SystemHelper sh, NetworkManager networkManager, DiskCache diskCache, ImageCache imageCache) {
        this.context = ctx;
        this.sh = sh;
        this.networkManager = networkManager;
        this.diskCache = diskCache;
        this.imageCache = imageCache;
    }

    /**
     * Synchronous handling of getting an Image
     *
     * @return Bitmap of the Image or null if not successful
     */
    public Bitmap getImageSync(final ImageOptions options) {
        Bitmap targetBitmap = null;
        // Rewrites the caller's options, so options.url holds the prepared URL afterwards.
        options.url = sh.prepareUrl(context, options.url);

        NetworkCacheEntry entry = null;

        // check cache first
        if (!options.ignoreCache) {
            Bitmap bitmap = imageCache.getBitmapFromCache(options.url);
            // Memory hits return without touching currentRequest, so they never wait for an
            // in-flight load.
            if (bitmap != null) return bitmap;
            // look for a cache hit in the disk cache
            // BitmapFactory can not deal with InputStreams very good, so we use the byte[]
            entry = diskCache.getData(options.url, DiskCache.Type.Image);
        }

        // did we get something in the cache?
        if (entry != null) {
            targetBitmap = bitmapOfNce(entry, options);
            // Preloads write only to the disk cache, not to the memory cache.
            if (targetBitmap != null && !options.preload) {
                // add to memory cache
                imageCache.addBitmapToCache(options.url, targetBitmap);
            }
        }
        if (targetBitmap == null) {
            // block if we are loading that one already
            synchronized (currentRequest) {
                while (currentRequest.contains(options.url)) {
                    try {
                        // The timeout only re-checks the set; the loop still waits until no other
                        // loader holds the URL. Interrupts are swallowed and waiting resumes.
                        currentRequest.wait(10000);
                    } catch (InterruptedException ignored) {
                    }
                }
                // Claims the URL; every path below must release it with remove and notifyAll, or
                // later loaders of this URL block.
                currentRequest.add(options.url);
            }
            // load from network
            entry = this.networkManager.getDataSynchronous(options);
            if (entry != null) {
                byte[] data = entry.getContent();
                if (data != null) {
                    // in any way cache the entry
                    cache(data, options.url, new Date(entry.getValiduntil()));
                    // create the bitmap and return it
                    targetBitmap = decodeBitmap(data, options);
                    if (targetBitmap != null && !options.preload) {
                        imageCache.addBitmapToCache(options.url, targetBitmap);
                    }
                }
            }
            // Releases the claim whether or not the load produced a bitmap.
            synchronized (currentRequest) {
                currentRequest.remove(options.url);
                currentRequest.notifyAll();
            }
        }

        return targetBitmap;
    }

    /**
     * Try to load an image via network, call back a ImageCallback instance when complete
     */
    public ImageRequest getImage(final ImageOptions options, final ImageCallback callback) {
        // Overwrites the caller's url and followRedirects fields.
        options.url = sh.prepareUrl(context, options.url);
        options.followRedirects = true;
        // Built before the task runs so the caller can cancel while the lookup is still queued.
        final ImageRequest request = new ImageRequest(options.url, options.highPriority);

        Runnable imageTask = new Runnable() {
            @Override
            public void run() {
                // block if we are loading that one already
                synchronized (currentRequest) {
                    while (currentRequest.contains(options.url)) {
                        try {
                            // Unlike getImageSync this waits without a timeout until the holder
                            // releases the URL.
                            currentRequest.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    currentRequest.add(options.url);
                }

                NetworkCacheEntry entry = null;

                // look if the image was cached first
                if (!options.ignoreCache) {
                    Bitmap cacheBitmap = imageCache.getBitmapFromCache(options.url);
                    if (cacheBitmap != null) {
                        // got it from cache, return to callback and remove from current queue
                        callback.gotImage(cacheBitmap);
                        synchronized (currentRequest) {
                            currentRequest.remove(options.url);
                            currentRequest.notifyAll();
                        }
                        return;
                    }
                    // look for a cache hit
                    // BitmapFactory can not deal with InputStreams very good, so we use the byte[]
                    entry = diskCache.getData(options.url, DiskCache.Type.Image);
                    // The bundle is consulted with true here, before the network, and with false
                    // only after a failed download.
                    if (entry == null && AFBundle.contains(context, sh, options.url, true)) {
                        entry = AFBundle.get(context, sh, options.url, true);
                    }
                }

                if (entry != null) {
                    // If the cached bytes don't decode, the code falls through to the network as
                    // if nothing was cached.
                    Bitmap targetBitmap = bitmapOfNce(entry, options);
                    if (targetBitmap != null) {
                        // we have a hit, return to callback
                        synchronized (currentRequest) {
                            currentRequest.remove(options.url);
                            currentRequest.notifyAll();
                        }
                        imageCache.addBitmapToCache(options.url, targetBitmap);
                        callback.gotImage(targetBitmap);
                        return;
                    }
                }
                // Also matches https URLs. The URL stays claimed across this hand-off, and the
                // DataCallback methods, or the cancel check, release it.
                if (options.url != null && options.url.startsWith("http")) {
                    Runnable imageTask = new Runnable() {
                        @Override
                        public void run() {
                            // Same monitor as ImageRequest.cancel, so a cancel completed before
                            // this point stops the fetch.
                            synchronized (request) {
                                if (request.cancelled) {
                                    synchronized (currentRequest) {
                                        currentRequest.remove(options.url);
                                        currentRequest.notifyAll();
                                    }
                                    return;
                                }
                            }
                            NetworkManager.DataCallback dataCb = new NetworkManager.DataCallback() {
                                @Override
                                public void gotData(byte[] data, String enc, String mime, Date validUntil, int code) {
                                    // if anything here fails, we try from bundle
                                    if (data != null) {
                                        final Bitmap targetBitmap = decodeBitmap(data, options);

                                        // in any way cache the entry
                                        if (targetBitmap != null) {
                                            // Unlike getImageSync, bytes reach the disk cache here
                                            // only after they decode.
                                            cache(data, options.url, validUntil);
                                            imageCache.addBitmapToCache(options.url, targetBitmap);
                                            synchronized (currentRequest) {
                                                currentRequest.remove(options.url);
                                                currentRequest.notifyAll();
                                            }
                                            callback.gotImage(targetBitmap);
                                            return;
                                        }
                                    }
                                    // Released before the bundle fallback, so waiters may start
                                    // their own download meanwhile.
                                    synchronized (currentRequest) {
                                        currentRequest.remove(options.url);
                                        currentRequest.notifyAll();
                                    }

                                    // at this point we did not return a body, so the download failed
                                    if (AFBundle.contains(context, sh, options.url, false)) {
                                        NetworkCacheEntry entry = AFBundle.get(context, sh, options.url, false);
                                        if (entry != null) {
                                            // May be null when the bundled bytes don't decode; the
                                            // callback then gets null.
                                            Bitmap targetBitmap = bitmapOfNce(entry, options);
                                            imageCache.addBitmapToCache(options.url, targetBitmap);
                                            callback.gotImage(targetBitmap);
                                            return;
                                        }
                                    }
                                    callback.gotImage(null);
                                }

                                @Override
                                public void gotRedirect(String targetURL) {
                                    callback.gotRedirect(targetURL);
                                    synchronized (currentRequest) {
                                        currentRequest.remove(options.url);
                                        currentRequest.notifyAll();
                                    }
                                    return;
                                }

                                @Override
                                public void progress(float value) {
                                    callback.progress(value);
                                }

                                @Override
                                public boolean wantProgress() {
                                    return callback.wantProgress();
                                }
                            };

                            NetworkManager.NetworkRequest netRequest = networkManager.getData(options, dataCb);
                            synchronized (request) {
                                request.request = netRequest;
                                if (request.cancelled && netRequest != null) {
                                    netRequest.cancel();
                                }
                            }
                        }
                    };
                    // queue on the pool matching the priority
                    if (options.highPriority) {
                        // High priority fetches use the unbounded pool; others queue behind at
                        // most four running fetches.
                        highPriorityPool.execute(imageTask);
                    } else {
                        lowPriorityPool.execute(imageTask);
                    }
                } else if (options.url != null && options.url.startsWith("file://")) {
                    try {
                        Uri path = Uri.parse(options.url);
                        // decodeFile returns null if the file can't be decoded; options.width and
                        // height are not applied here.
                        final Bitmap bitmap = BitmapFactory.decodeFile(path.getPath());
                        callback.gotImage(bitmap);
                        synchronized (currentRequest) {
                            currentRequest.remove(options.url);
                            currentRequest.notifyAll();
                        }
                    } catch (Exception e) {
                        callback.gotImage(null);
                        synchronized (currentRequest) {
                            currentRequest.remove(options.url);
                            currentRequest.notifyAll();
                        }
                    }
                } else {
                    callback.gotImage(null);
                    synchronized (currentRequest) {
                        currentRequest.remove(options.url);
                        currentRequest.notifyAll();
                    }
                }
            }
        };

        // Lookups always run on the high-priority pool; options.highPriority only picks the pool
        // for the network step.
        highPriorityPool.execute(imageTask);
        return request;
    }

    /**
     * Tries to preload the Image data into memory/storage. This is useful
     * to speed up interactions
     */
    public ImageRequest preloadUrl(final String url) {
        final String targetURL = sh.prepareUrl(context, url);
        // Holds the unprepared URL, unlike getImage.
        final ImageRequest request = new ImageRequest(url, false);
        lowPriorityPool.execute(new Runnable() {
            @Override
            public void run() {
                // maxPreload is a boxed Integer used as the lock. The loop admits a preload while
                // preloadCount is below 3, so up to three run at once; a fourth waits while the
                // count is 3.
                synchronized (maxPreload) {
                    while (preloadCount >= maxPreload) {
                        try {
                            maxPreload.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    preloadCount++;
                }
                // Checked once before loading; a later cancel has no effect because
                // request.request is never set.
                if (!request.cancelled) {
                    // preload true keeps the result out of the memory cache; the returned bitmap
                    // is dropped.
                    getImageSync(new ImageOptions(targetURL, ImageOptions.DeliveryMode.highQuality, true));
                }
                synchronized (maxPreload) {
                    preloadCount--;
                    // notify wakes one waiter, which is enough because only one slot was freed.
                    maxPreload.notify();
                }

            }
        });
        return request;
    }

    private Bitmap bitmapOfNce(NetworkCacheEntry nce, ImageOptions options) {
        Bitmap targetBitmap;
        final byte[] data = nce.getContent();
        // no data, get out of here quickly
        if (data == null) return null;
        targetBitmap = decodeBitmap(data, options);
        return targetBitmap;
    }

    private Bitmap decodeBitmap(final byte[] data, final ImageOptions options) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        // Downsampling applies only when width times height is positive, e.g. 400 by 300 gives
        // 120000. With the default 0 by 0 the full image is decoded.
        if (options.width * options.height > 0) {
            opt.inJustDecodeBounds = true;
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = SystemHelper.calculateInSampleSize(opt, options.width, options.height);
        }
        // May set opt.inBitmap to a reusable bitmap. Decoding into it fails when the sizes don't
        // fit, which is why a second attempt follows.
        imageCache.addInBitmapOptions(opt);
        try {
            // try to load first
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            if (bm!=null) return bm;
        } catch (Exception ignored) {
        }
        if (opt.inBitmap != null){
            // try again if no bitmap could be created - and change inBitmap to null
            opt.inBitmap = null;
            try {
                return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only URLs passing SystemHelper.urlInWhiteList reach the disk cache; null data is ignored.
     */
    private void cache(final byte[] data, final String url, final Date validUntil) {
        if (data != null) {
            if(SystemHelper.urlInWhiteList(url)) {
                NetworkCacheEntry entry = new NetworkCacheEntry(url, data, validUntil, null, null, DiskCache.Type.JSON.name());
                diskCache.putToCache(entry, DiskCache.Type.Image);
            }
        }
    }
}

/*
 * Keeps a size-limited on-disk cache of NetworkCacheEntry objects, split into one folder per Type
 * under the app cache directory. The constructor scans each folder once to rebuild three parallel
 * in-memory structures per type: a file-name list ordered oldest first, a byte counter, and a set
 * of URLs read from the ".index" files. It wipes everything when the stored app version code
 * differs from the installed one. putToCache evicts from the front of the list until a new entry
 * fits and then appends it, getData looks names up in the same list, and invalidate matches cached
 * URLs against regex predicates, marking entries invalid or deleting them and notifying listeners.
 */
package de.syreren.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.orhanobut.logger.Logger;

import de.syreren.utils.SystemHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DiskCache {


    /**
     * Each constant's name() is both the subfolder name under getCacheDir() and the type string
     * stored in entries.
     */
    public enum Type {
        JSON, Web, Image
    }

    /**
     * Per-entry limit that applies even when no per-type limit is set.
     */
    private static final int maxCacheFileSize = 32 * 1024 * 1024; // 32MB
    /**
     * Per-type limits in bytes; -1 means no limit until setCacheSize supplies one.
     */
    private int jsonCacheSize = -1;
    private int webCacheSize = -1;
    private int imageCacheSize = -1;
    /**
     * Running byte totals built from file lengths in readFileList, lowered by deleteFile and
     * raised by putToCache.
     */
    private int currentJsonCacheSize = 0;
    private int currentWebCacheSize = 0;
    private int currentImageCacheSize = 0;

    /**
     * URLs read from index files; invalidate iterates these rather than the file lists.
     */
    private CopyOnWriteArraySet<String> jsonUrls;
    private CopyOnWriteArraySet<String> webUrls;
    private CopyOnWriteArraySet<String> imageUrls;


    /**
     * Context whose cache directory roots every type folder; it is also passed to
     * NetworkCacheEntry load and save calls.
     */
    @SuppressLint("StaticFieldLeak")
    private Context mContext;

    /**
     * Names of the form "<safe url>.cache", oldest first, so removeFirst evicts the least recently
     * written entry and new entries are appended.
     */
    private LinkedList<String> jsonCacheFiles, webCacheFiles, imageCacheFiles;

    /**
     * Called with the URL of each entry that invalidate deletes.
     */
    private final Set<OnDeleteListener> onDeleteListeners = new HashSet<>();



    public DiskCache(Context ctx) {
        mContext = ctx;
        // initialize list with all cached files
        if (jsonCacheFiles == null) {
            // The list fields start null, so each branch runs exactly once; readFileList also
            // installs the type's URL set and fills its size counter.
            jsonCacheFiles = readFileList(Type.JSON);
            // Only plain files directly in the cache root are removed, so the type subfolders just
            // scanned survive.
            cleanOldCacheEntries();
        }

        if (webCacheFiles == null) {
            webCacheFiles = readFileList(Type.Web);
        }

        if (imageCacheFiles == null) {
            imageCacheFiles = readFileList(Type.Image);
        }

        // delete all cached files if the app version has changed
        try {
            // The default "0" differs from any nonzero versionCode, so a first run also clears the
            // cache; any parse or lookup exception is printed and the cache is kept.
            int lastAppVersionCode = Integer.valueOf(SystemHelper.GetSharedPrefString(ctx, "lastAppVersion", "0"));
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            int currAppVersionCode = pInfo.versionCode;
            if (lastAppVersionCode != currAppVersionCode)
            {
                // Runs after the lists were loaded, so forget also empties those lists, sets and
                // counters.
                clear();
                SystemHelper.PutSharedPref(ctx, "lastAppVersion", String.valueOf(currAppVersionCode));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads all files already stored in the cache dir and returns them
     *
     * @return List of all files in the cache dir as LinkedList
     */
    private LinkedList<String> readFileList(Type type) {

        LinkedList<String> filelist = new LinkedList<String>();

        // The new set is stored in the type's field before scanning so the adds below land in it.
        CopyOnWriteArraySet<String> urls = new CopyOnWriteArraySet<>();

        switch (type) {
            case JSON:
                jsonUrls = urls;
                break;
            case Web:
                webUrls = urls;
                break;
            case Image:
                imageUrls = urls;
                break;
        }

        File cache = mContext.getCacheDir();
        final File cacheDir = new File(cache, type.name());

        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Logger.w("Cannot create cache directory: " + cacheDir);
            }
        }


        // collect all cache files and sort them by modification date
        List<File> sortedFileList = new ArrayList<File>();
        // File.list() returns null when the folder is missing or unreadable; the list then stays
        // empty.
        String[] files = cacheDir.list();
        if (files != null) {
            for (String fileName : files) {
                if (fileName.endsWith(".cache")) {
                    // should be a cache file
                    File cachefile = SystemHelper.getCacheFile(mContext, fileName, type.name());
                    if (cachefile != null && cachefile.exists()) {
                        sortedFileList.add(cachefile);
                    }

                    // Strips the five characters of "cache" and keeps the dot, e.g. "abc.cache"
                    // becomes "abc.index".
                    String metafileName = fileName.substring(0, fileName.length() - 5) + "index";
                    NetworkCacheEntry nce = NetworkCacheEntry.fromIndexFile(mContext, metafileName, type.name(), null);

                    // A missing or unreadable index only skips the URL; the cache file is still
                    // listed and counted.
                    if (nce != null) {
                        switch (type) {
                            case JSON:
                                jsonUrls.add(nce.getUrl());
                                break;
                            case Web:
                                webUrls.add(nce.getUrl());
                                break;
                            case Image:
                                imageUrls.add(nce.getUrl());
                                break;
                        }
                    }

                }
            }
        }

        Collections.sort(sortedFileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Compares rather than subtracting the long timestamps, so no overflow can flip
                // the sign.
                return lhs.lastModified() < rhs.lastModified() ? -1 : (lhs.lastModified() == rhs.lastModified() ? 0 : 1);
            }
        });

        // generate cache size and filelist from sorted file list
        for (File f : sortedFileList) {
            switch (type) {
                case JSON:
                    currentJsonCacheSize += f.length();
                    break;
                case Web:
                    currentWebCacheSize += f.length();
                    break;
                case Image:
                    currentImageCacheSize += f.length();
                    break;
            }

            filelist.add(f.getName());
        }

        return filelist;
    }

    private void cleanOldCacheEntries() {
        // Delete all old files
        File cache = mContext.getCacheDir();
        for (String filename : cache.list()) {
            File file = new File(cache, filename);
            if (!file.isDirectory()) {
                if (!file.delete()) {
                    Logger.w("Could not delete deprecated cache file: " + filename);
                }
            }
        }
    }

    public synchronized void setCacheSize(Integer jsonCacheSize, Integer webCacheSize, Integer imageCacheSize) {
        // sizes are given in megabytes
        if (jsonCacheSize != null) {
            // Converts megabytes to bytes, e.g. 10 becomes 10485760; a null argument leaves that
            // limit unchanged.
            this.jsonCacheSize = jsonCacheSize * 1024 * 1024;
        }

        if (webCacheSize != null) {
            this.webCacheSize = webCacheSize * 1024 * 1024;
        }

        if (imageCacheSize != null) {
            this.imageCacheSize = imageCacheSize * 1024 * 1024;
        }
    }

    public NetworkCacheEntry getData(String url, Type type) {
        return getData(url, type, false);
    }

    /**
     * A hit is decided by the in-memory file list only; getCacheFile can still return null, and
     * noInvalid true makes entries marked invalid count as misses.
     */
    public NetworkCacheEntry getData(String url, Type type, boolean noInvalid) {
        // get from disk cache
        if (containsKey(url, type)) {
            Logger.d("Cache hit: " + url);
            return getCacheFile(url, type, noInvalid);
        } else {
            Logger.d("Cache miss: " + url);

            return null;
        }
    }

    void putToCache(NetworkCacheEntry data, Type type) {
        // Entries failing either check are dropped without touching disk or counters.
        if (!data.isValid() || !data.isUsable()) {
            Logger.w("data is invalid for disk cache: " + data.getUrl());
            return;
        }

        data.setType(type.name());
        // Compared against the limits and added to the type's counter.
        int size = data.getSize();

        int maxCacheSize = -1;
        int currentDiskCacheSize = 0;
        List<String> files = null;
        switch (type) {
            case JSON:
                maxCacheSize = jsonCacheSize;
                files = jsonCacheFiles;
                currentDiskCacheSize = currentJsonCacheSize;
                break;
            case Web:
                maxCacheSize = webCacheSize;
                files = webCacheFiles;
                currentDiskCacheSize = currentWebCacheSize;
                break;
            case Image:
                maxCacheSize = imageCacheSize;
                files = imageCacheFiles;
                currentDiskCacheSize = currentImageCacheSize;
                break;
        }

        // make sure the file size is below 32 MB and the entry is not too large for the cache size
        if (size > maxCacheFileSize || (maxCacheSize >= 0 && size > maxCacheSize)) {
            Logger.w("data is too large for disk cache");
        } else {
            String fileName = SystemHelper.getSafeUrl(data.getUrl()) + ".cache";
            // An existing entry for the same URL is removed first so its bytes no longer count
            // against the room check.
            if (files != null && files.contains(fileName)) {
                // replace the existing entry
                deleteFile(fileName, type);
                // deleteFile updates the field directly, so the local copy must be reloaded.
                currentDiskCacheSize = getCurrentCacheSize(type);
            }

            // make room for the entry
            while (maxCacheSize > 0 && currentDiskCacheSize + size > maxCacheSize
                    && files != null && !files.isEmpty()) {
                // delete oldest entries until there is enough room
                removeOldestEntryFromDiskCache(type);
                // Reloaded for the same reason as above, otherwise the loop would never end.
                currentDiskCacheSize = getCurrentCacheSize(type);
            }

            // store the file
            data.saveIndexToDisk(mContext);
            data.saveToDisk(mContext);
            currentDiskCacheSize += size;

            if (files != null) {
                // Appended at the tail so the new entry is the last to be evicted.
                files.add(SystemHelper.getSafeUrl(data.getUrl()) + ".cache");
            }
        }

        // Also runs when the entry was refused as too large; the URL is then recorded without a
        // file, and invalidateType drops it because containsKey fails.
        switch (type) {
            case JSON:
                currentJsonCacheSize = currentDiskCacheSize;
                jsonUrls.add(data.getUrl());
                break;
            case Web:
                currentWebCacheSize = currentDiskCacheSize;
                webUrls.add(data.getUrl());
                break;
            case Image:
                currentImageCacheSize = currentDiskCacheSize;
                imageUrls.add(data.getUrl());
                break;
        }
    }

    /**
     * Lets putToCache reread counters that deleteFile changed behind its local copy; default only
     * satisfies the compiler.
     */
    private int getCurrentCacheSize(Type type) {
        switch (type) {
            case JSON:
                return currentJsonCacheSize;
            case Web:
                return currentWebCacheSize;
            case Image:
                return currentImageCacheSize;
            default:
                return 0;
        }
    }

    /**
     * Uses the given context's cache directory rather than mContext's.
     */
    public void clear(Context ctx, Type type) {
        Logger.d("Clear disk cache");

        File folder = new File(ctx.getCacheDir(), type.name());

        SystemHelper.deleteFolderContents(folder);
        // Resets the in-memory view so later lookups agree with the emptied folder.
        forget(type);
    }

    /**
     * Empties the file list, the url set and the size counter of a type whose files are deleted.
     */
    private void forget(Type type) {
        switch (type) {
            case JSON:
                currentJsonCacheSize = 0;
                jsonCacheFiles.clear();
                jsonUrls.clear();
                break;
            case Web:
                currentWebCacheSize = 0;
                webCacheFiles.clear();
                webUrls.clear();
                break;
            case Image:
                currentImageCacheSize = 0;
                imageCacheFiles.clear();
                imageUrls.clear();
                break;
        }
    }

    /**
     * Maps the URL to its file name the same way putToCache does, then does a linear search of the
     * type's list.
     */
    private boolean containsKey(String url, Type type) {
        boolean contained = false;
        String filename = SystemHelper.getSafeUrl(url) + ".cache";
        switch (type) {
            case JSON:
                contained = jsonCacheFiles != null && jsonCacheFiles.contains(filename);
                break;
            case Web:
                contained = webCacheFiles != null && webCacheFiles.contains(filename);
                break;
            case Image:
                contained = imageCacheFiles != null && imageCacheFiles.contains(filename);
                break;
        }

        return contained;

    }

    /**
     * With noInvalid false an entry marked invalid is still loaded and returned; only an unusable
     * payload causes deletion.
     */
    private synchronized NetworkCacheEntry getCacheFile(String urlString, Type type, boolean noInvalid) {
        NetworkCacheEntry entry;

        // Reads only the index; the payload is loaded once the index is accepted.
        entry = NetworkCacheEntry.fromIndex(mContext, urlString, type.name());
        if (entry != null) {
            if (!noInvalid || entry.isValid()) {
                // The index is accepted, now load the data.
                entry.loadFromDisk(mContext);
                if (entry.isUsable()) {
                    return entry;
                }

                // Entry is not usable, remove it from the disk.
                deleteFile(SystemHelper.getSafeUrl(entry.getUrl()) + ".cache", type);
            }
        }

        return null;
    }

    /**
     * Synchronized on the cache object, as getCacheFile is.
     */
    private synchronized void removeOldestEntryFromDiskCache(Type type) {

        LinkedList<String> files = null;
        switch (type) {
            case JSON:
                files = jsonCacheFiles;
                break;
            case Web:
                files = webCacheFiles;
                break;
            case Image:
                files = imageCacheFiles;
                break;
        }

        if (files == null || files.size() <= 0) {
            return;
        }

        // delete the oldest file from the cache and remove it from the files list
        String filename = files.removeFirst();
        // Also lowers the size counter by the file's length.
        deleteFile(filename, type);
    }

    private void deleteFile(String filename, Type type) {
        try {
            // delete file
            File contentFile = SystemHelper.getCacheFile(mContext, filename, type.name());
            switch (type) {
                case JSON:
                    currentJsonCacheSize -= contentFile.length();
                    jsonCacheFiles.remove(filename);
                    break;
                case Web:
                    currentWebCacheSize -= contentFile.length();
                    webCacheFiles.remove(filename);
                    break;
                case Image:
                    currentImageCacheSize -= contentFile.length();
                    imageCacheFiles.remove(filename);
                    break;
            }

            if (!contentFile.delete()) {
                Logger.w("content file was probably not deleted.");
            }

            // The paired index shares the base name, e.g. "abc.cache" and "abc.index".
            File indexFile = SystemHelper.getCacheFile(mContext, filename.replace(".cache", ".index"), type.name());
            if (!indexFile.delete()) {
                Logger.w("index file was probably not deleted.");
            }


            Logger.d("Deleted " + filename + " from disk cache.");
        } catch (Exception ex) {
            Logger.w("Error while deleting cache file");
        }
    }

    private void invalidateType(Context ctx, Set<String> urls, List<String> predicates, Type type, boolean delete)
    {
        // Removals are collected and applied after the loop instead of changing the set while
        // iterating it.
        List<String> toDelete = new ArrayList<>();

        for (String url : urls) {
            // URLs whose file is no longer listed are dropped from the set.
            if(!containsKey(url, type))
            {
                // No longer cached but not deleted from list. Fix this and continue with next entry.
                toDelete.add(url);
                continue;
            }

            for (String predicate : predicates) {

                // String.matches needs the whole URL to match the regex, not just a part of it.
                if (url.matches(predicate)) {
                    NetworkCacheEntry entry;
                    entry = NetworkCacheEntry.fromIndex(ctx, url, type.name());
                    if (entry != null) {
                        // Marking the entry invalid and rewriting only its index keeps the data on
                        // disk unless delete is set; getData with noInvalid true then skips it.
                        entry.invalidate();
                        entry.saveIndexToDisk(ctx);

                        if (delete) {
                            deleteFile(SystemHelper.getSafeUrl(url) + ".cache", type);
                            for (OnDeleteListener onDeleteListener : onDeleteListeners)
                                onDeleteListener.onDelete(url);
                            toDelete.add(url);
                        }

                        // Stops at the first matching predicate with a readable index; if the
                        // index is missing, later predicates are still tried.
                        break;
                    }
                }

            }

        }

        for (String url : toDelete) {
            urls.remove(url);
        }
    }

    public void invalidate(Context ctx, List<String> predicates, String type, boolean delete)
    {
        // Maps type strings: "node" to JSON, "web" and "image" to their types, "all" to every
        // type; any other string changes nothing.
        boolean all = "all".equals(type);

        if(all || "node".equals(type))
        {
            invalidateType(ctx, jsonUrls, predicates, Type.JSON, delete);
        }

        if(all || "web".equals(type))
        {
            invalidateType(ctx, webUrls, predicates, Type.Web, delete);
        }

        if(all || "image".equals(type))
        {
            invalidateType(ctx, imageUrls, predicates, Type.Image, delete);
        }
    }
    
    /**
     * Deletes every file in each type folder, both ".cache" and ".index", and forgets them.
     */
    public void clear()
    {
        // Walks the same per-type folders that readFileList created.
        File cache = mContext.getCacheDir();

        for(Type type : Type.values())
        {
            String typeS = type.name();
            File cacheDir = new File(cache, typeS);

            if(cacheDir.exists()) {
                // Removes both ".cache" and ".index" files, since every name in the folder is
                // deleted.
                for (String s : cacheDir.list()) {
                    SystemHelper.getCacheFile(mContext, s, typeS).delete();
                }
            }
            // Runs even when the folder does not exist, so the in-memory state is always reset.
            forget(type);
        }
    }

    /**
     * Listeners are held in a HashSet, so registering the same instance twice keeps one entry.
     */
    public void registerOnDeleteListener(OnDeleteListener onDeleteListener)
    {
        onDeleteListeners.add(onDeleteListener);
    }

    public void removeOnDeleteListener(OnDeleteListener onDeleteListener)
    {
        onDeleteListeners.remove(onDeleteListener);
    }

    /**
     * Receives the original URL, not the file name, of each entry invalidate deletes.
     */
    public interface OnDeleteListener
    {
        public void onDelete(String url);
    }
}

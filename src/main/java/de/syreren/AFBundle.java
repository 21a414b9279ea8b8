/*
 * Serves files bundled in the app's assets in place of network responses, looked up by URL. On
 * first use, init reads bundle/index.json once and parses each entry under preload.files. It puts
 * each entry either in the regular index or in the offline-only index. contains and get pick one
 * of the two maps by the first flag. get reads the mapped asset file in full and wraps it with its
 * URL, encoding and MIME type in a NetworkCacheEntry; it returns null when the URL is not indexed
 * or the read fails. The indexes are static, so all callers in the process share them.
 */
package de.syreren;

import android.content.Context;

import com.orhanobut.logger.Logger;

import de.syreren.net.NetworkCacheEntry;
import de.syreren.utils.SystemHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asset bundle serving files from the 'bundle' directory in the /assets folder.
 * Files must be listed in the '/assets/bundle/index.json' file.
 */
public class AFBundle {

    private AFBundle() {}

    /**
     * Set once init has run, even when the index file is missing or fails to parse, so a bad index
     * is not read again in this process.
     */
    private static boolean init = false;
    /**
     * Keys are request URLs, rewritten by prepareUrl when the entry asks for added parameters;
     * consulted when first is true.
     */
    private static HashMap<String, AFBundleDescription> bundleIndex = new HashMap<String, AFBundleDescription>();
    /**
     * Entries marked offlineOnly, consulted only when first is false; a URL in one map is not
     * found through the other.
     */
    private static HashMap<String, AFBundleDescription> offlineOnlyIndex = new HashMap<String, AFBundleDescription>();

    public static boolean contains(Context ctx, SystemHelper systemHelper, String url, boolean first) {
        init(ctx, systemHelper);
        if (first) {
            return bundleIndex.containsKey(url);
        }
        return offlineOnlyIndex.containsKey(url);
    }

    /**
     * The url must match an index key exactly. Null covers an unknown URL, an unreadable asset and
     * any exception.
     */
    public static NetworkCacheEntry get(Context ctx, SystemHelper systemHelper, String url, boolean first) {
        init(ctx, systemHelper);
        if (first) {
            if (bundleIndex.containsKey(url)) {
                try {
                    AFBundleDescription desc = bundleIndex.get(url);
                    byte[] data = readAssetFile(ctx, desc.filename);
                    if (data != null) {
                        Logger.d("Bundle hit: " + url);
                        return new NetworkCacheEntry(url, data, desc.encoding, desc.mime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (offlineOnlyIndex.containsKey(url)) {
                try {
                    AFBundleDescription desc = offlineOnlyIndex.get(url);
                    byte[] data = readAssetFile(ctx, desc.filename);
                    if (data != null) {
                        Logger.d("Bundle hit: " + url);
                        return new NetworkCacheEntry(url, data, desc.encoding, desc.mime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Lists only the names directly inside the bundle directory, so filename must be a plain name
     * rather than a subpath; an IOException gives false.
     */
    private static boolean assetFileExists(Context context, String filename) {
        boolean result = false;
        try {
            String[] list = context.getAssets().list("bundle");
            for (String item : list) {
                if (item.equals(filename)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }

    /**
     * Reads the stream in 16 KB chunks until read returns -1. Any exception yields null, and the
     * stream is closed in finally either way.
     */
    private static byte[] readAssetFile(Context context, String filename) {
        InputStream is = null;
        try {
            is = context.getAssets().open("bundle/" + filename);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[16384];
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so that two concurrent first calls cannot both parse the index into the shared
     * maps; contains and get call it before touching the maps.
     */
    private static synchronized void init(Context ctx, SystemHelper systemHelper) {
        if (!init) {
            if (assetFileExists(ctx, "index.json")) {
                byte[] data = readAssetFile(ctx, "index.json");
                // A missing or empty index leaves both maps empty, so every lookup misses.
                if (data != null && data.length > 0) {
                    // parse the asset description file
                    String json = "";
                    try {
                        // If UTF-8 decoding fails, json stays empty, and the JSONObject
                        // constructor then throws into the catch below.
                        json = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        // A missing "preload" or "files" key, or a malformed entry, throws and
                        // ends the loop; entries added before it stay indexed.
                        JSONObject object = new JSONObject(json);
                        JSONObject preload = object.getJSONObject("preload");
                        JSONArray files = preload.getJSONArray("files");
                        for (int i = 0; i < files.length(); i++) {
                            AFBundleDescription desc = new AFBundleDescription();
                            JSONObject item = files.getJSONObject(i);
                            desc.filename = item.getString("file");
                            desc.url = item.getString("url");
                            // mime and encoding default to empty strings when absent.
                            desc.mime = item.has("mime") ? item.getString("mime") : "";
                            desc.encoding = item.has("encoding") ? item.getString("encoding") : "";
                            String url = desc.url;
                            // With addParams true, the key becomes prepareUrl's rewritten URL, so
                            // lookups must use that same rewritten form, while desc.url keeps the
                            // raw value.
                            if (item.has("addParams") && item.getBoolean("addParams")) {
                                url = systemHelper.prepareUrl(ctx, url);
                            }
                            if (item.has("offlineOnly") && item.getBoolean("offlineOnly")) {
                                offlineOnlyIndex.put(url, desc);
                            } else {
                                // A duplicate URL replaces the earlier entry with the later one.
                                bundleIndex.put(url, desc);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            init = true;
        }
    }
}

/*
 * Answers a WebView resource request from the Web-type disk cache or a first-pass bundle lookup,
 * then a blocking network fetch, then a second bundle lookup. Network results are cached only for
 * whitelisted URLs, and the first content found is wrapped in a WebResourceResponse.
 */
package de.syreren.net;

import android.content.Context;
import android.os.Build;
import android.webkit.WebResourceResponse;

import com.orhanobut.logger.Logger;

import de.syreren.AFBundle;
import de.syreren.utils.SystemHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WebManager {

    private final Context context;
    private final NetworkManager networkManager;
    private final SystemHelper systemHelper;
    private final DiskCache diskCache;

    public WebManager(
            Context context
            ,SystemHelper systemHelper
            ,NetworkManager networkManager
            ,DiskCache diskCache
    ) {
        this.context = context;
        this.networkManager = networkManager;
        this.systemHelper = systemHelper;
        this.diskCache = diskCache;
    }

    /**
     * Blocks the calling thread. Unlike NodeManager, options.url is used as given, without
     * prepareUrl. Returns null when no source yields an entry with content.
     */
    public WebResourceResponse getData(NetworkOptions options) {

        NetworkCacheEntry nce = null;

        if(!options.ignoreCache) {
            nce = this.diskCache.getData(options.url, DiskCache.Type.Web);
            if(nce == null) {
                if(AFBundle.contains(this.context, systemHelper, options.url, true)) {
                    nce = AFBundle.get(this.context, systemHelper, options.url, true);
                }
            }
            if(nce != null) {
                Logger.d("Web content from cache");
            }
        }

        if(nce == null) {
            nce = this.networkManager.getDataSynchronous(options);
            // Only whitelisted URLs are written to the Web cache; other network responses are
            // served once and not stored.
            if(SystemHelper.urlInWhiteList(options.url)) {
                if(nce != null) {
                    this.diskCache.putToCache(nce, DiskCache.Type.Web);
                }
            }
        }

        if(nce == null) {
            // Last resort after cache and network fail: the bundle lookup with first set to false.
            if(AFBundle.contains(this.context, systemHelper, options.url, false)) {
                nce = AFBundle.get(this.context, systemHelper, options.url, false);
            }
        }

        if(nce != null) {
            byte[] data = nce.getContent();
            if(data != null) {
                InputStream inputStream = new ByteArrayInputStream(data);
                WebResourceResponse webResourceResponse = new WebResourceResponse(
                        nce.getMime(),
                        nce.getEncoding(),
                        inputStream
                );
                // Status code and response headers can only be set from API 21; on older devices
                // only mime type, encoding and body are passed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Reports 200 OK whether the bytes came from cache, network or bundle.
                    webResourceResponse.setStatusCodeAndReasonPhrase(200, "OK");

                    Map<String, String> header = nce.getHeaders();
                    if (header == null) {
                        header = new HashMap<>();
                    }
                    // Lets pages from any origin read this response.
                    header.put("Access-Control-Allow-Origin", "*");
                    webResourceResponse.setResponseHeaders(header);
                }
                return webResourceResponse;
            }
        }
        return null;
    }
}

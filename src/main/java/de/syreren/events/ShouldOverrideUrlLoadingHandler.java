package de.syreren.events;

import android.webkit.WebView;

/**
 * Asked by AFExtendedWebView for every URL a page wants to open. Returning true means the URL was
 * handled, so the web view does not load it.
 */
public interface ShouldOverrideUrlLoadingHandler {

    boolean shouldOverrideUrlLoading(WebView view, String url);
}

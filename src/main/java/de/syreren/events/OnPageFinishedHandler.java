package de.syreren.events;

import android.webkit.WebView;

/**
 * Told by AFExtendedWebView when a page has finished loading.
 */
public interface OnPageFinishedHandler {

    void onPageFinished(WebView view, String urlString);
}

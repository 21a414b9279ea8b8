/*
 * Shows web content's fullscreen views, such as video, by handing them to the owning AFWebView,
 * and removes them again on request. Both onShowCustomView overloads route to one helper that
 * allows a single custom view at a time. A request made while one is showing is answered with an
 * immediate hidden callback.
 */
package de.syreren.views;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.orhanobut.logger.Logger;

class AFWebChromeClient extends WebChromeClient {
    private Object mCustomView;
    private CustomViewCallback mCustomViewCallback;
    private AFWebView mWebView;

    AFWebChromeClient(AFWebView view) {
        mWebView = view;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        Logger.d("onShowCustomView");
        showCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        // Removes the fullscreen view and notifies its callback. Clearing mCustomView lets the
        // next show request succeed; a missing callback is ignored.
        super.onHideCustomView();
        mWebView.removeFullscreenView();
        try {
            mCustomViewCallback.onCustomViewHidden();
        } catch (final NullPointerException e) {}
        mCustomView = null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        Logger.w("onShowCustomView");
        showCustomView(view, callback);
    }

    /**
     * Stretches the view to fill its parent on a black background before passing it to the web
     * view.
     */
    private void showCustomView(View view, CustomViewCallback callback) {
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        FrameLayout.LayoutParams fullscreenLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(fullscreenLayoutParams);
        view.setBackgroundColor(Color.BLACK);
        mWebView.setFullscreenView(view);
    }
}

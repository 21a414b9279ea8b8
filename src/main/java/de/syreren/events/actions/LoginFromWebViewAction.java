/*
 * Logs in from a web view by calling SessionManager.extractCookies on a background thread, then
 * fires onSuccess or onFailure. The JSON parameter supplies onFailure, onSuccess, cookieUrl and a
 * sessionId object whose "name" is used; any of these may be missing. The base URL is the node's
 * content for webViewFromUrl nodes and otherwise comes from the node's extras. Without an
 * AFWebView callback or a parameter, nothing happens.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFViewType;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.SessionManager;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;
import de.syreren.views.AFWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFromWebViewAction implements Action {
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.loginFromWebView, new LoginFromWebViewAction());
    }

    @Override
    public void perform(final EventContext eventContext) throws ActivityNotFoundException {
        NodeTaskHandler callback = eventContext.getCallback();
        if (callback instanceof AFWebView && eventContext.getParameter() != null) {
            final AFWebView webview = (AFWebView) callback;
            // A new thread does the work, so perform returns at once, and the result events are
            // fired from that thread rather than the caller's.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Declared before the try so the JSONException handler can fire onFailure. If
                    // parsing fails before it is read, it stays null.
                    String onFailure = null;
                    try {
                        JSONObject params = new JSONObject(eventContext.getParameter());
                        onFailure = SystemHelper.getNullableOfJSON(params, "onFailure", null);
                        String sessionId = null;
                        if (params.has("sessionId")) {
                            // sessionId stays null unless the key exists, in which case the "name"
                            // field of its object is used.
                            sessionId = SystemHelper.getNullableOfJSON(params.getJSONObject("sessionId"), "name", null);
                        }
                        String cookieUrl = SystemHelper.getNullableOfJSON(params, "cookieUrl", null);
                        String onSucccess = SystemHelper.getNullableOfJSON(params, "onSuccess", null);
                        AFNode node = webview.getNode();

                        String baseUrl;
                        // For example, a webViewFromUrl node whose content is a page URL uses that
                        // URL as base, while other web views use the base URL stored in the node's
                        // extras.
                        if(node.getViewType() == AFViewType.webViewFromUrl) {
                            baseUrl = node.getContent();
                        } else {
                            baseUrl = node.getExtras().getWebViewBaseUrl();
                        }

                        // Only one of onSuccess or onFailure fires, depending on the extraction
                        // result. A sessionId that is not an object fires onFailure.
                        if (SessionManager.extractCookies(baseUrl, sessionId, cookieUrl)) {
                            AFEventManager.fireEvent(onSucccess, webview.getActivity(), webview, node, null);
                        } else {
                            AFEventManager.fireEvent(onFailure, webview.getActivity(), webview, node, null);
                        }
                    } catch (JSONException e) {
                        Logger.e(e, "Error during get loginFromWebView params");
                        AFEventManager.fireEvent(onFailure, webview.getActivity(), webview, webview.getNode(), null);
                    }
                }
            }).start();
        }
    }
}

/*
 * Collects selected user settings from shared preferences and posts them as JSON to a server URL.
 * The parameter names the URL and the setting keys. Each value is read as a string, and a value
 * that deserializes to an ArrayList is sent as a JSON array instead. The request runs on a new
 * thread through the backend service's network manager. The server's reply fires either
 * sendUserSettingsSuccess or sendUserSettingsFailure on the original callback and node. Nothing is
 * sent without a BaseActivity context, a URL, at least one setting key and a backend service.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.events.RedirectHandler;
import de.syreren.net.NetworkManager;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendUserSettingsAction implements Action {

    public static void init()
    {
        AFEventHandling.registerAction(AFDefaultAction.sendUserSettings, new SendUserSettingsAction());
    }

    public void perform(final EventContext context) throws ActivityNotFoundException {
        // A null parameter ends the action before any parsing.
        if (context.getParameter() == null) return;
        // Get required URL and settings names from parameter
        String url = null;
        ArrayList<String> settings = new ArrayList<>();

        try {
            // The expected form is an object with url and a settings array of preference keys. Any
            // JSONException while reading it or building the payload ends the action silently.
            JSONObject jo = new JSONObject(context.getParameter());
            if (jo.has("url")) {
                url = jo.getString("url");
            }
            if (jo.has("settings")) {
                JSONArray settingsJa = jo.getJSONArray("settings");
                for (int i = 0; i < settingsJa.length(); i++) {
                    settings.add(settingsJa.getString(i));
                }
            }

            final Context ctx = context.getCtx();

            if (ctx instanceof BaseActivity) {
                final SystemHelper systemHelper = ((BaseActivity) ctx).getSystemHelper();
                // The service is requested before url and settings are checked. The runnable
                // re-runs this whole action with the same context, and a null service skips
                // sending here.
                final BackendService backendService = ((BaseActivity)ctx).getBackendService(new Runnable() {
                    @Override
                    public void run() {
                        perform(context);
                    }
                });

                if (url != null && settings.size() > 0 && backendService != null) {

                    // Build JSON object from given user settings
                    JSONObject result = new JSONObject();
                    for (String settingsKey : settings) {
                        // A preference that was never stored reads as null.
                        String settingsValue = SystemHelper.GetSharedPrefString(ctx, settingsKey, null);
                        boolean appendAsString = true;
                        if (settingsValue != null && settingsValue.length() > 0) {
                            // Only a value that deserializes to an ArrayList is expanded element
                            // by element into a JSON array. Any other value, including one that
                            // does not deserialize, is sent as the raw string.
                            Object listO = SystemHelper.deserializeFromString(settingsValue);
                            if (listO != null && listO instanceof ArrayList) {
                                appendAsString = false;
                                JSONArray innerArray = new JSONArray();
                                for (Object o : ((ArrayList) listO)) {
                                    innerArray.put(o);
                                }
                                result.put(settingsKey, innerArray);
                            }
                        }
                        if (appendAsString) {
                            // org.json removes the key when the value is null, so unset settings
                            // are left out of the payload rather than sent as null.
                            result.put(settingsKey, settingsValue);
                        }
                    }

                    // The URL goes through prepareUrl before sending. The whole settings object
                    // travels as one form field named data holding its JSON text, e.g.
                    // data={"lang":"de"}.
                    final String urlToSend = systemHelper.prepareUrl(ctx, url);
                    final Map<String, String> params = new HashMap<>();
                    params.put("data", result.toString());

                    // Send settings
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            NetworkOptions options = new NetworkOptions(urlToSend, true, params, null, false);
                            backendService.getNetworkManager().getData(options, new NetworkManager.DataCallback() {

                                @Override
                                public void gotData(byte[] data, String encoding, String mime, Date expires, int statusCode) {
                                    try {
                                        // The reply must be UTF-8 JSON whose status equals ok in
                                        // any case, so {"status":"OK"} counts as success. Another
                                        // status, a missing status, or any exception while
                                        // decoding fires the failure event.
                                        String result = new String(data, "UTF-8");
                                        JSONObject json = new JSONObject(result);

                                        if (json.has("status") && json.getString("status").toLowerCase(Locale.ENGLISH).equals("ok")) {
                                            AFEventManager.fireEvent("sendUserSettingsSuccess", ctx, context.getCallback(), context.getNode(), null);
                                        } else {
                                            AFEventManager.fireEvent("sendUserSettingsFailure", ctx, context.getCallback(), context.getNode(), null);
                                        }
                                    } catch (Exception e) {
                                        AFEventManager.fireEvent("sendUserSettingsFailure", ctx, context.getCallback(), context.getNode(), null);
                                    }
                                }

                                @Override
                                public void gotRedirect(String url) {
                                    // A redirect is handed to RedirectHandler and fires neither
                                    // event.
                                    RedirectHandler.redirect(url);
                                }

                            });
                        }
                    }).start();
                }
            }
        } catch (JSONException e) {
            // incorrect parameter -> do nothing
        }
    }
}

/*
 * Shows a title and text to the user. When the app is in the foreground and the context is a
 * BaseActivity, it appears as a toast at the top end of the screen; otherwise it appears as a
 * notification. The action reads optional title and text keys from a JSON parameter, and a
 * parameter that is not JSON is used as the message text. showMessage is also called directly by
 * the location actions.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import de.syreren.Application;
import de.syreren.BaseActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.NotificationHelper;
import de.syreren.utils.context.EventContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowMessageAction implements Action {

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.showMessage, new ShowMessageAction());
    }

    @Override
    public void perform(EventContext eventContext) throws ActivityNotFoundException {
        // A null parameter shows nothing at all.
        if (eventContext.getParameter() == null) return;
        String title = null;
        String message = null;
        try {
            JSONObject json = new JSONObject(eventContext.getParameter());
            // Missing keys stay null, so a JSON object with neither key leads to the early return
            // in the toast branch.
            if (json.has("title")) title = json.getString("title");
            if (json.has("text")) message = json.getString("text");
        } catch (JSONException e) {
            // no json
            message = eventContext.getParameter();
        }
        showMessage(eventContext.getCtx(), title, message);
    }

    public static void showMessage(Context ctx, String title, String message) {
        // A null context is replaced by the application context before the foreground check.
        if (ctx == null) {
            ctx = Application.getContext();
        }
        if (Application.isForeground() && ctx instanceof BaseActivity) {
            final Context finalContext = ctx;
            String result = "";
            // Example: title "Saved" with message "" gives "Saved"; title "Saved" with message
            // "Done" gives "Saved\nDone"; empty or null values for both return without a toast.
            if (message == null || message.length() < 1) {
                if (title != null && title.length() > 0)
                    result = title;
                else
                    return;
            } else if (title != null && title.length() > 0)
                result = title + "\n" + message;
            else result = message;
            final String finalResult = result;
            ((BaseActivity) ctx).runOnUiThread(new Runnable() {
                public void run() {
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(finalContext, finalResult, duration);
                    toast.setGravity(Gravity.TOP | Gravity.END, 0, 0);
                    toast.show();
                }
            });
        } else
            NotificationHelper.showNotification(ctx, title, message, NotificationHelper.Type.MESSAGE);
    }
}

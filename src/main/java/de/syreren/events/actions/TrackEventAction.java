/*
 * Registers the trackEvent action, which reads category, action, label and value from a JSON
 * parameter and passes them to Application.trackEvent.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.Application;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.context.EventContext;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackEventAction implements Action {
    /**
     * Init action
     */
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.trackEvent, new TrackEventAction());
    }

    /**
     * Perform TrackEvent-action
     *
     * @param ctx The event context object
     * @throws ActivityNotFoundException
     */
    @Override
    public void perform(EventContext ctx) throws ActivityNotFoundException {
        if (ctx.getParameter() == null) return;
        String category = null;
        String action = null;
        String label = null;
        // The value stays -1 when the parameter has no value entry.
        long value = -1L;

        try {
            JSONObject parameters = new JSONObject(ctx.getParameter());
            if (parameters.has("category")) {
                category = parameters.getString("category");
            }
            if (parameters.has("action")) {
                action = parameters.getString("action");
            }
            if (parameters.has("label")) {
                label = parameters.getString("label");
            }
            if (parameters.has("value")) {
                value = parameters.getLong("value");
            }

        } catch (JSONException e) {
            // Fields are read in order, so a failure part-way keeps those already read. If "value"
            // is not a number, the category, action and label read before it are still tracked
            // with value -1.
            e.printStackTrace();
        }

        // An event is sent only when at least one of category, action or label is present; a value
        // on its own is not tracked.
        if (category != null || action != null || label != null) {
            Application.trackEvent(category, action, label, value);
        }
    }
}

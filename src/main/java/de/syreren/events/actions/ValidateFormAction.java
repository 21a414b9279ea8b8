/*
 * Registers the validateForm action. It asks the callback LayeredView to validate its form, then
 * fires either the onSuccess or the onError event named in the JSON parameter, depending on the
 * result. Both events get the same context, callback and node as the action itself.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.context.EventContext;
import de.syreren.views.LayeredView;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateFormAction implements Action {
    /**
     * Init action
     */
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.validateForm, new ValidateFormAction());
    }

    /**
     * Perform validate-form action
     *
     * @param ctx The event context object
     * @throws ActivityNotFoundException
     */
    @Override
    public void perform(EventContext ctx) throws ActivityNotFoundException {
        Context context = ctx.getCtx();
        NodeTaskHandler callback = ctx.getCallback();
        String parameter = ctx.getParameter();

        // Requires a context, a parameter and a LayeredView callback; if any is missing, no
        // validation takes place.
        if (context != null && callback != null && parameter != null && callback instanceof LayeredView) {
            LayeredView layeredView = (LayeredView) callback;
            try {
                // If the parameter is not a JSON object, the constructor throws and validation is
                // skipped entirely.
                JSONObject param = new JSONObject(parameter);
                String onSuccess = null;
                String onError = null;

                // Each handler name is read in its own try block, so a bad onSuccess entry is
                // logged but does not stop onError from being read.
                if (param.has("onSuccess")) {
                    try {
                        onSuccess = param.getString("onSuccess");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (param.has("onError")) {
                    try {
                        onError = param.getString("onError");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Validation runs even when neither handler is given. If the handler for the
                // result is missing, no event is fired.
                boolean valid = layeredView.validateForm();
                if (valid && onSuccess != null) {
                    AFEventManager.fireEvent(onSuccess, context, callback, ctx.getNode(), null);
                } else if (!valid && onError != null) {
                    AFEventManager.fireEvent(onError, context, callback, ctx.getNode(), null);
                }
            } catch (JSONException e1) {
                //Ignore it. There will be no onSuccess or onError.
            }
        }
    }
}

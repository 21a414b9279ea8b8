/*
 * Sets one form field on the view that fired the event, from a JSON parameter holding key and
 * value strings. FormView and LayeredView are handled the same way. Any other callback type, or a
 * parameter missing either field, changes nothing.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.context.EventContext;
import de.syreren.views.FormView;
import de.syreren.views.LayeredView;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFormValueAction implements Action {

    public static void init()
    {
        AFEventHandling.registerAction(AFDefaultAction.setFormValue, new SetFormValueAction());
    }

    public void perform(EventContext context) throws ActivityNotFoundException {
        NodeTaskHandler callback = context.getCallback();

        String parameter = context.getParameter();

        if (callback instanceof FormView) {
            try {
                // Both fields are required. getString throws JSONException for a missing name and
                // the exception is swallowed, so {"key":"a"} sets nothing.
                JSONObject jo = new JSONObject(parameter);
                String key = jo.getString("key");
                String value = jo.getString("value");

                FormView view = (FormView)callback;
                view.setFormValue(key, value);
            } catch (JSONException e) {
                // incorrect parameter -> do nothing
            }
        } else if (callback instanceof LayeredView) {
            try {
                // Same parsing and rule as the FormView branch, with only the receiving view type
                // differing.
                JSONObject jo = new JSONObject(parameter);
                String key = jo.getString("key");
                String value = jo.getString("value");

                LayeredView view = (LayeredView)callback;
                view.setFormValue(key, value);
            } catch (JSONException e) {
                // incorrect parameter -> do nothing
            }
        }
    }
}

/*
 * Subtracts an amount from a numeric user setting that is kept as a string in shared preferences.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

import org.json.JSONException;
import org.json.JSONObject;

public class DecrementUserSetting implements Action {

    /**
     * Registers an instance of this class at AFEventHandling
     */
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.decrementUserSetting, new DecrementUserSetting());
    }

    @Override
    public void perform(EventContext eventContext) throws ActivityNotFoundException {
        String key = eventContext.getParameter();
        // The parameter is either a plain key, which subtracts 1, or JSON like
        // {"key":"visits","value":3}. If parsing fails, the raw parameter stays the key and the
        // amount stays 1.
        int value = 1;
        try {
            JSONObject jo = new JSONObject(key);
            key = jo.getString("key");
            value = jo.getInt("value");
        } catch (JSONException e) {
        }
        String current = SystemHelper.GetSharedPrefString(eventContext.getCtx(), key, "0");
        // A missing setting reads as "0" and a non-numeric one falls back to 0, so decrementing an
        // unset key by 1 stores "-1".
        long valueToIncrease = 0;
        try {
            valueToIncrease = Long.parseLong(current);
        } catch (NumberFormatException nfe) {
        }
        SystemHelper.PutSharedPref(eventContext.getCtx(), key, Long.toString(valueToIncrease - value));
    }
}

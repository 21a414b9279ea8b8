/*
 * Adds an amount to a numeric user setting stored as a string in shared preferences, the
 * counterpart of DecrementUserSetting.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

import org.json.JSONException;
import org.json.JSONObject;

public class IncrementUserSettingAction implements Action{

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.incrementUserSetting, new IncrementUserSettingAction());
    }

	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		String key = eventContext.getParameter();
		// A plain parameter is the key and adds 1, while JSON like {"key":"count","value":5} sets
		// both. If parsing fails, the raw parameter stays the key.
		int value = 1;
		try {
			JSONObject jo = new JSONObject(key);
			key = jo.getString("key");
			value = jo.getInt("value");
		} catch (JSONException e) { }
		Context ctx = eventContext.getCtx();
		String current = SystemHelper.GetSharedPrefString(ctx, key, "0");
	    // Unset or non-numeric values count as 0, so incrementing an unset key by 5 stores "5".
	    long valueToIncrease = 0;
	    try {
	        valueToIncrease = Long.parseLong(current);
	    } catch(NumberFormatException nfe) { }
		SystemHelper.PutSharedPref(ctx, key, Long.toString(value + valueToIncrease));
	}
	
}

/*
 * Adds a value to a list stored in a shared preference, taking a parameter of the form
 * "key=value". The stored list is read as a serialized ArrayList, or else split as a ", "-joined
 * string. It is written back serialized only when the value is new.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

import java.util.ArrayList;
import java.util.Collections;

public class AddUserSettingAction implements Action {

	public static void init() {
		AFEventHandling.registerAction(AFDefaultAction.addUserSetting, new AddUserSettingAction());
	}
	
	@Override
	public void perform(EventContext context) throws ActivityNotFoundException {
		// The split limit of 2 keeps later '=' characters in the value: "tags=a=b" gives key
		// "tags" and value "a=b". A parameter with no '=' stores nothing.
		String[] parts = context.getParameter().split("=", 2);
		if (parts.length == 2) {
			String oldValue = SystemHelper.GetSharedPrefString(context.getCtx(), parts[0], null);
			ArrayList<String> items = new ArrayList<String>();
			if (oldValue != null) {
				Object obj = SystemHelper.deserializeFromString(oldValue);
				if (obj == null || !(obj instanceof ArrayList<?>)) {
					// A plain stored string is converted, so "x, y" becomes [x, y].
					String[] oldItems = oldValue.split(", ");
					Collections.addAll(items, oldItems);
				} else {
					@SuppressWarnings("unchecked")
					ArrayList<Object> instances = (ArrayList<Object>) obj;
					for (Object o : instances) {
						// Elements that are not strings are dropped and so are lost on the next
						// write.
						if (o instanceof String) items.add((String) o);
					}
				}
			}
			// Duplicates are skipped and nothing is written; the check is case-sensitive.
			if (!items.contains(parts[1])) {
				items.add(parts[1]);
				SystemHelper.PutSharedPref(context.getCtx(), parts[0], SystemHelper.serializeToString(items));
			}
		}
	}

}

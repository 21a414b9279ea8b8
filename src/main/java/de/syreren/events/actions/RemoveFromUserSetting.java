package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Removes an entry from a shared prefs list
 */
public class RemoveFromUserSetting implements Action
{
	/**
	 * Registriere Action im {@link AFEventHandling}
	 */
	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.removeFromUserSetting, new RemoveFromUserSetting());
	}

	@SuppressWarnings("unchecked")
	@Override
	public// Parameter ist ein String aus dem Event
	void perform(final EventContext context) throws ActivityNotFoundException
	{
		// Parse parameter
		String keyValue = context.getParameter();
		// The parameter has the form "key=value". Limit 2 keeps any later '=' in the value, so
		// "tags=a=b" removes "a=b" from key "tags". Without an '=' nothing happens.
		String[] split = keyValue.split("=", 2);

		// Get Context
		Context ctx = context.getCtx();
		if (split.length != 2)
		{
			return;
		}

		// Read the old value
		String oldValue = SystemHelper.GetSharedPrefString(ctx, split[0], null);
		ArrayList<String> newValues = new ArrayList<String>();

		if (oldValue != null)
		{
			// Try to deserialise the old Value
			boolean success = false;
			// The stored value is either a serialized ArrayList, whose non-String entries are
			// dropped, or a ", " separated list.
			Object deserialized = SystemHelper.deserializeFromString(oldValue);
			if (deserialized != null && deserialized instanceof ArrayList<?>)
			{
				success = true;
				ArrayList<Object> list = (ArrayList<Object>) deserialized;
				for (Object entry : list)
				{
					if (entry instanceof String)
					{
						newValues.add((String) entry);
					}
				}
			}

			// try to deserialise using commas: foo, bar, foobar
			if (!success)
			{
				String[] stringValues = oldValue.split(", ");
				Collections.addAll(newValues, stringValues);
			}
		}

		// remove the value
		if (newValues.contains(split[1]))
		{
			// Removes only the first matching entry. The list is then always written back
			// serialized, so a comma list gets converted. An absent value writes nothing.
			newValues.remove(split[1]);

			String serialized = SystemHelper.serializeToString(newValues);

			SystemHelper.PutSharedPref(ctx, split[0], serialized);
		}
	}

}

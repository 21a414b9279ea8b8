/*
 * Removes the AFCustomRootUrl entry from shared preferences, so later reads of that key find
 * nothing stored. The event parameter is not used.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

public class ClearCustomRootUrlAction implements Action{

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.clearCustomRootUrl, new ClearCustomRootUrlAction());
    }

	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		SystemHelper.RemoveSharedPref(eventContext.getCtx(), "AFCustomRootUrl");
	}

}

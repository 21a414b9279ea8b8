/*
 * Stores the event parameter as the custom root URL in shared preferences under the
 * AFCustomRootUrl key.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

public class SetCustomRootUrlAction implements Action {

    public static void init()
    {
        AFEventHandling.registerAction(AFDefaultAction.setCustomRootUrl, new SetCustomRootUrlAction());
    }

    public void perform(EventContext context) throws ActivityNotFoundException {
        // The parameter is written as given, with no check on null or URL format.
        SystemHelper.PutSharedPref(context.getCtx(), "AFCustomRootUrl", context.getParameter());
    }
}

/*
 * Turns tracking off for the running app through Application.disableTracking(true) and stores
 * "true" under googleTrackingDisabled in shared preferences. EnableTrackingAction writes the
 * opposite values.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.Application;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

public class DisableTrackingAction implements Action {
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.disableTracking, new DisableTrackingAction());
    }

    @Override
    public void perform(EventContext eventContext) throws ActivityNotFoundException {
        // The flag is stored as the string "true", not as a boolean.
        SystemHelper.PutSharedPref(eventContext.getCtx(), "googleTrackingDisabled", "true");
        Application.disableTracking(true);
    }
}

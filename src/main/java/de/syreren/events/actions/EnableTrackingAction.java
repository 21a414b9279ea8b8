/*
 * Turns tracking back on by storing "false" under googleTrackingDisabled and calling
 * Application.disableTracking(false), reversing both steps of DisableTrackingAction.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.Application;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

public class EnableTrackingAction implements Action {
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.enableTracking, new EnableTrackingAction());
    }

    @Override
    public void perform(EventContext eventContext) throws ActivityNotFoundException {
        // The value is a string, in the same format DisableTrackingAction writes.
        SystemHelper.PutSharedPref(eventContext.getCtx(), "googleTrackingDisabled", "false");
        Application.disableTracking(false);
    }
}

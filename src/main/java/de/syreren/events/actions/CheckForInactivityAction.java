/*
 * Turns a JSON parameter with "timeout" and "event" into an inactivity check on the current
 * NodeActivity, once init has registered the handler.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.JSON;
import de.syreren.NodeActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.context.EventContext;

/**
 * Lets the activity check for inactivity using the given timeout and event.
 *
 */
public class CheckForInactivityAction implements Action{

    /**
     * Registers an instance of this class at AFEventHandling
     */
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.checkForInactivity, new CheckForInactivityAction());
    }

	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		Context ctx = eventContext.getCtx();
		// Only a NodeActivity can check for inactivity; any other context makes the action do
		// nothing.
		if(ctx instanceof NodeActivity) {
			String parameters = eventContext.getParameter();
			
			if(parameters != null) {
				JSON json = new JSON(parameters);
				Integer timeout = json.getInteger("timeout");
				String event = json.getString("event");
				
				// Both lookups must return a value. For example {"timeout":30} without an event
				// skips the call entirely.
				if(timeout != null && event != null) {
					NodeActivity activity = (NodeActivity) ctx;
					activity.checkForInactivity(event, timeout);
				}
			}
		}
	}
	
}

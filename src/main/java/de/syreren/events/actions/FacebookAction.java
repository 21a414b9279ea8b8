/*
 * Starts the activity from the intent that SystemHelper.getOpenFacebookIntent builds for the event
 * parameter.
 */
package de.syreren.events.actions;

import android.content.Context;
import android.content.Intent;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

public class FacebookAction implements Action{

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.facebook, new FacebookAction());
    }

	@Override
	public void perform(EventContext eventContext) {
		Context ctx = eventContext.getCtx();
		Intent i = SystemHelper.getOpenFacebookIntent(ctx, eventContext.getParameter());
		// perform declares no ActivityNotFoundException, but startActivity can still throw it,
		// because it is unchecked.
		ctx.startActivity(i);
	}

}

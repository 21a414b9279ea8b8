/*
 * Registers a handler that opens the phone dialer with a number taken from the event parameter.
 * init must run before AFEventHandling can dispatch the call action.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.context.EventContext;

public class CallAction implements Action {

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.call, new CallAction());
    }

	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		// The parameter is appended as is, so a null parameter gives the text "tel:null".
		String uri = "tel:" + eventContext.getParameter();
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
		eventContext.getCtx().startActivity(intent);
	}

}

/*
 * Passes the event parameter to the login method of the calling FormView; any other callback type
 * makes the action do nothing.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.context.EventContext;
import de.syreren.views.FormView;

public class LoginAction implements Action{

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.login, new LoginAction());
    }

	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		NodeTaskHandler callback = eventContext.getCallback();
		// The form carries out the login itself, using the parameter unchanged.
		if(callback instanceof FormView) {
			FormView form = (FormView) callback;
			form.login(eventContext.getParameter());
		}
	}

}

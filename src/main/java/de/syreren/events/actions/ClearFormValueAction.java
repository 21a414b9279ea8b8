/*
 * Clears the form value named by the event parameter on the view that handled the event, if that
 * view is a FormView or a LayeredView.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.context.EventContext;
import de.syreren.views.FormView;
import de.syreren.views.LayeredView;

public class ClearFormValueAction implements Action{

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.clearFormValue, new ClearFormValueAction());
    }

	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		NodeTaskHandler callback = eventContext.getCallback();
		// Other callback types, and a null callback, are ignored. The parameter goes unchanged to
		// clearFormValue.
		if(callback instanceof FormView) {
			FormView view = (FormView) callback;
			view.clearFormValue(eventContext.getParameter());
		} else if(callback instanceof LayeredView) {
            LayeredView view = (LayeredView) callback;
            view.clearFormValue(eventContext.getParameter());
        }
	}

}

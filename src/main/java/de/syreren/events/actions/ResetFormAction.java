/*
 * Registers an action that resets the data model of the view that triggered the event by calling
 * resetData on it. Callers that are not an AFView are ignored, and the parameter is unused.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.context.EventContext;
import de.syreren.views.AFView;

/**
 * Setzt Datenmodell einer View zurueck
 */
public class ResetFormAction implements Action
{
	/**
	 * Registriere Action im {@link AFEventHandling}
	 */
	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.resetForm, new ResetFormAction());
	}
	
	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException
    {
		 NodeTaskHandler callback = context.getCallback();
		 if(callback instanceof AFView)
		 {
			 AFView view=(AFView)callback;
			 view.resetData();
		 }
    }

}

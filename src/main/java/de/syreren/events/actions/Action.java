/*
 * Contract each registered action implements, run with an EventContext.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.utils.context.EventContext;

public interface Action {
	void perform(EventContext context) throws ActivityNotFoundException;
}

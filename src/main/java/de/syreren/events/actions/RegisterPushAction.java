/*
 * Registers an action that starts push registration by passing the current activity to
 * Application.initializePush. Contexts that are not a BaseActivity are ignored, and the parameter
 * is unused.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.Application;
import de.syreren.BaseActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.context.EventContext;

/**
 * Action um Push fuer die aktuelle Activity zu registrieren
 */
public class RegisterPushAction implements Action
{

	/**
	 * Registriere Action im {@link AFEventHandling}
	 */
	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.registerPush, new RegisterPushAction());
	}

	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException
	{
		Context ctx = context.getCtx();
		// The type check is needed because initializePush takes a BaseActivity, not a plain
		// Context.
		if (ctx instanceof BaseActivity)
		{
			Application.initializePush((BaseActivity) ctx);
		}
	}

}

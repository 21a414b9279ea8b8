/*
 * Registers an action that switches a PageView to another page, chosen by the integer in the event
 * parameter. The event source must be an AFView whose AF parent is a PageView; otherwise nothing
 * happens.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.context.EventContext;
import de.syreren.views.AFView;
import de.syreren.views.PageView;

/**
 * PageViewNavigateAction stellt eine AFEvent-Action zur Verfuegung, mit
 * denen Views im Element {@link PageView} angesprungen werden koennen
 */
public class PageViewNavigateAction implements Action
{

	/**
	 * Registriere Action im {@link AFEventHandling}
	 */
	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.pageViewNavigate, new PageViewNavigateAction());
	}

	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException
	{
		try
		{
			NodeTaskHandler callback = context.getCallback();
			
			if (callback instanceof AFView)
			{
				AFView view = (AFView) callback;
				AFView parent = view.getAFParent();

				if (parent instanceof PageView)
				{
					PageView pageView = (PageView) parent;

					// A null or non-numeric parameter throws NumberFormatException. The
					// surrounding catch swallows it, so navigation is skipped.
					int id = Integer.parseInt(context.getParameter());
					pageView.nagivate(id);
				}
			}

		}
		catch (NumberFormatException e)
		{
		}
	}

}

/*
 * Registers an action that reloads content at a depth given by the integer parameter. Level 0
 * refreshes the calling AFView directly. Other levels are first offered to that view's ViewStack,
 * and what remains walks the ActivityMap parent chain to mark one activity for reload. Positive
 * values count up from the current activity, and negative values count down from the root.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.NodeActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.ActivityMap;
import de.syreren.utils.context.EventContext;
import de.syreren.views.AFView;
import de.syreren.views.ViewStack;

import java.util.ArrayList;

/**
 * Mit Hilfe der ReloadNode Action kann ein Element neu geladen werden.
 */
public class ReloadNodeAction implements Action
{

	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.reloadNode, new ReloadNodeAction());
	}

	/**
	 * Der Parameter gibt die Ebene an, die neu geladen werden soll.
	 */
	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException
	{
		Context ctx = context.getCtx();
		if (ctx instanceof BaseActivity)
		{
			final BaseActivity activity = (BaseActivity) ctx;
			
			BackendService backendService = activity.getBackendService(new Runnable()
			{
				@Override
				public void run()
				{
					perform(context);
				}
			});
			
			if( backendService==null )
			{
				return;
			}

			// A missing or non-numeric parameter leaves layer at 0.
			int layer = 0;
			try
			{
				layer = Integer.parseInt(context.getParameter());
			}
			catch (NumberFormatException e)
			{
				// Kein Parameter
			}
			
			NodeTaskHandler callback = context.getCallback();
			if (callback instanceof AFView)
			{
				AFView view = (AFView) callback;
				
				// Layer 0 = aktuelles View neu laden
				if (layer == 0)
				{
					view.startRefresh();
					return;
				}
				
				ViewStack stack = view.getViewStack();
				if (stack != null)
				{
					// The stack's return value replaces layer. A result below 1 ends the call, so
					// only a positive remainder reaches the activity chain.
					layer = stack.reloadNode(layer);
				}

				// Refresh nur im ViewStack
				if (layer < 1)
				{
					return;
				}

				// Views im Menue zaehlen eine Ebene weniger
				if (view.isInMenu() && layer > 0)
				{
					layer--;
				}
			}
			
			int activityId = activity.getActivityId();
			ActivityMap activityMap = backendService.getActivityMap();
			
			if (layer > 0)
			{
				// Zur entsprechenden Eltern-Activity wandern
				while (layer > 0 && activityId >= 0)
				{
					activityId = activityMap.getParent(activityId);
					layer--;
				}

				// Reload setzen
				activityMap.setReload(activityId, true);
			}
			
			else if (layer < 0)
			{
				// Alle id's ermitteln
				ArrayList<Integer> identifyers = new ArrayList<Integer>();
				// Collects the chain from the current activity up to the root, so index 0 is the
				// current activity and the last entry is the topmost ancestor.
				while (activityId >= 0)
				{
					identifyers.add(activityId);
					activityId = activityMap.getParent(activityId);
				}

				// Setze reload des entsprechenden Eintrages
				int dir = -layer;
				if (dir <= identifyers.size())
				{
					// size + layer counts from the end. For the chain [7,4,1], layer -1 gives
					// index 2 and marks 1, while layer -3 marks 7. Values below -size are ignored.
					activityMap.setReload(identifyers.get(identifyers.size() + layer), true);
				}
			}
			
			else
			{
				if (activity instanceof NodeActivity)
				{
					final NodeActivity na = (NodeActivity) activity;
					
					// runOnUiThread makes reload run on the UI thread, whatever thread perform was
					// called on.
					na.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							na.reload();
						}
					});
				}

			}
			
		}
	}
}

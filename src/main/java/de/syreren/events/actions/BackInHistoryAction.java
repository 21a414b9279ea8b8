/*
 * Steps back through activity history by marking activities in the ActivityMap to be popped, then
 * triggering the activity's back press on the UI thread. The parameter gives the number of levels:
 * a positive n marks the current activity and its ancestors level by level, and a negative n
 * counts from the root of the chain. A BaseActivity context and a BackendService are required; the
 * runnable passed to getBackendService reruns perform.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.ActivityMap;
import de.syreren.utils.context.EventContext;
import de.syreren.views.AFView;

import java.util.ArrayList;

public class BackInHistoryAction implements Action {

	public static void init() {
		AFEventHandling.registerAction(AFDefaultAction.backInHistory, new BackInHistoryAction());
	}
	
	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException {
		Context ctx = context.getCtx();
		if (ctx instanceof BaseActivity) {
			final BaseActivity activity = (BaseActivity) ctx;
			BackendService backendService = activity.getBackendService(new Runnable() {
				
				@Override
				public void run() {
					perform(context);
				}
			});
			if (backendService != null) {
				// A missing or non-numeric parameter falls back to 0, which marks nothing and
				// leaves a single back press.
				int parent = 0;
				try {
					parent = Integer.parseInt(context.getParameter());
				} catch (NumberFormatException e) {
					// do nothing
				}
				
				NodeTaskHandler callback = context.getCallback();
				if (callback instanceof AFView) {
					AFView view = (AFView) callback;
					if (view.isInMenu()) {
						view.closeMenu();
						// Closing an open menu counts as one level, so a parameter of 1 with the
						// menu open only closes the menu before the back press.
						if (parent > 0) parent--;
					}
				}
				
				int current = activity.getActivityId();
				ActivityMap activityMap = backendService.getActivityMap();
				if (parent >= 0) {
					// Marks one activity per level, starting with the current one, and stops at a
					// negative id. A parameter of 2 marks the current activity and its parent.
					while (parent > 0 && current >= 0) {
						parent--;
						activityMap.setPop(current, true);
						current = activityMap.getParent(current);
					}
				} else {
					ArrayList<Integer> allParents = new ArrayList<>();
					// Collects the chain from the current activity up to the root, current first.
					while (current >= 0) {
						allParents.add(current);
						current = activityMap.getParent(current);
					}
					// All but the last 1-parent entries are marked: with 5 in the chain and -2,
					// the first two are marked and the three nearest the root are kept. When
					// size-1+parent is 0 or less, nothing is marked.
					for (int i = 0; i < allParents.size() -1 + parent; i++) {
						activityMap.setPop(allParents.get(i), true);
					}
				}
				
				// The marks are all set before the back press is posted, so the press sees them.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.onBackPressed();
					}
				});
			}
		}
	}

}

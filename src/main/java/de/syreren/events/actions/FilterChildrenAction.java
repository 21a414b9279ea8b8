/*
 * Applies a list of filter strings either to a view or to an activity up the history chain, and
 * navigates back when needed. The JSON parameter holds "filter", a JSON array of strings, and
 * "back", an integer string. With back 0 the current view filters at once. With a positive back,
 * the filter is stored in the ActivityMap for the ancestor that many steps up, and backInHistory
 * is dispatched. With a negative back, the filter goes to an activity counted from the oldest end
 * of the chain.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import com.orhanobut.logger.Logger;

import de.syreren.BackendService;
import de.syreren.NodeActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.ActivityMap;
import de.syreren.utils.context.EventContext;
import de.syreren.views.AFView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterChildrenAction implements Action{

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.filterChildren, new FilterChildrenAction());
    }

	@Override
	public void perform(final EventContext eventContext) throws ActivityNotFoundException {
		Context ctx = eventContext.getCtx();
		NodeTaskHandler callback = eventContext.getCallback();
		
		// This needs a NodeActivity, an AFView callback and a parameter; otherwise the action is
		// ignored.
		if(ctx instanceof NodeActivity && callback instanceof AFView && eventContext.getParameter() != null) {
			try {
				NodeActivity activity = (NodeActivity) ctx;
				// While the service is unavailable this returns null and nothing happens now; the
				// runnable reruns perform with the same event context.
				BackendService backendService = activity.getBackendService(new Runnable() {
					
					@Override
					public void run() {
						perform(eventContext);
					}
				});
				if(backendService != null) {
					AFView view = (AFView) callback;
					// A missing "filter" or "back" key throws JSONException, which drops the whole
					// action and logs the error.
					JSONObject parameter = new JSONObject(eventContext.getParameter());
					String filterJSON = parameter.getString("filter");
					// A malformed filter array is logged and leaves an empty list, so the action
					// still runs with no filter strings.
					String[] filterJSONArray = new String[0];
					try {
						JSONArray array = new JSONArray(filterJSON);
						filterJSONArray = new String[array.length()];
						for(int i = 0;i < array.length();i++) {
							filterJSONArray[i] = array.getString(i);
						}
					} catch (JSONException ex) {
						Logger.e(ex, "Error during get filter params");
					}
					int back = Integer.parseInt(parameter.getString("back"));
					
					// A view inside a menu lowers back by one, so 2 becomes 1, and the root view
					// with its menus hidden becomes the target.
					if(view.isInMenu()) {
						//menu entry, back -1
						if(back > 0) {
							back--;
						}
						//and set to rootView
						view = activity.getRootView();
						view.hideMenus(true);
					}
					
					int activityId = activity.getActivityId();
					ActivityMap activityMap = backendService.getActivityMap();
					
					if(back == 0) {
						view.filter(filterJSONArray);
					} else if(back > 0){
						int depth = back;
						// Walks up at most back parents. For example, back 2 from activity 5 with
						// parent chain 5→3→1 ends at 1. The walk stops early once an id below 0
						// appears.
						while(back > 0 && activityId >= 0) {
							activityId = activityMap.getParent(activityId);
							back--;
						}
						activityMap.setFilter(activityId, filterJSONArray);
						AFEventHandling.handleAction(new EventContext(AFDefaultAction.backInHistory, depth + "", ctx, callback, null, null));
					} else {
						ArrayList<Integer> allActivity = new ArrayList<Integer>();
						while(activityId >= 0) {
							allActivity.add(activityId);
							activityId = activityMap.getParent(activityId);
						}
						//pick the activity from the collected history chain by the negative depth
						if(-back <= allActivity.size()) {
							// The list runs from the current activity to the oldest, so back -1
							// picks the last entry and -2 the one before it. If -back exceeds the
							// list size, no filter is set, but backInHistory still runs.
							activityMap.setFilter(allActivity.get(allActivity.size()+back), filterJSONArray);
						}
						AFEventHandling.handleAction(new EventContext(AFDefaultAction.backInHistory, back + "", ctx, callback, null, null));
					}
				}
			} catch (JSONException e) {
				Logger.e(e, "Error during get filterChildren params");
			}
		}
	}

}

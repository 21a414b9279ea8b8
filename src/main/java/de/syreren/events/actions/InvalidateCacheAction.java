/*
 * Invalidates disk cache entries that match a list of predicates, as requested by a JSON parameter
 * in a BaseActivity. The parameter holds "predicates", an array of strings, plus an optional
 * "delete" flag (default false) and an optional "type" (default "node"). All of these go to
 * DiskCache.invalidate together with the context. Without a BaseActivity or a parameter, nothing
 * happens.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import com.orhanobut.logger.Logger;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.net.DiskCache;
import de.syreren.utils.context.EventContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvalidateCacheAction implements Action{

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.invalidateCache, new InvalidateCacheAction());
    }

	@Override
	public void perform(final EventContext eventContext) throws ActivityNotFoundException {
		Context ctx = eventContext.getCtx();
		
		if(ctx instanceof BaseActivity && eventContext.getParameter() != null) {
			BaseActivity activity = (BaseActivity) ctx;
			// While the service is unavailable this returns null and no invalidation happens now;
			// the runnable calls perform again with the same event context.
			BackendService backendService = activity.getBackendService(new Runnable() {
				
				@Override
				public void run() {
					perform(eventContext);
				}
			});
			if(backendService != null) {
				DiskCache diskCache = backendService.getDiskCache();
				try {
					// A missing "predicates" array, or a non-JSON parameter, skips the
					// invalidation and logs the error.
					JSONObject jo = new JSONObject(eventContext.getParameter());
					JSONArray predicatesArray = jo.getJSONArray("predicates");
					List<String> predicates = new ArrayList<String>(predicatesArray.length());
					for(int i = 0;i < predicatesArray.length();i++) {
						predicates.add(predicatesArray.getString(i));
					}
					// Optional keys are read only when present, so {"predicates":["a"]}
					// invalidates type "node" without deleting.
					boolean delete = false;
					if(jo.has("delete")) {
						delete = jo.getBoolean("delete");
					}
					String typeString = "node";
					if(jo.has("type")) {
						typeString = jo.getString("type");
					}
					diskCache.invalidate(eventContext.getCtx(), predicates, typeString, delete);
				} catch (JSONException e) {
					Logger.e(e, "Error during get invalidateCache params");
				}
			}
		}
	}

}

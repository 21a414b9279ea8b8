/*
 * Empties the JSON, web and image disk caches held by the backend service of the current
 * BaseActivity; other contexts are ignored.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.net.DiskCache;
import de.syreren.utils.context.EventContext;

public class ClearCacheAction implements Action{

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.clearCache, new ClearCacheAction());
    }

	@Override
	public void perform(final EventContext eventContext) throws ActivityNotFoundException {
		Context ctx = eventContext.getCtx();
		if(ctx instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) ctx;
			// When no service is available yet, getBackendService returns null and nothing is
			// cleared now. The runnable calls perform again with the same event context whenever
			// it is run.
			BackendService backendService = activity.getBackendService(new Runnable() {
                @Override
                public void run() {
                    perform(eventContext);
                }
            });
			if(backendService != null) {
				DiskCache diskCache = backendService.getDiskCache();
				// Each of the three cache types is cleared by its own call.
				diskCache.clear(ctx, DiskCache.Type.JSON);
				diskCache.clear(ctx, DiskCache.Type.Web);
				diskCache.clear(ctx, DiskCache.Type.Image);
			}
		}
	}

}

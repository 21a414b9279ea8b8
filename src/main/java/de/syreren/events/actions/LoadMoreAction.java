/*
 * Starts loading more content for the calling view. The callback is told an update begins, then a
 * NodeTask for the parameter runs on the priority thread pool, tagged with loadMore.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.BaseActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTask;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.tasks.PriorityAsyncTask;
import de.syreren.utils.context.EventContext;

public class LoadMoreAction implements Action{

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.loadMore, new LoadMoreAction());
    }

	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		NodeTaskHandler callback = eventContext.getCallback();
		Context ctx = eventContext.getCtx();
		if(ctx instanceof BaseActivity) {
			// onUpdateBegin runs before the task is started, so the view enters its update state
			// before any result can arrive. Outside a BaseActivity, neither step happens.
			callback.onUpdateBegin(false, AFDefaultAction.loadMore);
			new NodeTask(callback, (BaseActivity) ctx, eventContext.getParameter(), AFDefaultAction.loadMore).executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
		}
	}
	
}

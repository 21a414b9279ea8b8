/*
 * Loads one node by URL on the priority thread pool and reports the result to a NodeTaskHandler.
 * doInBackground gets the NodeManager from the activity's BackendService and requests the node.
 * The callback then calls onBeforeUpdateComplete followed by onUpdateComplete, or onUpdateFailed
 * when no node arrives. Redirects go to RedirectHandler, and the constructor used sets the
 * priority that the pool's comparator reads.
 */
package de.syreren.tasks;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.RedirectHandler;
import de.syreren.net.NetworkOptions;
import de.syreren.net.NodeManager;

public class NodeTask extends PriorityAsyncTask
{
	protected static final String TAG = "NodeTask";

	private final NodeTaskHandler mView;
	private final String mUrl;
	private final AFDefaultAction mAction;
	private final boolean mIgnoreCache;
	
	private final BaseActivity activity;
	
	public NodeTask(NodeTaskHandler view,  BaseActivity activity, String url, AFDefaultAction action)
	{
		// An empty or null URL is only logged, and the task is still built; a null node for that
		// URL later triggers no handler call at all.
		if(url == null || url.isEmpty()) Logger.e("Tried to enqueue empty url for download.");
		
		mView = view;
		mUrl = url;
		mAction = action;
		mIgnoreCache = false;
		// This equals PRIORITY_NORMAL, while the ignoreCache constructor uses 15, PRIORITY_HIGH,
		// so forced reloads leave the pool queue first.
		mPriority = 10;
		this.activity=activity;
	}
	
	public NodeTask(NodeTaskHandler view,  BaseActivity activity, String url, AFDefaultAction action, boolean ignoreCache)
	{
		if(url == null || url.isEmpty()) Logger.e("Tried to enqueue empty url for download.");
		
		mView = view;
		mUrl = url;
		mAction = action;
		mIgnoreCache = ignoreCache;
		mPriority = 15;
		this.activity=activity;
	}

	@Override
	protected Integer doInBackground(Void... params) 
	{
		// Without an activity the task ends at once and the handler never hears back.
		if(activity!=null)
		{
			Logger.d("PriorityAsyncTask", "Executing NodeTask on " + Thread.currentThread().getName());

			NetworkOptions options = new NetworkOptions(mUrl);
			options.highPriority = true;
			options.ignoreCache = mIgnoreCache;
			options.useInvalid = false;

			// The runnable re-enters doInBackground with the same params, so when this returns
			// null the fetch can run again once that runnable is invoked.
			BackendService backendService = activity.getBackendService(new Runnable()
			{
				@Override
				public void run()
				{
					doInBackground(params);
				}
			});
			
			if(backendService != null)
			{
				NodeManager nodeManager = backendService.getNodeManager();
				
				nodeManager.getNode(options, new NodeManager.NodeCallback()
				{
					@Override
					public void gotNode(AFNode node)
					{
						// Exceptions thrown by the handler are caught and logged here, so they do
						// not leave gotNode.
						try
						{
							if (node != null)
							{
								mView.onBeforeUpdateComplete(node, mAction);
								mView.onUpdateComplete(node, mAction);
							}
							else if (mUrl != null && mUrl.length() > 0)
							{
								mView.onUpdateFailed(mAction);
							}
			
							Logger.d("Finishing NodeTask on " + Thread.currentThread().getName());
						}
						catch (Exception e)
						{
							Logger.e("Error in NodeTask on " + Thread.currentThread().getName(), e);
						}
					}
					
					@Override
					public void gotRedirect(String url)
					{
						RedirectHandler.redirect(url);
					}
				});
			}
		}
		
		return null;
	}
}

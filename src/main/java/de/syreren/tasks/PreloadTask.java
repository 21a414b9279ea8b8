/*
 * Drains one queue of PreloadItems shared by all PreloadTask instances; the constructor only
 * enqueues. Each running task keeps polling items and passing them to NodeManager.preloadNode. It
 * stops when the queue is empty, when the parallel limit is reached, or when no backend service is
 * available. mRunningTaks counts items between poll and dispatch across all tasks, and the queue
 * and the counter are only touched under mLock.
 */
package de.syreren.tasks;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.events.RedirectHandler;
import de.syreren.net.NetworkOptions;
import de.syreren.net.NodeManager;

import java.util.LinkedList;

public class PreloadTask extends PriorityAsyncTask
{
	private static final LinkedList<PreloadItem> mQueue = new LinkedList<PreloadItem>();
	private static int mRunningTaks = 0;
	private static final Object mLock = new Object();

	private final BaseActivity activity;
	
	public PreloadTask(PreloadItem item, BaseActivity activity)
	{
		mPriority = PRIORITY_WHEN_IDLE;
		this.activity=activity;
		
		synchronized(mLock)
		{
			mQueue.add(item);
		}
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		try
		{
			Logger.d("PriorityAsyncTask", "Executing PreloadTask on " + Thread.currentThread().getName());

			boolean used = false;
			// PreloadTask does not override isCancelled, and the base version returns false, so
			// this loop ends only through its break statements.
			while(!isCancelled()) // Run until this task is cancelled
			{
				PreloadItem item;
				synchronized(mLock)
				{
					// Example: with a limit of 2 and two items in dispatch, a third task ends at
					// once, and its queued item is picked up by a later loop pass.
					if(mRunningTaks >= Application.getMaxParallelPreloadTasks()) break; // Only a certain number of preloads can run in parallel

					if(used)
					{
						Logger.d("RESTART TASK (" + mRunningTaks + ")");
					}
					else
					{
						Logger.d("START TASK (" + mRunningTaks + ")");
					}

					item = mQueue.poll();

					if(item == null) break; // Queue is empty

					mRunningTaks++;
					used = true;
				}

				if(!item.isCancelled())
				{
					final PreloadItem finalItem=item;
					NetworkOptions options = new NetworkOptions(item.getUrl());
					options.ignoreCache = item.getNoCache();
					
					// Without a backend service, the item is put back at the head of the queue for the retry.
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
						
						NodeManager.NodeRequest request = nodeManager.preloadNode(options, new NodeManager.NodeCallback()
						{
							@Override
							public void gotNode(AFNode node)
							{
								if(node != null)
								{
									finalItem.complete(node);
								}
								else
								{
									finalItem.fail();
								}
							}
							
							@Override
							public void gotRedirect(String url)
							{
								RedirectHandler.redirect(url);
							}
						});
						item.setRequest(request); // Attach the request to the item so that it can be cancelled
					}
					else
					{
						synchronized(mLock)
						{
							mQueue.addFirst(finalItem);
							Logger.d("FINISH TASK (" + mRunningTaks + ")");
							mRunningTaks--;
						}
						// Breaking here skips the decrement after the if, so the counter drops
						// exactly once for this item.
						break;
					}
				}
				else
				{
					// A cancelled item leaves the queue and only reports onPreloadCancelled, but
					// it still passes through the counter below.
					item.fireOnCancelledEvent();
				}
				
				synchronized(mLock)
				{
					Logger.d("FINISH TASK (" + mRunningTaks + ")");
					mRunningTaks--;
				}
			}

			Logger.d("PriorityAsyncTask", "Finishing PreloadTask on " + Thread.currentThread().getName());
		}
		catch(Exception e)
		{
			Logger.e("doInBackground", e);
		}

		return null;
	}
}

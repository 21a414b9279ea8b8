/*
 * Runs GCMManager.init on the shared pool at PRIORITY_WHEN_IDLE, so queued node loads go ahead of
 * it. Any exception from init is logged, and the task returns null.
 */
package de.syreren.tasks;

import com.orhanobut.logger.Logger;

import de.syreren.utils.GCMManager;

public class PushRegistrationTask extends PriorityAsyncTask
{
	private GCMManager mGCMManager;

	public PushRegistrationTask(GCMManager gcm)
	{
		mGCMManager = gcm;
		mPriority = PriorityAsyncTask.PRIORITY_WHEN_IDLE;
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		try
		{
			Logger.d("PushRegistrationTask", "Executing NodeTask on " + Thread.currentThread().getName());
			
			mGCMManager.init();

			Logger.d("PushRegistrationTask", "Finishing NodeTask on " + Thread.currentThread().getName());
		}
		catch(Exception e)
		{
			Logger.e("doInBackground", e);
		}

		return null;
	}
}

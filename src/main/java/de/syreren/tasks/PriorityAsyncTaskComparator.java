package de.syreren.tasks;

import java.util.Comparator;

/**
 * Orders the pool queue so that higher priority comes out first. Runnables that are not a
 * PriorityAsyncTask count as PRIORITY_NORMAL, and null sorts first.
 */
class PriorityAsyncTaskComparator implements Comparator<Runnable>
{
	@Override
	public int compare(Runnable run1, Runnable run2)
	{
		int compResult = 0;
		int r1Priority = PriorityAsyncTask.PRIORITY_NORMAL;
		int r2Priority = PriorityAsyncTask.PRIORITY_NORMAL;

		if(run1 != null || run2 != null)
		{
			if(run1 == null)
			{
				compResult = -1;
			}
			else if(run2 == null)
			{
				compResult = 1;
			}
			else
			{
				if(run1 instanceof PriorityAsyncTask) r1Priority = ((PriorityAsyncTask) run1).getPriority();
				if(run2 instanceof PriorityAsyncTask) r2Priority = ((PriorityAsyncTask) run2).getPriority();

				// Example: a forced NodeTask reload (15) against a PreloadTask (0) gives -1, so
				// the reload is dequeued first.
				if(r1Priority > r2Priority)
				{
					compResult = -1;
				}
				else if(r1Priority < r2Priority)
				{
					compResult = 1;
				}
			}
		}

		return compResult;
	}
}

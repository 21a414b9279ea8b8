/*
 * Replaces AsyncTask with plain Runnables. Subclasses implement doInBackground, and execute hands
 * them to a shared thread pool. The pool's work queue is ordered by each task's mPriority through
 * PriorityAsyncTaskComparator.
 */
package de.syreren.tasks;

import android.support.annotation.NonNull;

import com.orhanobut.logger.Logger;

import de.syreren.utils.SystemHelper;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PriorityAsyncTask implements Runnable
{
	protected static final String TAG = "PriorityAsyncTask";

	/**
	 * Core and maximum sizes are equal and the work queue is unbounded, so the pool runs at most
	 * four threads per core. A task waits in the priority queue, and its priority matters, only
	 * while all those threads are busy.
	 */
	private static int CORE_POOL_SIZE = SystemHelper.getNumCores() * 4;
	private static int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE;

	private static final int KEEP_ALIVE = 1;

	private static final ThreadFactory sThreadFactory = new ThreadFactory()
	{
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(@NonNull Runnable r)
		{
			return new Thread(r, "Thread #" + mCount.getAndIncrement());
		}
	};

	private static final PriorityBlockingQueue<Runnable> pPoolWorkQueue = new PriorityBlockingQueue<Runnable>(10 /* Initial capacity */, new PriorityAsyncTaskComparator());

	/**
	 * An {@link Executor} that can be used to execute tasks in parallel.
	 */
	public static Executor PRIORITY_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, pPoolWorkQueue, sThreadFactory);

	static final int PRIORITY_HIGH = 15;
	static final int PRIORITY_NORMAL = 10;
	static final int PRIORITY_WHEN_IDLE = 0;

	int mPriority = PRIORITY_NORMAL;

	int getPriority()
	{
		return mPriority;
	}

	/**
	 * A rejection or other submit error is logged and swallowed, and the task is returned either
	 * way, so the caller cannot tell whether it was scheduled.
	 */
	public final PriorityAsyncTask execute()
	{
		try
		{
			PRIORITY_THREAD_POOL_EXECUTOR.execute(this);
		}
		catch (Exception e)
		{
			Logger.e("Execute failed", e);
		}

		return this;
	}

	public final PriorityAsyncTask executeOnExecutor(Executor exec)
	{
		try
		{
			exec.execute(this);
		}
		catch (Exception e)
		{
			Logger.e("ExecuteOnExecutor failed", e);
		}

		return this;
	}

	protected abstract Integer doInBackground(Void... voids);

	boolean isCancelled()
	{
		return false;
	}

	@Override
	public void run()
	{
		// doInBackground is always called here with no arguments, and its Integer result is
		// discarded.
		doInBackground();
	}
}

package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that wipes the per-task state of its worker thread once a task has run,
 * so that the next task does not inherit the logging context, client or application instance.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		// afterExecute runs on the worker thread that ran the task, even if the task threw. So
		// currentThread is that worker.
		super.afterExecute(r, t);

		Thread thread = Thread.currentThread();
		// A thread that does not implement IWorkerThreadClear is left as it is.
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}

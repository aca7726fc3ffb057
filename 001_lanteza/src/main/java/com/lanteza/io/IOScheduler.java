package com.lanteza.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool of threads that do the file reads a virtual host schedules (read ahead).
 */
public class IOScheduler
{
	private ExecutorService executor = null;

	/**
	 * Only the first call makes the pool; a size below 1 gives one thread.
	 */
	public synchronized void init(int poolSize)
	{
		if (executor == null)
			executor = Executors.newFixedThreadPool(Math.max(1, poolSize));
	}

	/**
	 * Runs request on a thread of the pool; before init or after terminate it runs at once.
	 */
	public void executeRaw(Runnable request)
	{
		ExecutorService exec = null;
		// Only the lookup is locked; the request runs outside the lock, so init and terminate
		// never wait for it.
		synchronized (this)
		{
			exec = executor;
		}
		if (exec == null)
			request.run();
		else
			exec.execute(request);
	}

	/**
	 * shutdown lets queued reads finish; after it, requests run on the caller's thread until init
	 * makes a new pool.
	 */
	public synchronized void terminate()
	{
		if (executor != null)
			executor.shutdown();
		executor = null;
	}
}

/*
 * Wraps a fixed-size ThreadPoolExecutor for a virtual host. init must run first: it builds the
 * executor over an unbounded queue and a factory that makes maximum-priority VHostWorkerThread
 * workers, named from the prefix and a running count. execute and terminate do nothing while there
 * is no executor, and they log failures instead of throwing them.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue workQueue = null;
	private IVHost vHost = null;
	private String threadNamePrefix = FileChunk.split(6, "");
	private int threadCount = 0;
	
	public ThreadPool(IVHost vHost, String threadNamePrefix)
	{
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int poolSize)
	{
		int keepAliveTime = 5000;

		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = null;
				try
				{
					thread = new VHostWorkerThread(r, vHost);
					thread.setPriority(Thread.MAX_PRIORITY);
					// The pre-increment makes numbering start at 1, so prefix P gives P1, P2 and
					// so on. The count is never reset, so a second init continues from the last
					// number.
					thread.setName(threadNamePrefix + "" + (++threadCount));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.split(399, "") + e.toString());
				}
				if(thread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.split(2067, ""));
				return thread;
			}
		}

		SimpleThreadFactory simpleThreadFactory = new SimpleThreadFactory();
		workQueue = new LinkedBlockingQueue();
		// Core and maximum sizes are both poolSize and the queue has no bound, so the pool never
		// grows past poolSize threads. With poolSize 4, a fifth task waits in the queue.
		executor = new ThreadPoolExecutorReinit(
			poolSize,
			poolSize,
			keepAliveTime,
			TimeUnit.MILLISECONDS,
			workQueue);
		
		executor.setThreadFactory(simpleThreadFactory);
	}

	@NoMBean
	public void terminate()
	{
		if(executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.split(12, "") + e.toString());
			}
		}
	}

	@NoMBean
	public void execute(Runnable runnable)
	{
		if(executor != null)
		{
			try
			{
				executor.execute(runnable);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.split(5, "") + e.toString());
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	public int getActiveCount()
	{
		return executor.getActiveCount();
	}

	/**
	 * Neither count getter checks for null, so both throw NullPointerException before init.
	 */
	public int getQueueSize()
	{
		return workQueue.size();
	}
}

/*
 * start launches one daemon thread, named with the index. Each pass of run copies the client list
 * under the object's monitor, calls every client outside the lock with one shared timestamp, then
 * sleeps out the rest of the poll period. halt clears running and interrupts the thread so a sleep
 * ends at once, then waits a bounded time unless called from the worker itself.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread that calls onIdle on each of its idle clients every poll period.
 */
public class IdleWorkerUtil implements Runnable
{
	private int index = 0;
	private int pollFreq = 250;
	private int minimumWaitTime = 10;
	private List<IIdleNotify> clients = new ArrayList<IIdleNotify>();
	private boolean running = false;
	private Thread thread = null;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		this.index = index;
		this.pollFreq = pollFreq;
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public synchronized int getClientCount()
	{
		return clients.size();
	}

	public synchronized void addClient(IIdleNotify client)
	{
		// Adding a client twice has no effect.
		if (!clients.contains(client))
			clients.add(client);
	}

	public synchronized boolean removeClient(IIdleNotify client)
	{
		return clients.remove(client);
	}

	public synchronized void start()
	{
		if (running)
			return;
		running = true;
		thread = new Thread(this, IdleWorkerUtil.class.getSimpleName() + "-" + index);
		thread.setDaemon(true);
		thread.start();
	}

	public void halt()
	{
		Thread runThread = null;
		synchronized(this)
		{
			running = false;
			runThread = thread;
			thread = null;
		}
		if (runThread != null)
		{
			runThread.interrupt();
			if (runThread != Thread.currentThread())
			{
				try
				{
					// Waits at most four poll periods, e.g. 1000 ms for 250, and returns even if a
					// client is still inside onIdle.
					runThread.join(pollFreq * 4L);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	public void run()
	{
		while (true)
		{
			List<IIdleNotify> callList = null;
			synchronized(this)
			{
				if (!running)
					break;
				// Copying lets clients be added or removed, even from inside onIdle, without
				// blocking on this pass.
				callList = new ArrayList<IIdleNotify>(clients);
			}

			long startTime = System.currentTimeMillis();
			for (IIdleNotify client : callList)
			{
				try
				{
					client.onIdle(startTime);
				}
				catch (Exception e)
				{
					// One client's exception is logged and the others are still called.
					WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error("IdleWorkerUtil.run[" + index + "]: " + e.toString());
				}
			}

			// Example: pollFreq 250 and a 100 ms pass sleep 150; a 300 ms pass sleeps
			// minimumWaitTime, 10.
			long waitTime = Math.max(minimumWaitTime, pollFreq - (System.currentTimeMillis() - startTime));
			try
			{
				Thread.sleep(waitTime);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}
}

/*
 * start creates workerCount workers, assigns the clients registered so far, starts the workers,
 * and only then tells listeners, outside the pool's lock. halt empties the workers and client
 * assignments under the lock, then halts each worker and notifies listeners. Clients are forgotten
 * at halt, so after a restart a client is called again only once it registers again.
 * registerIdleClient and unregisterIdleClient share the pool's monitor with start and halt.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pool of idle worker threads of a virtual host. Each idle client is given to the worker
 * that has the fewest clients; clients registered before start are handed out at start.
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 250;
	private int minimumWaitTime = 10;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private Set<IIdleWorkerNotify> listeners = new HashSet<IIdleWorkerNotify>();
	private boolean started = false;

	public void setWorkerCount(int workerCount)
	{
		// Values below 1 become 1, so start always has at least one worker to assign to.
		this.workerCount = workerCount < 1 ? 1 : workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		// Used only by workers created at the next start.
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private final List<IIdleWorkerNotify> getListeners()
	{
		synchronized(listeners)
		{
			// Listeners are called on this copy, without holding the set, so they can add or
			// remove listeners.
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}

	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		synchronized(this)
		{
			if (started)
				return;
			started = true;
			for (int i = 0; i < workerCount; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
				workers.add(worker);
				created.add(worker);
			}
			// Pending clients are assigned before the workers start, so their first pass already
			// includes them.
			for (IIdleNotify client : pendingClients)
				assignClient(client);
			pendingClients.clear();
			for (IdleWorkerUtil worker : workers)
				worker.start();
		}
		// Listeners run after the lock is released, so they can call back into the pool.
		for (IdleWorkerUtil worker : created)
		{
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> stopped = null;
		synchronized(this)
		{
			started = false;
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			clientWorkers.clear();
		}
		for (IdleWorkerUtil worker : stopped)
		{
			// Each worker is halted outside the pool's lock, since halt can wait for the worker's
			// thread.
			worker.halt();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerDestroy(worker);
		}
	}

	/**
	 * Picks the worker with the fewest clients, ties going to the lowest index; counts 3,1,1 pick
	 * worker 1. It is only called while started, when at least one worker exists.
	 */
	private final void assignClient(IIdleNotify client)
	{
		IdleWorkerUtil target = null;
		for (IdleWorkerUtil worker : workers)
		{
			if (target == null || worker.getClientCount() < target.getClientCount())
				target = worker;
		}
		target.addClient(client);
		clientWorkers.put(client, target);
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Null and already known clients are ignored, whether assigned or pending.
		if (client == null || clientWorkers.containsKey(client) || pendingClients.contains(client))
			return;
		if (started)
			assignClient(client);
		else
			pendingClients.add(client);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		// Works whether the client is still pending or already assigned.
		pendingClients.remove(client);
		IdleWorkerUtil worker = clientWorkers.remove(client);
		if (worker != null)
			worker.removeClient(client);
	}
}

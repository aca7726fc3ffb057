/*
 * Caches key responses by position id and fetches keys either on demand or in the background.
 * getKey looks in the cache under the lock and, on a miss, asks the module's key server on the
 * caller's thread and caches a good answer. preFetchKey queues uncached resources and runIfNeeded
 * submits this runnable to the thread pool, so one run loop drains the queue at a time. trim
 * evicts entries older than trimTimeout, and deactivate stops both the loop and trim. init must
 * supply the pool and module first.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True while a run loop is submitted or executing. It is set in runIfNeeded and cleared by
	 * run, both under lock, so at most one loop exists.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Resources waiting for a background fetch, taken first in, first out by run. Duplicates are
	 * skipped through List.contains, which uses the resource's equals.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	/**
	 * Cached resources keyed by position id. The time stored in g when a key is fetched or
	 * prefetched is what trim compares against trimTimeout.
	 */
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * 10 * 60 * 1000 = 600000 ms.
	 */
	protected int trimTimeout = 10 * 60 * 1000;

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	public VerimatrixResource getKey(long resourceId, long position, String streamName)
	{
		VerimatrixResource keyHolder = null;
		String keyToken = VerimatrixResource.getPositionId(resourceId, position, streamName);
		
		if (keyHolder == null)
		{
			synchronized(lock)
			{
				keyHolder = resourceList.get(keyToken);
			}
			
			if (keyHolder != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", 26 + 79) + keyToken);
			}
		}
		
		if (keyHolder == null)
		{
			try
			{
				// If the server is unavailable, the key is not good or the request throws, nothing
				// is cached and null is returned.
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, streamName, position);
					if (keyResponse.isGoodKey())
					{
						keyHolder = new VerimatrixResource(resourceId, position, streamName);
						keyHolder.d = keyResponse.key;
						keyHolder.e = keyResponse.location;
						keyHolder.f = keyResponse.locationBase;
						keyHolder.g = System.currentTimeMillis();
						synchronized(lock)
						{
							resourceList.put(keyToken, keyHolder);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.insert("", 31 * 39) + e.toString());
			}
			
			if (keyHolder != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", 1166 / 190) + keyToken);			
			}
		}
		if (keyHolder == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", 41 - 33) + keyToken);
		}

		return keyHolder;
	}

	public void preFetchKey(long resourceId, long position, String streamName)
	{
		preFetchKey(new VerimatrixResource(resourceId, position, streamName));
	}
	
	public void preFetchKey(VerimatrixResource keyHolder)
	{
		String keyToken = keyHolder.getPositionId(); 
		long preFetchTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			// A cached key only gets its timestamp refreshed, which keeps trim from evicting it.
			// Only uncached resources are queued.
			VerimatrixResource newKeyHolder = resourceList.get(keyToken);
			if (newKeyHolder != null)
			{
				newKeyHolder.g = preFetchTime;
			}
			else
			{
				if (!fetchQueue.contains(keyHolder))
				{
					fetchQueue.add(keyHolder);
				}
			}
			
			// Called while holding lock. Java monitors are reentrant, so the synchronized block
			// inside runIfNeeded does not deadlock.
			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}

	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}
	
	public boolean isRunning()
	{
		boolean result;
		synchronized(lock)
		{
			result = isRunning;
		}
		return result;
	}
	
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if ( active && !isRunning )
			{
				if (isWorkWaiting())
				{
					// Set before the hand-off so a second caller cannot submit another loop before
					// run starts.
					isRunning = true;
					threadPool.execute(this);
				}
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		boolean result;
		synchronized(lock)
		{
			result = fetchQueue.size() > 0;
		}
		return result;
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	public void trim()
	{
		List<VerimatrixResource> currentList = new ArrayList<VerimatrixResource>();
		
		synchronized(lock)
		{
			if (!active)
				return;
			
			// Values are copied under the lock so the age checks below do not hold it for the
			// whole pass. The lock is retaken for each entry.
			currentList.addAll(resourceList.values());
		}
		
		long now = System.currentTimeMillis();
		Iterator<VerimatrixResource> si = currentList.iterator();
		while(si.hasNext())
		{
			VerimatrixResource badKey = si.next();
			boolean removed = false;
			String keyToken = badKey.getPositionId(); 
			
			synchronized(lock)
			{
				// Example: with the default 600000 ms, an entry stamped 700000 ms ago is removed
				// and one stamped 500000 ms ago stays.
				long age = (now - badKey.g);
				if (age > trimTimeout)
				{
					resourceList.remove(keyToken);
					removed = true;
				}
				
				if (!active)
					return;
			}
			
			if (removed)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", 23 * 53) + keyToken);
			}
		}
	}

	public void run()
	{
		VerimatrixResource fetchPositionId = null;
		
		boolean stayInLoop = true;
		while(stayInLoop)
		{
			try
			{
				// On the first pass nothing is fetched, and the loop only takes the first queued
				// item. A failed fetch is not requeued.
				if (fetchPositionId != null)
				{
					if (module.isServerAvailable())
					{
						VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, fetchPositionId.a, fetchPositionId.c, fetchPositionId.b);
						if (keyResponse.isGoodKey())
						{
							String keyToken = fetchPositionId.getPositionId();
							
							fetchPositionId.d = keyResponse.key;
							fetchPositionId.e = keyResponse.location;
							fetchPositionId.f = keyResponse.locationBase;
							fetchPositionId.g = System.currentTimeMillis();
							
							synchronized(lock)
							{
								resourceList.put(keyToken, fetchPositionId);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.split(33 * 29, "") + e.toString());
			}
			
			synchronized(lock)
			{
				// The queue check and the clearing of isRunning share one locked block. A later
				// preFetchKey therefore sees isRunning false and starts a new loop, so no queued
				// item is stranded.
				if (active && (fetchQueue.size() > 0))
				{
					fetchPositionId = fetchQueue.remove(0);
				}
				else
				{
					isRunning = false;
					stayInLoop = false;
				}
			}
		}
	}
}

/*
 * Keeps a reference-counted registry that shares one multicast authorizer per host name. Each
 * acquireAuthorizer call issues a new id and maps it to the host's entry, creating and
 * initializing the authorizer on first use. releaseAuthorizer removes one id and shuts the
 * authorizer down once no ids remain. Both maps change together under lock, while init and
 * shutdown run after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	public static Object staticLock = new Object();
	/**
	 * Created lazily under staticLock by getInstance.
	 */
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
	/**
	 * Ids start at 1 and only increase, so acquireAuthorizer never returns the initial -1.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
			{
				instance = new SmoothStreamingMulticastAuthorizers();
			}
			return instance;
		}
	}
	
	/**
	 * Returns null for an id that was never issued or has already been released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;

		Long lid = new Long(id);
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(lid);
			if (entry != null)
				authorizer = entry.authorizer;
		}
		
		return authorizer;
	}
	
	/**
	 * Returns false for unknown or already released ids. For example, acquiring the same host
	 * twice gives ids 1 and 2; releasing 1 keeps the authorizer, and releasing 2 removes the host
	 * entry and shuts it down.
	 */
	public boolean releaseAuthorizer(long id)
	{
		boolean ret = false;
		Long lid = new Long(id);
		AuthorizerEntry entry = null;
		boolean shutdown = false;
		
		synchronized(lock)
		{
			entry = entriesById.remove(lid);
			if (entry != null)
			{
				ret = true;
				entry.ids.remove(lid);
				if (entry.ids.size() <= 0)
				{
					entriesByName.remove(entry.name);
					shutdown = true;
				}
			}
		}
		
		if (shutdown)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch (Exception e) // catch all
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.insert("", 4)+e.toString());
			}
		}

		return ret;
	}
	
	public long acquireAuthorizer(String host)
	{
		return acquireAuthorizer(host,0);
	}
	
	public long acquireAuthorizer(String host,int port)
	{
		long id = -1;
		AuthorizerEntry entry = null;
		boolean init = false;
		synchronized(lock)
		{
			entry = entriesByName.get(host);
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.name = host;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(host);
				init = true;
				entriesByName.put(host,entry);
			}
			
			id = nextId;
			Long lid = new Long(nextId);
			entry.ids.add(lid);
			entriesById.put(lid, entry);
			
			nextId++;
		}
		
		// Only the caller that created the entry initializes it; other callers for the same host
		// just add an id.
		if (init)
		{
			try
			{
				entry.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.insert("", 4)+e.toString());
			}
		}
		
		return id;
	}

	class AuthorizerEntry
	{
		/**
		 * Ids currently sharing this authorizer; when the set empties, the entry is dropped from
		 * both maps.
		 */
		Set<Long> ids = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
}

/*
 * Keeps a static registry of virtual hosts by name and broadcasts their lifecycle to registered
 * IVHostNotify listeners. getInstance with auto-create builds the VHost, tells the server if one
 * was set, and sends a create notice. init loads a registered host from a path, sets up its
 * logging and sends an init notice. shutdown sends start and complete notices around the host's
 * shutdown and removal. Each notice iterates a copy of the listener list.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Name to IVHost map; only getInstance with auto-create adds entries.
	 */
	private static Map vhosts = new HashMap();
	private static List vhostListeners = new ArrayList();
	/**
	 * Optional; when null, new virtual hosts are not reported to a server.
	 */
	private static IServer server = null;

	public static IVHost getInstance(String name)
	{
		return getInstance(name, false);
	}
	
	public static IVHost getInstance(String name, boolean bAutoCreate)
	{
		// Creates only when no entry exists and auto-create is set; otherwise an unknown name
		// returns null.
		if (vhosts.get(name) == null && bAutoCreate)
		{
			VHost vhost = new VHost(name);
			vhosts.put(name, vhost);
			// The server is told before the listeners, and the host is already in the map by then.
			if (server != null)
				((Server)server).onNewVHost(vhost);
			notifyVHostCreate(vhost);
		}

		return (IVHost) vhosts.get(name);
	}

	public static void init(String name, String path)
	{
		// An unknown name does nothing, so getInstance must create the host first.
		IVHost vhost = (IVHost) vhosts.get(name);
		if (vhost != null)
		{
			vhost.init(path);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.insert("uljus", 680 / 188), "vhost-start", 200, name);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}
	
	public static void shutdown(String name)
	{
		IVHost vhost = (IVHost) vhosts.get(name);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.insert("rmit|", 685 / 169), "vhost-stop", 200, name);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.insert("uljus", 333 / 99), "vhost-stop", 200, name);
		
		// Listeners get both shutdown notices even for an unknown name, with a null vhost.
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		// Removal happens after the host's shutdown and before the complete notice.
		vhosts.remove(name);
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		return new ArrayList(vhosts.keySet());
	}

	public static void remove(String name)
	{
		// Unlike shutdown, this drops the entry without shutting the host down or notifying
		// listeners.
		vhosts.remove(name);
	}

	public static void addVHostListener(IVHostNotify vhostListener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.add(vhostListener);
		}
	}

	/**
	 * Removes a listener added by addVHostListener.
	 */
	public static void removeApplicationListener(IVHostNotify vhostListener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.remove(vhostListener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList localListeners = null;
		synchronized (vhostListeners)
		{
			// Listeners are copied under the lock and called outside it. A listener can then add
			// or remove listeners during a notice without disturbing the iteration. A listener
			// removed mid-notice still receives the current one.
			localListeners = new ArrayList(vhostListeners);
		}
		
		for(Iterator i = localListeners.iterator(); i.hasNext();)
		{
			IVHostNotify vhostListener = (IVHostNotify)i.next();
			vhostListener.onVHostClientConnect(vhost, client, function, params);			
		}
	}
	
	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList localListeners = null;
		synchronized (vhostListeners)
		{
			localListeners = new ArrayList(vhostListeners);
		}
		
		for(Iterator i = localListeners.iterator(); i.hasNext();)
		{
			IVHostNotify vhostListener = (IVHostNotify)i.next();
			vhostListener.onVHostCreate(vhost);			
		}
	}	
	
	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList localListeners = null;
		synchronized (vhostListeners)
		{
			localListeners = new ArrayList(vhostListeners);
		}
		
		for(Iterator i = localListeners.iterator(); i.hasNext();)
		{
			IVHostNotify vhostListener = (IVHostNotify)i.next();
			vhostListener.onVHostInit(vhost);			
		}
	}	

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList localListeners = null;
		synchronized (vhostListeners)
		{
			localListeners = new ArrayList(vhostListeners);
		}
		
		for(Iterator i = localListeners.iterator(); i.hasNext();)
		{
			IVHostNotify vhostListener = (IVHostNotify)i.next();
			vhostListener.onVHostShutdownStart(vhost);			
		}
	}	
	
	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList localListeners = null;
		synchronized (vhostListeners)
		{
			localListeners = new ArrayList(vhostListeners);
		}

		for(Iterator i = localListeners.iterator(); i.hasNext();)
		{
			IVHostNotify vhostListener = (IVHostNotify)i.next();
			vhostListener.onVHostShutdownComplete(vhost);			
		}
	}	
	
}

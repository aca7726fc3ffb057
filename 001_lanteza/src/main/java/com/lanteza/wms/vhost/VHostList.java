/*
 * Keeps the virtual host entries by name and tells IVHostItemNotify listeners when entries are
 * created, updated or destroyed. The configuration is loaded through the URL that Bootstrap
 * supplies. reloadConfig wraps that load: it first clears every visited flag, then destroys and
 * removes each entry the load left unmarked. The map and the listener list are each guarded by
 * synchronizing on themselves, and the list getters return copies.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vHostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> itemNotifiers = new ArrayList<IVHostItemNotify>();
	
	public void loadConfig()
	{
		// With no URL, a message is only printed to standard output and the map is left as it was.
		String vhostsXMLURL = Bootstrap.getVHostsXMLURL();
		if (vhostsXMLURL != null)
		{
			VHostListUtils.loadConfigFile(this, vhostsXMLURL);
		}
		else
		{
			System.out.println(Base64.insert("", 159));
		}
	}

	public void reloadConfig()
	{
		// Order matters: flags must be cleared before the load so it can mark the survivors, and
		// removal must come after it. If the URL is missing, nothing is marked, so a reload
		// destroys every entry; three entries before leave none after.
		clearVisited();
		loadConfig();
		removeUnvisited();
	}
	
	private final void clearVisited()
	{
		synchronized (vHostMap)
		{
			Iterator<VHostItem> iter = vHostMap.values().iterator();
			while(iter.hasNext())
			{
				VHostItem vHost = iter.next();
				vHost.setVisited(false);
			}
		}
	}

	private final void removeUnvisited()
	{
		synchronized (vHostMap)
		{
			// Keys are copied first so entries can be removed inside the loop without a
			// ConcurrentModificationException. Destroy listeners run while the map lock is held
			// and before removal, so they still find the entry in the map.
			List<String> vhostNames = new ArrayList<String>(vHostMap.keySet());
			Iterator<String> iter = vhostNames.iterator();
			while(iter.hasNext())
			{
				String name = iter.next();
				VHostItem vHost = vHostMap.get(name);
				
				if (!vHost.isVisited())
				{
					this.notifyVHostItemDestroy(vHost);
					vHostMap.remove(name);
				}
			}
		}
	}
	
	/**
	 * Returns the live map. Callers that iterate over it or change it should synchronize on it as
	 * this class does, or they race with a reload.
	 */
	public Map<String, VHostItem> getVHostMap()
	{
		return vHostMap;
	}
	public void addVHostItemListener(IVHostItemNotify vHostItemListener)
	{
		synchronized(itemNotifiers)
		{
			// Duplicates are allowed: a listener added twice is notified twice, and one remove
			// drops only its first occurrence.
			itemNotifiers.add(vHostItemListener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify vHostItemListener)
	{
		synchronized(itemNotifiers)
		{
			itemNotifiers.remove(vHostItemListener);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem aVHostItem)
	{
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners without a ConcurrentModificationException. A listener added mid-round
		// is first called on the next notification, and an exception from any listener skips the
		// rest.
		ArrayList<IVHostItemNotify> itemNotifyListCopy = null; 
		synchronized(itemNotifiers)
		{
			itemNotifyListCopy = new ArrayList<IVHostItemNotify>(itemNotifiers);
		}
	
		for(IVHostItemNotify vHostItemListener : itemNotifyListCopy)
		{
			vHostItemListener.onVHostItemCreate(aVHostItem);		
		}	
	}
	
	public void notifyVHostItemUpdate(VHostItem aVHostItem)
	{
		// Same copy-then-call pattern as notifyVHostItemCreate.
		ArrayList<IVHostItemNotify> itemNotifyListCopy = null; 
		synchronized(itemNotifiers)
		{
			itemNotifyListCopy = new ArrayList<IVHostItemNotify>(itemNotifiers);
		}
	
		for(IVHostItemNotify vHostItemListener : itemNotifyListCopy)
		{
			vHostItemListener.onVHostItemUpdate(aVHostItem);		
		}	
	}

	public void notifyVHostItemDestroy(VHostItem aVHostItem)
	{
		ArrayList<IVHostItemNotify> itemNotifyListCopy = null; 
		synchronized(itemNotifiers)
		{
			itemNotifyListCopy = new ArrayList<IVHostItemNotify>(itemNotifiers);
		}
	
		for(IVHostItemNotify vHostItemListener : itemNotifyListCopy)
		{
			vHostItemListener.onVHostItemDestroy(aVHostItem);		
		}	
	}
	
	public List<String>	getVHostNames()
	{
		// Both getters copy under the map lock, so the returned list stays fixed when the map
		// changes later.
		List<String> result = null;
		synchronized(vHostMap)
		{
			result = new ArrayList<String>(vHostMap.keySet());
		}
		
		return result;
	}
	
	public List<VHostItem> getVHostItems()
	{
		List<VHostItem> result = null;
		synchronized(vHostMap)
		{
			result = new ArrayList<VHostItem>(vHostMap.values());
		}
		
		return result;
	}
}

/*
 * Keeps a virtual host's authentication items in a map by name; each method locks the list, so
 * lookups and adds from several threads see one consistent map.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication methods of a virtual host, by name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized AuthenticationItem get(String name)
	{
		return items.get(name);
	}

	/**
	 * A second put under the same name replaces the earlier item.
	 */
	public synchronized void put(String name, AuthenticationItem authItem)
	{
		items.put(name, authItem);
	}
}

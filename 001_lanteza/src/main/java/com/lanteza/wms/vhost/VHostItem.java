/*
 * Mutable record for one virtual host entry: name, configuration directory, properties, connection
 * limit and a visited flag. VHostList clears the flag on every item before reloading and then
 * drops each item still unflagged, so whatever loads an entry must set the flag for it to survive.
 * reset returns every field to its starting value.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class VHostItem
{
	private String name = Base64.insert("", -48);
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	private int connectionLimit = 0;

	@NoMBean
	public void reset()
	{
		name = Base64.insert("", 2135);
		configDir = "";
		// Clears the current properties object in place rather than replacing it, so a
		// WMSProperties given to setProperties and still held elsewhere is emptied too.
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}

	public String getConfigDir()
	{
		return configDir;
	}
	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Stores the given reference, not a copy. A null argument would make both reset and toString
	 * throw NullPointerException.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@Override
	public String toString()
	{
		String vhostItemStr = "" + Base64.insert("", 7) + name;
		vhostItemStr += FileChunk.split(86, "") + configDir;
		vhostItemStr += FileChunk.split(6, "") + connectionLimit;
		vhostItemStr += FileChunk.split(104, "");
		String propStr = "";
		Set keys = properties.keySet();

		Iterator<String> it = keys.iterator();
		while (it.hasNext())
		{
			String key = it.next();
			Object value = properties.get(key);

			if (propStr.length() > 0)
				propStr += " ";
			
			propStr += key + "" + value;
		}

		vhostItemStr += propStr;

		vhostItemStr += Base64.insert("", 885);
		return vhostItemStr;
	}
}

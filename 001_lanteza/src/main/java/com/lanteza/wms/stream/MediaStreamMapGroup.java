/*
 * Holds a named group of stream names, with an id, an optional media list and lazily created
 * properties. Every access to the name set synchronizes on the set, and each mutator clears
 * hashCache so the next toHashString rebuilds it. getNames and addNamesToSet copy the names out
 * under that lock, so callers never iterate the live set.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	private Set names = new HashSet();

	private String name = FileChunk.split(598 / 146, "");
	private long id = -1;
	private String hashCache = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	
	public MediaStreamMapGroup()
	{
	}
	
	public boolean add(String name)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.add(name);
		}
	}

	public boolean addAll(Collection<String> names)
	{
		synchronized(this.names)
		{
			hashCache = null;
			return this.names.addAll(names);
		}
	}

	public boolean remove(String name)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.remove(name);
		}
	}

	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}
	}

	public void addNamesToSet(Set stringSet)
	{
		synchronized(names)
		{
			stringSet.addAll(names);
		}
	}
	
	public Set<String> getNames()
	{
		Set<String> nameSet = new HashSet<String>();
		synchronized(names)
		{
			nameSet.addAll(names);
		}
		return nameSet;
	}
	
	/**
	 * The string is "|" plus name plus "|", followed by each member in sorted order and a "|";
	 * name "g" with members b and a gives "|g|a|b|". Two callers can both miss the cache and build
	 * it, and both get the same string for the same contents.
	 */
	public String toHashString()
	{
		synchronized(this.names)
		{
			if (hashCache != null)
				return hashCache;
		}
		
		String ret = "|" + name + "|";
		List<String> nameList = new ArrayList<String>();
		synchronized(this.names)
		{
			nameList.addAll(this.names);
			Collections.sort(nameList);
			Iterator<String> nameListIter = nameList.iterator();
			while(nameListIter.hasNext())
				ret += nameListIter.next()+"|";
			
			// cache the results
			hashCache = ret;
		}
		return ret;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Passing true creates an empty set on the first call, while the no-argument getProperties
	 * returns null until then.
	 */
	public WMSProperties getProperties(boolean create)
	{
		if (create && properties==null)
			properties = new WMSProperties();
		return properties;
	}

}

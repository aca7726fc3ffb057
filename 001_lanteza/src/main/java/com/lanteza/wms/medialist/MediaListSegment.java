/*
 * Holds the ordered renditions of one segment, a back-reference to its MediaList and an optional
 * properties map created on demand. addRendition attaches a rendition by giving it this segment's
 * lock and a back-reference. toString and toSMILString wrap fixed fragments around the matching
 * output of each rendition in order. When MediaList.addSegment replaces this segment's lock, only
 * renditions attached afterwards receive the new object; ones attached earlier keep the object
 * they were given.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaListSegment
{
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 100));
		if (properties != null)
		{
			sb.append(Base64.insert("", 25));
			Iterator<String> it = properties.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				Object val = properties.get(key);
				// A null value gets a fixed fragment, so toString is never called on null.
				sb.append(key+Base64.insert("", 14)+((val == null) ? Base64.insert("", 102) : val.toString())+"");
			}
			sb.append(FileChunk.split(273, ""));
		}
		sb.append(FileChunk.split(134, ""));
		Iterator<MediaListRendition> it = this.renditions.iterator();
		while(it.hasNext())
		{
			MediaListRendition rendition = it.next();
			sb.append(rendition.toString()+"");
		}
		
		sb.append("");
		sb.append("");
		return sb.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 103));
		Iterator<MediaListRendition> it = this.renditions.iterator();
		while(it.hasNext())
		{
			MediaListRendition rendition = it.next();
			sb.append(rendition.toSMILString());
		}
		sb.append(Base64.insert("", 987));
		return sb.toString();
	}
	
	/**
	 * Returns a copy made under the lock, so callers cannot change this segment's list through it.
	 */
	public List<MediaListRendition> getRenditions()
	{
		List<MediaListRendition> list = new ArrayList<MediaListRendition>();
		synchronized(this.lock)
		{
			list.addAll(this.renditions);
		}
		return list;
	}

	public void addRendition(MediaListRendition rendition)
	{
		synchronized(this.lock)
		{
			this.renditions.add(rendition);
			// setLock comes before setMediaListSegment, so the back-reference is written under
			// this segment's lock, which is already held.
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
		return;
	}
	
	public void addRendition(int index,MediaListRendition rendition)
	{
		synchronized(this.lock)
		{
			// An index at or past the end appends. A negative index passes this check, and
			// ArrayList throws IndexOutOfBoundsException.
			if (index < this.renditions.size())
				this.renditions.add(index,rendition);
			else
				this.renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
		return;
	}

	public void removeRendition(MediaListRendition rendition)
	{
		synchronized(this.lock)
		{
			this.renditions.remove(rendition);
		}
		return;
	}

	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized(this.lock)
		{
			// An index at or beyond size returns null instead of throwing. A removed rendition
			// keeps its lock and back-reference.
			if (this.renditions.size() > index)
				rendition = this.renditions.remove(index);
		}
		return rendition;
	}
	
	/**
	 * This clears the renditions. The segment stays in its list and keeps its lock.
	 */
	public void clearSegments()
	{
		synchronized(this.lock)
		{
			this.renditions.clear();
		}
		return;
	}

	public MediaListRendition getFirstRendition()
	{
		MediaListRendition rendition = null;
		
		synchronized(this.lock)
		{
			if (this.renditions.size() > 0)
				rendition = this.renditions.get(0);
		}
		
		return rendition;
	}

	public MediaListRendition getRendition(int renditionIndex)
	{
		MediaListRendition rendition = null;
		
		synchronized(this.lock)
		{
			if (this.renditions.size() > renditionIndex)
				rendition = this.renditions.get(renditionIndex);
		}
		
		return rendition;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * MediaList.addSegment calls this while holding the list lock. It replaces only this segment's
	 * monitor and leaves renditions already attached unchanged.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(this.lock)
		{
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(this.lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(this.lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean create)
	{
		synchronized(this.lock)
		{
			// With create true, a map is made on the first call and reused afterwards. With create
			// false, this may return null.
			if (create && this.properties == null)
				this.properties = new WMSProperties();
			return properties;
		}
	}

}

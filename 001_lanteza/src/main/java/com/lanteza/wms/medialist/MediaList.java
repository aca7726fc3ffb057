/*
 * Holds a named, ordered list of MediaListSegment objects and an optional WMSProperties map that
 * is created on demand. toString and toSMILString append fixed fragments and then call the method
 * of the same name on each segment in order. One lock object guards the segments, name and
 * properties. addSegment hands that same object to each segment it attaches, so segment methods
 * synchronize on the list's monitor. Readers get a copied list or single elements, never the live
 * list.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Created once and never replaced here. getLock exposes it so a caller can hold it across
	 * several calls, and both addSegment overloads pass it to the segment they attach.
	 */
	protected Object lock = new Object();
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.split(-24, ""));
		sb.append(Base64.insert("", 3843)+name+Base64.insert("", 21));
		
		if (properties != null)
		{
			sb.append(Base64.insert("", -88));
			Iterator<String> it = properties.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				Object val = properties.get(key);
				// A null value is written as a fixed fragment instead of calling toString on it,
				// which would throw NullPointerException.
				sb.append(key+Base64.insert("", -24)+((val == null) ? FileChunk.split(6, "") : val.toString())+"");
			}
			sb.append(Base64.insert("", -31));
		}
		
		sb.append(Base64.insert("", -19));
		Iterator<MediaListSegment> it = this.segments.iterator();
		while(it.hasNext())
		{
			MediaListSegment segment = it.next();
			sb.append(segment.toString()+"");
		}
		sb.append("");
		sb.append("");
		return sb.toString();
	}

	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.split(11, ""));
		Iterator<MediaListSegment> it = this.segments.iterator();
		while(it.hasNext())
		{
			MediaListSegment segment = it.next();
			sb.append(segment.toSMILString());
		}
		sb.append(Base64.insert("", 36));
		return sb.toString();
	}
	
	/**
	 * Clears the segments and drops the properties map but keeps the name. Removed segments keep
	 * this list's lock and their back-reference to it.
	 */
	public void reset()
	{
		synchronized(this.lock)
		{
			this.segments.clear();
			this.properties = null;
		}
	}
	
	/**
	 * Returns a new ArrayList copied under the lock, so the caller can iterate or change it
	 * without affecting this list or racing with addSegment.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> segmentlist = new ArrayList<MediaListSegment>();
		synchronized(this.lock)
		{
			segmentlist.addAll(this.segments);
		}
		return segmentlist;
	}

	public void addSegment(MediaListSegment segment)
	{
		synchronized(this.lock)
		{
			this.segments.add(segment);
			// setLock runs before setMediaList, so setMediaList synchronizes on the list's lock,
			// which this thread already holds, rather than on the segment's previous lock object.
			segment.setLock(this.lock);
			segment.setMediaList(this);
		}
		return;
	}

	public void addSegment(int segmentIndex, MediaListSegment segment)
	{
		synchronized(this.lock)
		{
			// An index equal to or past the end appends, e.g. index 7 on a 3-element list adds at
			// position 3. A negative index passes this check, and ArrayList throws
			// IndexOutOfBoundsException.
			if (segmentIndex < this.segments.size())
				this.segments.add(segmentIndex, segment);
			else
				this.segments.add(segment);
			segment.setLock(this.lock);
			segment.setMediaList(this);
		}
		return;
	}
	
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(this.lock)
		{
			this.segments.remove(segment);
		}
		return;
	}

	public MediaListSegment removeSegment(int segmentIndex)
	{
		MediaListSegment segment = null;
		synchronized(this.lock)
		{
			// An index at or beyond size returns null instead of throwing. A negative index still
			// throws from ArrayList.
			if (this.segments.size() > segmentIndex)
				segment = this.segments.remove(segmentIndex);
		}
		
		return segment;
	}
	
	public void clearSegments()
	{
		synchronized(this.lock)
		{
			this.segments.clear();
		}
		return;
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		
		synchronized(this.lock)
		{
			if (this.segments.size() > 0)
				segment = this.segments.get(0);
		}
		
		return segment;
	}

	public MediaListSegment getSegment(int segmentIndex)
	{
		MediaListSegment segment = null;
		
		synchronized(this.lock)
		{
			if (this.segments.size() > segmentIndex)
				segment = this.segments.get(segmentIndex);
		}
		
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(this.lock)
		{
			return properties;
		}
	}
	
	/**
	 * With create true, a map is made on the first call and the same map is returned afterwards.
	 * With create false, this may return null.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(this.lock)
		{
			if (create && this.properties == null)
				this.properties = new WMSProperties();
			return properties;
		}
	}

	public String getName()
	{
		synchronized(this.lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(this.lock)
		{
			this.name = name;
		}
	}

}

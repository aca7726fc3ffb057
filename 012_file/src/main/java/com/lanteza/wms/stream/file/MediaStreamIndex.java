package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * Index of a stored media file: the timecode and file position of each key frame and
 * whether the index reaches the end of the file.
 */
public class MediaStreamIndex
{
	/**
	 * Each item is a {timecode, position} pair, kept in the order added and never sorted.
	 */
	private List<long[]> items = new ArrayList<long[]>();
	private boolean hitEnd = false;

	public synchronized void addItem(long timecode, long position)
	{
		items.add(new long[] {timecode, position});
	}

	public synchronized long getTimecode(int index)
	{
		// An index out of range throws from the list; check getLength first.
		return items.get(index)[0];
	}

	public synchronized long getPosition(int index)
	{
		return items.get(index)[1];
	}

	public synchronized int getLength()
	{
		return items.size();
	}

	/**
	 * hitEnd is read and written without the lock that guards the items.
	 */
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public synchronized MediaStreamIndex clone()
	{
		MediaStreamIndex clone = new MediaStreamIndex();
		// The pairs are copied, so changes to the clone never reach this index.
		for (long[] item : items)
			clone.items.add(new long[] {item[0], item[1]});
		clone.hitEnd = hitEnd;
		return clone;
	}
}

package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of packet fragments with the start time and duration of the media they carry
 */
public class RTPPacketFragmentList
{
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	private int size = 0;
	private long startTime = -1;
	private long duration = -1;

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(RTPPacketFragmentList fragmentList)
	{
		for (RTPPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * The list itself (not a copy), for readers that walk the fragments in place
	 */
	public List<RTPPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	/**
	 * Total number of bytes in all fragments
	 */
	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] data = new byte[size];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}

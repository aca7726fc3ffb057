package com.lanteza.wms.mediareader.h264.atom;

/**
 * One entry of an edit list: its duration in movie time, the media time it starts at and its rate.
 */
public class QTEditListEntry
{
	public long trackDuration = 0;
	public long mediaTime = 0;
	/**
	 * Defaults describe an edit playing from media time 0 at normal rate.
	 */
	public double mediaRate = 1.0;

	@Override
	public String toString()
	{
		return "{trackDuration:" + trackDuration + ", mediaTime:" + mediaTime + ", mediaRate:" + mediaRate + "}";
	}
}

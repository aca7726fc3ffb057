package com.lanteza.wms.parsers.atom;

/**
 * Fragment time box: the start time and duration of a fragment.
 */
public class UUIDDurationData
{
	public long duration = 0;
	public long startTime = 0;

	/**
	 * Mind the argument order: duration comes first, then startTime, while toString prints
	 * startTime first.
	 */
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}

	@Override
	public String toString()
	{
		return "uuid(duration): startTime:" + startTime + ", duration:" + duration;
	}
}

package com.lanteza.wms.dvr;

/**
 * Maps the packet times of a recording onto the DVR time line of its store: a packet time is
 * placed at the mapped DVR time plus its distance to the mapped packet time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 means no mapping is set. A negative packet time given to setMapping also leaves the
	 * mapper unmapped.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		// This sets only where the next mapping starts; the mapper stays unmapped.
		this.dvrTime = nextDvrTime;
	}

	/**
	 * Maps a packet time to a DVR time.
	 */
	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		// Both fields change under one lock, so a reader never pairs the DVR time of one mapping
		// with the packet time of another.
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Drops the mapping: the next mapping starts at the given DVR time.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * @return the DVR time of a packet time, or -1 while no mapping is set
	 */
	public synchronized long getDvrTime(long packetTimecode)
	{
		if (packetTime < 0)
			return -1;
		// Mapping DVR 5000 to packet 120000 places packet 123500 at 8500. Packets before the
		// mapped one land earlier and can go negative.
		return dvrTime + (packetTimecode - packetTime);
	}

	@Override
	public String toString()
	{
		return "DvrTimeMapper[dvrTime:" + dvrTime + " packetTime:" + packetTime + "]";
	}
}

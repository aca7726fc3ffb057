package com.lanteza.wms.stream.file;

/**
 * What one write pass of a media reader wrote: packet counts, bytes, the first and last
 * timecode and whether the end of the media was hit.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private int totalSize = 0;
	/**
	 * -1 marks that no timecode was written yet in this pass.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private boolean hitEnd = false;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		totalSize = 0;
		firstTC = -1;
		lastTC = -1;
		hitEnd = false;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public int getDataPackets()
	{
		return dataPackets;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	/**
	 * Replaces the total instead of adding to it.
	 */
	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first timecode of a pass becomes firstTC as well. For example, 400, 440 and 480
		// leave firstTC 400 and lastTC 480. A negative one leaves firstTC unset for the next call.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}

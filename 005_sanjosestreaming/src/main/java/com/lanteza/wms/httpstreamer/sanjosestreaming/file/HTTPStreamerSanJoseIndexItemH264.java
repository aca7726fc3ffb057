package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One fragment of a stored file's San Jose index, with the first and last video sample it spans
 * (-1 where the file is cut by time only).
 */
public class HTTPStreamerSanJoseIndexItemH264 implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	/**
	 * Start and stop are in milliseconds.
	 */
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * -1 means the fragment is bounded by time only, not tied to a video sample.
	 */
	private long startVideoSample = -1;
	private long lastVideoSample = -1;

	public HTTPStreamerSanJoseIndexItemH264()
	{
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
}

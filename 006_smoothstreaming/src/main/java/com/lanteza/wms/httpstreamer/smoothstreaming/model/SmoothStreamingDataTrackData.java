package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One data item of a data track: its time and its text (written as CDATA or as is).
 */
public class SmoothStreamingDataTrackData
{
	private long timecode = 0;
	private String dataStr = null;
	/**
	 * The fields are set only by the constructor, so an item never changes after it is made.
	 */
	private boolean isCDATA = false;

	public SmoothStreamingDataTrackData(long timecode, String dataStr, boolean isCDATA)
	{
		this.timecode = timecode;
		this.dataStr = dataStr;
		this.isCDATA = isCDATA;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getDataStr()
	{
		return dataStr;
	}

	public boolean isCDATA()
	{
		return isCDATA;
	}
}

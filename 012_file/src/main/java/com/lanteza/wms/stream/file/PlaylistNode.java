/*
 * Describes one playlist entry: the stream name and extension, a query string, the requested start
 * and length, and a reset value given at construction. It also records the start and stop
 * timecodes once they are known. Each timecode has a validity flag that its setter raises, and
 * getDuration needs both flags raised before it computes anything. Only the name, extension,
 * timecodes and not-found flag can change after construction.
 */
package com.lanteza.wms.stream.file;

/**
 * One item of a playlist: the stream to play, where to start, how long to play and
 * the timecodes found for its start and stop.
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	/**
	 * The no-argument constructor leaves this as the empty string; the other constructor stores
	 * whatever it is given, null included.
	 */
	private String queryStr = "";
	private double playStart = 0.0;
	private double playLen = -1.0;
	/**
	 * MediaStreamFilePlay.setName passes its playTransition in as this value.
	 */
	private int playReset = 1;
	private long startTC = 0;
	private long stopTC = 0;
	private boolean startTCValid = false;
	private boolean stopTCValid = false;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
		// A flag is used because 0 is a real timecode. Setting 0 still marks the value as valid,
		// and nothing here ever lowers the flag again.
		this.startTCValid = true;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
		this.stopTCValid = true;
	}

	public boolean isStartTCValid()
	{
		return startTCValid;
	}

	public boolean isStopTCValid()
	{
		return stopTCValid;
	}

	// the length in milliseconds once both start and stop are known
	public long getDuration()
	{
		if (!startTCValid || !stopTCValid)
			return 0;
		long duration = stopTC - startTC;
		// Example: start 1000 and stop 4500 give 3500. Start 1000 and stop 900 would give -100, so
		// the result is clamped to 0.
		return duration < 0 ? 0 : duration;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}

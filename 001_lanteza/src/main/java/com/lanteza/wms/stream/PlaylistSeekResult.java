/*
 * Carries a seek from request to answer: the constructor stores the timecode asked for, and the
 * reader fills in the found timecode, stream position, result type and flags with setResults,
 * while the video timecode and video position are set apart through their own setters.
 */
package com.lanteza.wms.stream;

/**
 * Result of a media reader seek: the timecode asked for, the timecode found and the
 * stream positions to start reading from.
 */
public class PlaylistSeekResult
{
	/**
	 * All three timecodes start at -1, so a result never filled shows -1 rather than a real time;
	 * type and flags start at 0 and positions at null.
	 */
	private long searchTimecode = -1;
	private long resultTimecode = -1;
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int resultType = 0;
	private int resultFlags = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	/**
	 * setResults leaves resultVideoTimecode and videoStreamPos untouched; a reader that finds a
	 * separate video position must set both itself.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
	}

	public int getResultType()
	{
		return resultType;
	}

	public int getResultFlags()
	{
		return resultFlags;
	}

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public void setStreamPos(IMediaReaderStreamPosition streamPos)
	{
		this.streamPos = streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}

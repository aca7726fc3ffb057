package com.lanteza.wms.dvr;

/**
 * The part of a DVR store that a player asks for: a start and an optional end, in one time scale.
 * A request without an end follows the live edge.
 */
public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	/**
	 * A negative end means no end: hasSpecifiedEnd tests for end >= 0, so any negative value, not
	 * only -1, makes the request live.
	 */
	private long playlistEnd = -1;

	public DvrPlaylistRequest()
	{
	}

	/**
	 * Nothing is checked here: the start may lie after the end and the time scale may be null.
	 */
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, long playlistStart, long playlistEnd)
	{
		this.timeScale = timeScale;
		this.playlistStart = playlistStart;
		this.playlistEnd = playlistEnd;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public boolean hasSpecifiedEnd()
	{
		// An end of 0 counts as a specified end.
		return playlistEnd >= 0;
	}

	/**
	 * @return true when the request has no end and so follows the live edge
	 */
	public boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	@Override
	public String toString()
	{
		return "DvrPlaylistRequest[" + timeScale + " start:" + playlistStart + " end:" + playlistEnd + "]";
	}
}

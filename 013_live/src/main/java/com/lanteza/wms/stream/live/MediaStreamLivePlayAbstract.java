/*
 * Forwards each play, naming, seek, pause, reset and lifecycle call one to one to the ILivePlayer
 * in player, and returns its result unchanged. init stores the parent stream and the map, and
 * passes them on only when a player is already set. A subclass must therefore assign player before
 * calling init, as MediaStreamLivePlay does. Every other method uses player with no null check.
 * The packetizer and repeater lists are only stored here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Play side of a stream that hands every call to its live player (set player before init).
 */
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	/**
	 * Must be non-null before any method other than init and initLiveStreamRepeating is called, or
	 * that call throws NullPointerException.
	 */
	protected ILivePlayer player = null;
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Set only by initLiveStreamRepeating, together with liveStreamRepeater; neither is passed to
	 * player in this class.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// Skipped when player is null, though parent and streams are still stored.
		if (player != null)
			player.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * Returns the player's int result as is; NullLivePlayer returns 0.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, long[] stats)
	{
		return player.play(stream, outputStream, audioParentAMFObj, videoParentAMFObj, dataParentAMFObj, stats);
	}

	public int play(OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, long[] stats)
	{
		return player.play(outputStream, audioParentAMFObj, videoParentAMFObj, dataParentAMFObj, stats);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void pause(int pause, long timecode)
	{
		player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		player.pauseRaw(pause, timecode);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void reset(boolean isPauseCheckedFlag)
	{
		player.reset(isPauseCheckedFlag);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void close()
	{
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	/**
	 * Overwrites both lists on each call, and neither value is checked for null.
	 */
	public void initLiveStreamRepeating(String packetizerList, String repeaterList)
	{
		this.liveStreamPacketizer = packetizerList;
		this.liveStreamRepeater = repeaterList;
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}
}

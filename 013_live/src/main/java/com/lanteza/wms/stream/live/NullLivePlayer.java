/*
 * Implements ILivePlayer without sending anything. Every play variant returns 0 or false, every
 * control call does nothing, and the sent-timecode getters return -1. The only state it keeps is
 * the parent stream and map from init, a lock object that callers may replace through setLock, and
 * the start, length and transition from the last setName call.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Live player that sends nothing. Repeater players extend it and write their own packets.
 */
public class NullLivePlayer implements ILivePlayer
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Each player has its own lock by default. setLock replaces it, so code that synchronizes on
	 * getLock must fetch the lock again after any setLock.
	 */
	protected Object lock = new Object();
	/**
	 * Start 0.0 and length -1.0 stay in place until setName overwrites them.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected int playTransition = 0;

	public NullLivePlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, long[] stats)
	{
		return 0;
	}

	public int play(OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, long[] stats)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	/**
	 * Keeps only the play window and the transition and drops name, altName, ext and queryStr;
	 * switchName and stopName ignore all of their arguments.
	 */
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}

	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void seek(int timecode)
	{
	}

	public void reset(boolean isPauseCheckedFlag)
	{
	}

	public void resetNoLookup()
	{
	}

	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0;
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public long getLastTimecodeOffset()
	{
		return 0;
	}

	/**
	 * Returns -1 for video, audio and data alike.
	 */
	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public int getLastVideoFilter()
	{
		return 7;
	}
}

/*
 * Declares what a live player offers: calls matching the play side of a file stream (name
 * requests, pause, seek, reset, start, switch and interrupt of play), plus queries for the last
 * timecodes sent per kind, the last timecode offset and the last video filter.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	/**
	 * Both play forms come with and without an IMediaStream parameter. init is the only other
	 * method here that is given a stream.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, long[] stats);
	public int play(OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, long[] stats);
	public boolean play(IMediaStream stream);
	public boolean play();
	/**
	 * These three name calls take the same parameters as the file stream's setName, switchName and
	 * stopName.
	 */
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void seek(int timecode);
	public void reset(boolean isPauseCheckedFlag);
	public void resetNoLookup();
	public double length();
	public long size();
	public void close();
	public void shutdown();
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void updateLoggingValues();
	public long getLastTimecodeOffset();
	public long getLastSentVideoTC();
	public long getLastSentAudioTC();
	public long getLastSentDataTC();
	public void setBufferTime(int bufferTime);
	public int getLastVideoFilter();
}

/*
 * Declares the play side of a stream: init binds it to its parent stream and the stream map, after
 * which it is driven through name changes, pause, seek, reset and close while play writes output.
 * Length, size and buffer time describe what is playing.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	/**
	 * The stats array is filled by the implementation; MediaStreamRTPPlay passes it with the
	 * output stream to its RTPPlayer. The no-argument play reports whether playing can go on.
	 */
	public int play(OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, long[] stats);
	public boolean play();
	/**
	 * setName, switchName and stopName share one argument list: names, extension, query string,
	 * start, length and a transition value.
	 */
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void seek(int timecode);
	public void reset(boolean isPauseCheckedFlag);
	public void resetNoLookup();
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void close();
	public void shutdown();
	public double length();
	public long size();
	public void setBufferTime(int bufferTime);
	public void initLiveStreamRepeating(String packetizerList, String repeaterList);
	public void updateLoggingValues();
}

/*
 * Implements the play side of a stream by delegating to an RTPPlayer made in init for the parent
 * stream: play writes through it, seek, reset and close go to it, and length comes from it. Pause,
 * name switching, start, interrupt, buffer time, repeating and logging calls do nothing here.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Play side of a stream played over RTSP/RTP; the work is done by an RTPPlayer.
 */
public class MediaStreamRTPPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected RTPPlayer rtpPlayer = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// init must run before the delegating methods, since rtpPlayer stays null until then.
		this.rtpPlayer = new RTPPlayer(parent);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	/**
	 * Target packet sequence numbers for audio and video are passed straight to the player.
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		rtpPlayer.setTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		rtpPlayer.setTargetVideoPacketSeq(seq);
	}

	public int play(OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, long[] stats)
	{
		// The three AMF parent objects are ignored; only the output stream and stats array reach
		// the player.
		return rtpPlayer.play(outputStream, stats);
	}

	public boolean play()
	{
		return rtpPlayer.isPlayable();
	}

	/**
	 * setName's only effect here is closing the current player.
	 */
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		rtpPlayer.close();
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
		rtpPlayer.seek(timecode);
	}

	/**
	 * Both reset variants just reset the player; the pause-checked flag is ignored.
	 */
	public void reset(boolean isPauseCheckedFlag)
	{
		rtpPlayer.reset();
	}

	public void resetNoLookup()
	{
		rtpPlayer.reset();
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

	public void close()
	{
		rtpPlayer.close();
	}

	/**
	 * shutdown closes the player just as close does.
	 */
	public void shutdown()
	{
		rtpPlayer.close();
	}

	public double length()
	{
		return rtpPlayer.length();
	}

	/**
	 * Size is always reported as 0.
	 */
	public long size()
	{
		return 0;
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void initLiveStreamRepeating(String packetizerList, String repeaterList)
	{
	}

	public void updateLoggingValues()
	{
	}
}

package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * One media sample of a Smooth Streaming fragment: its type (8 audio, 9 video), decode timecode,
 * composition offset, frame type and bytes.
 */
public class SmoothStreamingMediaPacket
{
	private int type = 0;
	private long timecode = 0;
	/**
	 * The composition offset, kept apart from the decode timecode.
	 */
	private int ctts = 0;
	private int frameType = 0;
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public SmoothStreamingMediaPacket()
	{
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(RTPPacketFragmentList fragmentList)
	{
		// A null list makes getSize throw a NullPointerException.
		this.fragmentList = fragmentList;
	}

	/**
	 * The sample's size in bytes.
	 */
	public int getSize()
	{
		return fragmentList.size();
	}
}

package com.lanteza.wms.rtp.model;

/**
 * What a packetizer gives for the SDP description of a track: its media lines, RTP payload type,
 * timescale and channel count
 */
public class RTPDescribeInfo
{
	private String sdpStr = null;
	private int sdpTypeId = -1;
	private int timescale = 90000;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}

package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The boxes that start a Smooth Streaming fragment (moof and the mdat header), ahead of its samples.
 */
public class SmoothStreamingFragmentHeader
{
	/**
	 * Null until setHeaderData is called; the getter builds nothing.
	 */
	private RTPPacketFragment headerData = null;

	public SmoothStreamingFragmentHeader()
	{
	}

	public RTPPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(RTPPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}

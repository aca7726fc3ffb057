package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The header (the fragment atoms written before the media data) of a DVR chunk.
 */
public class DvrChunkHeader
{
	/**
	 * Null until set.
	 */
	private RTPPacketFragment headerData = null;

	public DvrChunkHeader()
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

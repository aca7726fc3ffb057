package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Decides the UTC time of a chunk from the time the recorder gave it and the chunk's first packet.
 */
public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);

	public long determineUtcTime(long utcTime, AMFPacket packet);
}

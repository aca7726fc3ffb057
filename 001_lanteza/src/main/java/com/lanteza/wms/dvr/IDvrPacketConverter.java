package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Turns the packets of a chunk into the bytes of a DVR chunk.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequence, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrVideoChunk(long dvrStart, int sequence, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrDataChunk(long dvrStart, int sequence, int duration, DvrPacketHolder packetHolder);

	/**
	 * The onMetadata chunk carries the packet timecode instead of a sequence and duration.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket metadataPacket);
}

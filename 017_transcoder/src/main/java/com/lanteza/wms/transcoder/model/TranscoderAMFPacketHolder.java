package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for a decoder, with the system time it arrived at (used to see how far
 * the decoders are behind).
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = -1;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		// Wall-clock milliseconds at arrival, compared with the current time to see how far the
		// decoders are behind.
		this.systime = System.currentTimeMillis();
	}
}

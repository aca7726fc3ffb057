package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Extends the 16 bit RTP sequence number of the packets of a track to a long that keeps counting
 * over the wrap at 65535
 */
public class RTPSequence
{
	private long sequence = -1;

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (len < 4)
			return;
		int seq = ((buffer[offset+2] & 0xff) << 8) | (buffer[offset+3] & 0xff);
		if (sequence == -1)
			sequence = seq;
		else
		{
			// nearest value to the last sequence with these 16 low bits
			int delta = (short)(seq - (int)(sequence & 0xffff));
			sequence += delta;
		}
	}

	public long longValue()
	{
		return sequence;
	}
}

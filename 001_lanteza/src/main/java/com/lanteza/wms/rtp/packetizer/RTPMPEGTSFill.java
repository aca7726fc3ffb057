package com.lanteza.wms.rtp.packetizer;

/**
 * Stuffing bytes (0xFF) for up to one MPEG-TS packet
 */
public class RTPMPEGTSFill
{
	public static final int TS_PACKET_SIZE = 188;

	/**
	 * This array is shared by every caller, so writing into it would change every later fill.
	 */
	public static final byte[] FILL = new byte[TS_PACKET_SIZE];

	static
	{
		for (int i = 0; i < FILL.length; i++)
			FILL[i] = (byte)0xff;
	}
}

/*
 * Builds RTCP sender report packets for an RTP track, and converts Java millisecond times into the
 * 64-bit NTP timestamp format that those reports carry.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	/**
	 * Both bases are Java epoch milliseconds; toNtpTime picks the base for each input time.
	 */
	protected static final long msb0baseTime = 2085978496000L; // 6h, 28m, 16s, 7 Feb 2036 (UTC)
	protected static final long msb1baseTime = -2208988800000L; // 0h, 0m, 0s, 1 Jan 1900 (UTC)

	/**
	 * A 28-byte template; createSenderReport copies it for each report, so the shared array itself
	 * is never written.
	 */
	public static final byte[] SR_PACKET = new byte[] {(byte)0x80, (byte)0xc8, 0x00, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * The fields go at offsets traced from offset += steps: SSRC at 4 (4 bytes), NTP timestamp at
	 * 8 (8 bytes), RTP timestamp at 16, packet count at 20 and byte count at 24 (4 bytes each),
	 * ending exactly at byte 28.
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntptimestamp, long rtptimestamp, long packetcount, long netbytes)
	{
		byte[] srPkt = null;
		try
		{
			int offset = 0;

			srPkt = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, srPkt, 0, srPkt.length);

			// set SSRC
			BufferUtils.longToByteArray(rtpTrack.getSSRC(), srPkt, offset += 4, 4);
			// set ntptimestamp
			BufferUtils.longToByteArray(ntptimestamp, srPkt, offset += 4, 8);
			// set rtptimestamp
			BufferUtils.longToByteArray(rtptimestamp, srPkt, offset += 8, 4);
			// set packetcount
			BufferUtils.longToByteArray(packetcount, srPkt, offset += 4, 4);
			// set netbytes
			BufferUtils.longToByteArray(netbytes, srPkt, offset += 4, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.insert("", 276/56) + e.toString());
			e.printStackTrace();
		}
		return srPkt;
	}

	/**
	 * Example: ms = msb1baseTime + 1500 gives ms2 = 1500, sec = 1 and fraction = 500 * 2^32 / 1000
	 * = 0x80000000; setting the high bit makes sec 0x80000001, so the result is
	 * 0x8000000180000000.
	 */
	public static long toNtpTime(long ms)
	{
		// before 2036 use base 1 Jan 1900 (MSB set), else base 7 Feb 2036
		int msb0 = ms < msb0baseTime ? 1 : 0;
		long ntpBaseTime = 0;

		if (msb0 != 0)
			ntpBaseTime = msb1baseTime;
		else
			ntpBaseTime = msb0baseTime;
		long ms2 = ms - ntpBaseTime;
		long sec = ms2 / 1000l;
		// At most 999 * 2^32, which fits easily in a long before the division.
		long fraction = ((ms2 % 1000l) * 0x100000000L) / 1000l;
		if (msb0 != 0)
			sec |= 0x80000000l;

		return sec << 32 | fraction;
	}
}

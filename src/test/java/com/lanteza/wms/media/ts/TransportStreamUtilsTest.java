package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	/**
	 * The CRC-32 of MPEG-2 sections, bit by bit: over a whole section, its own CRC included, it
	 * gives 0.
	 */
	private static int crc32Mpeg(byte[] data, int offset, int len)
	{
		// MPEG-2 CRC: initial value all ones, not reflected, with no final xor.
		int crc = 0xffffffff;
		for (int i = 0; i < len; i++)
		{
			crc ^= (data[offset + i] & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc;
	}

	private static void assertSectionCRC(byte[] packet)
	{
		int sectionLength = ((packet[6] & 0x0f) << 8) | (packet[7] & 0xff);
		// The section starts at 5, after the 4-byte packet header and the pointer field. The 3
		// bytes of table id and length come before section_length.
		assertEquals(0, crc32Mpeg(packet, 5, 3 + sectionLength));
	}

	/**
	 * The PMT packet carries a section whose CRC is right (in network byte order), with and without
	 * the ID3 descriptor; the rest of the packet is stuffing.
	 */
	@Test
	public void pmtSectionCRC()
	{
		byte[] packet = new byte[TransportStreamUtils.TS_PACKETLEN];
		TransportStreamUtils.fillPMT(packet, 0, 0, 0x100, 0x101, TransportStreamUtils.STREAM_TYPE_VIDEO_H264, TransportStreamUtils.STREAM_TYPE_AUDIO_AAC);
		assertEquals(0x47, packet[0] & 0xff);
		// Table id 2 marks a PMT.
		assertEquals(0x02, packet[5] & 0xff);
		assertSectionCRC(packet);
		int sectionEnd = 5 + 3 + (((packet[6] & 0x0f) << 8) | (packet[7] & 0xff));
		// Everything after the CRC is 0xff stuffing.
		for (int i = sectionEnd; i < packet.length; i++)
			assertEquals(0xff, packet[i] & 0xff);

		byte[] withID3 = new byte[TransportStreamUtils.TS_PACKETLEN];
		// The extra PID 0x102 adds the ID3 stream and its descriptor, so the section length and
		// CRC change.
		TransportStreamUtils.fillPMT(withID3, 0, 0, 0x100, 0x101, 0x102, TransportStreamUtils.STREAM_TYPE_VIDEO_H264, TransportStreamUtils.STREAM_TYPE_AUDIO_AAC);
		assertSectionCRC(withID3);
	}
}

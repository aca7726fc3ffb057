package com.lanteza.wms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StreamUtilsTest
{
	/**
	 * A packet whose timecode does not fit in three bytes (a stream running over about 4.6 hours)
	 * goes out with the timecode field full and the timecode in an extended timestamp, in its first
	 * chunk and in each chunk after; the length returned is all that was written.
	 */
	@Test
	public void largeTimecodeIsSentExtended()
	{
		IMediaStream stream = RTPTestSupport.answering(IMediaStream.class, Collections.<String, Object>singletonMap("getSrc", Integer.valueOf(1)));
		AMFPacket packet = new AMFPacket(9, 1, 200);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = StreamUtils.packetOutput(out, stream, packet, 0x1000000L, new AMFObj(6, 0), new byte[16], 128);
		byte[] bytes = out.toByteArray();

		byte[] extended = {1, 0, 0, 0};
		assertEquals(12 + 4 + 128 + 1 + 4 + 72, bytes.length);
		assertEquals(bytes.length, written);
		assertEquals(0x06, bytes[0]);
		assertArrayEquals(new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFF}, Arrays.copyOfRange(bytes, 1, 4));
		assertArrayEquals(extended, Arrays.copyOfRange(bytes, 12, 16));
		assertEquals((byte)0xC6, bytes[16 + 128]);
		assertArrayEquals(extended, Arrays.copyOfRange(bytes, 16 + 128 + 1, 16 + 128 + 5));
	}
}

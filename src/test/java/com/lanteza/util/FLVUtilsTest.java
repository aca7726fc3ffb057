/*
 * Writes FLV tags with FLVUtils.writeChunk and reads them back through both readChunk overloads,
 * the InputStream one and the DataInput one. The tests check the packet's type, size, timecode,
 * missing count and bytes, and how the packet is classed as key frame or codec config. A tag cut
 * short must give null rather than a partial packet.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class FLVUtilsTest
{
	/**
	 * Writes one tag into memory. The type is the FLV tag type byte: 9 for the video payloads here
	 * and 8 for the audio-style payload of the cut test.
	 */
	private static byte[] flvTag(byte[] data, long timecode, int type)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FLVUtils.writeChunk(out, ByteBuffer.wrap(data), data.length, timecode, (byte)type);
		return out.toByteArray();
	}

	/**
	 * An FLV tag written and read back gives a complete packet of the same type, timecode and bytes,
	 * through both readers; the packet tells key frame and codec config apart.
	 */
	@Test
	public void tagWrittenAndReadAsPacket()
	{
		byte[] keyFrame = { 0x17, 0x01, 0, 0, 0, 1, 2, 3 };
		// The timecode 0x123456 fills three bytes, so reading it back checks more than the low two
		// bytes.
		byte[] tag = flvTag(keyFrame, 0x123456, 9);
		// The 11-byte tag header, 8 data bytes and the 4-byte trailing tag size make 23 bytes.
		assertEquals(11 + keyFrame.length + 4, tag.length);

		AMFPacket packet = FLVUtils.readChunk(new ByteArrayInputStream(tag));
		assertNotNull(packet);
		assertEquals(9, packet.getType());
		assertEquals(keyFrame.length, packet.getSize());
		assertEquals(0x123456, packet.getTimecode());
		assertEquals(0, packet.getMissing());
		assertArrayEquals(keyFrame, packet.getData());
		assertTrue(FLVUtils.isVideoKeyFrame(packet));
		assertFalse(FLVUtils.isVideoCodecConfig(packet));

		// Same first byte as the key frame but 0 in the second byte. The test expects this to
		// count as codec config and not as a key frame.
		byte[] config = { 0x17, 0x00, 0, 0, 0, 1, 0x42 };
		// The cast selects the DataInput overload of readChunk.
		packet = FLVUtils.readChunk((DataInput)new DataInputStream(new ByteArrayInputStream(flvTag(config, 40, 9))));
		assertNotNull(packet);
		assertEquals(40, packet.getTimecode());
		assertArrayEquals(config, packet.getData());
		assertTrue(FLVUtils.isVideoCodecConfig(packet));
		assertFalse(FLVUtils.isVideoKeyFrame(packet));
	}

	/**
	 * A tag cut off in its data gives no packet.
	 */
	@Test
	public void cutTagGivesNoPacket()
	{
		byte[] tag = flvTag(new byte[] { (byte)0xaf, 0x01, 5, 6, 7 }, 0, 8);
		// The 14 bytes are the 11-byte header plus 3 of the 5 data bytes; the trailing size is
		// missing as well.
		byte[] cut = new byte[14];
		System.arraycopy(tag, 0, cut, 0, cut.length);
		assertNull(FLVUtils.readChunk((DataInput)new DataInputStream(new ByteArrayInputStream(cut))));
	}
}

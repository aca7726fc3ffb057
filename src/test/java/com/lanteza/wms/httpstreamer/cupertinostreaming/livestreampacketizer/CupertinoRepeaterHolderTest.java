/*
 * Serializes CupertinoRepeaterHolder records and joins their header and data parts into one byte
 * array, as an edge receives them. The records are then read back with deserialize. The round trip
 * is checked field by field for a transport-stream record and for an audio chunk start record. The
 * second test shows that a record whose stated length exceeds the bytes given comes back with
 * repeater type 0 instead of being read.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The records an origin's Cupertino packetizer sends its edges: what the repeater player
 * serializes, the edge's receiver reads back from the one packet it gets.
 */
public class CupertinoRepeaterHolderTest
{
	/**
	 * Copies the header part, then the data part when there is one, into a single array whose
	 * length is the header length plus the data length.
	 */
	static byte[] onWire(CupertinoRepeaterHolderSerialized s)
	{
		int dlen = s.getData() == null ? 0 : s.getDlen();
		byte[] packet = new byte[s.getHlen() + dlen];
		System.arraycopy(s.getHeader(), s.getHoffset(), packet, 0, s.getHlen());
		if (dlen > 0)
			System.arraycopy(s.getData(), s.getDoffset(), packet, s.getHlen(), dlen);
		return packet;
	}

	@Test
	public void recordsRoundTripFromOriginToEdge()
	{
		byte[] ts = new byte[2*188];
		ts[0] = 0x47;
		ts[188] = 0x47;
		// The 90 kHz timecode is 1500*90+3 = 135003, three more than the millisecond timecode
		// gives, so the round trip shows it is carried on its own rather than derived from 1500.
		CupertinoTSHolder tsHolder = new CupertinoTSHolder(9, 7, ts, 0, ts.length, 1500, 1500*90L + 3);
		tsHolder.setKey(true);
		// A data length of 321 differs from the 376 bytes of the block, so the round trip shows
		// both values are carried.
		tsHolder.setDataLen(321);

		CupertinoRepeaterHolder sent = new CupertinoRepeaterHolder(42, 7, tsHolder);
		CupertinoRepeaterHolderSerialized serialized = sent.serialize();
		assertEquals(9, serialized.getType());
		assertEquals(1500, serialized.getTimecode());

		// The length given is the header plus the 376 transport bytes, which is the whole packet.
		CupertinoRepeaterHolder received = CupertinoRepeaterHolder.deserialize(onWire(serialized), 0, serialized.getHlen()+ts.length);
		assertEquals(CupertinoRepeaterHolder.REPEATER_TS, received.getRepeaterType());
		assertEquals(42, received.getSequence());
		assertEquals(7, received.getChunkId());
		CupertinoTSHolder got = received.getHolder();
		assertEquals(9, got.getType());
		assertEquals(7, got.getCodec());
		assertTrue(got.isKey());
		assertEquals(321, got.getDataLen());
		assertEquals(1500*90L + 3, got.getTimecode90());
		byte[] gotBytes = new byte[got.getLen()];
		System.arraycopy(got.getBlock(), got.getOffset(), gotBytes, 0, got.getLen());
		assertArrayEquals(ts, gotBytes);

		// an audio chunk start keeps its stream mode, codecs, key url and repeater key
		CupertinoRepeaterHolder start = new CupertinoRepeaterHolder(43, 8, 3, 10, 7, "k", 2000, new byte[]{1, 2, 3});
		// The type is set after construction, and this is the type the edge reads back.
		start.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_START);
		byte[] startBytes = onWire(start.serialize());
		CupertinoRepeaterHolder startReceived = CupertinoRepeaterHolder.deserialize(startBytes, 0, startBytes.length);
		assertEquals(CupertinoRepeaterHolder.REPEATER_AUDIO_START, startReceived.getRepeaterType());
		assertEquals(3, startReceived.getStreamMode());
		assertEquals(10, startReceived.getVideoCodec());
		assertEquals(7, startReceived.getAudioCodec());
		assertEquals("k", startReceived.getEncUrl());
		assertArrayEquals(new byte[]{1, 2, 3}, startReceived.getEncRepeaterBytes());
		assertEquals(2000, startReceived.getTimecode());
	}

	@Test
	public void shortRecordsAreNotRead()
	{
		CupertinoRepeaterHolder end = new CupertinoRepeaterHolder(5, 2, 9000);
		byte[] bytes = onWire(end.serialize());

		// the record says it is longer than what arrived
		CupertinoRepeaterHolder cut = CupertinoRepeaterHolder.deserialize(bytes, 0, bytes.length-1);
		// A record that cannot be read is returned as an object with repeater type 0, so the
		// caller checks the type rather than catching an error.
		assertEquals(0, cut.getRepeaterType());

		// too short for a record length
		assertEquals(0, CupertinoRepeaterHolder.deserialize(bytes, 0, 3).getRepeaterType());

		CupertinoRepeaterHolder whole = CupertinoRepeaterHolder.deserialize(bytes, 0, bytes.length);
		assertEquals(CupertinoRepeaterHolder.REPEATER_END, whole.getRepeaterType());
		assertEquals(9000, whole.getTimecode());
	}
}

/*
 * Runs one live chunk through an origin packetizer and rebuilds it on an edge. The origin is fed
 * start, three packets and end. Each of its repeater records is serialized into one byte packet,
 * then parsed back. The parsed records are replayed on the edge through the same three calls, and
 * the edge chunk must match the origin's bytes and counts.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The live San Jose packetizer's chunks: an origin fed with a chunk's packets, and an edge that
 * rebuilds the chunk from the origin's repeater records as its repeater receiver does.
 */
public class SanJoseLivePacketizerTest
{
	/**
	 * Type 8 gets codec 10 and any other type codec 7, matching the audio and video codecs given
	 * at chunk start. For example, tsHolder(9, 0, true, 9, 1, 2, 3) is a four-byte key packet with
	 * codec 7.
	 */
	static SanJoseTSHolder tsHolder(int type, long timecode, boolean key, int... bytes)
	{
		byte[] block = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			block[i] = (byte)bytes[i];
		SanJoseTSHolder holder = new SanJoseTSHolder(type, type == 8 ? 10 : 7, block, 0, block.length, timecode);
		holder.setKey(key);
		holder.setDataLen(block.length);
		return holder;
	}

	/**
	 * Joins each block's slice in list order.
	 */
	static byte[] bytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void edgeRebuildsTheOriginsChunk()
	{
		LiveStreamPacketizerSanJose origin = new LiveStreamPacketizerSanJose();
		// Arguments: chunk id, the flag the edge passes as true, stream mode, audio codec, video
		// codec, start timecode, encryption url and encryption bytes.
		origin.startChunkTS(1, false, 1, 10, 7, 0, "", null);
		origin.addToChunkTS(tsHolder(9, 0, true, 9, 1, 2, 3));
		origin.addToChunkTS(tsHolder(8, 10, false, 8, 4, 5));
		origin.addToChunkTS(tsHolder(9, 40, false, 9, 6));
		origin.endChunkTS(4000);

		LiveStreamPacketizerSanJoseChunk chunk = origin.getChunkByIndex(1);
		assertEquals(2, chunk.getVideoCount());
		assertEquals(1, chunk.getVideoKeyCount());
		assertEquals(1, chunk.getAudioCount());
		assertEquals(4000, chunk.getDuration());
		// Size 9 is the payloads: 4 + 2 + 3 bytes.
		assertEquals(9, chunk.getSize());
		assertNull(origin.getChunkByIndex(2));

		List<SanJoseRepeaterHolder> records = new ArrayList<SanJoseRepeaterHolder>();
		origin.getRepeaterItemsSanJose(records, -1);
		// Five records: one start, one per packet, one end.
		assertEquals(5, records.size());

		LiveStreamPacketizerSanJose edge = new LiveStreamPacketizerSanJose();
		for (SanJoseRepeaterHolder record : records)
		{
			SanJoseRepeaterHolderSerialized sent = record.serialize();
			// The header comes first, then the data when the record has any.
			byte[] packet = new byte[sent.getHlen() + (sent.getData() == null ? 0 : sent.getDlen())];
			System.arraycopy(sent.getHeader(), sent.getHoffset(), packet, 0, sent.getHlen());
			if (sent.getData() != null)
				System.arraycopy(sent.getData(), sent.getDoffset(), packet, sent.getHlen(), sent.getDlen());

			SanJoseRepeaterHolder received = SanJoseRepeaterHolder.deserialize(packet, 0, packet.length);
			// Records are replayed in order, so the chunk is started before packets are added and
			// ended last.
			switch (received.getRepeaterType())
			{
				case SanJoseRepeaterHolder.REPEATER_START:
					edge.startChunkTS(received.getChunkId(), true, received.getStreamMode(), received.getAudioCodec(), received.getVideoCodec(), received.getTimecode(), received.getEncUrl(), received.getEncRepeaterBytes());
					break;
				case SanJoseRepeaterHolder.REPEATER_TS:
					edge.addToChunkTS(received.getHolder());
					break;
				case SanJoseRepeaterHolder.REPEATER_END:
					edge.endChunkTS(received.getTimecode());
					break;
			}
		}

		LiveStreamPacketizerSanJoseChunk edgeChunk = edge.getChunkByIndex(1);
		assertArrayEquals(bytes(chunk), bytes(edgeChunk));
		assertEquals(2, edgeChunk.getVideoCount());
		assertEquals(1, edgeChunk.getVideoKeyCount());
		assertEquals(4000, edgeChunk.getDuration());
	}
}

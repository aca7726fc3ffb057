/*
 * Drives LiveStreamPacketizerCupertino in the order its packet handler uses: startChunk, then
 * addToChunk for each holder, then endChunk. The chunk is then read back through getRepeaterItems.
 * holder and audioGroup turn packets built by CupertinoChunkTest into CupertinoPacketHolder
 * objects with type, codec, key flag and both timecodes filled in. The first test checks the
 * feed's start and end records and the transport stream between them. The second checks which
 * records an edge gets for a given starting sequence.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The live Cupertino packetizer's chunks, fed as its packet handler feeds it (start a chunk, add
 * packet holders, end it) and read back from the repeater feed its edges get.
 */
public class CupertinoLivePacketizerTest
{
	/**
	 * Codec comes from the first data byte: its high four bits for audio and its low four for
	 * video, so 0x17 gives 7. The key flag is set only for video whose high four bits are 1, so
	 * 0x17 is a key frame and 0x27 is not.
	 */
	static CupertinoPacketHolder holder(AMFPacket packet, boolean config)
	{
		int type = packet.getType();
		int codec = type == 8 ? (packet.getFirstByte() >> 4) : (packet.getFirstByte() & 0x0F);
		// The last argument is the timecode in 90 kHz units, so 40 ms becomes 3600.
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codec, config, packet.getAbsTimecode(), packet.getAbsTimecode()*90);
		holder.setKey(type == 9 && (packet.getFirstByte() >> 4) == 1);
		return holder;
	}

	/**
	 * Groups one AAC raw-data packet per timecode under a single holder of type 8 and codec 10,
	 * the form in which audio is added to the chunk here.
	 */
	static CupertinoPacketHolder audioGroup(long... timecodes)
	{
		CupertinoPacketHolder group = new CupertinoPacketHolder();
		group.setType(8);
		group.setCodec(10);
		for (long timecode : timecodes)
			group.addHolder(holder(CupertinoChunkTest.packet(8, timecode, 0xAF, 0x01, 0x21, 0x22), false));
		return group;
	}

	@Test
	public void chunkOfFedPacketsGoesToTheRepeaterFeed()
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();

		// the handler passes the video codec id in the audio codec slot and the other way round
		packetizer.startChunk(LiveStreamPacketizerCupertino.STREAMMODE_TS, 7, 10, 0);
		// The audio configuration is wrapped in a group holder like audio data, while the video
		// configuration in the next call goes in as a single holder.
		CupertinoPacketHolder audioConfig = new CupertinoPacketHolder();
		audioConfig.setType(8);
		audioConfig.addHolder(holder(CupertinoChunkTest.packet(8, 0, 0xAF, 0x00, 0x12, 0x10), true));
		packetizer.addToChunk(audioConfig);
		packetizer.addToChunk(holder(CupertinoChunkTest.videoConfig(), true));
		packetizer.addToChunk(holder(CupertinoChunkTest.videoFrame(true, 0, 0, 0x65, 0x01, 0x02), false));
		packetizer.addToChunk(audioGroup(10, 33, 56));
		packetizer.addToChunk(holder(CupertinoChunkTest.videoFrame(false, 0, 40, 0x41, 0x03), false));
		// The end record carries this timecode, which is checked below as 2000.
		packetizer.endChunk(2000);

		List<CupertinoRepeaterHolder> feed = new ArrayList<CupertinoRepeaterHolder>();
		// The second argument is the first sequence wanted, inclusive; with -1 the feed starts at
		// the chunk's start record.
		packetizer.getRepeaterItems(feed, -1);

		assertEquals(CupertinoRepeaterHolder.REPEATER_START, feed.get(0).getRepeaterType());
		assertEquals(1, feed.get(0).getChunkId());
		assertEquals(CupertinoRepeaterHolder.REPEATER_END, feed.get(feed.size()-1).getRepeaterType());
		assertEquals(2000, feed.get(feed.size()-1).getTimecode());

		// the chunk between: PAT/PMT first, then video and audio in timecode order
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		List<Integer> types = new ArrayList<Integer>();
		long lastTimecode = -1;
		for (CupertinoRepeaterHolder item : feed.subList(1, feed.size()-1))
		{
			assertEquals(CupertinoRepeaterHolder.REPEATER_TS, item.getRepeaterType());
			CupertinoTSHolder tsHolder = item.getHolder();
			types.add(tsHolder.getType());
			// Type 18 holders carry the PAT and PMT and are left out of the timecode-order check.
			if (tsHolder.getType() != 18)
			{
				assertTrue(tsHolder.getTimecode() >= lastTimecode);
				lastTimecode = tsHolder.getTimecode();
			}
			ts.write(tsHolder.getBlock(), tsHolder.getOffset(), tsHolder.getLen());
		}
		assertEquals(18, (int)types.get(0));
		// Each video frame becomes its own holder, but the three AAC packets of the group come out
		// as one type 8 holder.
		assertEquals(2, types.subList(1, types.size()).stream().filter(t -> t == 9).count());
		assertEquals(1, types.subList(1, types.size()).stream().filter(t -> t == 8).count());

		byte[] bytes = ts.toByteArray();
		assertEquals(0, bytes.length % 188);
		for (int i = 0; i < bytes.length; i += 188)
			assertEquals(0x47, bytes[i] & 0xFF);
		assertEquals(0, CupertinoChunkTest.pid(bytes, 0));
		assertTrue(CupertinoChunkTest.indexOf(bytes, new byte[]{0, 0, 0, 1, 0x67}, 0) > 0);
		assertTrue(CupertinoChunkTest.indexOf(bytes, new byte[]{(byte)0xFF, (byte)0xF1}, 0) > 0);
	}

	@Test
	public void edgeGetsOnlyTheRecordsItLacks()
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.startChunk(LiveStreamPacketizerCupertino.STREAMMODE_TS, 7, 10, 0);
		packetizer.endChunk(1000);
		List<CupertinoRepeaterHolder> feed = new ArrayList<CupertinoRepeaterHolder>();
		packetizer.getRepeaterItems(feed, -1);
		long last = packetizer.getRepeaterLastSeqence();

		// an edge that has everything up to the last record gets only what follows
		List<CupertinoRepeaterHolder> newer = new ArrayList<CupertinoRepeaterHolder>();
		// The empty chunk yields only a start and an end record, and last is the end record's
		// sequence: asking from last+1 returns nothing, while asking from last returns just the
		// end record.
		packetizer.getRepeaterItems(newer, last+1);
		assertEquals(0, newer.size());
		packetizer.getRepeaterItems(newer, last);
		assertEquals(1, newer.size());
		assertEquals(CupertinoRepeaterHolder.REPEATER_END, newer.get(0).getRepeaterType());
	}
}

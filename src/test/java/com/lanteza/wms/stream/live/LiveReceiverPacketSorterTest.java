package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	/**
	 * Each call makes a new packet that carries only a type and an absolute timecode. The checks
	 * compare identity, so every packet must be a distinct object.
	 */
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * Audio and video that arrive out of timecode order are released in timecode order, each only
	 * after it has been held for the sort time; packets with the same timecode keep their order.
	 */
	@Test
	public void releasesInTimecodeOrderAfterSortTime()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket video40 = packet(9, 40);
		AMFPacket audio20 = packet(8, 20);
		AMFPacket video0 = packet(9, 0);
		AMFPacket audio40 = packet(8, 40);
		sorter.addVideo(video40, 1000);
		sorter.addAudio(audio20, 1010);
		sorter.addVideo(video0, 1020);
		sorter.addAudio(audio40, 1030);

		// nothing has been held 100 ms yet
		assertEquals(0, sorter.getPackets(1050, 100).size());

		// the oldest timecode arrived last but one: everything before it waits for it
		assertEquals(0, sorter.getPackets(1110, 100).size());

		// At 1125, video0 (added at 1020) has been held 105 ms. Releasing it also frees the 20 and
		// 40 timecodes that waited behind it. audio40, held 95 ms, stays.
		List<AMFPacket> ready = sorter.getPackets(1125, 100);
		assertEquals(3, ready.size());
		assertSame(video0, ready.get(0));
		assertSame(audio20, ready.get(1));
		assertSame(video40, ready.get(2));

		// audio40 was added at 1030 and has been held exactly 100 ms here, so a packet is released
		// once the full sort time has passed.
		ready = sorter.getPackets(1130, 100);
		assertEquals(1, ready.size());
		assertSame(audio40, ready.get(0));
		// Packets already handed out are not returned again, however late the time.
		assertEquals(0, sorter.getPackets(5000, 100).size());
	}
}

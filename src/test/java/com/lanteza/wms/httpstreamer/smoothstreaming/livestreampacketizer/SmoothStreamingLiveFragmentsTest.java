package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import org.junit.Test;

/**
 * The live Smooth Streaming packetizer's fragments, fed as its packet handler feeds it: start a
 * fragment, add its samples, end it, then give it its header.
 */
public class SmoothStreamingLiveFragmentsTest
{
	static final long SECOND = 10000000L; // 100 ns units

	static void feedVideoFragment(LiveStreamPacketizerSmoothStreaming packetizer, long start, long duration, byte sample)
	{
		packetizer.startFragmentVideo(start);

		SmoothStreamingMediaPacket media = new SmoothStreamingMediaPacket();
		media.setType(9);
		media.setTimecode(start);
		media.getFragmentList().addPacketFragment(new RTPPacketFragment(new byte[]{sample, sample}, 0, 2));
		packetizer.addFragmentVideoMediaPacket(start, media);

		packetizer.endFragmentVideo(start, start + duration);

		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new RTPPacketFragment(new byte[]{'m', 'o', 'o', 'f'}, 0, 4));
		packetizer.setFragmentVideoHeader(start, header, new SmoothStreamingMediaInfoVideo());
	}

	@Test
	public void fragmentsAreServedByStartTime()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		for (int i = 0; i < 3; i++)
			feedVideoFragment(packetizer, i*2*SECOND, 2*SECOND, (byte)i);

		RTPPacketFragmentList fragment = packetizer.getVideoPacket(2*SECOND, false);
		assertArrayEquals(new byte[]{'m', 'o', 'o', 'f', 1, 1}, fragment.toByteArray());

		// a fragment info request gets the header only
		assertArrayEquals(new byte[]{'m', 'o', 'o', 'f'}, packetizer.getVideoPacket(4*SECOND, true).toByteArray());

		// a start time off by less than the key frame alignment tolerance (ms) finds the fragment
		assertArrayEquals(new byte[]{'m', 'o', 'o', 'f', 2, 2}, packetizer.getVideoPacket(4*SECOND + 5000, false, 1).toByteArray());
		assertNull(packetizer.getVideoPacket(4*SECOND + 5000, false, 0));
		assertNull(packetizer.getVideoPacket(4*SECOND + 20000, false, 1));

		assertEquals(6000, packetizer.getPlaylistDuration());
	}

	@Test
	public void oldFragmentsLeaveTheBuffer()
	{
		// buffer: 120 s, but at least 10 fragments
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		for (int i = 0; i < 15; i++)
			feedVideoFragment(packetizer, i*10*SECOND, 10*SECOND, (byte)i);

		assertNull(packetizer.getVideoPacket(0, false));
		assertNotNull(packetizer.getVideoPacket(10*SECOND, false));
		assertEquals(140000, packetizer.getPlaylistDuration());

		// a fragment that never got its start is not kept
		packetizer.addFragmentVideoMediaPacket(500*SECOND, new SmoothStreamingMediaPacket());
		packetizer.setFragmentVideoHeader(500*SECOND, new SmoothStreamingFragmentHeader(), new SmoothStreamingMediaInfoVideo());
		assertNull(packetizer.getVideoPacket(500*SECOND, false));
	}

	static SmoothStreamingRepeaterHolder repeaterItem(int repeaterType, long start)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(9);
		holder.setRepeaterType(repeaterType);
		holder.setStartTime(start);
		return holder;
	}

	@Test
	public void repeaterItemsOutsideAFragmentAreKept()
	{
		SmoothStreamingRepeaterList list = new SmoothStreamingRepeaterList(new Object(), 9);
		// media and an end that came before (or after a clear dropped) their fragment's start
		list.addRepeaterItem(repeaterItem(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET, 0));
		list.addRepeaterItem(repeaterItem(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT, 0));
		list.addRepeaterItem(repeaterItem(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, 2*SECOND));
		list.addRepeaterItem(repeaterItem(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET, 2*SECOND));
		assertEquals(3, list.getRepeaterLastSeqence());
	}
}

package com.lanteza.wms.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

/**
 * RTCP sender reports sent by the packetizers' RTCP sender and taken in by a depacketizer's RTCP
 * handler (syncing the track's timecodes), and receiver reports from the received packets.
 */
public class RTCPReportTest
{
	private static byte[] mp3Flv()
	{
		// One tag byte followed by a 417-byte MP3 frame that has only a header, its payload all
		// zeros.
		byte[] flv = new byte[1 + 417];
		flv[0] = 0x2f;
		flv[1] = (byte)0xff;
		flv[2] = (byte)0xfb;
		flv[3] = (byte)0x90;
		return flv;
	}

	/**
	 * Reads len bytes as an unsigned big-endian number.
	 */
	private static long readLong(byte[] buf, int off, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[off+i] & 0xff);
		return value;
	}

	private ByteArrayOutputStream send(RTPTestSupport sender, RTPTrack track, long... timecodes)
	{
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(sender.appInstance, track.getRTPStream().getSession());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] flv = mp3Flv();
		for (long timecode : timecodes)
		{
			AMFPacket packet = new AMFPacket(8, 1, flv.length);
			packet.addData(flv, 0, flv.length);
			packetizer.handleAMFPacket(out, sender.mediaStream, track, packet, timecode);
		}
		return out;
	}

	private RTPDePacketizerRFC2250MP3 receiver(RTPTestSupport support, RTPTrack track)
	{
		RTPDePacketizerRFC2250MP3 dePacketizer = new RTPDePacketizerRFC2250MP3();
		dePacketizer.init(support.rtpContext, new RTPDePacketizerItem("mp3", RTPDePacketizerRFC2250MP3.class.getName()));
		dePacketizer.startup(track);
		return dePacketizer;
	}

	@Test
	public void senderReportSyncsTheReceivingTrack()
	{
		RTPTestSupport sender = new RTPTestSupport();
		RTPTrack sendTrack = sender.createTrack(8, 44100);
		ByteArrayOutputStream out = send(sender, sendTrack, 1000, 1026, 1052);

		// In the interleaved output, channel 1 carries RTCP and channel 0 carries RTP.
		List<byte[]> rtcp = RTPTestSupport.splitInterleaved(out.toByteArray(), 1);
		List<byte[]> rtp = RTPTestSupport.splitInterleaved(out.toByteArray(), 0);
		assertEquals(1, rtcp.size());	// one report with the first packet, the next is due 5 s later
		assertEquals(3, rtp.size());

		byte[] sr = rtcp.get(0);
		// A header of 4 bytes plus 24 bytes of sender info and no report blocks is 28 bytes; the
		// length field counts 32-bit words minus one: 28 / 4 - 1 = 6.
		assertEquals(28, sr.length);
		// 0x80 is version 2 with no report blocks; type 200 is a sender report.
		assertEquals(0x80, sr[0] & 0xff);
		assertEquals(200, sr[1] & 0xff);
		assertEquals(6, readLong(sr, 2, 2));
		assertEquals(sendTrack.getSSRC(), readLong(sr, 4, 4));
		// Timecode 1000 ms at 44100 Hz gives RTP time 44100, the same as the first RTP packet's.
		assertEquals(1000L * 44100 / 1000, readLong(sr, 16, 4));
		assertEquals(readLong(rtp.get(0), 4, 4), readLong(sr, 16, 4));
		assertEquals(0, readLong(sr, 20, 4));	// nothing sent before the report

		RTPTestSupport receiving = new RTPTestSupport();
		// Timecodes are synced only from sender reports.
		receiving.avSyncMethod = RTPStream.AVSYNCMETHODS_SENDERREPORT;
		RTPTrack recvTrack = receiving.createTrack(8, 44100);
		RTPDePacketizerRFC2250MP3 dePacketizer = receiver(receiving, recvTrack);

		// before a sender report the timecodes can't be synced: nothing is written
		dePacketizer.handleRTPPacket(null, recvTrack, rtp.get(0), 0, rtp.get(0).length);
		assertEquals(0, receiving.written(8).size());

		// a packet that isn't RTCP version 2 is ignored
		byte[] bad = sr.clone();
		// 0x40 carries version 1.
		bad[0] = 0x40;
		dePacketizer.handleRTCPPacket(null, recvTrack, bad, 0, bad.length);
		dePacketizer.handleRTPPacket(null, recvTrack, rtp.get(1), 0, rtp.get(1).length);
		assertEquals(0, receiving.written(8).size());

		// The report ties RTP time 44100 to stream time 0; 2293 ticks turn back into 51.99 ms,
		// truncated to 51.
		dePacketizer.handleRTCPPacket(null, recvTrack, sr, 0, sr.length);
		dePacketizer.handleRTPPacket(null, recvTrack, rtp.get(2), 0, rtp.get(2).length);
		List<RTPTestSupport.WrittenPacket> audio = receiving.written(8);
		assertEquals(1, audio.size());
		// the report's RTP time is stream time 0: the third frame is 52 ms (2293 ticks) later
		assertEquals(51, audio.get(0).timecode);
	}

	@Test
	public void receiverReportCountsLostPackets()
	{
		RTPTestSupport sender = new RTPTestSupport();
		RTPTrack sendTrack = sender.createTrack(8, 44100);
		List<byte[]> rtp = RTPTestSupport.splitInterleaved(send(sender, sendTrack, 0, 26, 52, 78, 104).toByteArray(), 0);
		assertEquals(5, rtp.size());

		RTPTestSupport receiving = new RTPTestSupport();
		RTPTrack recvTrack = receiving.createTrack(8, 44100);
		RTPDePacketizerRFC2250MP3 dePacketizer = receiver(receiving, recvTrack);
		for (int i = 0; i < rtp.size(); i++)
		{
			if (i != 2)	// lost on the way
				dePacketizer.handleRTPPacket(null, recvTrack, rtp.get(i), 0, rtp.get(i).length);
		}

		byte[] rr = dePacketizer.getReceiverReportHandler().createReceiverReport(recvTrack);
		// A 4-byte header, the reporter's SSRC and one 24-byte report block make 32 bytes.
		assertEquals(32, rr.length);
		// 0x81 is version 2 with one report block; type 201 is a receiver report.
		assertEquals(0x81, rr[0] & 0xff);
		assertEquals(201, rr[1] & 0xff);
		assertEquals(recvTrack.getSSRC(), readLong(rr, 4, 4));
		assertEquals(sendTrack.getSSRC(), readLong(rr, 8, 4));
		// Fraction lost is in 256ths: 1 of 5 is 256 / 5 = 51.
		assertEquals(256 / 5, rr[12] & 0xff);	// fraction lost: 1 of 5
		assertEquals(1, readLong(rr, 13, 3));		// cumulative lost
		// The highest sequence number is the last packet's, with no wrap counted.
		assertEquals(readLong(rtp.get(4), 2, 2), readLong(rr, 16, 4));
		assertEquals(0, readLong(rr, 24, 4));		// no sender report seen

		// the next report covers only what came since
		byte[] rr2 = dePacketizer.getReceiverReportHandler().createReceiverReport(recvTrack);
		// Nothing has arrived since the last report, so the fraction is 0 while the cumulative
		// count stays at 1.
		assertEquals(0, rr2[12] & 0xff);
		assertEquals(1, readLong(rr2, 13, 3));
		assertTrue(rr2.length == 32);
	}
}

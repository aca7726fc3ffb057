/*
 * Round-trips media through the RTP code. FLV-style audio and video payloads go through a
 * packetizer into an interleaved byte stream. RTPTestSupport.splitInterleaved takes out the RTP
 * packets of channel 0. A depacketizer turns those packets back into packets written to the test
 * stream, and the tests check the bytes and timecode spacing. Other tests cover SSRC checking, the
 * AU headers of AAC packets, and RTPPacket's handling of H.264 frames that carry start codes.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

/**
 * RTP packetized by the server's packetizers (as RTPStream drives them, with an RTP track that
 * writes interleaved RTP) and depacketized back by the depacketizers into the published stream.
 */
public class RTPRoundTripTest
{
	/**
	 * Builds an FLV AVC video body: 0x17 or 0x27 (key or inter frame, codec 7), packet type 1 for
	 * NAL units, a zero 3 byte composition time, then each NAL with a 4 byte big-endian length.
	 * write(int) keeps only the low 8 bits of each shifted length.
	 */
	private static byte[] avcFrame(boolean key, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(key ? 0x17 : 0x27);
		out.write(1);
		out.write(0);
		out.write(0);
		out.write(0);
		for (byte[] nal : nals)
		{
			out.write(nal.length >> 24);
			out.write(nal.length >> 16);
			out.write(nal.length >> 8);
			out.write(nal.length);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	/**
	 * The first byte is the NAL header and the rest are i * 7 cut to a byte, so byte 37 holds 259
	 * & 0xff = 3.
	 */
	private static byte[] nal(int header, int size)
	{
		byte[] nal = new byte[size];
		nal[0] = (byte)header;
		for (int i = 1; i < size; i++)
			nal[i] = (byte)(i * 7);
		return nal;
	}

	/**
	 * Type 8 is audio and 9 is video; both timecodes are set because packetize hands the absolute
	 * one to the packetizer.
	 */
	private static AMFPacket amfPacket(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecode(timecode);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * flushPackets at the end pushes out anything the packetizer still holds, so every given frame
	 * is in the returned bytes.
	 */
	private static byte[] packetize(RTPTestSupport support, IRTPPacketizer packetizer, RTPTrack track, AMFPacket... packets)
	{
		packetizer.init(support.appInstance, track.getRTPStream().getSession());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (AMFPacket packet : packets)
			packetizer.handleAMFPacket(out, support.mediaStream, track, packet, packet.getAbsTimecode());
		packetizer.flushPackets(out, support.mediaStream, track);
		return out.toByteArray();
	}

	@Test
	public void h264FramesGoThroughRTPAndBack()
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPTrack track = support.createTrack(9, 90000);

		// Header bytes 0x67, 0x68, 0x65 and 0x41 give NAL types 7 (SPS), 8 (PPS), 5 (IDR slice)
		// and 1 (non-IDR slice).
		byte[] sps = nal(0x67, 12);
		byte[] pps = nal(0x68, 4);
		byte[] idr = nal(0x65, 3000);	// larger than one RTP packet: fragmented (FU-A)
		byte[] key = avcFrame(true, sps, pps, idr);
		byte[] inter1 = avcFrame(false, nal(0x41, 200));
		byte[] inter2 = avcFrame(false, nal(0x41, 300));
		byte[] inter3 = avcFrame(false, nal(0x41, 100));

		byte[] rtp = packetize(support, new RTPPacketizerRFC3984H264(), track, amfPacket(9, 0, key), amfPacket(9, 40, inter1), amfPacket(9, 80, inter2), amfPacket(9, 120, inter3));
		List<byte[]> rtpPackets = RTPTestSupport.splitInterleaved(rtp, 0);
		assertTrue(rtpPackets.size() >= 4);
		// The mask drops the top bit, which is the marker bit.
		assertEquals(97, rtpPackets.get(0)[1] & 0x7f);	// the packetizer's dynamic payload type

		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		dePacketizer.init(support.rtpContext, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));
		dePacketizer.startup(track);
		for (byte[] packet : rtpPackets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		// a frame goes out once the one after the next has begun (held back one frame to smooth
		// timecodes); the codec config made from the frame's SPS and PPS goes first
		List<RTPTestSupport.WrittenPacket> video = support.written(9);
		// By the hold-back rule, inter2 and inter3 are still held after four frames, so only the
		// config, the key frame and inter1 can be counted on.
		assertTrue(video.size() >= 3);
		byte[] config = video.get(0).bytes();
		// Key frame with AVC packet type 0, which marks a sequence header.
		assertEquals(0x17, config[0] & 0xff);
		assertEquals(0, config[1]);
		assertArrayEquals(key, video.get(1).bytes());
		assertArrayEquals(inter1, video.get(2).bytes());
		// 40 ms at 90000 Hz is exactly 3600 ticks, so nothing is lost to rounding.
		assertEquals(40, video.get(2).timecode - video.get(1).timecode);
	}

	@Test
	public void mp3FramesGoThroughRTPAndBack()
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPTrack track = support.createTrack(8, 44100);

		// MPEG-1 layer III, 128 kbit/s, 44100 Hz, no padding: 417 byte frames
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0x00;
		for (int i = 4; i < frame.length; i++)
			frame[i] = (byte)i;
		// The one byte FLV audio header goes in front of the raw frame, and the depacketizer must
		// give both back unchanged.
		byte[] flv = new byte[1 + frame.length];
		flv[0] = 0x2f;
		System.arraycopy(frame, 0, flv, 1, frame.length);

		byte[] rtp = packetize(support, new RTPPacketizerRFC2250MP3(), track, amfPacket(8, 0, flv), amfPacket(8, 26, flv));
		List<byte[]> rtpPackets = RTPTestSupport.splitInterleaved(rtp, 0);
		assertEquals(2, rtpPackets.size());
		// 14 is the static RTP payload type for MPEG audio.
		assertEquals(14, rtpPackets.get(0)[1] & 0x7f);

		RTPDePacketizerRFC2250MP3 dePacketizer = new RTPDePacketizerRFC2250MP3();
		dePacketizer.init(support.rtpContext, new RTPDePacketizerItem("mp3", RTPDePacketizerRFC2250MP3.class.getName()));
		dePacketizer.startup(track);
		for (byte[] packet : rtpPackets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		List<RTPTestSupport.WrittenPacket> audio = support.written(8);
		assertEquals(2, audio.size());
		assertArrayEquals(flv, audio.get(0).bytes());
		// 26 ms at 44100 Hz is 1146 RTP ticks, 25.98 ms back
		assertEquals(25, audio.get(1).timecode - audio.get(0).timecode);
	}

	@Test
	public void packetsOfAnotherSourceAreDropped()
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPTrack track = support.createTrack(8, 44100);
		// With SSRC checking on, a packet whose SSRC differs from the stream's is not
		// depacketized.
		track.getRTPStream().setCheckSSRC(true);

		byte[] flv = new byte[1 + 417];
		flv[0] = 0x2f;
		flv[1] = (byte)0xff;
		flv[2] = (byte)0xfb;
		flv[3] = (byte)0x90;
		List<byte[]> rtpPackets = RTPTestSupport.splitInterleaved(packetize(support, new RTPPacketizerRFC2250MP3(), track, amfPacket(8, 0, flv), amfPacket(8, 26, flv), amfPacket(8, 52, flv)), 0);
		assertEquals(3, rtpPackets.size());
		// The SSRC is bytes 8 to 11 of the RTP header, so flipping bits of byte 8 changes it.
		rtpPackets.get(1)[8] ^= 0x55;	// the second packet claims another SSRC

		RTPDePacketizerRFC2250MP3 dePacketizer = new RTPDePacketizerRFC2250MP3();
		dePacketizer.init(support.rtpContext, new RTPDePacketizerItem("mp3", RTPDePacketizerRFC2250MP3.class.getName()));
		dePacketizer.startup(track);
		for (byte[] packet : rtpPackets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		List<RTPTestSupport.WrittenPacket> audio = support.written(8);
		assertEquals(2, audio.size());
		// The third frame still gets through: 52 ms is 2293.2 ticks, sent as 2293, which is 51.99
		// ms and comes back as 51.
		assertEquals(51, audio.get(1).timecode);
	}

	@Test
	public void aacFramesArePacketizedWithAUHeaders()
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPTrack track = support.createTrack(8, 44100);

		byte[] raw = new byte[100];
		for (int i = 0; i < raw.length; i++)
			raw[i] = (byte)(i + 1);
		byte[] flv = new byte[2 + raw.length];
		flv[0] = (byte)0xaf;
		flv[1] = 1;
		System.arraycopy(raw, 0, flv, 2, raw.length);

		// AAC LC, 44100 Hz, stereo: the packetizer takes its timescale from the stream's codec config
		support.audioCodecConfigPacket = amfPacket(8, 0, new byte[]{(byte)0xaf, 0, 0x12, 0x10});
		// A single frame goes in and makes a single RTP packet.
		byte[] rtp = packetize(support, new RTPPacketizerMPEG4AAC(), track, amfPacket(8, 0, flv));
		List<byte[]> rtpPackets = RTPTestSupport.splitInterleaved(rtp, 0);
		assertEquals(1, rtpPackets.size());
		byte[] packet = rtpPackets.get(0);
		// AU-headers-length 16 bits, one AU header: 13 bit size, 3 bit index
		assertEquals(16, ((packet[12] & 0xff) << 8) | (packet[13] & 0xff));
		// The top 13 bits of the AU header are the frame size, 100; the low 3 bits are the index,
		// here 0.
		assertEquals(raw.length, (((packet[14] & 0xff) << 8) | (packet[15] & 0xff)) >> 3);
		// The raw frame follows the 12 byte RTP header, the 2 byte headers length and the 2 byte
		// AU header.
		byte[] payload = new byte[packet.length - 16];
		System.arraycopy(packet, 16, payload, 0, payload.length);
		assertArrayEquals(raw, payload);
	}

	@Test
	public void annexBFramesAreRewrappedAndCodecConfigFound()
	{
		// an H.264 frame that arrives with start codes: the packet finds SPS/PPS and writes 4 byte lengths
		byte[] annexB = {0, 0, 0, 1, 0x67, 1, 2, 0, 0, 1, 0x68, 3, 0, 0, 0, 1, 0x65, 4, 5, 6};
		// Type 9 and codec 7 mark an H.264 video packet. The split at byte 10 falls just after the
		// PPS's 3 byte start code, so the NAL scan has to run across fragments; the other two
		// start codes are 4 bytes.
		RTPPacket packet = new RTPPacket();
		packet.setType(9);
		packet.setCodec(7);
		packet.addFragment(new RTPPacketFragment(annexB, 0, 10));
		packet.addFragment(new RTPPacketFragment(annexB, 10, annexB.length - 10));

		RTPPacketCodecConfigInfo info = packet.getH264CodecConfigInfo(null);
		assertNotNull(info);
		assertArrayEquals(new byte[]{0x67, 1, 2}, info.sps);
		assertEquals(1, info.ppss.size());
		assertArrayEquals(new byte[]{0x68, 3}, info.ppss.get(0));

		packet.h264StartCodesToLengths();
		// Each start code becomes the 4 byte length of its NAL (3, 2 and 4). The 3 byte start code
		// grows to 4, so the array becomes 21 bytes instead of 20.
		assertArrayEquals(new byte[]{0, 0, 0, 3, 0x67, 1, 2, 0, 0, 0, 2, 0x68, 3, 0, 0, 0, 4, 0x65, 4, 5, 6}, packet.toArray());

		// a packet without both parameter sets carries no codec config
		RTPPacket inter = new RTPPacket();
		// This frame is already length-prefixed and holds only a non-IDR slice, so there is no SPS
		// or PPS to find.
		inter.addFragment(new RTPPacketFragment(new byte[]{0, 0, 0, 2, 0x41, 9}));
		assertEquals(null, inter.getH264CodecConfigInfo(null));
	}
}

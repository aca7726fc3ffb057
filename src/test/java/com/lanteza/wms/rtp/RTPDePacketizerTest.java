package com.lanteza.wms.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BitWriter;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4LATM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperPacketSorter;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * RTP packets as a sender would make them, fed to the depacketizers; what they write to the
 * published stream is checked.
 */
public class RTPDePacketizerTest
{
	/** An RTP packet: version 2, the given payload type, sequence number and timestamp, then the payload bytes */
	private static byte[] rtp(int payloadType, int seq, long timestamp, int... payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)payloadType;
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		packet[4] = (byte)(timestamp >> 24);
		packet[5] = (byte)(timestamp >> 16);
		packet[6] = (byte)(timestamp >> 8);
		packet[7] = (byte)timestamp;
		packet[11] = 1;
		for (int i = 0; i < payload.length; i++)
			packet[12 + i] = (byte)payload[i];
		return packet;
	}

	private static byte[] rtp(int payloadType, int seq, long timestamp, byte[] payload)
	{
		byte[] packet = rtp(payloadType, seq, timestamp);
		byte[] ret = new byte[packet.length + payload.length];
		System.arraycopy(packet, 0, ret, 0, packet.length);
		System.arraycopy(payload, 0, ret, packet.length, payload.length);
		return ret;
	}

	private static <T extends IRTPDePacketizer> T start(RTPTestSupport support, T dePacketizer, RTPTrack track)
	{
		dePacketizer.init(support.rtpContext, new RTPDePacketizerItem("test", dePacketizer.getClass().getName()));
		dePacketizer.startup(track);
		return dePacketizer;
	}

	private static void feed(IRTPDePacketizer dePacketizer, RTPTrack track, byte[]... packets)
	{
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	@Test
	public void aacAUWithCTSDeltaIsTimedFromThePacketTimestamp()
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPTrack track = support.createTrack(8, 44100);
		track.addTrackInfo("", "16");	// every AU header field 16 bits wide

		// two AUs: the first at the packet timestamp, the second 1024 ticks (23 ms) later by its CTS delta
		byte[] headers = new byte[15];
		BitWriter bw = new BitWriter(headers);
		bw.putInt(16, 3);	// size
		bw.putInt(16, 0);	// index
		bw.putInt(1, 0);	// no CTS delta
		bw.putInt(1, 0);	// no DTS delta
		bw.putInt(1, 1);	// random access point
		bw.putInt(16, 0);	// stream state
		bw.putInt(16, 4);	// size
		bw.putInt(16, 0);	// index delta
		bw.putInt(1, 1);
		bw.putInt(16, 1024);	// CTS delta
		bw.putInt(1, 0);
		bw.putInt(1, 1);
		bw.putInt(16, 0);
		int headerBits = bw.count();
		byte[] payload = new byte[2 + headers.length + 4 + 7];
		payload[0] = (byte)(headerBits >> 8);
		payload[1] = (byte)headerBits;
		System.arraycopy(headers, 0, payload, 2, headers.length);
		byte[] aus = {1, 2, 3, 4, 5, 6, 7};
		System.arraycopy(aus, 0, payload, 2 + headers.length + 4, aus.length);

		RTPDePacketizerMPEG4AAC dePacketizer = start(support, new RTPDePacketizerMPEG4AAC(), track);
		feed(dePacketizer, track, rtp(96, 1, 88200, payload));

		List<RTPTestSupport.WrittenPacket> audio = support.written(8);
		assertEquals(2, audio.size());
		assertArrayEquals(new byte[]{(byte)0xaf, 1, 1, 2, 3}, audio.get(0).bytes());
		assertArrayEquals(new byte[]{(byte)0xaf, 1, 4, 5, 6, 7}, audio.get(1).bytes());
		assertEquals(23, audio.get(1).timecode - audio.get(0).timecode);
	}

	@Test
	public void latmWithoutConfigWritesDefaultCodecConfig()
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPTrack track = support.createTrack(8, 32000);

		RTPDePacketizerMPEG4LATM dePacketizer = start(support, new RTPDePacketizerMPEG4LATM(), track);
		feed(dePacketizer, track, rtp(96, 1, 0, 5, 0x21, 2, 3, 4, 5));

		// the codec config (AAC LC, 32000 Hz, stereo) goes out before the frame
		List<RTPTestSupport.WrittenPacket> audio = support.written(8);
		assertEquals(2, audio.size());
		assertArrayEquals(new byte[]{(byte)0xaf, 0, 0x12, (byte)0x90}, audio.get(0).bytes());
		assertArrayEquals(new byte[]{(byte)0xaf, 1, 0x21, 2, 3, 4, 5}, audio.get(1).bytes());
	}

	@Test
	public void h263FrameIsWrittenWhenTheNextBegins()
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPTrack track = support.createTrack(9, 90000);

		RTPDePacketizerRFC2190H263 dePacketizer = start(support, new RTPDePacketizerRFC2190H263(), track);
		// payload header P bit: the picture start code's two zero bytes are left out
		feed(dePacketizer, track,
			rtp(96, 1, 0, 0x04, 0, 0x80, 2, 9),
			rtp(96, 2, 3000, 0x04, 0, 0x80, 2, 10),
			rtp(96, 3, 3000, 0, 0, 11, 12),
			rtp(96, 4, 6000, 0x04, 0, 0x80, 2, 13));

		// the first frame is passed over; the second is written once the third begins
		List<RTPTestSupport.WrittenPacket> video = support.written(9);
		assertEquals(1, video.size());
		assertArrayEquals(new byte[]{0x29, 0, 0, (byte)0x80, 2, 10, 11, 12}, video.get(0).bytes());
		assertEquals(33, video.get(0).timecode);
	}

	@Test
	public void screenCodecFrameAfterLostEndHoldsOnlyItsOwnData()
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPTrack track = support.createTrack(9, 90000);

		RTPDePacketizerScreenCodec dePacketizer = start(support, new RTPDePacketizerScreenCodec(), track);
		// payload header: 0x40 frame start, 0x20 frame end, 0x08 key frame; packet 3 (end of the first frame) is lost
		feed(dePacketizer, track,
			rtp(96, 1, 0, 0x48, 0, 1, 1, 1),
			rtp(96, 2, 0, 0x08, 0, 2, 2),
			rtp(96, 4, 3000, 0x68, 0, 4, 4, 4, 4));

		List<RTPTestSupport.WrittenPacket> video = support.written(9);
		assertEquals(1, video.size());
		assertArrayEquals(new byte[]{0x13, 4, 4, 4, 4}, video.get(0).bytes());
	}

	@Test
	public void g711AdjustedTimecodeFollowsTheLastPacket()
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPTrack track = support.createTrack(8, 8000);

		RTPDePacketizerG711ALaw dePacketizer = start(support, new RTPDePacketizerG711ALaw(), track);
		feed(dePacketizer, track, rtp(8, 1, 8000, 1, 2), rtp(8, 2, 16000, 3, 4));

		// the RTCP event handler asks for the stream time of the last packet: 1 s after the first
		assertEquals(1000, dePacketizer.getAdjTimecode(track));
	}

	@Test
	public void sorterKeepsBufferDelayAfterDuplicatePacket() throws Exception
	{
		RTPTestSupport support = new RTPTestSupport();
		RTPTrack track = support.createTrack(8, 8000);
		final List<Integer> delivered = Collections.synchronizedList(new ArrayList<Integer>());
		IRTPDePacketizer inner = (IRTPDePacketizer)Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class<?>[]{IRTPDePacketizer.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("handleRTPPacket"))
				{
					byte[] data = (byte[])args[2];
					delivered.add(Integer.valueOf(((data[2] & 0xff) << 8) | (data[3] & 0xff)));
				}
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});

		// packets are held for the buffer delay (500 ms by default) to be put in order
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(inner);
		sorter.init(support.rtpContext, new RTPDePacketizerItem("test", RTPDePacketizerWrapperPacketSorter.class.getName()));
		try
		{
			byte[] first = rtp(0, 1, 0, 1);
			feed(sorter, track, first, first.clone());
			Thread.sleep(800);
			assertEquals(1, delivered.size());

			feed(sorter, track, rtp(0, 2, 160, 2));
			Thread.sleep(200);
			assertEquals(1, delivered.size());
			Thread.sleep(700);
			assertEquals(2, delivered.size());
			assertEquals(Integer.valueOf(2), delivered.get(1));
		}
		finally
		{
			sorter.shutdown(track);
		}
	}
}

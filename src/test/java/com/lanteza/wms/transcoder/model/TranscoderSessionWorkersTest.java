package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestSupport;
import com.lanteza.wms.stream.publish.Publisher;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TranscoderSessionWorkersTest
{
	private static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setAbsTimecode(timecode);
		packet.addData(data, 0, data.length);
		return packet;
	}

	/** An object made without running its constructor (the session's needs the native engine) */
	private static Object make(Class<?> type) throws Exception
	{
		Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		field.setAccessible(true);
		Object unsafe = field.get(null);
		return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
	}

	private static void set(Object target, String name, Object value) throws Exception
	{
		Class<?> type = target.getClass();
		while (true)
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return;
			}
			catch (NoSuchFieldException e)
			{
				type = type.getSuperclass();
			}
		}
	}

	/** A session without the native engine that holds only the given destination */
	private static TranscoderSession session(TranscoderSessionDestination sessionDestination) throws Exception
	{
		TranscoderSession session = (TranscoderSession)make(TranscoderSession.class);
		Map<String, TranscoderSessionDestination> destinations = new HashMap<String, TranscoderSessionDestination>();
		destinations.put("360p", sessionDestination);
		set(session, "sessionDestinations", destinations);
		return session;
	}

	private static TranscoderStreamDestination destination()
	{
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName("360p");
		destination.setStreamName("camera_360p");
		return destination;
	}

	static class Sender implements ITranscoderWorkerSorterSender
	{
		List<Long> timecodes = new ArrayList<Long>();

		public String getName()
		{
			return "360p";
		}

		public void setName(String name)
		{
		}

		public boolean isPassThrough()
		{
			return false;
		}

		public void addPassThroughPacket(AMFPacket packet)
		{
		}

		public boolean sendPassThroughPacket(AMFPacket packet)
		{
			return false;
		}

		public synchronized void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
		{
			timecodes.add(Long.valueOf(sorterHolder.packetTimecode));
		}

		public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
		{
			return true;
		}

		synchronized List<Long> received()
		{
			return new ArrayList<Long>(timecodes);
		}
	}

	/**
	 * Source packets queue for the video decoder; the decoder, scaler and encoders share the native
	 * frame buffers: a decoder buffer is free again once the scaler has moved its frame on, a
	 * scaler buffer once every encoder that got it is done. The session that would run the workers
	 * stops where the native engine is missing.
	 */
	@Test
	public void workersFedUpToNativeEngine()
	{
		TranscoderSessionVideo video = new TranscoderSessionVideo();
		video.setDecoderTotalFrames(1);
		video.setEncoderTotalFrames(2);
		assertFalse(video.isDecoderWorkWaiting());

		AMFPacket keyFrame = packet(9, 0, new byte[] { 0x17, 1, 0, 0, 0, 9, 9 });
		video.addPacket(new TranscoderAMFPacketHolder(keyFrame));
		video.addPacket(new TranscoderAMFPacketHolder(packet(9, 40, new byte[] { 0x27, 1, 0, 0, 0, 8 })));
		assertTrue(video.isDecoderWorkWaiting());
		assertTrue(video.isWaitForKeyFrame());
		assertSame(keyFrame, video.peekPacket().packet);

		long decoderFrame = video.getDecoderNextFrame();
		assertEquals(0, decoderFrame);
		assertSame(keyFrame, video.popPacket().packet);
		video.incDecoderSentFrames();
		assertEquals(-1, video.getDecoderNextFrame());
		assertFalse(video.isDecoderWorkWaiting());

		TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
		frame.decoderNextFrame = decoderFrame;
		video.addScalerDecodedFrame(frame);
		assertTrue(video.isScalerWorkWaiting());
		long encoderFrame = video.getEncoderNextFrame();
		assertSame(frame, video.popScalerDecodedFrame());
		video.incDecoderCurrentFrame();
		video.incEncoderSentFrames();
		video.addEncoderFrameCounter(encoderFrame, 2);
		assertEquals(1, video.getDecoderNextFrame());
		assertTrue(video.isDecoderWorkWaiting());

		video.incDecoderSentFrames();
		video.incDecoderCurrentFrame();
		video.incEncoderSentFrames();
		video.addEncoderFrameCounter(1, 1);
		video.addScalerDecodedFrame(new TranscoderDecodedFrame());
		assertEquals(-1, video.getEncoderNextFrame());
		assertFalse(video.isScalerWorkWaiting());

		video.markEncoderFrameDone(encoderFrame);
		assertEquals(-1, video.getEncoderNextFrame());
		video.markEncoderFrameDone(encoderFrame);
		assertEquals(2, video.getEncoderNextFrame());
		assertTrue(video.isScalerWorkWaiting());

		try
		{
			new TranscoderSession();
			fail("the native engine is not there");
		}
		catch (LinkageError e)
		{
		}
	}

	/**
	 * Audio buffers are freed when every encoder is done, or all at once when every encode passes
	 * the source through.
	 */
	@Test
	public void audioBuffersFreedByEncodersOrPassThrough()
	{
		TranscoderSessionAudio audio = new TranscoderSessionAudio();
		audio.setDecoderTotalFrames(2);
		audio.addPacket(new TranscoderAMFPacketHolder(packet(8, 0, new byte[] { (byte)0xaf, 1, 5 })));
		audio.addPacket(new TranscoderAMFPacketHolder(packet(8, 23, new byte[] { (byte)0xaf, 1, 6 })));
		audio.addPacket(new TranscoderAMFPacketHolder(packet(8, 46, new byte[] { (byte)0xaf, 1, 7 })));

		for (int i = 0; i < 2; i++)
		{
			long frame = audio.getDecoderNextFrame();
			assertEquals(i, frame);
			audio.popPacket();
			audio.incDecoderSentFrames();
			audio.addEncoderFrameCounter(frame, 2);
		}
		assertEquals(-1, audio.getDecoderNextFrame());
		assertFalse(audio.isDecoderWorkWaiting());

		audio.markEncoderFrameDone(0);
		assertEquals(-1, audio.getDecoderNextFrame());
		audio.markEncoderFrameDone(0);
		assertEquals(2, audio.getDecoderNextFrame());
		assertTrue(audio.isDecoderWorkWaiting());
		audio.markEncoderFrameDone(7);

		audio.popPacket();
		audio.incDecoderSentFrames();
		audio.markEncoderAllFramesDone();
		assertEquals(3, audio.getDecoderNextFrame());
		assertNull(audio.popPacket());
		assertFalse(audio.isDecoderWorkWaiting());
	}

	/**
	 * The sorter hands each destination's packets back in timecode order once the source has moved
	 * past them by the buffer size; on shutdown what is left goes out, later packets go straight through.
	 */
	@Test
	public void packetSorterOrdersByTimecode() throws Exception
	{
		Sender sender = new Sender();
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		sorter.setBufferSize(1000);
		sorter.setFlushInterval(5);
		sorter.setDaemon(true);

		for (long timecode : new long[] { 40, 0, 80, 20 })
			sorter.addVideoPacket("360p", new TranscoderPacketSorterHolder(sender, 9, timecode));
		sorter.addAudioPacket("360p", new TranscoderPacketSorterHolder(sender, 8, 10));
		sorter.addAudioPacket("360p", new TranscoderPacketSorterHolder(sender, 8, 500));
		sorter.addAudioSubmitTimecode(1150);
		sorter.addVideoSubmitTimecode(1100);
		sorter.start();

		long start = System.currentTimeMillis();
		while (sender.received().size() < 5 && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		List<Long> received = sender.received();
		assertEquals(5, received.size());
		assertEquals("[0, 10, 20, 40, 80]", received.toString());

		sorter.shutdown();
		sorter.join(5000);
		assertEquals(6, sender.received().size());
		assertEquals(Long.valueOf(500), sender.received().get(5));

		sorter.addDataPacket("360p", new TranscoderPacketSorterHolder(sender, 18, 5));
		assertEquals(Long.valueOf(5), sender.received().get(6));
	}

	/**
	 * The source bitrates are measured over five seconds of audio and video packets; the packet
	 * that closes the window is not counted, data packets do not count and nothing is known before.
	 */
	@Test
	public void sourceBitrateCalculated()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		calculator.init(null, new TranscoderStream());
		for (long timecode = 0; timecode <= 5000; timecode += 1000)
		{
			assertTrue(calculator.isCalculating());
			assertEquals(-1, calculator.getVideoBitrate());
			calculator.handlePacket(null, packet(9, timecode, new byte[1000]));
			calculator.handlePacket(null, packet(8, timecode, new byte[250]));
			calculator.handlePacket(null, packet(18, timecode, new byte[5000]));
		}
		assertFalse(calculator.isCalculating());
		assertEquals(5000 * 8 * 1000 / 5000, calculator.getVideoBitrate());
		assertEquals(1250 * 8 * 1000 / 5000, calculator.getAudioBitrate());
	}

	/**
	 * A name group member that takes audio is not ready while its destination has no audio: the
	 * audio bitrate and codec are missing, as the video ones are for a destination without video.
	 */
	@Test
	public void memberWithoutAudioDestinationNotReady() throws Exception
	{
		TranscoderStreamDestination destination = destination();
		TranscoderStream stream = new TranscoderStream();
		stream.putDestination("360p", destination);
		LiveStreamTranscoder transcoder = (LiveStreamTranscoder)make(LiveStreamTranscoder.class);
		set(transcoder, "transcoderSession", session(new TranscoderSessionDestination(null, destination)));

		TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
		member.setName("360p");
		member.isVideo = false;
		TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
		member.checkRediness(rediness, transcoder, stream);
		assertTrue(rediness.bitrateMissing);
		assertTrue(rediness.audioCodecIdMissing);
		assertFalse(member.isAllReady);
	}

	/**
	 * Without a packet sorter the AAC codec config goes straight to the publisher: the audio size
	 * it declares is that of the config bytes it writes, not of the encoded frame they came from.
	 */
	@Test
	public void aacCodecConfigPublishedWithItsSize() throws Exception
	{
		final List<Integer> sizes = new ArrayList<Integer>();
		final int[] written = new int[1];
		IMediaStream published = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("setAudioSize"))
					sizes.add((Integer)args[0]);
				if (method.getName().equals("addAudioData"))
					written[0] += ((Integer)args[2]).intValue();
				return null;
			}
		});
		StreamTestSupport support = new StreamTestSupport();
		Publisher publisher = Publisher.createInstance(support.appInstance);
		support.close();
		publisher.setStream(published);

		TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(null, destination());
		set(sessionDestination, "publisher", publisher);
		TranscoderWorkerAudioEncoder encoder = new TranscoderWorkerAudioEncoder();
		encoder.transcodingSession = session(sessionDestination);
		set(encoder, "sessionDestination", sessionDestination);
		set(encoder, "sampleRate", Integer.valueOf(44100));

		TranscoderPacket frame = new TranscoderPacket();
		frame.buffer = new byte[100];
		frame.len = frame.buffer.length;
		assertTrue(encoder.sendAACFrame(frame, new byte[] { (byte)0xaf, 0, 0x12, 0x10 }));
		assertEquals("[4]", sizes.toString());
		assertEquals(4, written[0]);
	}
}

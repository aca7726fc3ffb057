/*
 * Exercises the ShoutCast receiver and decoder on MPEG-1 layer III data: a full fetch from a local
 * ShoutCast server over loopback, a decoder reset between connections, a reconnector whose wait is
 * interrupted, isolated sync errors, and the packet buffer taking a larger frame. Frames are built
 * in memory by mp3Frames. The receiver is fed through onData and the decoder through addData.
 * Results come back through IShoutCastMetaDataNotify and IShoutCastFrameReceiver implementations
 * that only record calls. Private flags are set by reflection to put a receiver into the state its
 * reconnect path expects.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.standin.ShoutCastServerStandIn;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * A ShoutCast stream read from a ShoutCast server stand-in on loopback and handed to the ShoutCast
 * receiver as its session handler does (onData): the receiver's decoder finds the MP3 frames and
 * tells the receiver's metadata listeners what it decodes.
 */
public class ShoutCastReceiveTest
{
	/**
	 * 30 frames of 417 bytes give 12510 bytes, more than the 10 KB the decoder holds before it
	 * syncs.
	 */
	private static final int FRAMES = 30;

	static class EncodeInfo implements IShoutCastMetaDataNotify
	{
		/**
		 * One {frequency, channels, samplesPerFrame} entry per onMP3EncodeInfo call, so its size
		 * counts how often the encoding was reported.
		 */
		List<int[]> mp3 = new ArrayList<int[]>();

		public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData)
		{
		}

		public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData)
		{
		}

		public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame)
		{
		}

		public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame)
		{
			mp3.add(new int[]{frequency, channels, samplesPerFrame});
		}
	}

	/** MPEG-1 layer III frames, 128 kbit/s, 44100 Hz, stereo: 417 bytes each */
	private static byte[] mp3Frames(int count)
	{
		byte[] data = new byte[417 * count];
		for (int f = 0; f < count; f++)
		{
			int off = f * 417;
			// Header bytes for the frame type named above; at 128 kbit/s and 44100 Hz a frame is
			// 144 * 128000 / 44100 = 417 bytes, rounded down, with no padding.
			data[off] = (byte)0xff;
			data[off+1] = (byte)0xfb;
			data[off+2] = (byte)0x90;
			data[off+3] = (byte)0x00;
			// Each frame's body is filled with its own number plus one, so no two frames are
			// alike.
			for (int i = 4; i < 417; i++)
				data[off+i] = (byte)(f + 1);
		}
		return data;
	}

	private static byte[] fetch(int port) throws Exception
	{
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
		socket.setSoTimeout(5000);
		try
		{
			// Icy-MetaData:0 asks for the stream without interleaved metadata blocks, so the body
			// is the response header followed by raw frames.
			socket.getOutputStream().write("GET / HTTP/1.0\r\nIcy-MetaData:0\r\n\r\n".getBytes("ISO-8859-1"));
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
				// Stops once the byte count, response header included, reaches 12510 rather than
				// waiting for the server to close; the 5 second read timeout bounds a stalled
				// server.
				if (out.size() >= FRAMES * 417)
					break;
			}
			return out.toByteArray();
		}
		finally
		{
			socket.close();
		}
	}

	@Test
	public void mp3StreamIsReceivedAndDecoded() throws Exception
	{
		// the decoder syncs once it holds its first 10 KB (ShoutCastDecoder.SYNCBLOCKSIZE)
		byte[] frames = mp3Frames(FRAMES);
		ShoutCastServerStandIn server = new ShoutCastServerStandIn(frames, "audio/mpeg", 0, null);
		int port = server.start();
		byte[] received;
		try
		{
			received = fetch(port);
		}
		finally
		{
			server.stop();
		}
		// The response starts with the ShoutCast status line, which the receiver parses before any
		// frames.
		assertTrue(new String(received, 0, 10, "ISO-8859-1").startsWith("ICY 200"));

		ShoutCastReceiver receiver = new ShoutCastReceiver();
		EncodeInfo encodeInfo = new EncodeInfo();
		receiver.addMetaDataListener(encodeInfo);

		// in the pieces a socket read gives
		for (int pos = 0; pos < received.length; pos += 700)
		{
			// Pieces of 700 bytes, the last one shorter; frame and header boundaries fall inside
			// pieces, so the decoder must carry partial data across onData calls.
			int len = Math.min(700, received.length - pos);
			byte[] piece = new byte[len];
			System.arraycopy(received, pos, piece, 0, len);
			receiver.onData(ByteBuffer.wrap(piece));
		}

		// Exactly one encoding report for the whole stream: 44100 Hz, 2 channels and 1152 samples,
		// the MPEG-1 layer III frame length.
		assertEquals(1, encodeInfo.mp3.size());
		assertEquals(44100, encodeInfo.mp3.get(0)[0]);
		assertEquals(2, encodeInfo.mp3.get(0)[1]);
		assertEquals(1152, encodeInfo.mp3.get(0)[2]);
		// The receiver only worked on bytes already fetched, so the server saw just the one GET.
		assertEquals(1, server.getRequests().size());
	}

	static class FrameCount implements IShoutCastFrameReceiver
	{
		int mp3 = 0;

		public void onHeaderData(Map<String, String> headerMap)
		{
		}

		public void onMetaData(Map<String, String> metaDataMap)
		{
		}

		public void onCodecConfigAAC(AACFrame aacFrame, byte[] frameData, long offset)
		{
		}

		public void onFrameAAC(AACFrame aacFrame, byte[] frameData, long offset)
		{
		}

		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] mainData, byte[] headerData, byte[] paddingData)
		{
			mp3++;
		}

		public void onTrim()
		{
		}
	}

	@Test
	public void decoderResetReadsTheNextConnectionFromItsHeader() throws Exception
	{
		byte[] header = "ICY 200 OK\r\ncontent-type:audio/mpeg\r\n\r\n".getBytes("ISO-8859-1");
		byte[] frames = mp3Frames(FRAMES);
		byte[] response = new byte[header.length + frames.length];
		System.arraycopy(header, 0, response, 0, header.length);
		System.arraycopy(frames, 0, response, header.length, frames.length);

		FrameCount count = new FrameCount();
		ShoutCastDecoder decoder = new ShoutCastDecoder(new ShoutCastReceiver(), count);
		decoder.addData(response, 0, response.length);
		int firstConnection = count.mp3;
		assertTrue(firstConnection > 0);

		// a new connection after a reset starts with its own response header
		decoder.reset();
		// The same response again, header first, must yield as many frames as the first pass did.
		decoder.addData(response, 0, response.length);
		assertEquals(2 * firstConnection, count.mp3);
	}

	@Test
	public void reconnectorThatFailsAllowsTheNextReconnect() throws Exception
	{
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		Field reconnecting = ShoutCastReceiver.class.getDeclaredField("reconnecting");
		reconnecting.setAccessible(true);
		// Set as a reconnect in progress leaves it; the test checks that the reconnector clears it
		// even when it gives up.
		reconnecting.setBoolean(receiver, true);

		// its wait before connecting is interrupted
		Thread.currentThread().interrupt();
		try
		{
			receiver.new Reconnector(receiver).run();
		}
		finally
		{
			// Clears the interrupt flag in case run left it set, so later work on this thread is
			// not interrupted.
			Thread.interrupted();
		}

		assertFalse(reconnecting.getBoolean(receiver));
	}

	@Test
	public void syncErrorsFarApartDoNotForceReset() throws Exception
	{
		final int[] resets = { 0 };
		// Each runnable given to the handler thread pool is counted as a reset instead of being
		// run; the receiver's vhost and app instance hand out this pool.
		final ThreadPool pool = new ThreadPool(null, "test")
		{
			public void execute(Runnable runnable)
			{
				resets[0]++;
			}
		};
		final IVHost vhost = RTPTestSupport.answering(IVHost.class, Collections.<String, Object>singletonMap("getHandlerThreadPool", pool));
		final IApplicationInstance testAppInstance = RTPTestSupport.answering(IApplicationInstance.class, Collections.<String, Object>singletonMap("getVHost", vhost));
		final IMediaStream testStream = RTPTestSupport.answering(IMediaStream.class, Collections.<String, Object>singletonMap("getName", "test"));
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			public IMediaStream getStream()
			{
				return testStream;
			}

			public IApplicationInstance getAppInstance()
			{
				return testAppInstance;
			}
		};
		FrameCount count = new FrameCount();
		ShoutCastDecoder decoder = new ShoutCastDecoder(receiver, count);
		byte[] header = "ICY 200 OK\r\ncontent-type:audio/mpeg\r\n\r\n".getBytes("ISO-8859-1");
		decoder.addData(header, 0, header.length);

		// a long stream: every 26 good frames one frame header with a bad (free format) bitrate
		byte[] frames = mp3Frames(27);
		// Byte 2 of the 27th frame set to 0 gives bitrate index 0, free format: one bad header per
		// 27 frames.
		frames[26 * 417 + 2] = 0x00;
		// Eight copies make 216 frames, with a bad header every 27 frames.
		for (int i = 0; i < 8; i++)
			decoder.addData(frames, 0, frames.length);

		// More than 160 frames decoded, so the decoder regained sync after each bad header.
		assertTrue(count.mp3 > 8 * 20);
		// No task reached the pool, so no reset was forced.
		assertEquals(0, resets[0]);
	}

	@Test
	public void packetBufferTakesLargerLaterFrames()
	{
		// Built with 1, then sized for 100 bytes and then for LARGEST_FRAMESIZE before each add.
		ShoutCastReceiver.PacketBuffer buffer = new ShoutCastReceiver().new PacketBuffer(1);
		byte[] small = new byte[100];
		byte[] large = new byte[ShoutCastDecoder.LARGEST_FRAMESIZE];
		// A marker in the last byte shows the large frame was copied whole after the small one.
		large[large.length - 1] = 7;
		buffer.setSize(small.length);
		buffer.add(small, 0, small.length);
		buffer.setSize(large.length);
		buffer.add(large, 0, large.length);
		// 100 plus LARGEST_FRAMESIZE: the second add keeps the first frame and grows past the size
		// first set.
		assertEquals(small.length + large.length, buffer.dataLength);
		assertEquals(7, buffer.data[buffer.dataLength - 1]);
	}
}

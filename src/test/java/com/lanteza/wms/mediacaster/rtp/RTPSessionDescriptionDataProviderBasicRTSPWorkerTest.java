/*
 * Checks that a track handler which throws on one interleaved RTP packet does not stop the RTSP
 * worker from handing the next packet to it. The test puts a track holder straight into the
 * worker's private trackHolders map by reflection. It then feeds two framed packets through
 * onMessage, as a session read would.
 */
package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;

import java.lang.reflect.Field;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * Interleaved RTP read from an RTSP source connection by the RTSP worker and handed to the
 * handlers of its tracks.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	@Test
	public void interleavedPacketsAfterAFailingHandlerAreStillHandled() throws Exception
	{
		IApplicationInstance appInstance = RTPTestSupport.answering(IApplicationInstance.class, new HashMap<String, Object>());
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance);
		worker.setRTPRequestTransportMode(1);

		final int[] calls = new int[1];
		IRTPMessageHandler handler = new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress address, byte[] data, int offset, int len)
			{
				calls[0]++;
				if (calls[0] == 1)
					throw new IllegalStateException("first packet");
			}
		};
		Field field = RTPSessionDescriptionDataProviderBasicRTSPWorker.class.getDeclaredField("trackHolders");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<Integer, Object> trackHolders = (Map<Integer, Object>)field.get(worker);
		// Keyed by 0, the channel byte that both interleaved packets below carry.
		trackHolders.put(Integer.valueOf(0), worker.new TrackHolder(handler));

		try
		{
			// RTSP interleaved framing: '$', channel 0, a two-byte length of 4, then four payload
			// bytes; the handler throws on this first call and the exception reaches the caller.
			worker.onMessage(null, ByteBuffer.wrap(new byte[]{'$', 0, 0, 4, 1, 2, 3, 4}));
			fail();
		}
		catch (IllegalStateException e)
		{
		}
		worker.onMessage(null, ByteBuffer.wrap(new byte[]{'$', 0, 0, 4, 5, 6, 7, 8}));

		// Two calls show the second packet was dispatched even though the first one failed.
		assertEquals(2, calls[0]);
	}
}

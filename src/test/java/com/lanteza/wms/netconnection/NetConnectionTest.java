/*
 * Feeds a NetConnection through NetConnectionAdapter.service one read at a time and returns what
 * it wrote back. A call with no bytes yields the client's opening handshake. Each test builds the
 * other server's reply from that handshake. It then checks when the handshake completes, that the
 * connect call follows in the same answer, and how later chunk-stream messages are parsed,
 * including one split across reads.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.junit.Before;
import org.junit.Test;

/**
 * A connection to another server as its session handler drives it through NetConnectionAdapter:
 * the handshake when the session opens, the other side's answer, the messages that follow.
 */
public class NetConnectionTest
{
	private static final String VHOSTNAME = "netConnectionTest";

	private NetConnection netConnection;
	private int handshakeResults = 0;

	@Before
	public void setUp()
	{
		// Stands in for the application instance: methods returning int, boolean or long give 0,
		// false or 0L, and every other return type gets null.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (p, method, args) -> {
			Class<?> rt = method.getReturnType();
			if (rt == int.class)
				return 0;
			if (rt == boolean.class)
				return false;
			if (rt == long.class)
				return 0L;
			return null;
		});
		netConnection = new NetConnection(appInstance, 100);
		// Runs when the handshake completes; calling connect from here puts the connect message
		// into the same response as the handshake's last packet.
		netConnection.setHandshakeResult(new INetConnectionCallResult()
		{
			public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
			{
				handshakeResults++;
				conn.callConnect(null, new AMFDataObj());
			}
		});
	}

	/**
	 * Null data sends no request, which is how a test gets the opening handshake; the result is
	 * the response body from position 0 up to its limit, or an empty array when there is no body.
	 */
	private byte[] service(byte[] data)
	{
		RtmpRequestMessage request = null;
		if (data != null)
		{
			request = new RtmpRequestMessage(null, VHOSTNAME, 1, false);
			request.setType(RtmpRequestMessage.REQTYPE_SEND);
			request.setBody(ByteBuffer.wrap(data));
			request.setContentLength(data.length);
		}
		RtmpResponseMessage response = new RtmpResponseMessage(VHOSTNAME);
		NetConnectionAdapter.service(netConnection, request, response);
		ByteBuffer body = response.getBody();
		if (body == null)
			return new byte[0];
		byte[] bytes = new byte[body.limit()];
		body.position(0);
		body.get(bytes);
		return bytes;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void handshakeThenConnectCall()
	{
		// One version byte, 3, then the 1536 byte handshake packet.
		byte[] c0c1 = service(null);
		assertEquals(1537, c0c1.length);
		assertEquals(3, c0c1[0]);

		// the other server answers: its type, its packet and the client's packet back, over two reads
		byte[] s0s1s2 = concat(new byte[] {3}, RequestConnectHandshake.clientHandshakeRTMPFMS3, Arrays.copyOfRange(c0c1, 1, 1537));
		// The reply is 1 + 1536 + 1536 = 3073 bytes; the first 2000 hold only 463 bytes of the
		// echoed packet, so nothing is answered and the handshake stays open.
		assertEquals(0, service(Arrays.copyOfRange(s0s1s2, 0, 2000)).length);
		assertFalse(netConnection.isHandshakeDone());
		byte[] answer = service(Arrays.copyOfRange(s0s1s2, 2000, s0s1s2.length));
		assertTrue(netConnection.isHandshakeDone());
		assertEquals(1, handshakeResults);

		// the server's packet goes back, then the connect call in 128 byte chunks
		assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, Arrays.copyOfRange(answer, 0, 1536));
		// Format 0 on chunk stream 3, then a 3 byte timestamp, the 3 byte message length read
		// below, type 20 (an AMF0 command) and a 4 byte stream id, so the body starts 12 bytes
		// after the echoed packet.
		assertEquals(0x03, answer[1536]);
		assertEquals(20, answer[1536 + 7]);
		int length = ((answer[1536 + 4] & 0xFF) << 16) | ((answer[1536 + 5] & 0xFF) << 8) | (answer[1536 + 6] & 0xFF);
		AMFDataList call = new AMFDataList(answer, 1536 + 12, length);
		assertEquals("connect", call.getString(0));
		assertEquals(1.0, call.getDouble(1), 0.0);
		assertNull(netConnection.getLeftOverData());
	}

	@Test
	public void messagesAfterTheHandshakeInTheSameRead()
	{
		byte[] c0c1 = service(null);
		byte[] s0s1s2 = concat(new byte[] {3}, RequestConnectHandshake.clientHandshakeRTMPFMS3, Arrays.copyOfRange(c0c1, 1, 1537));
		// Chunk stream 2, zero timestamp, length 4, type 1 (set chunk size), stream id 0, then the
		// body 0x00001000 = 4096; it is sent in the same read as the whole handshake reply.
		byte[] setChunkSize = new byte[] {0x02, 0, 0, 0, 0, 0, 4, 0x01, 0, 0, 0, 0, 0, 0, 0x10, 0};
		service(concat(s0s1s2, setChunkSize));
		assertEquals(4096, netConnection.getReceiveChunkSize());

		// a message cut between reads waits for its rest
		byte[] nextChunkSize = new byte[] {0x02, 0, 0, 0, 0, 0, 4, 0x01, 0, 0, 0, 0, 0, 0, 0x20, 0};
		// Ten bytes don't even hold the 12 byte header, so the size stays 4096 until the last six
		// bytes arrive with 0x00002000 = 8192.
		service(Arrays.copyOfRange(nextChunkSize, 0, 10));
		assertEquals(4096, netConnection.getReceiveChunkSize());
		service(Arrays.copyOfRange(nextChunkSize, 10, nextChunkSize.length));
		assertEquals(8192, netConnection.getReceiveChunkSize());
	}
}

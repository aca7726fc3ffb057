package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An RTMP session as the session handler runs it once its licence check has passed: the
 * open request makes the client, then each read is decoded by RtmpRequestDecoder and served by
 * RTMPRequestAdapter, whose response body is what goes back to the client.
 */
public class RtmpHandshakeTest
{
	private static final String VHOSTNAME = "rtmpHandshakeTest";

	private IoSession session;
	private RtmpSessionInfo sessionInfo;
	private Client client;

	@Before
	public void setUp()
	{
		final Map<Object, Object> attributes = new HashMap<Object, Object>();
		session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] {IoSession.class}, (p, method, args) -> {
			switch (method.getName())
			{
				case "getAttribute":
					return attributes.get(args[0]);
				case "setAttribute":
					return attributes.put(args[0], args.length > 1 ? args[1] : Boolean.TRUE);
				default:
					Class<?> rt = method.getReturnType();
					if (rt == int.class)
						return 0;
					if (rt == long.class)
						return 0L;
					if (rt == boolean.class)
						return false;
					return null;
			}
		});

		IVHost vhost = VHostSingleton.getInstance(VHOSTNAME, true);
		// the response buffers the virtual host's configuration names
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setVHost((VHost)vhost);
		session.setAttribute("", sessionInfo);

		// the open request of a new session makes its client
		RtmpRequestMessage open = new RtmpRequestMessage(sessionInfo, VHOSTNAME, 1, false);
		open.setType(1);
		open.setClientId(-1);
		RtmpResponseMessage openResponse = new RtmpResponseMessage(VHOSTNAME);
		RTMPRequestAdapter.service(open, openResponse);
		sessionInfo.setClientId(openResponse.getClientId());
		client = (Client)vhost.getClient(openResponse.getClientId());
	}

	@After
	public void tearDown()
	{
		VHostSingleton.getInstance(VHOSTNAME).removeClient(client.getClientId());
		VHostSingleton.remove(VHOSTNAME);
	}

	/** One read: decoded into one request. */
	private RtmpRequestMessage decode(byte[] data) throws Exception
	{
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();
		ByteBuffer in = ByteBuffer.wrap(data);
		assertEquals(MessageDecoderResult.OK, decoder.decodable(session, in));

		final List<Object> decoded = new ArrayList<Object>();
		decoder.decode(session, in, new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				decoded.add(message);
			}

			public void flush()
			{
			}
		});
		assertEquals(1, decoded.size());
		return (RtmpRequestMessage)decoded.get(0);
	}

	/** One read: decoded and served; returns the response. */
	private RtmpResponseMessage serve(byte[] data) throws Exception
	{
		RtmpRequestMessage request = decode(data);
		request.setVHostName(VHOSTNAME);
		request.setClientId(sessionInfo.getClientId());
		RtmpResponseMessage response = new RtmpResponseMessage(VHOSTNAME);
		RTMPRequestAdapter.service(request, response);
		return response;
	}

	/** One read: decoded and served; returns the bytes written back. */
	private byte[] read(byte[] data) throws Exception
	{
		// what the session handler writes back to an RTMP session: the response body
		ByteBuffer body = serve(data).getBody();
		if (body == null)
			return new byte[0];
		ByteBuffer b = body.duplicate();
		b.position(0);
		byte[] bytes = new byte[b.limit()];
		b.get(bytes);
		return bytes;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static byte[] c0c1()
	{
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		for (int i = 9; i < c0c1.length; i++)
			c0c1[i] = (byte)(i * 7);
		return c0c1;
	}

	@Test
	public void handshakeAndChunk() throws Exception
	{
		byte[] c0c1 = c0c1();
		byte[] s0s1s2 = read(c0c1);
		assertEquals(1 + 1536 + 1536, s0s1s2.length);
		assertEquals(3, s0s1s2[0]);
		// a client with the simple handshake gets its own packet back
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s0s1s2, 1537, 3073));

		// the client answers with the server's packet and a set chunk size message
		client.call("onTest");
		byte[] c2 = Arrays.copyOfRange(s0s1s2, 1, 1537);
		byte[] setChunkSize = new byte[] {0x02, 0, 0, 0, 0, 0, 4, 0x01, 0, 0, 0, 0, 0, 0, 0x10, 0};
		byte[] answer = read(concat(c2, setChunkSize));
		assertEquals(4096, client.getReceiveChunkSize());

		// the waiting call goes out as one chunk on the call channel (4): a command message on stream 0
		assertEquals(0x04, answer[0]);
		int length = ((answer[4] & 0xFF) << 16) | ((answer[5] & 0xFF) << 8) | (answer[6] & 0xFF);
		assertEquals(20, answer[7]);
		assertEquals(12 + length, answer.length);
		AMFDataList body = new AMFDataList(answer, 12, length);
		assertEquals("onTest", body.getString(0));
		assertEquals(0.0, body.getDouble(1), 0.0);
	}

	@Test
	public void handshakeSplitOverReadsWaitsForAllOfIt() throws Exception
	{
		byte[] c0c1 = c0c1();
		byte[] first = read(Arrays.copyOfRange(c0c1, 0, 700));
		assertEquals(0, first.length);
		assertEquals(0, client.getHandshake());

		byte[] rest = read(Arrays.copyOfRange(c0c1, 700, c0c1.length));
		assertEquals(1 + 1536 + 1536, rest.length);
		assertEquals(1, client.getHandshake());
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(rest, 1537, 3073));
	}

	/**
	 * A tunnelled request (its headers parsed, then set to protocol 39 with no header length) is
	 * decoded whole as data; the next one is parsed anew.
	 */
	@Test
	public void tunnelledRequestDecodes() throws Exception
	{
		byte[] data = "POST /idle/1 HTTP/1.1\r\nContent-Type: application/x-fcs\r\n\r\nabc".getBytes();
		sessionInfo.setProtocol(32);
		RtmpRequestMessage request = decode(data);
		assertEquals(39, request.getProtocol());
		assertEquals(0, request.getHeaderLength());
		assertEquals(data.length, request.getContentLength());
		assertFalse(sessionInfo.gotHeader());
	}

	@Test
	public void messageSplitOverChunksIsJoined() throws Exception
	{
		byte[] s0s1s2 = read(c0c1());
		byte[] c2 = Arrays.copyOfRange(s0s1s2, 1, 1537);

		// a command message 130 bytes long: a 128 byte chunk and a continuation chunk
		AMFDataList list = new AMFDataList();
		list.add("_result");
		list.add(5.0);
		list.add(new com.lanteza.wms.amf.AMFDataItem());
		char[] pad = new char[130 - list.serialize().length - 3];
		Arrays.fill(pad, 'x');
		list.add(new String(pad));
		byte[] body = list.serialize();
		assertEquals(130, body.length);

		byte[] header = new byte[] {0x03, 0, 0, 0, 0, 0, (byte)130, 20, 0, 0, 0, 0};
		byte[] chunk1 = concat(header, Arrays.copyOfRange(body, 0, 128));
		byte[] chunk2 = concat(new byte[] {(byte)0xC3}, Arrays.copyOfRange(body, 128, 130));

		read(concat(c2, Arrays.copyOfRange(chunk1, 0, 60)));
		assertEquals("the first message is not complete yet", 2, client.getHandshake());
		assertTrue(client.isLeftOverData());
		read(concat(Arrays.copyOfRange(chunk1, 60, chunk1.length), chunk2));
		assertEquals(3, client.getHandshake());
		assertTrue(client.getPartialFunctions().isEmpty());
		assertTrue(!client.isLeftOverData());
	}

	/** A client packet of the digest handshake (scheme 0), with the given public key placed in it if any. */
	private static byte[] digestC0C1(byte type, byte[] publicKey)
	{
		byte[] c0c1 = c0c1();
		c0c1[0] = type;
		c0c1[5] = 9;
		c0c1[6] = 0;
		c0c1[7] = 124;
		c0c1[8] = 2;
		if (publicKey != null)
			System.arraycopy(publicKey, 0, c0c1, 1 + RequestConnectHandshake.getDHKeyLocation(c0c1, 1, 0), 128);
		int digestLocation = RequestConnectHandshake.getDigestLocation(c0c1, 1, 0);
		byte[] digest = RequestConnectHandshake.calculateDigest(c0c1, 1, digestLocation, RequestConnectHandshake.CLIENT_KEY, RequestConnectHandshake.CLIENT_KEY_SHORT);
		System.arraycopy(digest, 0, c0c1, 1 + digestLocation, 32);
		return c0c1;
	}

	private static byte[] key128(BigInteger value)
	{
		byte[] raw = value.toByteArray();
		byte[] key = new byte[128];
		int len = Math.min(raw.length, 128);
		System.arraycopy(raw, raw.length - len, key, 128 - len, len);
		return key;
	}

	@Test
	public void digestHandshakeAnswerIsSignedWithTheClientDigest() throws Exception
	{
		byte[] c0c1 = digestC0C1((byte)3, null);
		byte[] s0s1s2 = read(c0c1);
		assertEquals(3073, s0s1s2.length);

		byte[] s1 = Arrays.copyOfRange(s0s1s2, 1, 1537);
		assertTrue("the server packet carries the server digest", RequestConnectHandshake.verifyDigest(s1, 0, RequestConnectHandshake.getDigestLocation(s1, 0, 0), RequestConnectHandshake.SERVER_KEY, RequestConnectHandshake.SERVER_KEY_SHORT));

		int digestLocation = RequestConnectHandshake.getDigestLocation(c0c1, 1, 0);
		byte[] key = RequestConnectHandshake.hmacSHA256(RequestConnectHandshake.SERVER_KEY, RequestConnectHandshake.SERVER_KEY.length, c0c1, 1 + digestLocation, 32);
		byte[] s2 = Arrays.copyOfRange(s0s1s2, 1537, 3073);
		assertArrayEquals(RequestConnectHandshake.hmacSHA256(key, key.length, s2, 0, 1504), Arrays.copyOfRange(s2, 1504, 1536));
	}

	@Test
	public void encryptedHandshakeKeysTheCiphersOfBothSides() throws Exception
	{
		BigInteger privateKey = new BigInteger(1023, new SecureRandom());
		byte[] publicKey = key128(RequestConnectHandshake.DH_GENERATOR.modPow(privateKey, RequestConnectHandshake.DH_PRIME));
		byte[] s0s1s2 = read(digestC0C1((byte)6, publicKey));
		assertEquals(6, s0s1s2[0]);
		assertTrue(client.isEncrypted());

		// the client's side of the key exchange
		byte[] s1 = Arrays.copyOfRange(s0s1s2, 1, 1537);
		int keyLocation = RequestConnectHandshake.getDHKeyLocation(s1, 0, 0);
		byte[] serverKey = Arrays.copyOfRange(s1, keyLocation, keyLocation + 128);
		byte[] secret = key128(new BigInteger(1, serverKey).modPow(privateKey, RequestConnectHandshake.DH_PRIME));
		RC4 out = new RC4();
		out.setKey(RequestConnectHandshake.hmacSHA256(secret, 128, serverKey, 0, 128), 0, 16);
		RC4 in = new RC4();
		in.setKey(RequestConnectHandshake.hmacSHA256(secret, 128, publicKey, 0, 128), 0, 16);
		out.encrypt(new byte[1536], 0, 1536);
		in.encrypt(new byte[1536], 0, 1536);

		// the answer packet goes in the clear, the message after it encrypted
		client.call("onTest");
		byte[] setChunkSize = new byte[] {0x02, 0, 0, 0, 0, 0, 4, 0x01, 0, 0, 0, 0, 0, 0, 0x20, 0};
		out.encrypt(setChunkSize, 0, setChunkSize.length);
		byte[] answer = read(concat(Arrays.copyOfRange(s0s1s2, 1, 1537), setChunkSize));
		assertEquals(8192, client.getReceiveChunkSize());

		in.encrypt(answer, 0, answer.length);
		assertEquals(0x04, answer[0]);
		assertEquals(20, answer[7]);
		int length = ((answer[4] & 0xFF) << 16) | ((answer[5] & 0xFF) << 8) | (answer[6] & 0xFF);
		assertEquals("onTest", new AMFDataList(answer, 12, length).getString(0));
	}

	/** A request header decoded for a session whose request has no path stays a tunnelled request. */
	@Test
	public void headerWithoutPathDecodes()
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.decodeHeader(null, null, null, null, null);
		assertEquals(3, request.getProtocol());
	}

	/** A response that sends no body declares only the bytes it writes: its header. */
	@Test
	public void responseWithoutBodyDeclaresItsHeaderOnly() throws Exception
	{
		RtmpResponseMessage response = new RtmpResponseMessage(VHOSTNAME);
		response.appendBody("abc");
		response.setSendBody(false);
		final List<ByteBuffer> written = new ArrayList<ByteBuffer>();
		new RtmpResponseEncoder().encode(session, response, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buffer)
			{
				written.add(buffer);
			}

			public void mergeAll()
			{
			}

			public WriteFuture flush()
			{
				return null;
			}
		});
		assertEquals(1, written.size());
		FastMinaMessage message = (FastMinaMessage)written.get(0).getExtra();
		int bytes = 0;
		for (Object buffer : message.getBuffers())
			bytes += ((ByteBuffer)buffer).remaining();
		assertTrue(bytes > 0);
		assertEquals(bytes, message.getContentLength());
	}
}

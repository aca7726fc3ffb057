/*
 * Exercises the UDP transports on loopback with a shared Handler that records each datagram and
 * its source, keeps the session the transport opened, and signals receipt and close through
 * latches the tests wait on. sendReceiveReply binds a transport to a free port, resends a small
 * RTP packet until the handler hears it, answers through the handler's session and checks that the
 * reply comes from the bound port, then unbinds. Other tests check the port manager's address and
 * port-pair bookkeeping, and multicast receive, send and unbind, skipping where this host's
 * multicast does not loop back.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.transport.udp.MulticastOutgoing;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assume;
import org.junit.Test;

/**
 * RTP datagrams received and answered on loopback through the UDP transports (the socket listener
 * transport and the MINA transport) as RTPPort uses them: bind, handleMessage, session write, unbind.
 */
public class UDPTransportTest
{
	/**
	 * Records what a transport delivers; messages and sources are read by the test thread under
	 * the handler's monitor, so handleMessage adds to them under the same lock.
	 */
	static class Handler implements IUDPMessageHandler
	{
		IUDPTransportSession session = null;
		List<byte[]> messages = new ArrayList<byte[]>();
		List<SocketAddress> sources = new ArrayList<SocketAddress>();
		/**
		 * Counted down on the first message only in effect; later messages leave it at zero, so
		 * awaiting it proves that at least one datagram arrived.
		 */
		CountDownLatch received = new CountDownLatch(1);
		/**
		 * Counted down by sessionClosed; sendReceiveReply waits on it after unbind only when
		 * closeNotified is true.
		 */
		CountDownLatch closed = new CountDownLatch(1);

		public synchronized void sessionOpened(IUDPTransportSession session)
		{
			this.session = session;
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			closed.countDown();
		}

		public void handleMessage(SocketAddress socketAddress, Object message)
		{
			// The datagram arrives as a MINA ByteBuffer; its remaining bytes are copied into a
			// fresh array before being recorded.
			ByteBuffer buffer = (ByteBuffer)message;
			byte[] data = new byte[buffer.remaining()];
			buffer.get(data);
			synchronized(this)
			{
				messages.add(data);
				sources.add(socketAddress);
			}
			// Counted down after the lock is released, so a waiting test wakes only once both the
			// message and its source are stored.
			received.countDown();
		}
	}

	/**
	 * Finds a port by binding an ephemeral loopback socket, reading its port and closing it; the
	 * port is then free for the test to bind.
	 */
	private static int freePort() throws Exception
	{
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Version 2 (0x80), payload type 96, sequence number big-endian in bytes 2 and 3, timestamp
	 * and SSRC left zero, and payload bytes 12 to 19 set to their own index so a received copy can
	 * be compared byte for byte.
	 */
	private static byte[] rtpPacket(int seq)
	{
		byte[] packet = new byte[20];
		packet[0] = (byte)0x80;
		packet[1] = 96;
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 12; i < packet.length; i++)
			packet[i] = (byte)i;
		return packet;
	}

	/**
	 * Used by both unicast transports; closeNotified is false for the MINA run, which skips the
	 * wait on the close latch.
	 */
	private void sendReceiveReply(IUDPTransport transport, RTPUDPDatagramConfig config, boolean closeNotified) throws Exception
	{
		int port = freePort();
		Handler handler = new Handler();
		InetSocketAddress bound = transport.bind(config, handler, "127.0.0.1", port, null, 0, 1);
		assertNotNull(bound);
		// The transport must report the very port that was asked for.
		assertEquals(port, bound.getPort());

		DatagramSocket client = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		try
		{
			client.setSoTimeout(5000);
			byte[] packet = rtpPacket(7);
			long deadline = System.currentTimeMillis() + 5000;
			// With a 200 ms wait per round and a 5 s deadline, at most about 25 copies are sent;
			// extra copies are harmless because only the first recorded message is checked.
			while (handler.received.getCount() > 0 && System.currentTimeMillis() < deadline)
			{
				// the listener may still be opening its socket: send until it is heard
				client.send(new DatagramPacket(packet, packet.length, new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)));
				handler.received.await(200, TimeUnit.MILLISECONDS);
			}
			assertTrue(handler.received.await(1, TimeUnit.SECONDS));
			synchronized(handler)
			{
				assertTrue(Arrays.equals(packet, handler.messages.get(0)));
				// The recorded source must be the client's own ephemeral port, since the reply
				// below is addressed to it.
				assertEquals(client.getLocalPort(), ((InetSocketAddress)handler.sources.get(0)).getPort());
			}

			// answer through the transport session (an RTCP receiver report would go this way)
			byte[] reply = {(byte)0x81, (byte)201, 0, 1, 1, 2, 3, 4};
			assertNotNull(handler.session);
			handler.session.write(reply, 0, reply.length, handler.sources.get(0));
			DatagramPacket in = new DatagramPacket(new byte[100], 100);
			client.receive(in);
			assertEquals(reply.length, in.getLength());
			// Byte 1 is read unsigned because 201 does not fit a signed byte.
			assertEquals(201, in.getData()[1] & 0xff);
			// The reply must come from the bound port, showing it went out through the transport's
			// own socket.
			assertEquals(port, in.getPort());
		}
		finally
		{
			client.close();
			// Unbinding in finally frees the port even when an assertion fails.
			transport.unbind(bound);
		}
		if (closeNotified)
			assertTrue(handler.closed.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void listenerTransportReceivesAndAnswers() throws Exception
	{
		sendReceiveReply(new RTPUDPTransport(), new RTPUDPDatagramConfig(), true);
	}

	@Test
	public void minaTransportReceivesAndAnswers() throws Exception
	{
		// MINA's executor filter logs through SLF4J: it needs a binding on the class path
		Assume.assumeTrue(getClass().getClassLoader().getResource("org/slf4j/impl/StaticLoggerBinder.class") != null);
		RTPTestSupport support = new RTPTestSupport();
		IVHost vhost = support.vhost;
		// The transport manager and one four-thread pool reach the MINA transport only through a
		// proxy virtual host that answers these three getters; the same pool serves as handler and
		// transport pool.
		UDPTransportManager transportManager = new UDPTransportManager();
		ThreadPool threadPool = new ThreadPool(vhost, "udp-test-");
		threadPool.init(4);
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getUDPTransportManager", transportManager);
		answers.put("getHandlerThreadPool", threadPool);
		answers.put("getTransportThreadPool", threadPool);
		IVHost transportVHost = RTPTestSupport.answering(IVHost.class, answers);
		transportManager.init(transportVHost);

		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(new RTPContext(transportVHost));
		try
		{
			sendReceiveReply(transport, new RTPUDPDatagramConfig(), false);
		}
		finally
		{
			// Terminated in finally so the pool's threads do not outlive a failing test.
			threadPool.terminate();
		}
	}

	@Test
	public void addressBoundTwiceIsRefused() throws Exception
	{
		UDPPortManager portManager = new UDPPortManager();
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), freePort());
		// An address can be held once: a second acquire is refused until it is released, after
		// which it can be acquired again.
		assertTrue(portManager.acquireSocketAddress(address));
		assertFalse(portManager.acquireSocketAddress(address));
		assertTrue(portManager.releaseSocketAddress(address));
		assertTrue(portManager.acquireSocketAddress(address));

		// through a transport: the second bind of the same address gets nothing
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		RTPTestSupport support = new RTPTestSupport();
		transport.setRTPContext(support.rtpContext);
		int port = freePort();
		// The address is taken in the context first, so the transport's bind finds it in use and
		// returns null instead of a bound address.
		assertTrue(support.rtpContext.acquireSocketAddress(new InetSocketAddress("127.0.0.1", port)));
		assertNull(transport.bind(new RTPUDPDatagramConfig(), new Handler(), "127.0.0.1", port, null, 0, 1));
		support.rtpContext.releaseSocketAddress(new InetSocketAddress("127.0.0.1", port));
	}

	@Test
	public void portPairsAreHandedOutOnce()
	{
		UDPPortManager portManager = new UDPPortManager();
		// Starts from a port-pair base derived from the clock, so runs are unlikely to collide.
		portManager.setDatagramStaringPort(freePortPairBase());
		int first = portManager.acquireUDPPortPair();
		int second = portManager.acquireUDPPortPair();
		// An automatically assigned pair starts on an even port, with its odd neighbour as the
		// second member.
		assertTrue(first > 0 && first % 2 == 0);
		assertTrue(second > 0 && second != first);
		assertTrue(portManager.isPortAutoAssigned(first));
		assertTrue(portManager.isPortAutoAssigned(first + 1));
		assertEquals(2, portManager.expandToPortPair(first).length);
		assertEquals(first + 1, portManager.expandToPortPair(first)[1]);

		// a pair the caller picks is marked used but not auto assigned
		int chosen = second + 10;
		assertEquals(chosen, portManager.acquireUDPPortPair(chosen));
		assertFalse(portManager.isPortAutoAssigned(chosen));

		// Releasing the pair clears the auto-assigned mark on its first port.
		portManager.releaseUDPPortPair(first);
		assertFalse(portManager.isPortAutoAssigned(first));
	}

	/** A receiver joined to the group on the port, or null (test skipped) where this host's multicast doesn't loop back */
	private static MulticastSocket groupReceiver(InetAddress group, int port) throws Exception
	{
		// Probes loopback by sending one byte to the group and reading it back within 2 s; any
		// failure closes the socket and marks the test as skipped through assumeNoException.
		MulticastSocket receiver = new MulticastSocket(port);
		receiver.joinGroup(group);
		receiver.setSoTimeout(2000);
		try
		{
			receiver.send(new DatagramPacket(new byte[1], 1, group, port));
			receiver.receive(new DatagramPacket(new byte[10], 10));
		}
		catch (Exception e)
		{
			receiver.close();
			Assume.assumeNoException(e);
		}
		return receiver;
	}

	@Test
	public void multicastGroupDataReachesItsHandler() throws Exception
	{
		InetAddress group = InetAddress.getByName("239.255.41.7");
		int port = freePort();
		// Only the probe is needed here; the receiver is closed so the transport can bind the same
		// port.
		groupReceiver(group, port).close();

		RTPMulticastTransport2 transport = new RTPMulticastTransport2();
		Handler handler = new Handler();
		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), handler, group.getHostAddress(), port, null, 0, 1);
		MulticastSocket sender = new MulticastSocket();
		try
		{
			byte[] packet = rtpPacket(3);
			long deadline = System.currentTimeMillis() + 5000;
			while (handler.received.getCount() > 0 && System.currentTimeMillis() < deadline)
			{
				// Resent until heard or 5 s pass, as the listener may not yet have joined the
				// group.
				sender.send(new DatagramPacket(packet, packet.length, group, port));
				handler.received.await(200, TimeUnit.MILLISECONDS);
			}
			assertTrue(handler.received.await(1, TimeUnit.SECONDS));
			synchronized(handler)
			{
				assertTrue(Arrays.equals(packet, handler.messages.get(0)));
			}
		}
		finally
		{
			sender.close();
			transport.unbind(bound);
		}
	}

	@Test
	public void multicastOutgoingConnectionSendsToTheGroup() throws Exception
	{
		InetAddress group = InetAddress.getByName("239.255.41.8");
		int port = freePort();
		MulticastSocket receiver = groupReceiver(group, port);

		MulticastOutgoing outgoing = new MulticastOutgoing();
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getTransportThreadPool", new ThreadPool(null, "mcast-test-"));	// no executor: sent on the calling thread
		outgoing.init(1, RTPTestSupport.answering(IVHost.class, answers));
		IUDPTransportOutgoingConnection connection = outgoing.connect(new RTPUDPDatagramConfig(), group.getHostAddress(), port);
		try
		{
			assertNotNull(connection);
			byte[] packet = rtpPacket(9);
			connection.sendMessage(packet, 0, packet.length);
			DatagramPacket in = new DatagramPacket(new byte[100], 100);
			receiver.receive(in);
			assertEquals(packet.length, in.getLength());
			// Byte 3 is the low byte of the sequence number 9 set by rtpPacket.
			assertEquals(9, in.getData()[3]);
		}
		finally
		{
			receiver.close();
			outgoing.disconnect(connection);
		}
	}

	@Test
	public void sendOnlyMulticastListenerStopsOnUnbind() throws Exception
	{
		RTPMulticastListener listener = new RTPMulticastListener();
		Handler handler = new Handler();
		listener.bind(new RTPUDPDatagramConfig(), null, handler, "239.255.41.10", freePort(), 2);
		listener.setDaemon(true);
		listener.start();
		// Unbinding right after start must still end the listener's loop.
		listener.unbind();

		// the send loop ends: the session is closed and the socket released
		assertTrue(handler.closed.await(5, TimeUnit.SECONDS));
		assertFalse(listener.isRunning());
	}

	private static int freePortPairBase()
	{
		// For a non-negative nanoTime the result is even and between 40000 and 59998; for example
		// a remainder of 1234 gives 40000 + 2468 = 42468. The port is not checked for being free.
		return 40000 + (int)(System.nanoTime() % 10000) * 2;
	}
}

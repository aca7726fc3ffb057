/*
 * A thread that owns one DatagramSocket, receives datagrams into fresh buffers and passes each to
 * the UDPRunner together with the message handler. Outgoing datagrams queued by write from any
 * thread are sent by this same thread after each receive or receive timeout. quit and unbind stop
 * the loop, but quit is only noticed once a receive returns, times out or fails, so the socket
 * timeout from the config bounds how long stopping takes. run reports a session open to the
 * handler before the loop and a session close after it, then closes the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * One queued outgoing datagram; it keeps a reference to the caller's array, so changing that
	 * array before the send changes what is sent.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * running and quitRequested are read and written only under this thread's monitor.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	/**
	 * Starts equal to bindAddress and becomes the wildcard address if the fallback bind in
	 * openSocket is used.
	 */
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> pendingMessages = new ArrayList<RTPUDPListener.SendMessage>();
	/**
	 * Set by the receive loop from each non-empty packet and used as the destination for queued
	 * messages that have none.
	 */
	private SocketAddress lastSourceAddress = null;

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}
	
	private final void openSocket()
	{
		try
		{
			String message = Base64.insert("", 112 + 9);

			// first try to bind to the host,port specified
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch (Exception e)
			{
				message = e.toString();
			}

			if (socket == null && localAddress.getAddress() != null)
			{
				// fall back to the wildcard address on the same port
				localAddress = new InetSocketAddress(localAddress.getPort());

				try
				{
					socket = new DatagramSocket(localAddress);
				}
				catch (Exception e)
				{
					message = e.toString();
				}
			}

			if (socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(40 - 10, "") + localAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.insert("", -22 - -36) + this.bindAddress.toString() + "" + localAddress.toString() + Base64.insert("", 274 / 63) + message);

			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// This timeout wakes receive periodically so queued sends go out and quit requests
				// are seen even when no traffic arrives.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception e)
		{
			// A failure while setting options is logged; the bound socket stays open with whatever
			// options were already applied.
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.split(122 / 31, "") + e.toString());
		}
	}
	
	public long getReceivedPacketCount()
	{
		return this.receivedPacketCounter.get();
	}

	public synchronized void quit()
	{
		this.quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Closing the socket makes a blocked receive throw, and the loop then sees the null socket and
	 * ends; the return value is always -1.
	 */
	public synchronized int unbind()
	{
		int bindCount = -1;

		try
		{
			if (socket != null)
				this.socket.close();

			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 232 / 77) + e.toString());
		}

		return bindCount;
	}

	/**
	 * Only queues the datagram; it goes out after the next receive or timeout, and a null
	 * destination means the last packet's sender.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destinationAddress)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destinationAddress;

		synchronized (this.pendingMessages)
		{
			this.pendingMessages.add(message);
		}
	}

	private final void sendPendingMessages()
	{
		List<SendMessage> sendMessages = null;
		// The queue is swapped out under its lock so write callers are not blocked while datagrams
		// are sent.
		synchronized (this.pendingMessages)
		{
			if (this.pendingMessages.size() > 0)
			{
				sendMessages = new ArrayList<SendMessage>();
				sendMessages.addAll(this.pendingMessages);
				this.pendingMessages.clear();
			}
		}

		if (sendMessages == null)
			return;

		for (SendMessage message : sendMessages)
		{
			// A null destination is resolved when sent; if nothing has been received yet the
			// message is dropped, and a failed send is discarded without logging.
			if (message.destination == null)
			{
				message.destination = this.lastSourceAddress;
			}
			
			if (message.destination == null)
				continue;
			
			DatagramPacket packet;
			try
			{
				packet = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				this.socket.send(packet);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void run()
	{
		// If both bind attempts fail the socket stays null and the loop exits at once, yet the
		// handler still gets the open and close notifications.
		openSocket();

		int maxPacketSize = config.getDatagramMaximumPacketSize();
		RTPUDPTransportSession session = new RTPUDPTransportSession();		
		session.init(this);
		this.messageHandler.sessionOpened(session);
		
		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}

				break;
			}

			try
			{
				// ByteBuffer.wrap shares the array instead of copying it, so a fresh array per
				// packet keeps each handed-off buffer from being overwritten by later receives.
				byte[] buffer = new byte[maxPacketSize];
				DatagramPacket packet = new DatagramPacket(buffer, maxPacketSize);
				socket.receive(packet);

				int len = packet.getLength();
				// Empty datagrams are skipped and update neither the last source address nor the
				// counter.
				if (len > 0)
				{
					ByteBuffer readBuffer = ByteBuffer.wrap(buffer, 0, len);

					lastSourceAddress = packet.getSocketAddress();
					this.runner.handleMessage(lastSourceAddress, this.messageHandler, readBuffer);

					long receivedPackets = this.receivedPacketCounter.incrementAndGet();

					if (receivedPackets == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", -31 + 76) + localAddress.toString());
				}

				sendPendingMessages();

				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException ste)
			{
				sendPendingMessages();
				
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Other errors, including the close caused by unbind, keep the loop running unless
				// quit was requested; a socket nulled by unbind ends it at the top of the loop.
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}


		try
		{
			// The handler is told of the close before the socket is released.
			if(session != null)
				this.messageHandler.sessionClosed(session);
					
			synchronized (this)
			{
				if (socket != null)
					this.socket.close();

				socket = null;
			}
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.split(285 / 62, "") + (bindAddress == null ? "" : bindAddress.toString()));
	}
}

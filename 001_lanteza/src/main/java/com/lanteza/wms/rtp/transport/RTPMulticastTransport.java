/*
 * Keeps one RTPMulticastListener thread per remote address, held in a HashMap keyed by the
 * InetSocketAddress that bind returns. bind picks the multicast or broadcast host and port by
 * mode, binds a listener to them, registers it and starts it as a daemon thread. Callers pass the
 * returned address back to unbind or to the packet counters, and unbindAll unbinds every
 * registered listener and empties the map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs the address a listener was registered under with that listener.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	/**
	 * The key is the address bind returns; a later bind yielding an equal address replaces the map
	 * entry, so unbind and the counters then reach only the newer listener.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String multicastInterfaceName, int multicastPort, String broadcastHost, int broadcastPort, int mode)
	{
		InetSocketAddress remoteAddress = null;

		try
		{
			String interfaceName = null;
			int port = 0;

			if (mode == 1)
			{
				interfaceName = multicastInterfaceName;
				port = multicastPort;
				if (multicastInterfaceName != null)
					remoteAddress = new InetSocketAddress(multicastInterfaceName, port);
				else
					remoteAddress = new InetSocketAddress(port);
			}
			else
			{
				interfaceName = broadcastHost;
				port = broadcastPort;
				if (broadcastHost != null)
					remoteAddress = new InetSocketAddress(broadcastHost, port);
				else
					remoteAddress = new InetSocketAddress(port);
			}

			RTPMulticastListener listener = new RTPMulticastListener();
			Executor executor = getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
			// The listener is bound before it is registered and started, so an exception here
			// leaves no map entry.
			listener.bind(config, executor, messageHandler, interfaceName, port, mode);

			// Registered before the thread settings are applied and before start.
			listeners.put(remoteAddress, new MulticastListener(remoteAddress, listener));
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			// remoteAddress is assigned before anything here can fail, so it is still returned
			// after an error even though it may have no map entry.
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.split(-18 - -28, "") + e.toString());
			e.printStackTrace();
		}

		return remoteAddress;

	}

	public void unbindAll()
	{
		try
		{
			// Each listener is unbound while iterating and the map is cleared only afterwards,
			// since removing keys during the loop would break the iteration.
			Set<InetSocketAddress> keys = listeners.keySet();
			for (InetSocketAddress remoteAddress : keys)
			{
				MulticastListener sessionListener = listeners.get(remoteAddress);
				if (sessionListener != null)
				{
					RTPMulticastListener listener = sessionListener.listener;
					listener.unbind();
				}
			}

			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.split(1 - -47, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress remoteAddress)
	{
		try
		{
			// remove returns the entry, so an unknown address does nothing.
			MulticastListener sessionListener = listeners.remove(remoteAddress);
			if (sessionListener != null)
			{
				RTPMulticastListener listener = sessionListener.listener;
				listener.unbind();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(com.lanteza.util.Base64.insert("", -12 - -24) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress destAddress)
	{
		// An address with no registered listener reports 0.
		long receivedPacketCount = 0;
		MulticastListener sessionListener = listeners.get(destAddress);
		if (sessionListener != null)
		{
			RTPMulticastListener listener = sessionListener.listener;
			receivedPacketCount = listener.getReceivedPacketCount();
		}
		return receivedPacketCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress destAddress)
	{
		// An address with no registered listener reports 0.
		long sentPacketCount = 0;
		MulticastListener sessionListener = listeners.get(destAddress);
		if (sessionListener != null)
		{
			RTPMulticastListener listener = sessionListener.listener;
			sentPacketCount = listener.getSentPacketCount();
		}
		return sentPacketCount;
	}
}

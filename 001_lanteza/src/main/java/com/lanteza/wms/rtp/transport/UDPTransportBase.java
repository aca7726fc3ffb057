/*
 * Subclasses route port bookkeeping and socket locking through the RTP context when one is set.
 * Without one, acquiring or releasing an address always returns true, and every such transport
 * shares one static lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

/**
 * State every UDP transport shares: its RTP context (port bookkeeping and the vhost's threads),
 * multicast time to live and interface, and the logging context
 */
public abstract class UDPTransportBase implements IUDPTransport
{
	private static final Object defaultSocketLock = new Object();

	protected RTPContext rtpContext = null;
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	public void copyContext(IUDPTransport transport)
	{
		// References are taken as they are, so both transports then share the same RTPContext
		// object, its lock and its address bookkeeping.
		this.rtpContext = transport.getRTPContext();
		this.timeToLive = transport.getTimeToLive();
		this.multicastInterfaceAddress = transport.getMulticastInterfaceAddress();
		this.loggingContextStr = transport.getLoggingContextStr();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		// Null becomes an empty string so log lines can append the context without a null check.
		this.loggingContextStr = loggingContextStr == null ? "" : loggingContextStr;
	}

	/**
	 * The vhost's handler threads, null (handle on the receiving thread) where there is no vhost
	 */
	protected Executor getExecutor()
	{
		// Any missing link (context, vhost or thread pool) gives null, and a null executor is what
		// makes UDPRunner handle a datagram on the calling thread.
		IVHost vhost = rtpContext == null ? null : rtpContext.getVHost();
		if (vhost == null)
			return null;
		ThreadPool threadPool = vhost.getHandlerThreadPool();
		return threadPool == null ? null : threadPool.getExecutor();
	}

	protected Object getSocketLock()
	{
		return rtpContext == null ? defaultSocketLock : rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(SocketAddress address)
	{
		// Without a context every address counts as acquired, so no clash between ports is caught.
		return rtpContext == null ? true : rtpContext.acquireSocketAddress(address);
	}

	protected boolean releaseSocketAddress(SocketAddress address)
	{
		return rtpContext == null ? true : rtpContext.releaseSocketAddress(address);
	}

	public long getReceivedPacketCount(InetSocketAddress address)
	{
		// The base keeps no packet counts and returns zero for any address.
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}
}

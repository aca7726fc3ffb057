package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.Set;

import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerSupport;

/**
 * Stand-in for the server maker's patched MINA session interface (MINA 1.0.10's IoSession plus
 * the members the maker added to it). It declares every member of MINA 1.0.10's IoSession with
 * the same signature, so the sessions of the MINA jar implement it, and adds the maker's members
 * as default methods: write listeners (used by ServerHandler, Client and the RTSP and SIP request
 * adapters), the id of the first write request that is not sent yet (RTMPRequestAdapter,
 * LiveMediaStreamReceiver), the bytes waiting to be written (Client, VHostSessionMap) and the
 * idle time in milliseconds (ServerHandler, CommandInterface, ShoutCastSessionHandler).
 */
public interface IoSession
{
	public IoService getService();

	public IoServiceConfig getServiceConfig();

	public IoHandler getHandler();

	public IoSessionConfig getConfig();

	public IoFilterChain getFilterChain();

	public WriteFuture write(Object message);

	public CloseFuture close();

	public Object getAttachment();

	public Object setAttachment(Object attachment);

	public Object getAttribute(String key);

	public Object setAttribute(String key, Object value);

	public Object setAttribute(String key);

	public Object removeAttribute(String key);

	public boolean containsAttribute(String key);

	@SuppressWarnings("rawtypes")
	public Set getAttributeKeys();

	public TransportType getTransportType();

	public boolean isConnected();

	public boolean isClosing();

	public CloseFuture getCloseFuture();

	public SocketAddress getRemoteAddress();

	public SocketAddress getLocalAddress();

	public SocketAddress getServiceAddress();

	public int getIdleTime(IdleStatus status);

	public long getIdleTimeInMillis(IdleStatus status);

	public void setIdleTime(IdleStatus status, int idleTime);

	public int getWriteTimeout();

	public long getWriteTimeoutInMillis();

	public void setWriteTimeout(int writeTimeout);

	public TrafficMask getTrafficMask();

	public void setTrafficMask(TrafficMask trafficMask);

	public void suspendRead();

	public void suspendWrite();

	public void resumeRead();

	public void resumeWrite();

	public long getReadBytes();

	public long getWrittenBytes();

	public long getReadMessages();

	public long getWrittenMessages();

	public long getWrittenWriteRequests();

	public int getScheduledWriteRequests();

	public int getScheduledWriteBytes();

	public long getCreationTime();

	public long getLastIoTime();

	public long getLastReadTime();

	public long getLastWriteTime();

	public boolean isIdle(IdleStatus status);

	public int getIdleCount(IdleStatus status);

	public long getLastIdleTime(IdleStatus status);

	/**
	 * Adds a listener that is told when a write request of this session is queued, written and complete.
	 */
	public default void addWriteListener(IWriteListener writeListener)
	{
		WriteListenerSupport.addWriteListener(this, writeListener);
	}

	/**
	 * Removes every write listener of this session.
	 */
	public default void clearWriteListeners()
	{
		WriteListenerSupport.clearWriteListeners(this);
	}

	/**
	 * The id of the oldest write request of this session that is not sent yet, -1 if none.
	 */
	public default long getFirstWriteRequestId()
	{
		return WriteListenerSupport.getFirstWriteRequestId(this);
	}

	/**
	 * The bytes of the messages written to this session that are not sent yet.
	 */
	public default long getMessageBytesWaiting()
	{
		return getScheduledWriteBytes();
	}

	/**
	 * Sets the idle time in milliseconds; the session counts idle time in whole seconds, so it
	 * is rounded up to the next second (0 turns the idle time off).
	 */
	public default void setIdleTimeInMillis(IdleStatus status, long idleTime)
	{
		setIdleTime(status, (int)Math.min(Integer.MAX_VALUE, (Math.max(idleTime, 0) + 999) / 1000));
	}
}

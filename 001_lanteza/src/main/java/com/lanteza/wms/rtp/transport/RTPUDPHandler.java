/*
 * Connects Apache MINA session events to an IUDPMessageHandler and counts received packets.
 * sessionOpened wraps each MINA session in an RTPUDPTransportMinaSession stored as a session
 * attribute, and sessionClosed reads that attribute back to notify the handler. One lock guards
 * the message handler, the current session, the open flag and the list of live sessions. Once
 * unbind or a session close clears open, sessions created later are passed to the RTPContext's
 * transport manager to be killed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";

	private IUDPMessageHandler messageHandler = null;
	/**
	 * Counts only messages delivered while a handler is set; sentPackets changes only through
	 * incSentPacketCount.
	 */
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	/**
	 * Read once in the constructor, so later log level changes do not affect this instance.
	 */
	private boolean debugEnabled = false;
	private IoSession session = null;
	private boolean open = true;
	private RTPContext context = null;
	/**
	 * Every created session is added here and removed only by sessionClosed.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();

	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized (lock)
		{
			this.messageHandler = messageHandler;
		}

		this.localAddress = localAddress;
		this.context = context;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.split(-25 - 39, "") + messageHandler);
	}

	public InetSocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}

	public long getSentPacketCount()
	{
		return sentPackets.get();
	}

	public long incSentPacketCount()
	{
		// Returns the count after the increment.
		return sentPackets.incrementAndGet();
	}

	public IoSession getSession()
	{
		synchronized(lock)
		{
			return session;
		}
	}
	
	public void sessionCreated(IoSession session)
	{
		boolean killSession = false;
			
		synchronized (lock)
		{
			// While open the newest session becomes the current one; after close nothing replaces
			// the cleared session.
			if (open)
			{
				this.session = session;
			}
			// if the session has already been closed then kill it
			else
			{
				killSession = true;
			}
			
			// A session is tracked even when it is about to be killed, so it appears in
			// getActiveSessions until sessionClosed removes it.
			sessions.add(session);
		}
		
		// The kill runs outside the lock; with a null context a late session is only recorded, not
		// killed.
		if(killSession && context != null)
		{
			context.getUDPTransportManager().killSession(session);
		}
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.insert("", 41 + 104));
	}

	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler messageHandler = null;

		synchronized (lock)
		{
			messageHandler = this.messageHandler;
		}

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.split(1017 / 182, "") + messageHandler);

		// After unbind the handler is null, so a session opening then gets no wrapper attribute
		// and its close is not reported to any handler.
		if (messageHandler != null)
		{
			RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
			transportSession.init(session, this);
			// sessionClosed looks the wrapper up through a session attribute and reports a close
			// only when it finds one.
			session.setAttribute(FileChunk.split(1049 / 162, ""), transportSession);
			messageHandler.sessionOpened(transportSession);
		}
	}

	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.insert("", 800 / 138));
		IUDPMessageHandler messageHandler = null;

		synchronized (lock)
		{
			messageHandler = this.messageHandler;

			// Closing any one session marks the whole handler closed, so sessions created
			// afterwards are killed.
			open = false;
			this.session = null;
			
			sessions.remove(session);
		}

		if (messageHandler != null)
		{
			// Null when sessionOpened ran without a handler, in which case no close is reported.
			RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(FileChunk.split(76 + 82, ""));
			if (transportSession != null)
				messageHandler.sessionClosed(transportSession);
		}
	}

	public List<IoSession> getActiveSessions()
	{
		// Copied under the lock so callers can iterate without holding it or seeing concurrent
		// changes.
		List<IoSession> list = new ArrayList<IoSession>();
		synchronized (lock)
		{
			list.addAll(sessions);
		}
		return list;
	}
	
	public IoSession unbind()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.insert("", 747 / 226));

		IoSession session = null;
		synchronized (lock)
		{
			session = this.session;
			// Clearing the handler stops delivery in messageReceived and wrapping in
			// sessionOpened; the returned session is left for the caller and stays in the sessions
			// list.
			messageHandler = null;

			open = false;
			this.session = null;
		}
		return session;
	}

	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler messageHandler = null;

		synchronized (lock)
		{
			messageHandler = this.messageHandler;
		}

		if (messageHandler != null)
		{
			SocketAddress remoteAddress = null;
			// The sender is known only for a BroadcastIoSession; for other session types the
			// handler receives a null address.
			if (session instanceof BroadcastIoSession)
			{
				BroadcastIoSession datagramSession = (BroadcastIoSession)session;
				remoteAddress = datagramSession.getRemoteAddress();
			}

			messageHandler.handleMessage(remoteAddress, message);

			// Counted after handleMessage returns, so a message whose handling throws is not
			// counted; the log below fires only when the count reaches exactly 1.
			long receivedPackets = this.receivedPackets.incrementAndGet();
			if (receivedPackets == 1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(62 + 2, "") + localAddress + FileChunk.split(46 + 47, "") + (remoteAddress == null ? Base64.insert("", 14 + 40) : remoteAddress.toString()));
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Exceptions are only logged at debug level; the session is left open.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.insert("", 3 - -45) + cause.toString() + Base64.insert("", 1285 / 220) + (cause.getCause() != null ? cause.getCause().toString() : FileChunk.split(125 - 93, "")));
	}
}

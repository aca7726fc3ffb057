package com.lanteza.wms.server;

import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * ServerHandlerThreaded handles all MINA io events. Each session gets a ServerHandlerThreadedSession. For threaded protocols the events
 * are queued on that session and processed on the executor, otherwise they are passed straight on to the ServerHandler.
 */
public class ServerHandlerThreaded extends IoHandlerAdapter
{
	public static final String MESSAGEQUEUE = "";
	
	private ServerHandler handler = null;
	private Executor executor = null;
	
	/**
	 * Constructor.
	 * @param handler Provides the RTMP protocol interface
	 * @param executor The threadpool used to dispatch to client threads.
	 */
	public ServerHandlerThreaded(ServerHandler handler, Executor executor)
	{
		super();
		this.handler = handler;
		this.executor = executor;
	}
	
	private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
	{
		return (ServerHandlerThreadedSession)session.getAttribute(Base64.insert("", -61 - 28));
	}

	private final void dispatchEvent( ServerHandlerThreadedSession threadedSession, IoSession session, int type, Object message, IdleStatus status, Throwable cause)
	{
		threadedSession.addEvent(type, message, status, cause);
	}

	public void sessionCreated(IoSession session)
	{
		ServerHandlerThreadedSession threadedSession = new ServerHandlerThreadedSession(session, handler, executor);
		session.setAttribute(Base64.insert("", 43 * 47), threadedSession);
		handler.sessionCreated(session);
	}

	public void sessionOpened(IoSession session) throws Exception
	{
		handler.sessionOpened(session);
	}

	public void sessionClosed(IoSession session)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		if (threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 3, null, null, null); // session closed
		else
			handler.sessionClosed(session);
	}

	public void messageReceived(IoSession session, Object message)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 18 - -46));
		if (sessionInfo != null)
			threadedSession.setProtocol(sessionInfo.getProtocol());
				
		if (threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 4, message, null, null); // message received
		else
			handler.messageReceived(session, message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		if (threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 5, null, status, null); // session idle
		else
		{
			handler.sessionIdle(session, status);
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		if (threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 6, null, null, cause); // exception caught
		else
			handler.exceptionCaught(session, cause);
	}

	public ServerHandler getServerHandler()
	{
		return handler;
	}
}

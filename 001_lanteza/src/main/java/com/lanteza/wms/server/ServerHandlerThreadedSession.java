package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

/**
 * Each client session tracks it's own event queue, which is processed on the executor. A session idle event is dropped when the last
 * queued event is also a session idle event.
 */
public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	public boolean isThreaded()
	{
		return protocol==1 
				|| protocol==16 
				|| protocol==17;
	}

	public boolean isProtocolUnknown()
	{
		return protocol==0;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	
	/**
	 * Constructor.
	 * @param session the client session
	 * @param handler Provides the RTMP protocol interface
	 * @param executor The threadpool used to dispatch this session.
	 */
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	/**
	 * Add an event to the current client session event queue. If the client session is not already scheduled, this method will add the client session to the executors work queue.
	 * @param type The type of event.
	 * @param message The message (MESSAGE EVENT ONLY)
	 * @param status The status (IDLE EVENT ONLY)
	 * @param cause The exception (EXCEPTION EVENT ONLY)
	 */
	public void addEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		synchronized (lock)
		{
			/*
			 * Don't bother to add duplicate idle events...
			 */
			boolean bSkip = false;
			if (type == 5)
			{
				if (events.size() > 0)
				{
					ServerHandlerEvent event = events.getLast();
					if (event.getType() == 5)
						bSkip = true;
				}
			}

			if (!bSkip)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(type, message, status, cause);
				events.add(event);
				if (!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}

	
	/**
	 * Client session thread.
	 * Removes events from the event queue and dispatches them to the ServerHandler until the client session thread is out of work.
	 */
	public void run()
	{
		while (true)
		{
			ServerHandlerEvent event;
			synchronized (lock)
			{
				event = events.poll();
				if (event == null)
				{
					scheduled = false;
					break;
				}
			}

			try
			{
				switch (event.getType())
				{
					case 1: // session created
						handler.sessionCreated(session);
						break;
					case 2: // session opened
						handler.sessionOpened(session);
						break;
					case 3: // session closed
						handler.sessionClosed(session);
						break;
					case 4: // message received
						handler.messageReceived(session, event.getMessage());
						break;
					case 5: // session idle
						handler.sessionIdle(session, event.getStatus());
						break;
					case 6: // exception caught
						handler.exceptionCaught(session, event.getCause());
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.insert("", 102 + 39) + e.toString());
			}
		}
	}

}

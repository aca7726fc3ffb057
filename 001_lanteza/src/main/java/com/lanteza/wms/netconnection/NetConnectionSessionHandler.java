/*
 * Adapts MINA session events to one net connection. On creation it attaches session info and the
 * connection as session attributes and registers the session with the virtual host; on close it
 * unregisters it and tells the idle handler. The open event, each received message and each idle
 * event all pass through serviceRequest, which runs the connection adapter and writes any response
 * back. messageReceived and sessionIdle let only one thread process a session at a time: while one
 * is working, later events are queued in the session info and drained by that thread, with the
 * queue and counter guarded by this handler's lock.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private INetConnection netConnection=null;
	/**
	 * Set once in the constructor; every response message built by this handler carries this
	 * virtual-host name.
	 */
	private String vhostName="";
	
	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.insert("",39));
        vhostName=netConnection.getAppInstance().getVHost().getName();
	}

	/**
	 * MINA returns null for an absent attribute, and callers use the result without a check, so
	 * the attribute must be set before any event reaches them.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(FileChunk.split(85,""));
	}	
	
	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.split(6,""));
        // Fresh per-session state and the owning connection are attached here so that later events
        // on the same session can find them.
        session.setAttribute(Base64.insert("",98),new RtmpSessionInfo(false,Base64.insert("",-27)));
        session.setAttribute(FileChunk.split(97,""),netConnection);
        
        ((VHost)netConnection.getAppInstance().getVHost()).addSession(session);
	}
	
	/**
	 * The session leaves the virtual host before the idle handler, if any, is told of the close.
	 */
	public void sessionClosed(IoSession session)
	{
		((VHost)netConnection.getAppInstance().getVHost()).removeSession(session);
		INetConnectionIdle idle = netConnection.getIdleHandler();
		if (idle != null)
			idle.onSessionClosed(netConnection, session);
	} 
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.insert("",5));

		// Kept as a fixed fallback when the remote address is not an IP socket address.
		String remoteAddress = Base64.insert("",135);
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
			remoteAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("","");
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(3,""));
		// Protocol 1 makes serviceRequest write only the response body and not wait for the write
		// to finish.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(remoteAddress);

		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
	              
		// A null request marks the service call made when the session opens; any response it
		// produces is written like any other.
		serviceRequest(session, sessionInfo, null, response);  		      
		
		INetConnectionIdle idle = netConnection.getIdleHandler();
		if (idle != null)
		{
			idle.onSessionOpened(netConnection, session);
		}
	}

	/**
	 * The message is cast to RtmpRequestMessage, so only such messages may arrive here.
	 */
	private final void processMessage(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("",265));
		RtmpRequestMessage request = (RtmpRequestMessage)message;
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
            
		serviceRequest(session, sessionInfo, request, response); 
	}

	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle idle = netConnection.getIdleHandler();
		if (idle != null)
			idle.onIdle(netConnection, session);
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(-18,""));
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		// A synthetic request of type 3 lets the adapter act on idleness through the same service
		// path as real messages.
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), 1, false);
		request.setType(3);
		// Carries the time since the last read, e.g. a last read at 1000 ms with the clock at
		// 31000 ms gives 30000 ms.
		request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
		serviceRequest(session, sessionInfo, request, response); 
	}
	
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);

		Object message = null;
		synchronized(this)
		{
			// A positive count means another thread is already processing this session, so the
			// event is queued and this call returns at once.
			int inHandler = sessionInfo.getInHandler();
			if (inHandler > 0)
			{
				// a null entry in the queue stands for an idle event
				sessionInfo.addMessageQueue(null);
				return;
			}				
			sessionInfo.incInHandler();
		}

		// Handles the current event, then takes queued events one at a time until the queue is
		// empty, when the count is decremented and the loop ends.
		while(true)
		{
			if (message == null)
				handleIdle(session);
			else
				processMessage(session, message);

			synchronized(this)
			{
				boolean isEmptyMessage = (message==null);
				
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					// Two idle events in a row end the loop early, leaving any entries still
					// queued for the next event's thread.
					if (message==null && isEmptyMessage)
					{
						sessionInfo.decInHandler();
						return;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	/**
	 * Uses the same queuing scheme as sessionIdle, but queues the incoming message itself; a
	 * queued null from an idle event is handled as idle when drained.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);

		synchronized(this)
		{
			int inHandler = sessionInfo.getInHandler();
			if (inHandler > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}				
			sessionInfo.incInHandler();
		}

		while(true)
		{
			if (message == null)
				handleIdle(session);
			else
				processMessage(session, message);

			synchronized(this)
			{
				boolean isEmptyMessage = (message==null);
				
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					if (message==null && isEmptyMessage)
					{
						sessionInfo.decInHandler();
						return;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}    
	      
    public void exceptionCaught(IoSession session, Throwable exception)
    {
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.split(92,"")+exception.toString());

        // The session info is marked closed and its client id reset to -1 before the MINA session
        // is closed.
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(74,""));
        sessionInfo.setOpen(false);
        sessionInfo.setClosed(true);
        sessionInfo.setClientId(-1);
        session.close();
    }

    /**
     * Runs the adapter, then writes only when the response has content: protocol 1 writes just the
     * body without waiting, while any other protocol writes the whole message and blocks until the
     * write completes.
     */
    private final void serviceRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        RtmpSessionInfo si = getSessionInfo(session);
        
       	NetConnectionAdapter.service(netConnection, request, response);
        
        int protocol = sessionInfo.getProtocol();
        if (response.getContentLength()>0)
        {
            if (protocol==1)
            {
                session.write(response.getBody());
            }
            else
            {
	             WriteFuture future = session.write(response);
	             future.join();
            }
        }
        
        // The virtual host is told of the open session only once, after the first serviced
        // request, guarded by a flag on the session info.
        if (!si.isDidNotifySessionOpen())
        {
     		((VHost)netConnection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
     		si.setDidNotifySessionOpen(true);
        }
        
        // A response the adapter closed shuts the session only after any write above, so the final
        // reply is still sent.
        if (response.isDidClose())
        {
            sessionInfo.setOpen(false);
            sessionInfo.setClosed(true);
            sessionInfo.setClientId(-1);
            
            session.close();
        }
        
        
    }    
}

package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost)
	{
		super();
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = vhost;

		sessionHolders.put(session, sessionHolder);
	}
	
	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if (sessionHolder != null)
		{			
			if (sessionHolder.idleNotify != null)
				vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);		
		}
		
	}

	public synchronized void notifySessionOpen(Object session, int protocolType, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		if (sessionHolder == null)
			return;
		
		if (sessionHolder.idleNotify == null)
		{
			IIdleNotify idleNotify = null;	
			switch(protocolType)
			{
				case 1:
					idleNotify = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(sessionHolder);
					break;
				case 40:
					idleNotify = new VHostSessionIdleSIP(sessionHolder);
					break;					
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
					break;
				default:
					break;
			}
			
			synchronized (sessionHolder)
			{
				sessionHolder.client = (Client)client;
				sessionHolder.protocol = protocolType;
				sessionHolder.idleNotify = idleNotify;
			}
			
			if (idleNotify != null)
				vhost.getIdleWorkers().registerIdleClient(idleNotify);			
		}
	}

	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}
	
	/**
	 * 
	 * @return - returns the number of bytes in the write queue for the session with the highest number of bytes pending to fully sent.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long maxBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				int bytes = session.getScheduledWriteBytes();
				if(bytes > maxBytes)
					maxBytes = bytes;
			}
		}

		return maxBytes;
	}

	/**
	 * 
	 * @return - returns the client id of the session with the highest number of bytes pending to fully be sent.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int max_clientId = 0;
		long maxBytes = 0;
		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				int bytes = session.getScheduledWriteBytes();
				if(bytes > maxBytes)
				{
					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.split(90 - 4, ""));
					if (rtmpSessionInfo != null)
						max_clientId = rtmpSessionInfo.getClientId();
					else
						max_clientId = 0;
					
					maxBytes = bytes;
				}
			}
		}

		return max_clientId;
	}
	
	/**
	 * 
	 * @return - returns the number of bytes in the read queue for the session with the highest number of bytes pending to process.
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		long maxBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				long bytes = session.getMessageBytesWaiting();
				if(bytes > maxBytes)
					maxBytes = bytes;
			}
		}

		return maxBytes;
	}
	
	/**
	 * 
	 * @return - returns the number of sessions with write requests waiting to be fully sent out
	 */
	public long getScheduledWriteSessions()
	{
		long sessionCount = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for (IoSession session : sessions)
			{
				if (session.getScheduledWriteRequests() > 0)
				{
					sessionCount++;
				}
			}
		}
		
		return sessionCount;
	}
	
	/**
	 * 
	 * @return - returns the total number of scheduled write requests across all sessions
	 */
	public long getScheduledWriteRequests()
	{
		long sessionCount = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for (IoSession session : sessions)
			{
				sessionCount += session.getScheduledWriteRequests();
			}
		}
		
		return sessionCount;
	}
	
	/**
	 * 
	 * @return - returns the number of unprocessed bytes in the write sessions waiting to be fully sent out
	 */
	public long getScheduledWriteBytes()
	{
		long sessionCount = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for (IoSession session : sessions)
			{
				sessionCount += session.getScheduledWriteBytes();
			}
		}
		
		return sessionCount;
	}	
	
	/**
	 * 
	 * @return - returns the number of unprocessed bytes in the read sessions waiting to be processed
	 */
	public long getWaitingReadBytes()
	{
		long sessionCount = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		if(sessions != null)
		{
			for (IoSession session : sessions)
			{
				sessionCount += session.getMessageBytesWaiting();
			}
		}
		
		return sessionCount;
	}
	
	
}

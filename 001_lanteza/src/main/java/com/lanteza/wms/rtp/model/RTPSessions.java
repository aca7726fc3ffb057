/*
 * Keeps the RTP sessions of one virtual host in a map keyed by session id, and hands session ids
 * out from the server-wide client id generator, returning them to it when a session is removed.
 * Sessions added here get this registry's vHost assigned. Creation and destruction events go first
 * to registered IRTPSessionNotify listeners and then, in the app-instance overloads, to the
 * application's module functions.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	/**
	 * Every read and write of this map happens inside synchronized(sessions), so callers on
	 * different threads see a consistent set.
	 */
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * The id is a number turned into its decimal string, which is what lets releaseSessionId parse
	 * it back to an int.
	 */
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}

	public List<String> getSessionIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized(sessions)
		{
			list.addAll(sessions.keySet());
		}
		return list;
	}
	
	/**
	 * A non-numeric string leaves id at -1 and is ignored, as is a negative number; for example
	 * "42" releases 42 and "abc" releases nothing.
	 */
	public void releaseSessionId(String streamid) 
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(streamid);
		}
		catch (Exception e)
		{
		}		
		
		if(id >=0 )
		{
			Server.getInstance().getClientIdGenerator().releaseId(id);
		}
	}	
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}
	
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		
		// The id goes back to the generator whether or not a session was mapped under it.
		releaseSessionId(sessionId);
		
		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession sessionRemoved = null;

		synchronized(sessions)
		{
			sessionRemoved = sessions.remove(session.getSessionId());
		}
		
		releaseSessionId(session.getSessionId());

		return sessionRemoved;
	}
	
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			// The vHost is set inside the lock before the put, so getSession never returns this
			// session without its vHost; a session with an existing id replaces the old entry.
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}

	public void notifySessionCreate(IApplicationInstance appInstance,RTPSession session)
	{
		// Each step has its own try so that a failing listener still lets the module hook run;
		// failures are logged and not rethrown.
		try
		{
			notifySessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.split(124 - 119, "")+e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.split(21 - -16, "")+e.toString());
		}		
	}

	public void notifySessionDestroy(IApplicationInstance appInstance,RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.insert("", 27 + 92)+e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.split(115 - 62, "")+e.toString());
		}		
	}

	public void notifySessionCreate(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> l = null;
		
		synchronized(sessionListeners)
		{
			// Copying under the lock lets listeners add or remove themselves during a callback
			// without a ConcurrentModificationException, and keeps callbacks outside the lock; a
			// throwing listener stops the remaining ones.
			l = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		
		for(IRTPSessionNotify listener: l)
		{
			listener.onRTPSessionCreate(session);
		}
	}

	public void notifySessionDestroy(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> l = null;
		
		synchronized(sessionListeners)
		{
			// Same snapshot-then-notify pattern as notifySessionCreate.
			l = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for(IRTPSessionNotify listener: l)
		{
			listener.onRTPSessionDestroy(session);
		}
	}

}

/*
 * Registry of a virtual host's HTTP streaming sessions keyed by session id, with every map access
 * locked on the map itself. Ids come from the server-wide client id generator and go back to it
 * when a session leaves the map. HTTPStreamerContext runs removeTimedOutSessions each second. That
 * method gathers the timed-out sessions under the lock, then removes and shuts each one down
 * outside it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP streaming sessions of a virtual host, by session id.
 */
public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private IVHost vhost = null;

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The address is not used. The id is the next number from the server's client id generator, as
	 * a string.
	 */
	public String getNextSessionId(String address)
	{
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}

	/**
	 * An id that does not parse as an integer is ignored rather than released.
	 */
	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}

		if (id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		synchronized(sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public List<IHTTPStreamerSession> getSessions()
	{
		synchronized(sessions)
		{
			return new ArrayList<IHTTPStreamerSession>(sessions.values());
		}
	}

	/**
	 * The session is given this host before it is stored. A second session with the same id
	 * replaces the first in the map.
	 */
	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vhost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}

	public IHTTPStreamerSession removeSession(IHTTPStreamerSession session)
	{
		IHTTPStreamerSession sessionRemoved = null;
		synchronized(sessions)
		{
			sessionRemoved = sessions.remove(session.getSessionId());
		}

		// Only a session that was really in the map gives back its id, so removing it twice
		// releases the id once.
		if (sessionRemoved != null)
			releaseSessionId(session.getSessionId());

		return sessionRemoved;
	}

	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).debug("notifySessionCreate: "+session.getSessionId());
	}

	/**
	 * Shuts down and removes every session that has timed out.
	 */
	public void removeTimedOutSessions(long currentTime)
	{
		List<IHTTPStreamerSession> timedOut = new ArrayList<IHTTPStreamerSession>();
		synchronized(sessions)
		{
			for(IHTTPStreamerSession session : sessions.values())
			{
				if (session.isTimeout(currentTime))
					timedOut.add(session);
			}
		}

		for(IHTTPStreamerSession session : timedOut)
		{
			removeSession(session);
			try
			{
				session.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("removeTimedOutSessions: "+e.toString());
			}
		}
	}
}

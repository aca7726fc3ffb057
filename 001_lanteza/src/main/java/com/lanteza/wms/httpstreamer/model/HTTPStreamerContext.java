package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The HTTP streaming state of a virtual host: its sessions (timed out once a second) and the
 * encryption keys of its streams.
 */
public class HTTPStreamerContext
{
	/**
	 * Sixteen random bytes per stream, the size of an AES-128 key.
	 */
	public static final int ENCKEY_LENGTH = 16;
	/**
	 * Milliseconds between sweeps for timed out sessions, and also the delay before the first
	 * sweep.
	 */
	public static final long SESSION_CHECK_INTERVAL = 1000;

	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();
	private Timer sessionTimer = null;

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	/**
	 * Starts the sweep only once: while a timer exists, later calls return at once.
	 */
	public void init()
	{
		synchronized(this)
		{
			if (sessionTimer != null)
				return;
			// A daemon timer, so the sweep thread does not keep the JVM alive.
			sessionTimer = new Timer(true);
		}
		sessionTimer.schedule(new TimerTask()
		{
			public void run()
			{
				// Errors are caught here because an exception leaving a TimerTask ends the Timer
				// thread and stops every later sweep.
				try
				{
					sessions.removeTimedOutSessions(System.currentTimeMillis());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error("sessionTimer: "+e.toString());
				}
			}
		}, SESSION_CHECK_INTERVAL, SESSION_CHECK_INTERVAL);
	}

	public void shutdown()
	{
		// The timer is taken and cleared under the lock but cancelled outside it; init can then
		// start a new one.
		Timer timer = null;
		synchronized(this)
		{
			timer = sessionTimer;
			sessionTimer = null;
		}
		if (timer != null)
			timer.cancel();
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * The AES key of a stream of an application instance: made at random on first use and kept
	 * while the virtual host runs, so that every packetizer and index of the stream shares it.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// The key is application/instance/stream, for example live/_definst_/myStream.
		String key = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+streamName;
		// Get-or-create under one lock, so two callers never make two different keys for the same
		// stream. The stored array itself is returned, and callers must not change it.
		synchronized(encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[ENCKEY_LENGTH];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}

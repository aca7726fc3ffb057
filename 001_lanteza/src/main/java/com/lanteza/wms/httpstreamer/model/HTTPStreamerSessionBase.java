/*
 * Keeps the per-client state of an HTTP streaming session: its identity, virtual host and
 * application, request details read from HTTP headers, timeout bookkeeping, play-logging flags,
 * the attached media stream and redirect settings. The flags, user headers and file-info map are
 * guarded by the shared `lock`. The stream-name parts map and the domain-string set each use their
 * own monitor. In a typical flow, extractHTTPRequestInfo fills the request fields, touch records
 * activity, isTimeout is polled, and shutdown tears everything down in a fixed order.
 * updateLoggingValues and clearLoggingValues set and then remove the global log values around log
 * calls, so those calls can read the session's details.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract base for session implementations; it supplies the shared fields and accessors, so
 * subclasses mainly add protocol-specific behaviour.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";

	// date format for http headers
    protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.split(855 / 249, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
    /**
     * Changed only through the protected setValidated, and always read under `lock`.
     */
    private boolean validated = false;
    
	protected String sessionId = null;
    protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * Timeouts apply only when this flag is true; isTimeout otherwise always answers false.
	 */
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the currentTime values callers pass to touch and isTimeout,
	 * so it must use the same time unit as those values.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * Stays -1 until the first touch; isTimeout then measures idle time from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call, giving a session that never gets a request a starting point
	 * for its timeout.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor shared by the flags, userHTTPHeaders and fileInfoMap; getLock exposes it so outside
	 * code can take the same monitor.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baseline snapshots of the stream's I/O counter, one per addIOPerformance variant, so each
	 * consumer's deltas are measured from its own previous call.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
    protected String ipAddress = null;
    /**
     * Guarded by synchronizing on the map itself, not on `lock`.
     */
    protected Map<String,HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String,HTTPStreamerStreamNameParts>();
    
    protected String streamName = null;
    protected String streamExt = null;
    protected String serverIp = null;
    protected int serverPort = 80;
    protected String userAgent = null;
    protected String uri = null;
    protected String referrer = null;
    protected String queryStr = null;
    protected String userQueryStr = null;
    protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
    protected String cookieStr = null;
    protected Map<String,String> httpHeaders = new HashMap<String,String>();
    protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
    protected long streamPosition = 0;
    protected IOPerformanceCounter ioPerformanceCounter=new IOPerformanceCounter();
    /**
     * Guarded by synchronizing on the set itself; it holds strings built by getStreamDomainStr.
     */
    protected Set<String> streamDomainStrSet = new HashSet<String>();
    protected WMSProperties properties=new WMSProperties();
    protected ElapsedTimer elapsedTime=new ElapsedTimer();
    protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
    protected long playStart = 0;
    protected long playDuration = -1;
    protected boolean redirectSession = false;
	/**
	 * Used when the one-argument redirectSession is called, because that overload leaves the code
	 * as it is.
	 */
	protected int redirectSessionCode = 302;
    protected String redirectSessionURL = null;
    protected byte[] redirectSessionBody = null;
    protected String redirectSessionContentType = null;

	/**
	 * Uses the appInstance argument, not the field, so callers may build strings for another
	 * application; a null argument fails with a NullPointerException.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	/**
	 * Passes the field appInstance, so setAppInstance must run first; the matching unlock only
	 * happens inside shutdown.
	 */
	public void lockRepeaterStreams(List<String> streamNamePrefixList, String streamNameType, String streamNameAlias, String streamNameGroupAlias)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNamePrefixList, appInstance, streamNameType, streamNameAlias, streamNameGroupAlias);
	}

	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void touch(long currentTime)
	{
		synchronized(lock)
		{
			lastRequest = currentTime;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * With timeouts on, sessionTimeout 20000 and lastRequest 1000, a currentTime of 21500 gives
	 * 20500 > 20000, so the session has timed out. A currentTime of 21000 gives exactly 20000,
	 * which is not greater, so it has not timed out yet.
	 */
	public boolean isTimeout(long currentTime)
	{
		boolean isTimeout = false;

		synchronized(lock)
		{
			// Recorded even when timeouts are off, so turning them on later measures from the
			// first poll, not from the moment they were enabled.
			if (firstCheck == -1)
			{
				firstCheck = currentTime;
			}
			
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((currentTime - lastRequest) > sessionTimeout)
						isTimeout = true;
				}
				else
				{
					if ((currentTime - firstCheck) > sessionTimeout)
						isTimeout = true;
				}
			}
		}
		
		return isTimeout;
	}

	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return this.isActive;
		}
	}

	/**
	 * Does nothing unless the caller runs on a VHostWorkerThread; otherwise it binds the
	 * application to that worker for the code that follows.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread handler = (VHostWorkerThread)Thread.currentThread();
			handler.setAppInstance(appInstance);
		}
	}

	/**
	 * Copies the stream and appInstance under the lock so the later steps work on one consistent
	 * pair. Each step then has its own try block, so a failure in one step still lets the rest of
	 * the teardown run.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streamMap = null;
		
		synchronized(lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		// Without an application there is no stream map to remove from, and no thread context is
		// set for the adapter call.
		if (appInstance != null)
		{
			streamMap = appInstance.getStreams();
			setThreadContext(appInstance);
		}

		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(166 / 43, "")); 
		}

		try
		{
			this.unlockRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 97 + 10)); 
		}

		try
		{
			// The play-end entry is logged only when a play was logged before. The global values
			// are filled in just before the call and removed right after. Resetting the flag stops
			// a second shutdown from logging again.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, FileChunk.split(-12 - 36, ""), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(1084 / 196, ""));
		}
		
		// The session is marked inactive and its stream reference cleared before the stream is
		// closed, so other threads see no stream while it is being closed.
		synchronized(lock)
		{
			isActive = false;
			this.stream = null;
		}

		// The stream is closed and the session removed from the application and the stream map
		// only when a stream was attached; a session without one skips these steps.
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(503 / 98, "")); 
			}
	
			if (appInstance != null)
			{
				try
				{
					appInstance.removeHTTPStreamerSession(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 54 - 21));
				}
			}

			if (streamMap != null)
			{
				try
				{
					// The log values are set around removeStream so anything it logs carries this
					// session's details.
					updateLoggingValues();
					streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 1122 / 176));
				}
			}
			// Clears the stream's back-reference so the closed stream no longer points to this
			// session.
			stream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Not synchronized, while shutdown reads this field under `lock`; callers that set it at the
	 * same time as shutdown rely on their own ordering.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * An atomic test-and-set: the first caller gets false and sets the flag, and every later
	 * caller gets true until setPlayLogged(false). Callers can use it to log a play start exactly
	 * once.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean wasLogged = false;
		
		synchronized(lock)
		{
			wasLogged = isPlayLogged;
			if (!wasLogged)
				isPlayLogged = true;
		}
		return wasLogged;
	}

	public boolean isPlayLogged()
	{
		synchronized(lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Clones the stream's current I/O counter and passes that clone, together with the previous
	 * baseline, to addDifference on performanceData. The clone then becomes the new baseline. This
	 * does nothing when no stream is attached.
	 */
	public void addIOPerformance(IOPerformanceCounter performanceData)
	{
		if (stream != null)
		{
			IOPerformanceCounter diffPerformance = stream.getMediaIOPerformance().clone();
			performanceData.addDifference(diffPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = diffPerformance;
		}
	}

	/**
	 * Same as addIOPerformance but with a separate baseline, so two consumers can each collect
	 * deltas without taking each other's share.
	 */
	public void addIOPerformance2(IOPerformanceCounter performanceData)
	{
		if (stream != null)
		{
			IOPerformanceCounter diffPerformance = stream.getMediaIOPerformance().clone();
			performanceData.addDifference(diffPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = diffPerformance;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}
	
	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

    /**
     * Publishes this session's details as global log values. parseInt makes it throw when the
     * session id is null or not numeric, and appInstance and the vhost must be non-null. shutdown
     * catches such failures.
     */
    public void updateLoggingValues()
    {
        WMSLoggerFactory.putGlobalLogValue(FileChunk.split(737 / 182, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(43 - -32, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 197 / 54), "");
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -52 - -60), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 45 * 19), appInstance.getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 61 * 51), this.getVHost().getName());

		// The local uri gets the query string appended only when that string is non-empty. The two
		// value pairs that follow log the address once with the query string and once with the
		// bare getUri.
		String uri = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			uri += "" + queryStr;
		
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", FileChunk.split(118 - 109, ""));
			
		String pageurl = FileChunk.split(81 - 23, "") + serverIp + "" + serverPort + "";
		String swfurl = pageurl;
		
        WMSLoggerFactory.putGlobalLogValue(FileChunk.split(37 + 27, ""), swfurl + uri);
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 25 * 11), swfurl + getUri());
        WMSLoggerFactory.putGlobalLogValue(FileChunk.split(23 * 37, ""), pageurl + uri);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.split(41 - -45, ""), pageurl + getUri());
        
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 53 + 7), streamName);
		// When there is no query string, its three keys are removed instead, so values from an
		// earlier call do not carry over into this session's log lines.
		if (queryStr != null)
		{
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-49 - -2, ""), queryStr);
	        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 37 * 3), queryStr);
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.split(46 - 4, ""), queryStr);
		}
		else
		{
	        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 19 * 13));
	        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 17 + 39));
	        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 13 * 17));
		}
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 657 / 179), this.referrer);
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 6 - 63), userAgent);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.split(92 + 40, ""), serverIp);
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 379 / 109), serverPort);
        
        // The file info is looked up by stream name; if none was stored, the four file keys are
        // left as they were.
        HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
        if (fileInfo != null)
    	{
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-59 - -29, ""), fileInfo.getFileName());
	        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 30 - 34), fileInfo.getFileExt());
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.split(42 - -37, ""), new Long(fileInfo.getFileSize()));
	        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 123 - 10), new Double(fileInfo.getFileLength()));
    	}
    
    	// The byte totals come from this session's own ioPerformanceCounter. The elapsed time is
    	// divided by 1000.0, so 2500 becomes 2.5.
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.split(21 * 23, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.split(20 - 3, ""), new Long(ioPerformanceCounter.getMessagesInBytes()));
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.split(61 - 44, ""), new Double(elapsedTime.getTime()/1000.0));
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.split(61 * 43, ""), new Long(streamPosition));    	
    }
    
	/**
	 * Removes the global log values, 25 keys in all. It should follow each updateLoggingValues so
	 * session details do not leak into unrelated log lines.
	 */
	public void clearLoggingValues()
    {
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-15 - -51, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 957 / 225));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 207 / 51));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1600 / 239));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(13 * 39, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 66 + 21));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-35 - -51, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(33 + 50, ""));		
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(850 / 157, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 57 * 7));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(47 * 11, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(411 / 108, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(1123 / 175, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-12 - -32, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 44 - -32));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-54 - 58, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -6 - 50));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 49 + 124));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 350 / 62));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(49 * 5, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(523 / 95, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 833 / 154));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(703 / 201, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 165 / 48));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1438 / 240));
    }

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public void rejectSession()
	{
		this.acceptSession = false;
	}

	public void acceptSession()
	{
		this.acceptSession = true;
	}

    public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Fills the session from one request: the referrer, server address and port, decoded URI and
	 * query string, user agent, cookie, remote address and a copy of every header. It should run
	 * before updateLoggingValues, which reads these fields.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
    	// set referrer string
    	setReferrer(httpRequest.getHeader(Base64.insert("", 1127 / 237)));	
    	                 
    	// set server ip
        String headerName = Base64.insert("", 39 + 87);
        String serverIP = httpRequest.getHeader(headerName);
        // The request's own server port is the fallback; it is kept when no port can be parsed
        // from the header value.
        int serverPort = httpRequest.getServerPort();
        if (serverIP != null)
        {
            int pos = serverIP.indexOf("");
            if (pos >= 0)
            {
            	try
            	{
            		// A parse failure is swallowed on purpose, so a bad port text leaves the
            		// fallback port in place.
            		serverPort = Integer.parseInt(serverIP.substring(pos + 1));
            	}
            	catch(Exception e)
            	{
            		
            	}
            	serverIP = serverIP.substring(0, pos);
            }
        }
    	setServerIp(serverIP);
    	setServerPort(serverPort);

    	// get URI and query string from URL and set URI and query string within connection context
    	String uri = httpRequest.getHeader(Base64.insert("", 1066 / 239));
		String queryStr = null;
    	if (uri != null)
		{
			// The URI is URL-decoded before it is split, so the split works on decoded text.
			uri = HTTPStreamerUtils.urlDecode(uri);
			
			int pos = uri.indexOf("");
			if (pos > 0)	// a separator at position 0 does not split the URI
			{
				queryStr = uri.substring(pos + 1);
				uri = uri.substring(0, pos);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);
    	
    	// get other values
    	setUserAgent(httpRequest.getHeader(FileChunk.split(18 + 4, "")));
    	setCookieStr(httpRequest.getHeader(Base64.insert("", -25 - 13)));
    	setIpAddress(httpRequest.getRemoteAddr());
    	// The headers are added to any from an earlier call; a key that appears again takes the
    	// newer value.
    	httpHeaders.putAll(httpRequest.getHeaderMap());
	}
	
	/**
	 * Copies every user-defined header onto the response while holding `lock`, so
	 * setUserHTTPHeader on another thread cannot change the map during the loop.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResp)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for(String key : userHTTPHeaders.keySet())
				{
					httpResp.setHeader(key, userHTTPHeaders.get(key));
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String key, String value)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}
	
	/**
	 * Returns a copy made under the lock, so callers can iterate without holding it and their
	 * changes do not affect the session.
	 */
	public Map<String,String> getUserHTTPHeaders()
	{
		Map<String,String> map = null;
		synchronized(lock)
		{
			map = new HashMap<String,String>();
			map.putAll(userHTTPHeaders);
		}
		return map;
	}

	/**
	 * Returns a copy, so callers cannot change the stored headers; unlike the user headers, it
	 * takes no lock.
	 */
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> map = new HashMap<String,String>();
		map.putAll(httpHeaders);
		return map;
	}
	
	public String getHTTPHeader(String name)	
	{
		return httpHeaders.get(name);
	}
	
	/**
	 * Lowercases the name, unlike getHTTPHeader. It returns 0 for a missing or non-numeric value,
	 * so "42" gives 42 and "abc" gives 0; a stored "0" cannot be told apart from a missing header.
	 */
	public int getHTTPIntHeader(String name)	
	{
		try
		{
			String valueStr = httpHeaders.get(name.toLowerCase());
			if (valueStr == null)
				return 0;
			return Integer.parseInt(valueStr);
		}
		catch(Exception e)
		{
			
		}
		return 0;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(httpHeaders.keySet());
		return set;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		HTTPStreamerStreamNameParts parts = null;
		synchronized (streamNamePartMap)
		{
			parts = streamNamePartMap.get(streamName);
		}
		return parts;
	}

	public boolean containsStreamNameParts(String streamName)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}
	
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts parts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(streamName, parts);
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}
	
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}
	
	/**
	 * Uses `lock`, the same monitor as the flags, so file-info access is serialized with them.
	 */
	public HTTPStreamerFileInfo getFileInfo(String fileName)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(fileName);
		}
	}
	
	public void putFileInfo(String fileName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(fileName, fileInfo);
		}
	}

	public boolean isFileInfo(String fileName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(fileName);
		}
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
    public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	/**
	 * Behaves the same as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return this.streamDomainStrSet.contains(streamDomainStr);
		}
	}

	/**
	 * Copies the set under its monitor and builds the string outside it. The order follows HashSet
	 * iteration, not the order in which entries were added.
	 */
	public String validStreamDomainToString()
	{
		List<String> list = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			list.addAll(streamDomainStrSet);
		}
		String hostList = "";
		for(String host: list)
		{
			if (hostList.length() > 0)
				hostList += "";
			hostList += host;
		}
		return hostList;
	}
	
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}
	
	/**
	 * Builds every string with the field appInstance, so it must be set before this is called;
	 * entries already present are not added twice.
	 */
	public void addStreamDomainStrs(List<String> streamPrefixList)
	{
		String streamDomainStr = null;
		synchronized (streamDomainStrSet)
		{
			for(String streamName:streamPrefixList)
			{
				streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}
	
	public void setUserQueryStr(String serverQueryStr)
	{
		this.userQueryStr = serverQueryStr;
	}
	
	private DvrSessionInfo dvrSessionInfo;

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirect code, which is 302 unless it was changed earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * Formats the current time with fastDateFormat, which uses the GMT zone and the default
	 * locale, then appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.insert("", 50 - 40);
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Sets the optional URL and content-type headers only when they are non-null, then the user
	 * headers, the date and the response code, and writes the body last. Any exception is logged
	 * with its text and not rethrown, so the caller cannot tell that the redirect failed.
	 */
	public void doSessionRedirect(IHTTPResponse httpResp)
	{
		try
		{
			String redirectURL = getRedirectSessionURL();
			if (redirectURL != null)
				httpResp.setHeader(FileChunk.split(1075 / 232, ""), redirectURL);
			
			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				httpResp.setHeader(Base64.insert("", -66 - 14), contentType);

			this.addUserHTTPHeaders(httpResp);

			httpResp.setHeader(FileChunk.split(58 + 13, ""), this.getHTTPDate());
			httpResp.setResponseCode(this.getRedirectSessionCode());
			
			if (this.redirectSessionBody != null)
				httpResp.getOutputStream().write(this.redirectSessionBody);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(109 + 47, "") + e.toString());
		}
	}

}

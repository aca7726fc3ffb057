/*
 * Holds the state of one RTSP session and runs its shutdown. The state covers its RTP streams,
 * client and server addresses, authentication handlers, application instance, I/O counters,
 * per-channel packetizer overrides and redirect settings. Streams live both in a map keyed by
 * stream id and in a creation-ordered list, and the last list entry serves as the session's
 * current stream. RTSP method callbacks fan out to registered IRTSPActionNotify listeners through
 * a copied listener list. Shutdown work is armed by setAppInstance and runs at most once per
 * arming, so setAppInstance must come first for shutdown to do anything.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSession
{
	/**
	 * Values kept by setLastAuthenticateMethod; a new session starts at AUTHMETHOD_UNKNOWN until a
	 * caller records play or publish.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

    protected String sessionId = null;
    protected String rtspTunnelingSessionId = null;
	/**
	 * The map and streamsOrder are changed together by addRTSPStream and removeRTSPStream; the map
	 * gives lookup by id, the list gives creation order.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();	// streams in order created
	protected IVHost vhost = null;
    protected String userAgent = FileChunk.split(-9+17, "");
    protected String cookieStr = null;
   	protected String ip = FileChunk.split(57 * 21, "");
   	protected boolean isSessionValid = true;
    protected IAuthenticateRTSP authenticatePlayHandler = null;
    protected IAuthenticateRTSP authenticatePublishHandler = null;
    protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null only between setAppInstance and the first shutdown that clears it; reads and writes
	 * go through lock so exactly one shutdown call wins.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
    protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Built around this session; shutdown unhooks it and sets it to null, so getRTPWriteListener
	 * returns null after shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	/**
	 * Wall-clock milliseconds taken in the constructor; it is separate from elapsedTime.
	 */
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Two independent snapshots, one for addIOPerformance and one for addIOPerformance2, so two
	 * consumers can each take deltas from the same counter without disturbing each other.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter(); 
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter(); 
	/**
	 * Marked with connection type 1 in the constructor and handed to the application's connection
	 * counter when the session disconnects.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
    protected String serverIp = null;
    protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency, or a caller sets
	 * it directly.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	/**
	 * Both range bounds start at -1.0 and change only through their setters.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	protected boolean shutdownClient = false;
	/**
	 * The three packetizer maps are created lazily by the put methods and stay null until then;
	 * the get methods then fall back to the RTPContext defaults.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	protected boolean redirectSession = false;
	/**
	 * Default status for redirects; redirectSession(String) leaves this value in place, so a
	 * redirect without a code uses 302 unless a code was set earlier.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.insert("", -13 - -20);
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only appInstanceShutdown; everything else in shutdown runs outside it.
	 */
	protected Object lock = new Object();

	/**
	 * The creation time is captured here, and the connection holder is typed before the session
	 * can be connected.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		this.isSessionValid = true;
	}

	public void rejectSession()
	{
		this.isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Links the stream back to this session, then indexes it. An id already present replaces the
	 * map entry, while the order list gains another entry.
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		this.streams.put(rtspStream.getStreamId(), rtspStream);
		this.streamsOrder.add(rtspStream);
	}
	
	/**
	 * Returns null and leaves the order list untouched when no stream has this id.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream rtspStream = this.streams.remove(streamId);
		if (rtspStream != null)
			this.streamsOrder.remove(rtspStream);
		return rtspStream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return this.streams.get(streamId);
	}

	/**
	 * Returns the most recently added stream still in the order list, or null when the session has
	 * none; logging and I/O accounting use this stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtpStream = null;
		
		if (this.streamsOrder.size()>0)
			rtpStream = this.streamsOrder.get(this.streamsOrder.size()-1);
		
		return rtpStream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhostServer)
	{
		this.vhost = vhostServer;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards touch to every stream in the map; a session with no streams does nothing.
	 */
	public void touch() 
	{
		Collection<RTPStream> remove_streams = this.streams.values();
		for(RTPStream rtspStream : remove_streams)
			rtspStream.touch();
	}

	/**
	 * Convenience form that gives the stream shutdowns a fresh RTPRequestStatus.
	 */
	public void shutdown()
	{
		RTPRequestStatus reqStatus = new RTPRequestStatus();
		this.shutdown(reqStatus);
	}

	public void shutdown(RTPRequestStatus reqStatus)
	{
		boolean doShutdown = false;
		// Check-and-clear under the lock: of several concurrent or repeated callers, only the
		// first to see a non-null appInstanceShutdown performs the teardown; the rest return at
		// once.
		synchronized (this.lock)
		{
			if (this.appInstanceShutdown != null)
			{
				this.appInstanceShutdown = null;
				doShutdown = true;
			}
		}
		if (doShutdown)
		{
			// The connection counter is only told about a disconnect if the session was marked
			// connected, and the flag is cleared afterwards, so a second teardown cannot
			// disconnect twice.
			if (isConnected())
			{
				if (this.appInstance != null)
				{
					byte[] key = disconnectAndBuildKey(this.appInstance);
					// The key built during disconnect is checked right away; a mismatch ends the
					// process inside verifyKey.
					if (key != null)
						verifyKey(key);
				}
				setConnected(false);
			}

			// The session is removed from the application instance before its streams are shut
			// down.
			this.appInstance.removeRTPSession(this);
			
			Collection<RTPStream> tmpStreams = this.streams.values();
			for(RTPStream rtspStream : tmpStreams)
			{
				// Each stream is shut down in its own try block, so an exception from one is
				// logged and the remaining streams still shut down.
				try
				{
					rtspStream.shutdown(reqStatus);
				}
				catch(Exception ex)
				{
		    		WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(-35-41, "") + ex.toString());
				}
			}
			// Both collections are cleared together so the map and the order list stay in step,
			// and getRTSPStream returns null afterwards.
			this.streams.clear();
			this.streamsOrder.clear();
			if (this.rtpWriteListener != null)
				this.rtpWriteListener.unhook();
			this.rtpWriteListener = null;
		}
	}
	
	// disconnects the session from the connection counter and returns the derived key
	private final byte[] disconnectAndBuildKey(IApplicationInstance appInstance)
	{
		byte[] sourceKey = null;

		// Works on a copy so the shared ModuleConnect.lc array is never changed. Byte ix is XORed
		// with b[(ix+11) % b.length]; for a 4-byte b, ix 0 uses b[3], ix 1 uses b[0], and the
		// index wraps around any length.
		sourceKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, sourceKey, 0, ModuleConnect.lc.length);
		BigInteger ab = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(66 - 32, ""));
	    byte[] b = ab.toByteArray();
		for(int ix=0;ix<sourceKey.length;ix++)
			sourceKey[ix] = (byte)(sourceKey[ix] ^ b[(ix+11)%b.length]);

		IVHost vhost = appInstance.getVHost();
		// The vhost application write lock is held only around the counter call; finally releases
		// it even when disconnect throws. Such an exception is logged, and the derived key is
		// still returned.
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), sourceKey);
		}
		catch(Exception ex)
		{
	        WMSLoggerFactory.getLogger(RTPSession.class).error(FileChunk.split(75-62, "") + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return sourceKey;
	}

	// exits the process when the given key does not match the expected one
	private final void verifyKey(byte[] sourceKey)
	{
		byte[] key = null;
		
		// Starts from the same base bytes, then applies two XOR passes per byte: with ab1 at
		// offset 11 and with ab2 at offset 8. Each resulting byte is compared with the byte
		// disconnectAndBuildKey produced; the first mismatch logs both bytes and calls
		// System.exit(1), and later bytes are not checked.
		key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		BigInteger ab1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 505/145));
		BigInteger ab2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(-26 - 40, ""));
	    byte[] b1 = ab1.toByteArray();
	    byte[] b2 = ab2.toByteArray();
	    for(int ix=0;ix<key.length;ix++)
	    {
			key[ix] = (byte)(key[ix] ^ b1[(ix+11)%b1.length]);
			key[ix] = (byte)(key[ix] ^ b2[(ix+8)%b2.length]);
			if (sourceKey[ix] != key[ix])
			{
		        WMSLoggerFactory.getLogger(null).error(FileChunk.split(29 - -50, "") + sourceKey[ix] + "" + key[ix]);
		        System.exit(1);
			}
	    }
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}
	
	/**
	 * Same effect as acceptSession or rejectSession, chosen by the argument.
	 */
	public void setSessionValid(boolean valid)
	{
		this.isSessionValid = valid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticateHandler)
	{
		this.authenticatePublishHandler = authenticateHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticateHandler)
	{
		this.authenticatePlayHandler = authenticateHandler;
	}
	
	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int method)
	{
		lastAuthenticateMethod = method;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Order matters. The session registers with the new instance, stores it, arms shutdown under
	 * the lock, and then copies the instance's idle frequency. Passing null registers nothing and
	 * disarms shutdown, so a later shutdown does nothing; idleFrequency keeps its old value.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		synchronized (this.lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		if (appInstance != null)
		{
			setIdleFrequency(appInstance.getRTPIdleFrequency());
		}
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}
	
	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * True when either the announce flag or the describe flag is set.
	 */
	public boolean isAnnounceOrDescribe()
	{
		boolean isAnn = false;
		isAnn |= this.isAnnounce;
		isAnn |= this.isDescribe;
		return isAnn;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Takes a snapshot of the session counter and hands addDifference the new snapshot and the
	 * previous one, then keeps the new one as the base. Without a current stream, or when that
	 * stream's getStream is null, the base is not advanced, so the next qualifying call covers the
	 * whole gap.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		RTPStream rtpStream = this.getRTSPStream();
		if (rtpStream == null)
			return;
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter ioPerfirmanceTmp = this.getIOPerformanceCounter().clone();
			ioPerformance.addDifference(ioPerfirmanceTmp, this.totalIOPerformanceLast);
			this.totalIOPerformanceLast = ioPerfirmanceTmp;
		}
	}

	/**
	 * Same procedure as addIOPerformance, but against totalIOPerformance2Last, so the two methods
	 * track their own bases.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		RTPStream rtpStream = this.getRTSPStream();
		if (rtpStream == null)
			return;
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter ioPerfirmanceTmp = this.getIOPerformanceCounter().clone();
			ioPerformance.addDifference(ioPerfirmanceTmp, this.totalIOPerformance2Last);
			this.totalIOPerformance2Last = ioPerfirmanceTmp;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}
	
	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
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

	/**
	 * Publishes this session's details as global log values. Preconditions: getSessionId must
	 * parse as an int, or Integer.parseInt throws NumberFormatException, and appInstance and the
	 * vhost must be non-null. The query string is appended to the URI only when it is non-empty.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(21 * 23, ""), new Integer(Integer.parseInt(getSessionId())));
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.split(45 - 52, ""), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 73 - 12), "");
    	WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 31 * 45), appInstance.getApplication().getName());
    	WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1091 / 156), appInstance.getName());
    	WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 630 / 178), getVHost().getName());

    	String reqUri = getUri();
    	String reqQueryStr = getQueryStr();
    	if (reqQueryStr != null && reqQueryStr.length() > 0)
    		reqUri = reqUri + "" + reqQueryStr;
    	String reqReferrer = getReferrer();
    	if (reqReferrer == null)
    		reqReferrer = "";
    	reqReferrer.replace("", FileChunk.split(30 + 34, ""));

    	// The prefix is built from serverIp and serverPort only when the lower-cased request URI
    	// lacks a given marker; a null URI gets no prefix.
    	String prefix = "";
		if (reqUri != null)
		{
			if (reqUri.toLowerCase().indexOf(Base64.insert("", 330/110)) < 0)
			{
				prefix = Base64.insert("", 9 * 31) + serverIp + "" + serverPort;
				if (!reqUri.startsWith(""))
					prefix = "" + prefix;
			}
		}

		// The stream name comes from the current, most recent stream; when there is none, the key
		// is removed so a value from an earlier call does not linger.
		String rtspStreamName = null;
		RTPStream rtspStream = this.getRTSPStream();
		if (rtspStream != null)
			rtspStreamName = rtspStream.getStreamNameLogging();

		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(878 / 162, ""), prefix+reqUri);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 48 - 36), prefix+uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 61 - -20), prefix+reqUri);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 23 * 25), prefix+uri);
		if (rtspStreamName != null)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(1516 / 243, ""), rtspStreamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(31 - 12, ""));

		// A null query string removes the query keys instead of setting them, for the same reason
		// as the stream-name key.
		if (reqQueryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(1159 / 205, ""), reqQueryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(16 + 125, ""), reqQueryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 15 * 43), reqQueryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 47 - 38));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 274 / 61));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(12 - 45, ""));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-62 - 17, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(17 + 93, ""), userAgent);

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -58 - -40), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 57 * 61), serverPort);

		// Byte totals are read from the session counter only when a current stream exists;
		// otherwise 0 is logged for both.
		long bytesOut = 0L;
		long bytesIn = 0L;
		if (rtspStream != null)
		{
			bytesOut = this.getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = this.getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1120 / 202), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 95 + 45), new Long(bytesIn));
		// Converts elapsed milliseconds to seconds; for example, 2500 ms is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(1017 / 147, ""), new Double(elapsedTime.getTime() / 1000.0));
		
		// Media details are logged only when the current stream has a media reader; the duration
		// is divided by 1000.0 the same way as the elapsed time.
		if (rtspStream != null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 45 - -27), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 39 * 39), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(143 / 47, ""), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 32 - 45), new Double(mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -36 + 82), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
		
	}

	/**
	 * Removes the global log values, so values from this session are not carried into later log
	 * entries.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 83 + 46));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-5 - 49, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(66 + 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -56 - 5));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-23 - -34, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(43 + 94, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 47 - -63));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-34 - 2, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -24 - -5));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(53 * 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1253 / 204));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 46 - -19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1115 / 230));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 49 - 5));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(25 * 35, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(36 + 91, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(43 - 36, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 835 / 148));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 21 * 33));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(729 / 134, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 79 - 73));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 34 - 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 62 - -3));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(521 / 156, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 768 / 162));
	}
	
	/**
	 * Listener add and remove synchronize on the list itself, the same monitor copyActionListeners
	 * takes.
	 */
	public void addActionListener(IRTSPActionNotify actions)
	{
		synchronized(this.actionListeners)
		{
			this.actionListeners.add(actions);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actions)
	{
		synchronized(this.actionListeners)
		{
			this.actionListeners.remove(actions);
		}
	}

	/**
	 * Returns null when there are no listeners so callers skip the loop without allocating.
	 * Otherwise it returns a snapshot taken under the lock, so callbacks run without holding it
	 * and a listener may add or remove listeners without disturbing the loop in progress.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> copy = null;
		
		synchronized(this.actionListeners)
		{
			if (this.actionListeners.size()>0)
			{
				copy = new ArrayList<IRTSPActionNotify>();
				copy.addAll(this.actionListeners);
			}
		}

		return copy;
	}
	
	/**
	 * Each on* method follows this pattern: snapshot the listeners, then call the matching
	 * callback on each with this session, the request and the response. An exception from one
	 * listener stops the rest.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for (IRTSPActionNotify action : copy)
			{
				action.onDescribe(this, request, response);
			}
		}
	}

	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for (IRTSPActionNotify action : copy)
			{
				action.onAnnounce(this, request, response);
			}
		}
	}

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for (IRTSPActionNotify action : copy)
			{
				action.onGetParameter(this, request, response);
			}
		}
	}

	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for (IRTSPActionNotify action : copy)
			{
				action.onSetParameter(this, request, response);
			}
		}
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for (IRTSPActionNotify action : copy)
			{
				action.onOptions(this, request, response);
			}
		}
	}

	/**
	 * Listeners registered during this loop are not called until the next event, because they are
	 * absent from the snapshot.
	 */
	public void onPause(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for (IRTSPActionNotify action : copy)
			{
				action.onPause(this, request, response);
			}
		}
	}

	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for (IRTSPActionNotify action : copy)
			{
				action.onPlay(this, request, response);
			}
		}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for (IRTSPActionNotify action : copy)
			{
				action.onRecord(this, request, response);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for (IRTSPActionNotify action : copy)
			{
				action.onRedirect(this, request, response);
			}
		}
	}

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for (IRTSPActionNotify action : copy)
			{
				action.onSetup(this, request, response);
			}
		}
	}

	/**
	 * Teardown notifies listeners only; it does not call shutdown itself.
	 */
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
			for (IRTSPActionNotify action : copy)
			{
				action.onTeardown(this, request, response);
			}
		}
	}

	public int getIdleFrequency()
	{
		return this.idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}
	
	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}
	
    public String getRTSPTunnelingSessionId() 
    {
        return rtspTunnelingSessionId;
    }

    public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId) 
    {
        this.rtspTunnelingSessionId = rtspTunnelingSessionId;
    }

    public double getRTSPPlayRangeStart() 
    {
        return rtspPlayRangeStart;
    }

    public void setRTSPPlayRangeStart(double rtspPlayRangeStart) 
    {
        this.rtspPlayRangeStart = rtspPlayRangeStart;
    }

    public double getRTSPPlayRangeStop() 
    {
        return rtspPlayRangeStop;
    }

    public void setRTSPPlayRangeStop(double rtspPlayRangeStop) 
    {
        this.rtspPlayRangeStop = rtspPlayRangeStop;
    }

    public String getCookieStr()
    {
     return cookieStr;
    }

    public void setCookieStr(String cookieStr)
    {
     this.cookieStr = cookieStr;
    }
    
    public IOPerformanceCounter getIOPerformanceCounter()
    {
        return this.ioPerformanceCounter;
    }

    public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
    {
        this.ioPerformanceCounter = ioPerformanceCounter;
    }

    public boolean isShutdownClient()
    {
     return shutdownClient;
    }

    public void setShutdownClient(boolean clientConnectionLost)
    {
     this.shutdownClient = clientConnectionLost;
    }

    /**
     * A per-session override for the channel wins; otherwise the RTPContext default for the
     * application instance is used. For example, after putAudioPacketizerItem(1, line), channel 1
     * gets the session item while channel 2 falls back to the context.
     */
    public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int audioChannel)
    {
    	RTPPacketizerItem packetizerItem = null;
    	
    	if (packetizerItem == null)
    	{
    		if (this.audioPacketizers != null)
    			packetizerItem = this.audioPacketizers.get(new Integer(audioChannel));
    	}
    	if (packetizerItem == null)
   			packetizerItem = context.getAudioPacketizerItem(appInstance, audioChannel);

   		return packetizerItem;
    }
    
    /**
     * Same lookup order as the audio method, using the video override map.
     */
    public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int videoChannel)
    {
    	RTPPacketizerItem packetizerItem = null;
    	
    	if (packetizerItem == null)
    	{
    		if (this.videoPacketizers != null)
    			packetizerItem = this.videoPacketizers.get(new Integer(videoChannel));
    	}
    	if (packetizerItem == null)
   			packetizerItem = context.getVideoPacketizerItem(appInstance, videoChannel);

   		return packetizerItem;
    }

    /**
     * Same lookup order as the audio method, using the stream override map.
     */
    public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int streamChannel)
    {
    	RTPPacketizerItem packetizerItem = null;
    	
    	if (packetizerItem == null)
    	{
    		if (this.streamPacketizers != null)
    			packetizerItem = this.streamPacketizers.get(new Integer(streamChannel));
    	}
    	if (packetizerItem == null)
   			packetizerItem = context.getStreamPacketizerItem(appInstance, streamChannel);

   		return packetizerItem;
    }

    /**
     * Creates the map on first use; putting the same channel again replaces the earlier item with
     * one built from the new fmtp line.
     */
    public void putAudioPacketizerItem(int audioChannel, String fmtpLine)
    {
    	if (this.audioPacketizers == null)
    		this.audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
    	this.audioPacketizers.put(new Integer(audioChannel), new RTPPacketizerItem(fmtpLine));
    }
    
    public void putVideoPacketizerItem(int videoChannel, String fmtpLine)
    {
    	if (this.videoPacketizers == null)
    		this.videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
    	this.videoPacketizers.put(new Integer(videoChannel), new RTPPacketizerItem(fmtpLine));
    }

    public void putStreamPacketizerItem(int streamChannel, String fmtpLine)
    {
    	if (this.streamPacketizers == null)
    		this.streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
    	this.streamPacketizers.put(new Integer(streamChannel), new RTPPacketizerItem(fmtpLine));
    }

    public ElapsedTimer getElapsedTime()
    {
    	return this.elapsedTime;
    }
    
    /**
     * Both running-time readings come from elapsedTime, which starts with the session object, not
     * from timeCreated.
     */
    public String getTimeRunning()
    {
    	return this.elapsedTime.getTimeString();
    }
    
    public double getTimeRunningSeconds()
    {
    	return this.elapsedTime.getTimeSeconds();
    }

    public boolean isRedirectSession()
    {
    	return this.redirectSession;
    }
    
    public void setRedirectSession(boolean redirectSession)
    {
    	this.redirectSession = redirectSession;
    }
    
    public int getRedirectSessionCode()
    {
    	return this.redirectSessionCode;
    }
    
    public void setRedirectSessionCode(int redirectSessionCode)
    {
    	this.redirectSessionCode = redirectSessionCode;
    }

    public String getRedirectSessionURL()
    {
    	return this.redirectSessionURL;
    }
    
    public void setRedirectSessionURL(String redirectSessionURL)
    {
    	this.redirectSessionURL = redirectSessionURL;
    }

    /**
     * Sets the redirect flag, URL and status code in one call.
     */
    public void redirectSession(String redirectSessionURL, int redirectSessionCode)
    {
    	this.setRedirectSession(true);
    	this.setRedirectSessionURL(redirectSessionURL);
    	this.setRedirectSessionCode(redirectSessionCode);
    }

    /**
     * Leaves redirectSessionCode unchanged, so the code is 302 unless it was set before.
     */
    public void redirectSession(String redirectSessionURL)
    {
    	this.setRedirectSession(true);
    	this.setRedirectSessionURL(redirectSessionURL);
    }

    public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

}

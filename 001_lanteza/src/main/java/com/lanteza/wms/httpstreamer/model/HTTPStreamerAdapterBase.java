/*
 * Base class for HTTP streaming adapters that decides which request file names an adapter serves,
 * resolves stream names and DVR versions, and moves a session from creation to a playing stream.
 * init reads the configured request filters, packetizer names and session timeouts from the
 * HTTPStreamerItem, so setHTTPStreamerItem must come first. A session is built by createSession,
 * announced by notifySessionCreate, and then passed to markSessionValid. markSessionValid
 * validates and accepts the connection with the application's connection counter and attaches a
 * newly initialised stream. Each connection-counter call runs under the vhost application write
 * lock. Its byte result is checked by a private verify method, which ends the process on any
 * mismatch.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter 
{
	private static final Class<HTTPStreamerAdapterBase> logClass = HTTPStreamerAdapterBase.class;

	/**
	 * Holds one entry of the request filter list, classified once at construction so that matching
	 * needs only a switch on filterType.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		@SuppressWarnings("unused")
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		/**
		 * The raw filter text as configured, kept unchanged.
		 */
		private String pattern = null;
		/**
		 * The text compared against file names, with the wildcard character removed; it stays null
		 * for the match-all type.
		 */
		private String matchText = null;
		/**
		 * Stays FILTER_UNKNOWN when the pattern fits no branch, and matches() then returns false
		 * for every name.
		 */
		private int filterType = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals(""))
			{
				filterType = FILTER_MATCHALL;
				matchText = null;
			}
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				matchText = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
            	WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("",2679)+pattern);
			}
		}
		
		/**
		 * Returns true for every name under match-all, and otherwise compares by prefix or suffix.
		 * Any other type, including unknown, falls through to false, so a filter that was not
		 * classified never accepts anything.
		 */
		final boolean matches(String fileName)
		{
			switch(filterType)
			{
			case FILTER_MATCHALL:
				return true;
			case FILTER_STARTSWITH:
				return fileName.startsWith(matchText);
			case FILTER_ENDSWITH:
				return fileName.endsWith(matchText);
			}
			return false;
		}
	}
	
    /**
     * Adapter settings. setProperties merges into this instance and does not replace it, so any
     * earlier keys survive.
     */
    protected WMSProperties properties = new WMSProperties();
    protected HTTPStreamerItem httpStreamerItem = null;
    protected IVHost vhost = null;
    /**
     * Filled by init and read by canHandle. It stays empty if no request filter is configured, and
     * canHandle then rejects every name.
     */
    protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
    protected String liveStreamPacketizer = null;
    protected String liveStreamRepeater = null;
    /**
     * Packetizer and repeater names used for DVR. determineDvrId, isDvrRepeater and startDvrRepeat
     * read them.
     */
    protected String dvrPacketizer = Base64.insert("",605);
    protected String dvrRepeater = Base64.insert("",4);
    /**
     * Timeout given to a session by createSession. It stays in force until markSessionValid
     * replaces it with validSessionTimeout, so sessions that are never validated expire sooner.
     */
    protected int newSessionTimeout = 3000;
    protected int validSessionTimeout = 12000;
    
    protected String httpStreamerAdapterName = null;
    protected String ID = "";

    /**
     * Used by determineDvrStreamVersion to find a stream's DVR version. It must be non-null before
     * that method runs.
     */
    protected IDvrPlayerAdapter dvrPlayerAdapter;
    
    

    public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
    public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
    
    public static final String QUERYSTR_SESSIONID = "";
    public static final String QUERYSTR_AUDIOONLY = "";
    public static final String QUERYSTR_PLAYSTART = PROP_PLAY_START_QUERY_PARAMETER;
    public static final String QUERYSTR_PLAYDURATION = PROP_PLAY_DURATION_QUERY_PARAMETER;

    public static final String DATEFORMAT = "";
    /**
     * Formatter in the GMT zone and the default system locale, used by getHTTPDate.
     */
    protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.insert("",-19), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

    public HTTPStreamerAdapterBase()
    {
    }
    
    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    public void setProperties(WMSProperties properties)
    {
        // putAll copies the entries into the existing map, so callers keep their own properties
        // object and later changes to it are not seen here.
        this.properties.putAll(properties);
    }

    public HTTPStreamerItem getHTTPStreamerItem()
    {
    	return this.httpStreamerItem;
    }
    
    public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
    {
    	this.httpStreamerItem = httpStreamerItem;
    }
    
    public IVHost getVHost()
    {
    	return this.vhost;
    }
    
    public void setVHost(IVHost vhost)
    {
    	this.vhost = vhost;
    }

    /**
     * Must be called after setHTTPStreamerItem. The filter part is guarded against a null item,
     * but the packetizer, repeater and name reads after it dereference httpStreamerItem directly.
     */
    public void init()
    {
		if (httpStreamerItem != null)
		{
    		String requestFilter = httpStreamerItem.getRequestFilter();
        	if (requestFilter != null)
        	{
	    		// Each piece of the split is trimmed, and pieces that are blank after trimming are
	    		// skipped, so stray separators or spaces create no filters.
	    		String[] filterList = requestFilter.split(FileChunk.split(56,""));
	    		for(int x=0; x<filterList.length; x++)
	    		{
	    			String filterStr = filterList[x].trim();
	    			if (filterStr.length() > 0)
	    			{
	    				QuickFilter filter = new QuickFilter(filterStr);
	    				filters.add(filter);
	    			}
	    		}
        	}
		}
		
	    this.liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		this.liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();

		httpStreamerAdapterName = httpStreamerItem.getName();
		
		// Both timeouts can be overridden from properties. Their field defaults (3000 and 12000)
		// are used when a key is absent.
		newSessionTimeout = getProperties().getPropertyInt(FileChunk.split(46,""),newSessionTimeout);
		validSessionTimeout = getProperties().getPropertyInt(Base64.insert("",3481),validSessionTimeout);
    }
    
    public String getAdapterName()
    {
    	return httpStreamerAdapterName;
    }

    public String getID()
    {
    	return this.ID;
    }

    public void setID(String ID)
    {
    	this.ID = ID;
    }
    
    /**
     * Returns the DVR packetizer name only when dvr is true, and null otherwise. The audioOnly
     * flag does not affect the result.
     */
    protected String determineDvrId(boolean dvr, boolean audioOnly)
    {
        String packetizerName = null;
    	if (dvr)
    		packetizerName = dvrPacketizer;
    	return packetizerName;
    }
    
    /**
     * audioOnly wins over dvr: (dvr=true, audioOnly=true) gives 3, (dvr=false, audioOnly=false)
     * gives 2, and only (dvr=true, audioOnly=false) keeps the default of 1.
     */
    protected int determineSessionType(boolean dvr, boolean audioOnly)
    {
    	int sessionType = 1;
    	if (audioOnly)
    		sessionType = 3;
    	else if (!dvr)
    		sessionType = 2;
    	return sessionType;
    }
    
	/**
	 * Only the keys are checked, and they are upper-cased before comparison, so the match ignores
	 * case. The value is ignored, and a key with an empty value still counts as DVR.
	 */
	protected boolean isDvr(Map<String, String> queryMap)
	{
        Iterator<String> keys = queryMap.keySet().iterator();
    	boolean dvr = false;
        while (keys.hasNext())
        {
            String key = keys.next();
            if (key.toUpperCase().equals(Base64.insert("",6)))
            {
            	dvr = true;
            	break;
            }
        }
        return dvr;
	}

	/**
	 * Builds a new map and leaves queryMap unchanged. It copies every entry except one whose
	 * upper-cased key equals a fixed name.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
        Iterator<String> keys = queryMap.keySet().iterator();
		Map<String, String> newQueryMap = new HashMap<String, String>();
        while (keys.hasNext())
        {
            String key = keys.next();
            if (!key.toUpperCase().equals(Base64.insert("",1071)))
            	newQueryMap.put(key, queryMap.get(key));
        }
        return newQueryMap;
	}
    
    /**
     * The per-session DvrSessionInfo acts as a cache. A version found there is returned without
     * asking the player adapter. A version found by the adapter is stored back so that later
     * requests in the same session resolve the same way.
     */
    protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrManager, IHTTPStreamerSession httpSession, String streamName)
    {
    	String streamVersion = null;

    	DvrSessionInfo dvrSessionInfo = null;

    	if (httpSession != null)
    		dvrSessionInfo = httpSession.getDvrSessionInfo();
    	
    	if (dvrSessionInfo != null)
    		streamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
    	
		if (streamVersion == null)
		{
			// Passes a null query map, so determineDvrStreamVersion records nothing in a query map
			// on this path; only the session mapping below is updated.
			streamVersion = determineDvrStreamVersion(null, dvrManager, streamName);
			if (streamVersion != null)
			{
				if (dvrSessionInfo != null)
					dvrSessionInfo.putStreamVersionMapping(streamName, streamVersion);
			}
		}
		return streamVersion;
    }


	/**
	 * When streamName, the version and queryMap are all non-null, also records streamName mapped
	 * to the version in queryMap. Any exception from the adapter is logged and the method returns
	 * null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryMap, IDvrStreamManager dvrManager, String streamName)
	{
		String streamVersion = null;
		try
		{
			streamVersion = dvrPlayerAdapter.determineStreamVersion(dvrManager, streamName);
			if (streamName != null && streamVersion != null && queryMap != null)
	    	{
				queryMap.put(streamName, streamVersion);
	    	}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("",3477), FileChunk.split(1,""), dvrManager.getContextStr(), streamName, e.toString()), e);
		}
		
		return streamVersion;
	}


	public boolean isDvrRepeater(IApplicationInstance appInstance)
    {
    	// True when the application instance has a live stream packetizer registered under the DVR
    	// repeater name.
    	return (appInstance.containsLiveStreamPacketizer(dvrRepeater));    			
    }

	public boolean isLive(IApplicationInstance appInstance)
    {
    	// The non-short-circuit | evaluates both lookups. The result is true if either the live
    	// packetizer or the live repeater is present.
    	boolean isLive = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer) | appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
    	return isLive;
    }
    
    public boolean isRepeater(IApplicationInstance appInstance)
    {
    	return appInstance.containsLiveStreamPacketizer(liveStreamRepeater);    			
    }
    
    /**
     * Accepts a file name if any filter matches, and stops at the first match. Filter order only
     * affects speed, not the result.
     */
    public boolean canHandle(String fileName)
    {
    	boolean result = false;
    	
        for(QuickFilter filter:filters)
        {
            if(filter.matches(fileName))
            {
                result = true;
                break;
            }
        }
        
        return result;
    }

    /**
     * Does nothing when no repeater MediaCaster definition is configured. Otherwise it asks the
     * instance's MediaCaster streams to acquire and release the stream with the live packetizer
     * and repeater names. Errors are logged and not thrown to the caller.
     */
    protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
    {
    	try
    	{
    		MediaCasterItem mediaCasterDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
    		if (mediaCasterDef != null)
    			httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(1829,"")+e.toString());
    	}
    }
    
    /**
     * Same as startLiveStreamRepeat, but uses the DVR packetizer and DVR repeater names.
     */
    protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
    {
    	try
    	{
    		MediaCasterItem mediaCasterDef = httpStreamerAppContext.getRepeaterMediaCasterDef();
    		if (mediaCasterDef != null)
    			httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, mediaCasterDef);
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("",5)+e.toString());
    	}
    }
    
    /**
     * Takes the next free stream index from the instance's stream map and creates a stream at that
     * index with no client attached.
     */
    protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
    {
		MediaStreamMap streams = appInstance.getStreams();
    	int index = streams.getNextStreamIndex();
    	IMediaStream stream = streams.getStreamClientless(index, streamName);
    	return stream;
    }
    
    
    protected void initStream(IMediaStream stream, String streamName, String streamExt, boolean isRepeater)
    {
    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
    	appInstance.getModFunctions();
    	String mediaName = null;
    	String mediaExt = null;

    	// Splits the name into a media name (element 0) and an extension (element 1). The
    	// extension falls back to the default passed in here when the name has none.
    	String[] parts = ModuleUtils.decodeStreamExtension(streamName,Base64.insert("",5));
		mediaName = parts[0];
		mediaExt = parts[1];

    	// A trailing query part is cut off only when the name lacks the streaming-id marker. Names
    	// carrying that marker keep their full text, because the part after the marker belongs to
    	// the identifier.
    	boolean hasStreamingId = mediaName.indexOf(Base64.insert("",135)) >= 0;
    	int posQueryStr = mediaName.indexOf("");
    	if (!hasStreamingId && posQueryStr >= 0)
    	{
    		mediaName = mediaName.substring(0, posQueryStr);
    	}

    	// Flags the stream as open and playing before setName, which receives start 0.0, duration
    	// -1.0 and a reset flag of 1.
    	stream.setOpen(true);
		stream.setPlay(true);		
		stream.setName(mediaName, null, mediaExt, streamExt, 0.0, -1.0, 1);
		stream.setIsPlaying(true);
		
		IMediaStreamPlay streamPlay = stream.getPlayer();
		// For a repeater the player is reset, interrupted and restarted in that order, so playback
		// starts again from the repeated source. A null player is skipped.
		if (isRepeater)
		{
			if (streamPlay != null)
			{
				streamPlay.reset(true);
				streamPlay.interruptPlay();
				streamPlay.startPlay();
			}
		}
		
		// Stores the vhost, application and instance names as global log values before the access
		// log line with status 200 is written, so that line carries this context.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(127,""), appInstance.getVHost().getName());
    	WMSLoggerFactory.putGlobalLogValue(Base64.insert("",179), appInstance.getApplication().getName());
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.split(1075,""), appInstance.getName());
    	WMSLoggerFactory.getLogger(logClass).info(null, stream, (Base64.insert("",-8)), "", 200, null);
    }
    
    /**
     * Debug helper that prints each request header and its value to standard output.
     */
    @SuppressWarnings("unused")
	protected void dumpHeaders(IHTTPRequest httpRequest)
    {
    	Iterator<String> iterHeaders = httpRequest.getHeaderNames().iterator();
    	while(iterHeaders.hasNext())
    	{
    		String header = iterHeaders.next();
    		String value = httpRequest.getHeader(header);
    		System.out.println(header+""+value);
    	}
    }
    

    /**
     * Splits the cookie header into pieces and trims each one. It returns the text after the
     * separator in the first piece that has the expected prefix. It returns null for a null or
     * empty cookie, or when no piece matches.
     */
    protected String parseSessionId(String cookie)
    {
    	String sessionIdStr = null;
    	if (cookie != null && cookie.length() > 0)
    	{
			String[] splitCookie = cookie.split(FileChunk.split(125,""));
			for(int x=0; x<splitCookie.length; x++)
			{
				String c = splitCookie[x].trim();
				if (c.length() > 0)
				{
					if (c.startsWith(FileChunk.split(3,"")))
					{
						int pos = c.indexOf("");
						if (pos >= 0)
						{
							sessionIdStr=c.substring(pos+1);
							break;
						}
					}
				}
			}
    	}
    	
    	return sessionIdStr;
    }
    
    /**
     * Builds a byte block from a copy of ModuleConnect.lc XORed with the bytes of one sinfo value.
     * It hands the block to the connection counter's acceptConnection and returns it for
     * verifyAcceptConnection to check.
     */
    protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
		byte[] outBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, outBytes, 0, ModuleConnect.lc.length);

		byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(1353,""))).toByteArray();
		// The key index wraps with modulo. With an 8-byte key, byte 0 uses key index 11 % 8 = 3
		// and byte 5 uses 16 % 8 = 0.
		for(int i=0; i<outBytes.length; i++)
		{
			outBytes[i] ^= sinfoBytes[(i+11)%sinfoBytes.length];
		}

		// Holding the vhost application write lock serialises connection-count changes with other
		// application operations. The finally block releases it even when the counter throws.
		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), outBytes);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("",4)+e.toString());
			
        } 
		finally
		{
        	rwLock.writeLock().unlock();
		}
    	
        return outBytes;
    }
    
    /**
     * Same byte construction as acceptNewConnection. The block, with requestProtocol, goes to the
     * counter's rejectConnection. The caller in markSessionValid ignores the result.
     */
    protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int requestProtocol)
    {
		byte[] outBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, outBytes, 0, ModuleConnect.lc.length);

		byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",3))).toByteArray();
		for(int i=0; i<outBytes.length; i++)
		{
			outBytes[i] ^= sinfoBytes[(i+11)%sinfoBytes.length];
		}

		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), requestProtocol, outBytes);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.split(151,"")+e.toString());
			
        } 
		finally
		{
        	rwLock.writeLock().unlock();
		}
    	
        return outBytes;
    }
    
    
    /**
     * Same byte construction as acceptNewConnection, using its own sinfo key. The block goes to
     * the counter's disconnect call, and the method returns it on every path for shutdownSession
     * to verify.
     */
    protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
		byte[] outBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, outBytes, 0, ModuleConnect.lc.length);

    	byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",5))).toByteArray();
		for(int i=0; i<outBytes.length; i++)
		{
			outBytes[i] ^= sinfoBytes[(i+11)%sinfoBytes.length];
		}

		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), outBytes);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("",110)+e.toString());
			
        } 
		finally
		{
        	rwLock.writeLock().unlock();
		}

        return outBytes;
    }

    
    /**
     * The block passed to the counter here is the plain copy of ModuleConnect.lc, with no XOR
     * step. The counter is expected to transform it in place, and verifyValidateConnection then
     * checks that result.
     */
    protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	boolean result = false;
    	
    	Object appLock = null;

		byte[] outBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, outBytes, 0, ModuleConnect.lc.length);

		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
			result = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), outBytes);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.split(637,"")+e.toString());
			
        } 
		finally
		{
        	rwLock.writeLock().unlock();
		}
    	
        // Returns null when the counter refuses the connection or throws, which markSessionValid
        // treats as rejection.
        return result?outBytes:null;
    }
    
    public int getIdleFrequency()
    {
    	// Dereferences httpStreamerItem, so it needs setHTTPStreamerItem to have been called.
    	return httpStreamerItem.getIdleFrequency();
    }
    
    public String getRepeaterName(IApplicationInstance appInstance, String originalStreamName)
    {
    	String streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, originalStreamName);
    	return streamName;
    }
    
    public String extractResolvedName(IApplicationInstance appInstance, String streamName)
    {
    	// Starts as the input, so the original name is returned if parsing throws or URL decoding
    	// yields null.
    	String resolvedName = streamName;
    	try
    	{
    		MediaCasterStreamId md = MediaCasterItem.parseIdString(streamName);
    		String id = md.getName();
    		// A name containing the marker is treated as an encoded live stream URL and decoded to
    		// a stream name. Any other name is used as parsed.
    		if (id.indexOf(Base64.insert("",115)) >= 0)
    		{
	    		id = LiveMediaStreamURL.decodeURLToStreamName(id);
	    		if (id != null)
	    			resolvedName = id;
    		}
    		else
    			resolvedName = id;
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",-105)+e.toString());
    	}
    	return resolvedName;
    }
    
    public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String applicationInstanceName, String context)
    {
    	return getHTTPStreamerAppContext(vhost,applicationName,applicationInstanceName,context,false);
    }
    
    /**
     * With loadOnDemand false, returns null unless both the application and the instance are
     * already loaded, so a lookup never starts them. With loadOnDemand true, both are fetched,
     * which may load them.
     */
    public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String applicationInstanceName, String context, boolean loadOnDemand)
    {
    	IHTTPStreamerApplicationContext httpStreamerAppContext = null;
    	
    	Object appLock = null;
    	IApplicationInstance appInstance = null;
    	
		WMSReadWriteLock rwLock = vhost.getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
			IApplication app = null;
			if (loadOnDemand || vhost.isApplicationLoaded(applicationName))
			{
	    		app = vhost.getApplication(applicationName);
				if (app != null)
				{
					if (!loadOnDemand && !app.isAppInstanceLoaded(applicationInstanceName))
						return httpStreamerAppContext;
					appInstance = app.getAppInstance(applicationInstanceName);
				}
				
				// A context is created only if the instance lists this adapter's name among its
				// HTTP streamers. Otherwise the method returns null.
				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
				{
					httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(context, true);
				}
			}
		}
		catch(Exception e)
		{
            // Failures are logged at info level and give a null result.
            WMSLoggerFactory.getLogger(logClass).info(Base64.insert("",-50)+e.toString());
		}
		finally 
		{
			rwLock.writeLock().unlock();
		}
		
		return httpStreamerAppContext;
    }
    
    /**
     * Gives the session a new id derived from the client address, sets the short newSessionTimeout
     * with timeout enabled, and links it to this adapter and instance. It is added to the vhost
     * session list here, but it joins the instance only in markSessionValid.
     */
    protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String address)
    {
    	IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
        httpSession.setSessionId(httpStreamerSessions.getNextSessionId(address));
        httpSession.setVHost(vhost);
        httpSession.setSessionTimeout(newSessionTimeout);
        httpSession.setTimeoutSession(true);
        httpSession.setHTTPStreamerAdapter(this);
        httpSession.setAppInstance(appInstance);
        
        httpStreamerSessions.addSession(httpSession);
        
        return httpSession;
    }
    
    
    /**
     * Each notification has its own try block, so one listener's exception does not stop the later
     * ones from being called.
     */
    protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
    {
		HTTPStreamerSessions httpStreamerSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
    	try
    	{
    		httpStreamerSessions.notifySessionCreate(httpSession);
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(4,"")+e.toString());
    	}
    	
    	try
    	{
    		appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",155)+e.toString());
    	}
        
        		
		if (httpSession instanceof HTTPStreamerSessionCupertino)
    	{
    		try
    		{
    			appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
    		}
    		catch(Exception e)
    		{
                WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(3,"")+e.toString());
    		}
    	}
    	
        
		if (httpSession instanceof HTTPStreamerSessionSmoothStreamer)
    	{
    		try
    		{
    			appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
    		}
    		catch(Exception e)
    		{
                WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",126)+e.toString());
    		}
    	}
    	
		// Selected by protocol number, not by instanceof like the two checks above, and the
		// session is then cast to HTTPStreamerSessionSanJose.
		if (httpSession.getSessionProtocol()==2)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
			}
			catch(Exception e)
			{
                WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(17,"")+e.toString());
			}
		}
    }
    
    
    /**
     * Does nothing when appInstance is null. Otherwise it records the disconnect with the
     * connection counter and checks the returned bytes.
     */
    public void shutdownSession(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
    {
    	if (appInstance != null)
    	{
    		byte[] verifyBytes = disconnectConnection(appInstance, httpSession);
    		if (verifyBytes != null)
    		{
       			verifyDisconnectConnection(verifyBytes);
    		}
    	}
    }

    protected void markSessionValid(IApplicationInstance appInstance, String mediaName, String streamName, String streamExtension, String httpRequestType, IHTTPStreamerSession httpSession, String baseStreamName)
    { 	
        byte[] verifyBytes = null;

    	boolean isValid = false;
        
    	// A missing instance leaves the session inactive with nothing sent to the connection
    	// counter.
    	if (appInstance == null)
        {
            isValid = false;
            httpSession.setActive(false);
        }
        else
        {
	        // Each step is followed by its matching verify call: validate, check, accept, check. A
	        // failed check ends the process before the session is registered.
	        verifyBytes = validateNewConnection(appInstance,httpSession);
	        if (verifyBytes != null)
	        {
	        	verifyValidateConnection(verifyBytes);
	        	verifyBytes = acceptNewConnection(appInstance,httpSession);
	        	verifyAcceptConnection(verifyBytes);
	        	isValid = true;
	        }
	        else
	        {
	            // On refusal the session is marked inactive, the rejection is reported with
	            // protocol 0, and an access log line with status 413 is written.
	            httpSession.setActive(false);
	            rejectNewConnection(appInstance,httpSession,0);

	            httpSession.updateLoggingValues();
	            WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, httpRequestType, (FileChunk.split(513,"")), 413, httpSession.getSessionId());
	            httpSession.clearLoggingValues();
	    	}
        }
        
        if (isValid)
        {
        	// Registers the session with the instance, then switches it to the longer
        	// validSessionTimeout and marks it validated. Both changes happen under the session
        	// lock so they are seen together by other users of that lock.
        	appInstance.addHTTPStreamerSession(httpSession);
        	synchronized(httpSession.getLock())
        	{
            	httpSession.setSessionTimeout(validSessionTimeout);
            	((HTTPStreamerSessionBase)httpSession).setValidated(true);
            }
        	httpSession.updateLoggingValues();
            WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, httpRequestType, (FileChunk.split(697,"")), 200, httpSession.getSessionId());
            httpSession.clearLoggingValues();
            

            boolean isRepeater = isRepeater(appInstance);
            
            // The name of the backing stream comes from properties. For a repeater a second key
            // overrides it, falling back to the first value when that key is absent.
            String streamFilePart = properties.getPropertyStr(FileChunk.split(5,""));
            if (isRepeater)
            	streamFilePart = properties.getPropertyStr(FileChunk.split(65,""),streamFilePart);
            IMediaStream stream = createStream(appInstance, streamFilePart);
            stream.setHTTPStreamerSession(httpSession);
            stream.setLiveStreamPacketizer(liveStreamPacketizer);
            
            stream.setLiveStreamRepeater(liveStreamRepeater);
            // When the reader content type for the requested stream is 2, MediaCaster play is
            // turned off for the new stream.
            if (appInstance.getMediaReaderContentType(streamName) == 2)
            {
            	stream.setMediaCasterPlay(false);
            }
            
            // The stream is initialised with mediaName, not the stream name taken from properties.
            // The session holds it from here on.
            initStream(stream, mediaName, streamExtension, isRepeater);
            
            httpSession.setStream(stream);
            
        }

    }
    
    
    
    
    // Checks the bytes from validateNewConnection against the expected key; exits on mismatch.
    private static void verifyValidateConnection(byte[] outBytes)
    {
		// Starts from the same ModuleConnect.lc copy that validateNewConnection passed to the
		// counter.
		byte[] inBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, inBytes, 0, ModuleConnect.lc.length);

		BigInteger sinfoClass = ((BigInteger)MediaStreamBase.sinfo.get((FileChunk.split(33,""))));
		BigInteger sinfoMethod = ((BigInteger)MediaStreamBase.sinfo.get((Base64.insert("",3))));
		byte[] sinfoClassBytes = sinfoClass.toByteArray();
		byte[] sinfoMethodBytes = sinfoMethod.toByteArray();
		// Applies four XOR passes per byte from two keys at offsets 3, 8, 2 and 1, each wrapped by
		// the key length. The result is compared with the counter's output. The loop runs over
		// lc's length, so outBytes must be at least that long.
		for(int i=0; i<inBytes.length; i++)
		{
			inBytes[i] ^= sinfoMethodBytes[(i+3)%sinfoMethodBytes.length];
			inBytes[i] ^= sinfoClassBytes[(i+8)%sinfoClassBytes.length];
			inBytes[i] ^= sinfoMethodBytes[(i+2)%sinfoMethodBytes.length];
			inBytes[i] ^= sinfoClassBytes[(i+1)%sinfoClassBytes.length];
			if (inBytes[i] != outBytes[i])
			{
                WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",183)+outBytes[i]+""+inBytes[i]);
                // Ends the whole JVM at the first differing byte, after logging the two byte
                // values.
                System.exit(1);	
			}
		}
    }
    
    // Checks the bytes from disconnectConnection against the expected key; exits on mismatch.
    private static void verifyDisconnectConnection(byte[] outBytes)
    {
		byte[] inBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, inBytes, 0, ModuleConnect.lc.length);

		
		BigInteger sinfoClass = ((BigInteger)MediaStreamBase.sinfo.get((FileChunk.split(357,""))));
		BigInteger sinfoMethod = ((BigInteger)MediaStreamBase.sinfo.get((FileChunk.split(220,""))));
		byte[] sinfoClassBytes = sinfoClass.toByteArray();
		byte[] sinfoMethodBytes = sinfoMethod.toByteArray();

		// Undoes two XOR passes at offsets 11 and 8. The offset-11 pass matches the one in
		// disconnectConnection, so the check passes only if the counter applied the other pass.
		for(int i=0; i<inBytes.length; i++)
		{
			inBytes[i] ^= sinfoClassBytes[(i+11)%sinfoClassBytes.length];
			inBytes[i] ^= sinfoMethodBytes[(i+8)%sinfoMethodBytes.length];
			if (outBytes[i] != inBytes[i])
			{
                WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",150)+outBytes[i]+""+inBytes[i]);
                System.exit(1);	
			}
		}
    }
    

    // Checks the bytes from acceptNewConnection against the expected key; exits on mismatch.
    private static void verifyAcceptConnection(byte[] outBytes)
    {
		byte[] inBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, inBytes, 0, ModuleConnect.lc.length);

		BigInteger sinfoClass = ((BigInteger)MediaStreamBase.sinfo.get((Base64.insert("",66))));
		BigInteger sinfoMethod = ((BigInteger)MediaStreamBase.sinfo.get((FileChunk.split(38,""))));

		byte[] sinfoClassBytes = sinfoClass.toByteArray();
		byte[] sinfoMethodBytes = sinfoMethod.toByteArray();

		// b, b2 and b3 record the byte before, between and after the two XOR passes. They appear
		// only in the error log written on a mismatch.
		for(int i=0; i<inBytes.length; i++)
		{
			byte b = inBytes[i];
			inBytes[i] ^= sinfoClassBytes[(i+11)%sinfoClassBytes.length];
			byte b2 = inBytes[i];
			inBytes[i] ^= sinfoMethodBytes[(i+8)%sinfoMethodBytes.length];
			byte b3 = inBytes[i];
			if (outBytes[i] != inBytes[i])
			{
                WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(6,"")+outBytes[i]+FileChunk.split(18,"")+inBytes[i]+Base64.insert("",-15)+b+""+b2+""+b3+""+Base64.insert("",6)+
                																														sinfoClassBytes.length+""+sinfoMethodBytes.length+FileChunk.split(3,"")+
                																														outBytes.length+""+ModuleConnect.lc.length+""+inBytes.length+"");
                // Ends the JVM after logging the byte values and the lengths of both keys, both
                // arrays and lc.
                System.exit(1);	
			}
		}
    }


    /**
     * Results are cached in the session under the original name and reused on later calls. Without
     * a session they are computed again on every call.
     */
    public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isPathInfoStreamManager, String streamName)
    {
		HTTPStreamerStreamNameParts sparts = null;
		if (httpSession != null)
			sparts = httpSession.getStreamNameParts(streamName);
		
		boolean cacheStreamNameParts = false;
		if (sparts == null)
		{
			sparts = new HTTPStreamerStreamNameParts();
			cacheStreamNameParts = true;
			
			sparts.originalName = streamName;
			sparts.streamExt = null;
			// Play aliases are resolved first, and the extension is split off the resolved name.
			// The cast requires appInstance to be an ApplicationInstance.
			sparts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpSession);
			String[] sparts2 = ModuleUtils.decodeStreamExtension(sparts.resolvedName, sparts.streamExt);
			sparts.resolvedName = sparts2[0];
			sparts.streamExt = sparts2[1];
			
			sparts.repeaterName = sparts.resolvedName;
			// With a path-info stream manager, the repeater name is mapped through the MediaCaster
			// naming, and the resolved name is taken back out of that mapped id.
			if (isPathInfoStreamManager && sparts.repeaterName != null)
			{
				sparts.repeaterName = getRepeaterName(appInstance, sparts.repeaterName);				
				sparts.resolvedName = extractResolvedName(appInstance, sparts.repeaterName);
			}
			
		    // When the name carries no extension, one is chosen from the resolved name's
		    // lower-cased suffix. Two suffixes select one default and all other names get the
		    // second default.
		    if (sparts.streamExt == null)
		    {
		    	String p = sparts.resolvedName.toLowerCase();
		    	if (p.endsWith(FileChunk.split(106,"")) || p.endsWith(FileChunk.split(3,"")))
		    		sparts.streamExt = Base64.insert("",2331);
		    	else
		    		sparts.streamExt = FileChunk.split(167,"");
		    }
		}
		
		if (cacheStreamNameParts && httpSession != null)
			httpSession.putStreamNameParts(streamName, sparts);
		
		return sparts;
    }

    public String getHTTPDate()
    {
    	// Current time formatted in GMT, followed by a fixed suffix.
    	return fastDateFormat.format(new Date())+Base64.insert("",697);
    }


    public String getStreamDomainStr(IApplicationInstance appInstance, String pathInfo)
    {
    	// Joins the vhost name, the instance context string and the path info into one key.
    	return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + pathInfo;
    }
    
    public void setThreadContext(IApplicationInstance appInstance)
    {
		// Only VHostWorkerThread threads store the instance. On any other thread the call does
		// nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
    }
    

    
    /**
     * A missing key gives 0. The value has its first regex match removed and is trimmed before
     * Long.decode. Long.decode reads a 0x prefix as hex and a leading 0 as octal, so "0x10" gives
     * 16 and "010" gives 8. A malformed value is logged and gives 0.
     */
    protected long parseLongQueryParam(Map<String, String> queryParameters, String key)
    {
    	String valueString = queryParameters.get(key);
    	long resultValue = 0;
    	
    	if (valueString != null)
    	{
    		try
			{
    			valueString = valueString.replaceFirst(Base64.insert("",113), "");
    			valueString = valueString.trim();
    			resultValue = Long.decode(valueString);
			}
    		catch (NumberFormatException e)
			{
    			e.printStackTrace();
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",4), key, valueString));
			}

    	}
    	
    	return resultValue;
    }
    
    /**
     * Keeps one output entry per input entry in the same order, with -1 for any value that fails
     * to parse: ["800", "abc"] gives [800, -1].
     */
    protected List<Long> bitratesToLongs(List<String> rawBitratesList)
    {
    	List<Long> longList = new ArrayList<Long>();
    	for (String bitrate : rawBitratesList)
    	{
    		try 
    		{
    			longList.add(Long.parseLong(bitrate));
    		}
    		catch (Exception e)
    		{
    			longList.add(-1L);
    		}
    	}
    	
    	return longList;
    }
    
    /**
     * Collects one store per stream name in the index, in index order. Names with no DVR manager
     * or no store for their version are logged and skipped, so the list can be shorter than the
     * index or empty.
     */
    protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String context, IHTTPStreamerSession httpSession, IHTTPStreamerSanJoseIndex index)
    {
    	Iterator<String> i = index.getStreamNames().iterator();
		List<IDvrStreamStore> dvrStoresList = new ArrayList<IDvrStreamStore>();
		while (i.hasNext())
		{
			String streamName = i.next();
			// The false argument is passed on to getStreamManager, and a null manager is handled
			// below.
			IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, context, streamName, false);
			if (dvrManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",-79), FileChunk.split(6,""), streamName));
				continue;
			}
			// Uses the session's cached version when present, so every store in one session comes
			// from the same stream version.
			String version = getOrDetermineDvrStreamVersion(dvrManager, httpSession, streamName);
			IDvrStreamStore store = dvrManager.getStreamStore(version);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(135,""), Base64.insert("",5), version));
				continue;
			}
			
			dvrStoresList.add(store);
		}
		return dvrStoresList;
    }
}

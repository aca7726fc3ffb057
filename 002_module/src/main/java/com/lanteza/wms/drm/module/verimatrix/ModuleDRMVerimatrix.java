/*
 * Hands out HLS (Cupertino) encryption keys for VOD and live chunks by asking a Verimatrix key
 * server, through a prefetch cache, for the key of a resource at a given position. Each chunk
 * callback first maps the stream name to a resource, which fillInResource completes with rotation
 * and chunk-count values, then branches on the key step (1 start session, 2 next key, 3 get key).
 * onAppStart must run first: loadSettings creates the random source, mapper and cache, then the
 * pinger thread starts. The pinger periodically updates serverAvailable and trims the cache.
 * Fields shared with that thread are read and written under lock.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{
	public static final String KEYPROPNAME = "";
	public static final String SESSIONPROPNAME = "";	


	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";

	public static final int CUPERTINO_KEYLENGTH = 16; // key length in bytes

	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;
	
	protected String serverIpAddress = null;	// verimatrix server ip
	protected int serverPort = 12684;	// verimatrix server port
	protected boolean serverSecure = false;
	/**
	 * When true, each failure path below hands the player a random 16-byte key with failLicenseURL
	 * instead of leaving the chunk without one.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.insert("", 532 / 81);
	protected int requestTimeout = 5000; // request timeout in ms
	protected int pingTimeout = 4000; // ping timeout in ms
	protected int pingInterval = 4000; // interval to ping server in ms
	/**
	 * A value of 0 turns rotation off: fillInResource then leaves the chunk counts at 0 and every
	 * chunk uses position 0.
	 */
	protected int keyRotateInterval = 0; // interval to rotate the keys in ms
	protected int defaultPositionCount = 1; // number of keys to get from the verimatrix server in one batch 
	/**
	 * Also changes the position: it comes from the HTTP session id modulo the position count
	 * instead of from the chunk number.
	 */
	protected boolean vodPerSessionKeys = false; // whether we use a single key for all vod chunks per http session (rather than a new key for chunks according to the keyRotateInterval)
	protected boolean callCreate = false;
	protected String streamToResourceMapperPath = FileChunk.split(-62 - -57, "");
    

	protected String cupertinoLiveStreamPacketizer = Base64.insert("", 264 / 83);

	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	/**
	 * Used by every getKey and preFetchKey call; loadSettings must init it before the first chunk
	 * callback.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();

	/**
	 * Starts true, so the server counts as available until a ping returns a non-2xx code.
	 */
	protected boolean serverAvailable = true;
	/**
	 * Guards serverIpAddress, serverAvailable (also written by the pinger thread) and each
	 * VerimatrixKey.used flag.
	 */
	protected Object lock = new Object();

	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;

	/**
	 * These defaults are replaced in loadSettings by the packetizer and streamer targets;
	 * fillInResource divides the rotation interval by them.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;

	/**
	 * Created in loadSettings; the fake-key paths synchronize on it, so a chunk callback that hits
	 * one of them before onAppStart would fail with a NullPointerException.
	 */
	protected Random rnd = null;

	/**
	 * One per key URL written in VOD step 2, stored in the encryption info's properties so step 3
	 * can find which resource, position and session to fetch; used is read and set under lock so
	 * each URL is filled only once.
	 */
	class VerimatrixKey
	{
		boolean used = false;
        long resourceId=-1;
        long position=0;
        String sessionId=null;
	}
	
	/**
	 * Per-stream state, kept in the properties of a Cupertino index (VOD) or a live packetizer and
	 * shared by all of its chunks; needsKey forces a key at the next chunk, keyDelivered records
	 * that one was ever handed out.
	 */
	class VerimatrixSession
	{
        String keyId = null;
        String sessionId = null;
        boolean needsKey = true;
        boolean keyDelivered = false;
	}
	
	 /**
	  * Fails construction unless the license text, rebuilt by RTMPRequestAdapter.fS from values in
	  * MediaStreamBase.sinfo, contains both required entries; any exception during the check is
	  * also turned into a LicensingException.
	  */
	 public ModuleDRMVerimatrix()
	    	throws LicensingException
	    {
	    	try
	        {
	    		String sKey = (String)MediaStreamBase.sinfo.get("");
	    		BigInteger bI = (BigInteger)MediaStreamBase.sinfo.get("");
	            String licenseInfo = RTMPRequestAdapter.fS(bI.toByteArray(), sKey);
	            if (licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.split(888 / 148, ""))+ "" +
	            		RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0 )
	            {
	                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	            }
	            
	            if (licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.split(1607 / 244, ""))+ "" +
	            		RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0 )
	            {
	                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	            }
	            
	            return;
	        }
	        catch(Exception _ex)
	        {
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	        }
	    }
	 	
	 
	 
	/**
	 * Settings must load before the pinger starts, because startPinger reads the pingInterval that
	 * loadSettings sets.
	 */
	public void onAppStart(IApplicationInstance appInstance) 
	{
		getLogger().info(Base64.insert("", 480 / 96)+appInstance.getContextStr()+"");
		
		this.appInstance = appInstance;
		
		loadSettings();		
		startPinger();
	}

	public void onAppStop(IApplicationInstance appInstance) 
	{
		getLogger().info(FileChunk.split(37 - 25, "")+appInstance.getContextStr()+"");
		
		// The cache is deactivated before the pinger stops.
		preFetchCache.deactivate();
		
		stopPinger();
	}
	

	/**
	 * The player's steps arrive in order for each index: step 1 stores the key id that step 2
	 * needs for its URL, and step 3 reads the VerimatrixKey that step 2 attached to the encryption
	 * info.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long chunkNumber, int currentKeyNumber)
	{
        VerimatrixSession session = (VerimatrixSession)cupertinoIndex.getProperties().get(FileChunk.split(40 + 13, ""));
        // The first chunk request for an index creates its session and registers a license on the
        // stream once; later requests reuse the stored session.
        if (session == null)
        {
            session = new VerimatrixSession();
            session.sessionId = FileChunk.split(53 * 35, "");
            cupertinoIndex.getProperties().put(Base64.insert("", 1217 / 198), session);
            
            IMediaStream stream= httpSession.getStream();
            if (stream != null)
			{
				stream.getStreams().addLicense(stream,7);
			}
        }

    	
		String streamName = httpSession.getStreamName();
		VerimatrixResourceToStream vInfo = streamToResource(cupertinoIndex.getStreamName(), httpSession);
		
		switch(currentKeyNumber)
		{
			case 1: // getStartSession
				if (vInfo != null)
				{
					if (callCreate)
					{
						if (debugLog)
							getLogger().info(FileChunk.split(47 * 11, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.split(27 + 68, "")+((VerimatrixResource)vInfo).a+FileChunk.split(15 * 55, "")+vInfo.positionCount+Base64.insert("", 51 * 53)+session.sessionId);
						
						createKey(((VerimatrixResource)vInfo).a, vInfo.positionCount, session.sessionId);
					}
					
					int position = 0;
					// Position 0 is fetched only to learn the value kept as session.keyId, which
					// becomes the start of every key URL in step 2.
					VerimatrixResource k = getKey(((VerimatrixResource)vInfo).a, position, session.sessionId);					
					if (k != null)
					{
						session.keyId = k.f;
						getLogger().info(Base64.insert("", 1195 / 211)+appInstance.getContextStr()+""+streamName+Base64.insert("", -59 - -20)+k.f);
						
					}
					else
						getLogger().warn(Base64.insert("", 63 * 11)+appInstance.getContextStr()+""+streamName+FileChunk.split(109 - 59, "")+position+Base64.insert("", 436 / 132));
				}
				else
					getLogger().warn(Base64.insert("", 53 * 29)+appInstance.getContextStr()+""+streamName+Base64.insert("", -56 - 26));
				break;
				
			case 2: // getNextKey
			{
				// Without a resource, or without a key id from step 1, no URL can be built; a fake
				// key is given only if ifFailFakeKey is set.
				if (vInfo == null || session.keyId == null)
				{
					getLogger().warn(FileChunk.split(31 - -15, "")+appInstance.getContextStr()+""+streamName+Base64.insert("", 576 / 167));
					
				    if (ifFailFakeKey)
				    {      	
				    	byte[] encKey = new byte[CUPERTINO_KEYLENGTH];
					    synchronized(rnd)
					    {
					        rnd.nextBytes(encKey);
					    }
				    	cupertinoEncInfo.setEncUrl(failLicenseURL);
				    	cupertinoEncInfo.setEncKeyBytes(encKey);
				        getLogger().warn(FileChunk.split(28 + 12, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.insert("", 55 * 33)+failLicenseURL);
				    }
					
					break;
				}			
				
				// Example with rotation: c = 3 gives a key at chunks 1, 4, 7 ((chunkNumber-1)%3 ==
				// 0), plus any chunk after session.needsKey was set. With vodPerSessionKeys or no
				// rotation only session.needsKey decides, so one key serves the whole session.
				boolean needsKey = false;
				if (vodPerSessionKeys)
				{
					needsKey = session.needsKey;
				}
				else if (vInfo.a > 0)
			    	 needsKey = ((chunkNumber-1)%vInfo.c) == 0 || session.needsKey;
			     else
			    	 needsKey = session.needsKey;
			    
				if (needsKey)
			     {
			    	 long position = 0;
			    	 if (vodPerSessionKeys)
			    	 {
			    		 int hashCode = 0;
			    		 // A non-numeric session id leaves hashCode at 0, giving position 0.
			    		 // Example: id 12345 with positionCount 4 gives position 1.
			    		 try
			    		 {
			    			 hashCode = Integer.parseInt(httpSession.getSessionId());
			    		 }
			    		 catch (Exception e) {}
			    	 	position = hashCode % vInfo.positionCount;
			    	 }
			    	 else if (vInfo.a > 0)
				     	 position = ((chunkNumber-1)/vInfo.c) % vInfo.positionCount;
			    	 
			    	// placeholder key bytes; the real key is set when the key itself is requested
			         byte[] encKey = new byte[CUPERTINO_KEYLENGTH];

			         // url the player uses to request the actual key
			         String url = session.keyId+FileChunk.split(27 - 26, "")+((VerimatrixResource)vInfo).a+FileChunk.split(13 * 45, "")+session.sessionId+FileChunk.split(18 - -4, "")+position;
			         
			         VerimatrixKey k = new VerimatrixKey();
			         k.used = false;
			         k.resourceId = ((VerimatrixResource)vInfo).a;
			         k.sessionId = session.sessionId;
			         k.position = position;
			                
			         cupertinoEncInfo.setEncUrl(url);
			         cupertinoEncInfo.setEncKeyBytes(encKey);
			         // Step 3 reads this object back from the same encryption info to fill in the
			         // real key bytes.
			         cupertinoEncInfo.getProperties().setProperty(FileChunk.split(715 / 149, ""), k);
			         
			         // Clearing needsKey makes the next chunks reuse this URL until the rotation
			         // test above picks a new one.
			         session.needsKey = false;
			         session.keyDelivered = true;
			         if (debugLog)
			        	 getLogger().info(FileChunk.split(774 / 132, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.split(-50 - 41, "")+((VerimatrixResource)vInfo).a+FileChunk.split(664 / 136, "")+position+FileChunk.split(57 * 59, "")+url);
			     }
			     break;
			}
				
			case 3: // getKey
			{
				// Only encryption infos that received a VerimatrixKey in step 2 get work here.
				if (vInfo == null)
				{
					break;
				}
				
				VerimatrixKey k = (VerimatrixKey)cupertinoEncInfo.getProperties().getProperty(Base64.insert("", 23 - -15));
				if (k != null)
				{
					boolean used = false;
					synchronized(lock)
					{
						used = k.used;
					}
					// A key already filled in, real or fake, is not fetched again.
					if (used)
						break;

				    boolean encKeyUsed = false;
					VerimatrixResource resource = getKey(k.resourceId, k.position, k.sessionId);
					if (resource == null)
						getLogger().warn(Base64.insert("", 51 * 11)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.insert("", 41 * 53)+k.position+Base64.insert("", -21 - -2));
					else if (resource.d == null)
						getLogger().warn(FileChunk.split(108 + 55, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.insert("", 892 / 195)+k.position+FileChunk.split(-32 - 61, ""));
					else
					{
						// Setting the bytes and the used flag together under lock keeps the key
						// and the flag in step for threads that check used.
						synchronized(lock)
						{
						    cupertinoEncInfo.setEncKeyBytes(resource.d);
						    k.used = true;
						}
						encKeyUsed = true;
			            if (debugLog)
						    getLogger().info(Base64.insert("", 25 * 7)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.split(1307 / 216, "")+k.resourceId+FileChunk.split(977 / 216, "")+k.position);
						// With rotation on, the next position is fetched ahead of time, wrapping
						// at the position count (3 of 4 prefetches 0).
						if (vInfo.a > 0)
							preFetchKey(((VerimatrixResource)vInfo).a,(k.position+1)%vInfo.positionCount,session.sessionId);
					}
			        
				    // Marks the key used even when it is fake, so a failed fetch is not retried
				    // for this URL.
				    if (!encKeyUsed && ifFailFakeKey)
				    {      	
				    	byte[] encKey = new byte[CUPERTINO_KEYLENGTH];
					    synchronized(rnd)
					    {
					         rnd.nextBytes(encKey);
					    }
					    
				    	synchronized(lock)
				    	{
				    		cupertinoEncInfo.setEncUrl(failLicenseURL);
				    		cupertinoEncInfo.setEncKeyBytes(encKey);
				    		k.used = true;
				    	}
				        getLogger().warn(FileChunk.split(787 / 140, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.split(64 + 56, "")+failLicenseURL);
				    }
				}
				break;
			}
		}
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long chunkNumber, int currentKeyNumber)
	{
        // One session per live packetizer, registered with a license the first time a chunk
        // arrives.
        VerimatrixSession session = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.insert("", 14 - 12));
     	if (session == null)
        {
            session = new VerimatrixSession();
            session.sessionId = Base64.insert("", -31 - -59);
            liveStreamPacketizer.getProperties().put(FileChunk.split(8 + 63, ""), session);

			appInstance.getStreams().addLicense(liveStreamPacketizer,6);
        }		
		
		VerimatrixResourceToStream vInfo = streamToResource(streamName, liveStreamPacketizer);
		
		switch(currentKeyNumber)
		{
			// For live, step 1 only optionally asks the server to create the key batch; no key is
			// read here.
			case 1: // getStartSession
				if (vInfo != null)
				{
					if (callCreate)
					{
						if (debugLog)
							getLogger().info(Base64.insert("", 12 + 71)+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.split(716 / 200, "")+((VerimatrixResource)vInfo).a+Base64.insert("", 357 / 76)+vInfo.positionCount+FileChunk.split(47 * 31, "")+session.sessionId);
						
						createKey(((VerimatrixResource)vInfo).a, vInfo.positionCount, session.sessionId);
					}
				}
				else
				{
					getLogger().warn(Base64.insert("", 19 - -55)+appInstance.getContextStr()+""+streamName+FileChunk.split(-14 - 40, ""));
				}
				break;
				
			// Live keys are resolved entirely in step 3, so step 2 does nothing.
			case 2: // getNextKey
				
				break;
				
			case 3: // getKey
			{
			     boolean encKeyUsed = false;
				 
			     // Same rotation rule as VOD but counted in live chunks b. Example: b = 2 gives a
			     // new key at chunks 1, 3, 5; without rotation only session.needsKey decides.
			     boolean needsKey = false;
			     if (vInfo != null)
			     {
			         if (vInfo.a > 0)
			    	     needsKey = (((chunkNumber-1)%vInfo.b) == 0 || session.needsKey);
			         else
			    	     needsKey = session.needsKey;
			     }
			    
			     if (needsKey)
			     {
			    	 long position = 0;
			    	 if (vInfo.a > 0)
				     	 position = ((chunkNumber-1)/vInfo.b) % vInfo.positionCount;

				     VerimatrixResource resource = getKey(((VerimatrixResource)vInfo).a, position, session.sessionId);					
				     if (resource == null)
				     {
				         getLogger().warn(Base64.insert("", 1050 / 220)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.insert("", 125 - 28)+position+Base64.insert("", 27 * 15));
				         // needsKey is set again so the next chunk retries even if it is not on a
				         // rotation boundary.
				         session.needsKey = true;
				     }
				     else if (resource.e != null && resource.d != null)
				     {
				         cupertinoEncInfo.setEncUrl(resource.e);
				         cupertinoEncInfo.setEncKeyBytes(resource.d);
				         session.needsKey = false;
				         session.keyDelivered = true;
				         encKeyUsed = true;
				         if (vInfo.a > 0)
				        	 preFetchKey(((VerimatrixResource)vInfo).a,(position+1)%vInfo.positionCount,session.sessionId);
				         if (debugLog)
				        	 getLogger().info(FileChunk.split(44 + 25, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.insert("", 886 / 131)+((VerimatrixResource)vInfo).a+FileChunk.split(3 * 25, "")+position+FileChunk.split(648 / 122, "")+resource.e);
				     }
				     else
				     {
				         getLogger().warn(FileChunk.split(508 / 162, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+FileChunk.split(-21 - 23, "")+position+FileChunk.split(15 + 82, "")+resource.e+""+resource.d);
				         session.needsKey = true;
				     }
			     }
				      
			     // The fake key is used only while no real key has ever been delivered on this
			     // packetizer; after one has, a failed fetch leaves the chunk as it is.
			     if (!encKeyUsed && !session.keyDelivered && ifFailFakeKey)
			     {      	
			        byte[] encKey = new byte[CUPERTINO_KEYLENGTH];
				    synchronized(rnd)
				    {
				         rnd.nextBytes(encKey);
				    }
			    	cupertinoEncInfo.setEncUrl(failLicenseURL);
			    	cupertinoEncInfo.setEncKeyBytes(encKey);
			        getLogger().warn(Base64.insert("", 13 + 34)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.insert("", 3 * 63)+failLicenseURL);
			     }
			     break;
			}
		}
	}
	

	/**
	 * Tells whether an address is configured; unlike isServerAvailable it ignores the last ping
	 * result.
	 */
	private final boolean hasServerAddress()
	{
		synchronized(lock)
		{
			return serverIpAddress != null;
		}
	}
	
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			return serverIpAddress != null && serverAvailable;
		}
	}

	/**
	 * Reads every setting from the application properties, keeping the field's current value as
	 * the default for any missing property.
	 */
	private final void loadSettings()
	{
		rnd = new SecureRandom();

		WMSProperties props = appInstance.getProperties();
		serverIpAddress = props.getPropertyStr(FileChunk.split(1029 / 166, ""),serverIpAddress);
		serverPort = props.getPropertyInt(FileChunk.split(14 + 1, ""),serverPort);
		serverSecure = props.getPropertyBoolean(Base64.insert("", 62 - -57),serverSecure);
		if (serverIpAddress == null)
			getLogger().warn(Base64.insert("", 453 / 65)+appInstance.getContextStr()+FileChunk.split(28 - -1, ""));
		requestTimeout = props.getPropertyInt(FileChunk.split(31 * 41, ""),requestTimeout);
		pingTimeout = props.getPropertyInt(Base64.insert("", 47 * 11),pingTimeout);
		pingInterval = props.getPropertyInt(FileChunk.split(38 - 3, ""),pingInterval);
		ifFailFakeKey = props.getPropertyBoolean(Base64.insert("", 61 * 7),ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.split(-13 + 121, ""),failLicenseURL);
		callCreate = props.getPropertyBoolean(Base64.insert("", 1546 / 237),callCreate);
		
		keyRotateInterval = props.getPropertyInt(FileChunk.split(53 - 38, ""),keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(FileChunk.split(51 * 3, ""),defaultPositionCount);
		vodPerSessionKeys = props.getPropertyBoolean(FileChunk.split(15 * 3, ""),vodPerSessionKeys);

		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.insert("", 20 - 16), cupertinoLiveStreamPacketizer);
		// The chunk duration targets come from the Cupertino packetizer and streamer settings so
		// rotation intervals in ms can be turned into chunk counts.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

		debugLog = props.getPropertyBoolean(FileChunk.split(33 * 47, ""), debugLog);
		useBackdoorURL = props.getPropertyBoolean(FileChunk.split(1349 / 217, ""), useBackdoorURL);
		
		// These only switch the VerimatrixUtils static flags on, never off, so one application
		// that sets them affects all users of that class.
		if(debugLog)
			VerimatrixUtils.debugLog = true;

		if(useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
			
	    // load StreamToResourceMapper
        String mapperClass = props.getPropertyStr(FileChunk.split(9 * 55, ""), null);
        if (mapperClass != null)
        {
        	try
            {
                Class mapperClassObject = Class.forName(mapperClass);
                if(mapperClassObject!= null)
                	streamToResourceMapper =(IVerimatrixStreamToResourceMapper) mapperClassObject.newInstance();
                else
                	getLogger().warn(Base64.insert("", -44 - 27)+appInstance.getContextStr()+Base64.insert("", 695 / 164)+mapperClass);
            }
            catch(Exception e)
            {
            	getLogger().error(FileChunk.split(48 - 13, "")+appInstance.getContextStr()+Base64.insert("", 1117 / 199)+e.toString());
            }
        } 

        if (streamToResourceMapper == null)
        {
        	VerimatrixStreamToResourceMapper sToVMapper = new VerimatrixStreamToResourceMapper();

        	streamToResourceMapperPath = props.getPropertyStr(FileChunk.split(53 * 49, ""), streamToResourceMapperPath);
		  	Map<String, String> params = new HashMap<String, String>();
		  	params.put(Base64.insert("", 771 / 179),appInstance.getVHost().getName());
		  	params.put(FileChunk.split(70 + 5, ""),appInstance.getVHost().getHomePath());
		  	params.put(Base64.insert("", -27 - 5),appInstance.getApplication().getName());
		  	params.put(FileChunk.split(103 + 50, ""),appInstance.getName());
			// The map path may contain placeholders filled from the vhost name, vhost home path,
			// application name and instance name.
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, params);
        	
        	sToVMapper.setMapPath(streamToResourceMapperPath);
        	
        	streamToResourceMapper = sToVMapper;
        }
		
        preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(),this);
        // Cached keys are trimmed after one and a half rotation intervals; for example 30000 ms
        // gives 45000 ms.
        preFetchCache.setTrimTimeout(keyRotateInterval*3/2);

        if (streamToResourceMapper != null)
        	streamToResourceMapper.init(appInstance);
    }	
	
	/**
	 * A pingInterval of 0 or less disables the pinger, so serverAvailable then keeps its initial
	 * value.
	 */
	public void startPinger()
    {
        if (pingInterval > 0)
        {
	    	pinger = new VerimatrixPinger();
	    	pinger.setName(Base64.insert("", 63 + 19));
	    	pinger.setDaemon(true);
	    	pinger.setModule(this);
	    	pinger.setInterval(pingInterval);
	    	pinger.start();
        }
    }

    public void stopPinger()
    {
    	if (pinger != null)
    		pinger.doStop();
    	pinger = null;
    }
    
    /**
     * Runs on the pinger thread. A failed or throwing ping leaves serverAvailable unchanged, and
     * the cache is trimmed even when no server address is set.
     */
    public void ping()
    {
    	if (hasServerAddress())
    	{
    		try
    		{
				VerimatrixKeyResponse resp = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized(lock)
				{
					serverAvailable = resp.code >= 200 && resp.code < 300;
				}
			}
    		catch (Exception e) {}
    	}
    	
		try 
		{
    		preFetchCache.trim();
		}
		catch (Exception e) {}
    }
    
	/**
	 * Asks the server to create positionCount keys for the resource and session; returns null if
	 * the call throws.
	 */
	public VerimatrixKeyResponse createKey(long resourceId,long positionCount,String sessionId)
	{
		VerimatrixKeyResponse result = null;
		try
		{
			result = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, positionCount);
		}
		catch (Exception e) {}
		return result;
	}
	
	public void preFetchKey(long resourceId,long position,String sessionId)
	{
		preFetchCache.preFetchKey(resourceId, position, sessionId);
	}
	
	public VerimatrixResource getKey(long resourceId,long position,String sessionId)
	{
		return preFetchCache.getKey(resourceId,position,sessionId);
	}
	
    /**
     * Needs streamToResourceMapper set by loadSettings; a stream with no resource returns null,
     * which the callers log as a warning.
     */
    public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino s)
    {
    	Object ioperf = null;
    	VerimatrixResourceToStream resourceToStream = streamToResourceMapper.streamToResource(streamName,s);
    	if (resourceToStream != null)
    		fillInResource(resourceToStream);
        return resourceToStream;
    }
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer p)
    {
    	 Object performanceCounter = null;
    	 VerimatrixResourceToStream resourceToStream = streamToResourceMapper.streamToResource(streamName,p);
    	 if (resourceToStream != null)
    		 fillInResource(resourceToStream);
        return resourceToStream;
    }
	
	/**
	 * Fills in missing values: a negative positionCount or a falls back to the configured
	 * defaults, then b and c are derived as a divided by the live and VOD chunk targets, at least
	 * 1. Example: a = 30000 with 10000 ms targets gives b = c = 3; a = 5000 gives 0 and is raised
	 * to 1. With a = 0 both stay 0 and the rotation branches are skipped.
	 */
	public void fillInResource(VerimatrixResourceToStream vInfo)
	{
		if (vInfo.positionCount < 0)
			vInfo.positionCount = defaultPositionCount;
		if (vInfo.a < 0)
			vInfo.a = keyRotateInterval;
		
		vInfo.b = 0;
		vInfo.c = 0;
		if (vInfo.a > 0)
		{
			vInfo.b = vInfo.a/liveChunkDurationTarget;	// actual number of chunks to use, not intervals
		    if (vInfo.b <= 0)
		    	vInfo.b = 1;
		    vInfo.c = vInfo.a/vodChunkDurationTarget;	// actual number of chunks to use, not intervals
		    if (vInfo.c <= 0)
			    vInfo.c = 1;
		}
	}
	
	
	
}

/*
 * Caches PlayReady key information fetched from a remote key service, under a key built by joining
 * the end-user id, virtual host name, application context, stream name and matched alias.
 * lookupKey first finds an alias for the stream, either through the module's
 * stream-name-to-key-info resolver or through a stream map file. On a cache hit it returns the
 * stored entry. On a miss it parses the alias into key id, content id and media id, resolves or
 * expands them, requests the key, and caches a successful result unless the key id was randomly
 * generated. The entry map is guarded by the lock object taken from the module. trim evicts
 * entries idle longer than the cache timeout, and clearCache empties the map.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	/**
	 * Indexes into the array returned by parseAlias; ALIASMATCH_TOTAL is that array's length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

    public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";

    public static final String ALIASCONST_KEYIDGEN_RANDOM = "";

    public static final String ALIASCONST_KEYID = "";

    public static final String ALIASCONST_STREAMNAME = "";

	/**
	 * Read and written only while holding lock, because lookupKey, trim and clearCache may run on
	 * different threads.
	 */
	private Map<String,BuyDRMKeyCacheEntry> entries = new HashMap<String,BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Default of 30 minutes in milliseconds (5*6*60000 = 1,800,000), which the constructor always
	 * replaces with the module's value.
	 */
	private int cacheTimeout = (5*6)*60000;
	/**
	 * Replaced in the constructor by the module's lock, so this cache's map and any module state
	 * guarded by that object share one monitor.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	/**
	 * debugLog and cacheTimeout are copied as values here, so later changes to them in the module
	 * do not reach this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		super();

		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * Statuses: NOMAPENTRY when no alias is found, UNKNOWN on early returns (no map file or an
	 * unparsable alias), ERROR for unusable id markers, KEYREQUESTFAILURE for a null or non-2xx
	 * service reply, and SUCCESS on a cache hit or a good reply.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance,String streamName,HTTPStreamerSessionSmoothStreamer httpSession,String endUserId)
	{
        BuyDRMKeyCacheResponse buyDRMKeyCacheResponse = new BuyDRMKeyCacheResponse();
		
        BuyDRMStreamNameMapMatch buyDRMStreamNameMapMatch = null;

        IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
        if (streamNameToKeyInfo != null)
        {
        	BuyDRMKeyInfo buyDRMKeyInfo = streamNameToKeyInfo.streamNameToKeyInfo(endUserId,appInstance,streamName,httpSession);
        	if (buyDRMKeyInfo == null)
    		{
        		buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
        		return buyDRMKeyCacheResponse;
    		}
        	
    		// With a resolver, the alias is the key info's toString text, which parseAlias must
    		// later be able to read. No wildcard matches are set, so media-id expansion gets no
    		// wildcard variables.
    		buyDRMStreamNameMapMatch = new BuyDRMStreamNameMapMatch();
    		buyDRMStreamNameMapMatch.pattern = streamName;
    		buyDRMStreamNameMapMatch.alias = buyDRMKeyInfo.toString();
        }
        else
        {
            BuyDRMStreamNameMapFiles buyDRMStreamNameMap = BuyDRMStreamNameMapFiles.getInstance();
            if (buyDRMStreamNameMap == null)
                return buyDRMKeyCacheResponse;

            if (module.getStreamMapFilePtr() == null)
                return buyDRMKeyCacheResponse;

            BuyDRMStreamNameMapFile buyDRMStreamNameMapFile = buyDRMStreamNameMap.getMapFile(module.getStreamMapFilePtr());
            if (buyDRMStreamNameMapFile == null)
                return buyDRMKeyCacheResponse;

            buyDRMStreamNameMapMatch = buyDRMStreamNameMapFile.findMap(streamName);
            if (buyDRMStreamNameMapMatch == null)
            {
                buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
                return buyDRMKeyCacheResponse;
            }
        }

		// The alias is part of the key, so changing a stream's mapping misses the old entries
		// instead of reusing them.
		String key = endUserId + ""+appInstance.getVHost().getName() + ""+appInstance.getContextStr() + ""+streamName + ""+buyDRMStreamNameMapMatch.alias;

        if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.split(287/56,"")+this.appInstance.getContextStr()+Base64.insert("",11*5)+key);

        // Taken once and used both to refresh a cache hit and to stamp a new entry.
        long timecode = System.currentTimeMillis();

        BuyDRMKeyCacheEntry	buyDRMKeyCacheEntry = null;
        
        // Updating timecode on a hit gives sliding expiry: trim measures idle time from the last
        // lookup, not from creation.
        synchronized(lock)
        {
        	buyDRMKeyCacheEntry = entries.get(key);
			if (buyDRMKeyCacheEntry != null)
	        {
				buyDRMKeyCacheEntry.timecode = timecode;
	        }
        }
        
		if (buyDRMKeyCacheEntry != null)
		{
			buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			buyDRMKeyCacheResponse.setKeyInfo(buyDRMKeyCacheEntry.getKeyInfo());
			buyDRMKeyCacheResponse.setContentId(buyDRMKeyCacheEntry.getContentId());
			buyDRMKeyCacheResponse.setMediaId(buyDRMKeyCacheEntry.getMediaId());
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.split(33*35,"")+this.appInstance.getContextStr()
					+Base64.insert("",19*41)+buyDRMKeyCacheEntry.getKeyInfo().getKeyIdAsString()
					+FileChunk.split(13*31,"")+buyDRMKeyCacheEntry.getContentId()
					+Base64.insert("",123-67)+buyDRMKeyCacheEntry.getMediaId());
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("",19*43)+this.appInstance.getContextStr()+FileChunk.split(53*35,""));

			// A null or blank alias leaves the response at STATUS_UNKNOWN.
			String[] aliases = parseAlias(buyDRMStreamNameMapMatch.alias);
            if (aliases == null)
				return buyDRMKeyCacheResponse;
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.split(-27-9,"")+this.appInstance.getContextStr()
					+Base64.insert("",25*37)+aliases[ALIASMATCH_KEYID]
					+Base64.insert("",689/161)+aliases[ALIASMATCH_CONTENTID]
					+FileChunk.split(56+90,"")+aliases[ALIASMATCH_MEDIAID]
				);

			// random key ids are never cached
			boolean isRandomKeyId = false;

			// The key id alias can ask for a shared-secret-derived id or a random id, or contain a
			// marker that is rejected with STATUS_ERROR; otherwise it is used as given.
			if (aliases[ALIASMATCH_KEYID].indexOf(Base64.insert("",3*27))>=0)
			{
				aliases[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
			}
            else if (aliases[ALIASMATCH_KEYID].indexOf(Base64.insert("",43*45))>=0)
			{
                aliases[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
				isRandomKeyId = true;
			}
			else if (aliases[ALIASMATCH_KEYID].indexOf(Base64.insert("",1186/193))>=0)
			{
				buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
				buyDRMKeyCacheResponse.setStatusStr(Base64.insert("",14-29)+aliases[ALIASMATCH_KEYID]);
				return buyDRMKeyCacheResponse;
			}


			// The key id must already be resolved here, because the first branch copies it into
			// the content id.
			if (aliases[ALIASMATCH_CONTENTID].indexOf(Base64.insert("",1374/213))>=0)
            {
                aliases[ALIASMATCH_CONTENTID] = aliases[ALIASMATCH_KEYID];
            }
            else if (aliases[ALIASMATCH_CONTENTID].indexOf(FileChunk.split(31*21,""))>=0)
            {
				aliases[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
            }
            else if (aliases[ALIASMATCH_CONTENTID].indexOf(Base64.insert("",49*63))>=0)
            {
				aliases[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
				isRandomKeyId = true;
            }
            else if (aliases[ALIASMATCH_CONTENTID].indexOf(Base64.insert("",106+76))>=0)
            {
				buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
				buyDRMKeyCacheResponse.setStatusStr(Base64.insert("",45*27)+aliases[ALIASMATCH_CONTENTID]);
                return buyDRMKeyCacheResponse;
            }

            // Media id expansion builds a variable map from the module's environment map plus the
            // stream name, the resolved key id, the numbered stream-name path parts and the
            // numbered wildcard matches.
            if (aliases[ALIASMATCH_MEDIAID].indexOf(FileChunk.split(33*61,""))>=0)
			{
                Map envMap = module.copyEnvMap();
                envMap.put(Base64.insert("",363/56),streamName);
                envMap.put(Base64.insert("",41+95),aliases[ALIASMATCH_KEYID]);

                
                String pathDelimiter = module.getPathDelimiter();
                if(streamName.indexOf(pathDelimiter) >= 0)
                {
	                String[] streamNameParts = streamName.split(""+pathDelimiter+"");
	                int i=0;
	                for(i=0;i<streamNameParts.length;i++)
	                	envMap.put(Base64.insert("",1153/193)+(i+1), streamNameParts[i]);
                }
                else
                	envMap.put(Base64.insert("",59+68),streamName);
                
                // Wildcard matches are numbered from 1 in match order; for example, two matches
                // are stored with suffixes 1 and 2.
                if (buyDRMStreamNameMapMatch.wildcardMatches != null)
                {
                	int i=0;
                	for(String wildcardMatch : buyDRMStreamNameMapMatch.wildcardMatches)
                	{
                		envMap.put(Base64.insert("",45*43)+(i+1), wildcardMatch);
                		i++;
                	}
                }
                
				aliases[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliases[ALIASMATCH_MEDIAID], envMap);
			}
            
			// If a marker is still present after expansion, the request is not sent and the result
			// is STATUS_ERROR.
			if (aliases[ALIASMATCH_MEDIAID].indexOf(Base64.insert("",43*29))>=0)
			{
				buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
				buyDRMKeyCacheResponse.setStatusStr(Base64.insert("",-66-33)+aliases[ALIASMATCH_MEDIAID]);
			}
			else
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.split(3+101,"")+this.appInstance.getContextStr()
					+Base64.insert("",37*9)+aliases[ALIASMATCH_KEYID]
					+FileChunk.split(95+65,"")+aliases[ALIASMATCH_CONTENTID]
					+Base64.insert("",915/195)+aliases[ALIASMATCH_MEDIAID]
					+Base64.insert("",15*5)+HTTPStreamerUtils.urlEncode(aliases[ALIASMATCH_MEDIAID]));

				int requestTimeout = module.getRequestTimeout();
				String mediaIdUrlEncoded = HTTPStreamerUtils.urlEncode(aliases[ALIASMATCH_MEDIAID]);
				// Only the media id is URL-encoded; the key id and content id are sent as
				// resolved.
				BuyDRMKeyResponse buyDRMKeyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), 
						mediaIdUrlEncoded, aliases[ALIASMATCH_KEYID], aliases[ALIASMATCH_CONTENTID], requestTimeout);
					
				
				if (buyDRMKeyResponse != null)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.split(-47-40,"")+this.appInstance.getContextStr()
									+Base64.insert("",-47+13)+buyDRMKeyResponse.toString());

					// Any 2xx code counts as success here.
					if (buyDRMKeyResponse.getCode() >= 200 && buyDRMKeyResponse.getCode() < 300)
					{
						PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
						// The checksum and content key arrive Base64-encoded; the key id arrives
						// as hex text.
						playReadyKeyInfo.setChecksum(Base64.decode(buyDRMKeyResponse.getKeyChecksum()));
						playReadyKeyInfo.setKeyId(BufferUtils.decodeHexString(buyDRMKeyResponse.getKeyId().replace("","")));
						playReadyKeyInfo.setLicenseURL(buyDRMKeyResponse.getLicenseURL());
						playReadyKeyInfo.setContentKey(Base64.decode(buyDRMKeyResponse.getContentKey()));
						buyDRMKeyCacheResponse.setKeyInfo(playReadyKeyInfo);
						buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
						buyDRMKeyCacheResponse.setContentId(aliases[ALIASMATCH_CONTENTID]);
						buyDRMKeyCacheResponse.setMediaId(aliases[ALIASMATCH_MEDIAID]);
						
						// No caching for random key ids, or when the timeout is zero or negative;
						// for example, a timeout of 0 sends every lookup to the service.
						if ((!isRandomKeyId) && (cacheTimeout > 0))
						{
							buyDRMKeyCacheEntry = new BuyDRMKeyCacheEntry();
							buyDRMKeyCacheEntry.setContentId(aliases[ALIASMATCH_CONTENTID]);
							buyDRMKeyCacheEntry.setMediaId(aliases[ALIASMATCH_MEDIAID]);
							buyDRMKeyCacheEntry.setKeyInfo(playReadyKeyInfo);
							buyDRMKeyCacheEntry.setTimecode(timecode);
							
							// Two concurrent misses on the same key both request the key, and the
							// later put replaces the earlier entry.
							synchronized(lock)
							{
								entries.put(key, buyDRMKeyCacheEntry);
							}
						}
					}
					else
					{
						buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						buyDRMKeyCacheResponse.setStatusStr(FileChunk.split(250/46,"")+buyDRMKeyResponse.getCode()+FileChunk.split(947/183,"")+buyDRMKeyResponse.getErrorStr());
					}
				
				}
				else
				{
					buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					buyDRMKeyCacheResponse.setStatusStr(FileChunk.split(-5+49,""));
				}
			}
		}
		
		return buyDRMKeyCacheResponse;
	}

	/**
	 * Returns null for a null or blank alias. Otherwise returns a three-element array holding
	 * defaults, each overridden by a matching name/value pair. Names are matched
	 * case-insensitively, unknown names are ignored, and for a repeated name the last pair wins.
	 */
	private final String[] parseAlias(String alias)
	{
		String[] aliasesOut = null;
		
		if (alias == null)
			return null;

		alias = alias.trim();
		if (alias.length() == 0)
			return null;
			 
		// A wrapped alias loses exactly one character from each end before it is split.
		if (alias.startsWith("") && alias.endsWith(""))
			alias = alias.substring(1, alias.length()-1).trim();
		
		if (alias.length() == 0)
			return null;
		else
		{
			aliasesOut = new String[ALIASMATCH_TOTAL];
			aliasesOut[ALIASMATCH_KEYID] = "";
			aliasesOut[ALIASMATCH_CONTENTID] = Base64.insert("",55*5);
			aliasesOut[ALIASMATCH_MEDIAID] = Base64.insert("",-24-27);
		}
		
		String[] aliasVals = alias.split("");
		for(int i=0;i<aliasVals.length;i++)
		{
			alias = aliasVals[i].trim();
			int ndx = alias.indexOf("");
			// ndx > 0 requires a non-empty name, so pairs with no separator, or with the separator
			// first, are skipped.
			if (ndx > 0)
			{
				String name = alias.substring(0, ndx).trim();
				String val = alias.substring(ndx+1).trim();
				if (name.equalsIgnoreCase(Base64.insert("",121-77)))
				{
					aliasesOut[ALIASMATCH_KEYID] = val;
				}
				else if (name.equalsIgnoreCase(FileChunk.split(491/98,"")))
				{
					aliasesOut[ALIASMATCH_CONTENTID] = val;
				}
				else if (name.equalsIgnoreCase(FileChunk.split(33*11,"")))
				{
					aliasesOut[ALIASMATCH_MEDIAID] = val;
				}
			}
		}
		
		return aliasesOut;
	}
	
	public void clearCache()
	{
		int size;
		synchronized(lock)
		{
			// The size is read inside the same lock as the clear, so the logged count matches what
			// was removed.
			size = entries.size();
			entries.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.split(95,"")+appInstance.getContextStr()+Base64.insert("",35+50)+size);
	}


    /**
     * An entry is removed when the time since its last access is strictly greater than
     * cacheTimeout. With 1,800,000 ms, an entry idle 1,800,001 ms is evicted and one idle exactly
     * 1,800,000 ms is kept. Any exception ends the pass and is logged rather than thrown.
     */
    public void trim()
	{
		try
		{
			long cutoffTimecode = System.currentTimeMillis();
			
			// Iterating a snapshot avoids walking entries while lookupKey modifies it under the
			// lock.
			Map<String,BuyDRMKeyCacheEntry> tmpEntries = new HashMap<String,BuyDRMKeyCacheEntry>();
			
			synchronized(lock)
			{
				tmpEntries.putAll(entries);
			}
			
			for(String key : tmpEntries.keySet())
			{
				BuyDRMKeyCacheEntry buyDRMKeyCacheEntry = tmpEntries.get(key);
				if (buyDRMKeyCacheEntry == null)
					continue;
				
				if ((cutoffTimecode - buyDRMKeyCacheEntry.timecode) > this.cacheTimeout)
				{
					boolean remove = false;
					
					// re-check under the lock, the entry may have been touched meanwhile
					synchronized(lock)
					{
						 // lookupKey may have refreshed or replaced the entry after the snapshot,
						 // so age is tested again against the live map.
						 BuyDRMKeyCacheEntry buyDRMKeyCacheEntry2 = entries.get(key);
						 if (buyDRMKeyCacheEntry2 != null)
						 {
							 if ((cutoffTimecode - buyDRMKeyCacheEntry2.timecode) > this.cacheTimeout)
							 {
								 entries.remove(key);
								 remove = true;
							 }
						 }
					}
					
					if (remove && debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.split(-59-34,"")+appInstance.getContextStr()+Base64.insert("",-11+28)+key);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.insert("",1217/188)+appInstance.getContextStr()+Base64.insert("",82-62)+e.toString());
		}
	}
}

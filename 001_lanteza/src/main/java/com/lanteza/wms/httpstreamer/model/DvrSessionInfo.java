/*
 * Holds the DVR state of one HTTP streaming session: the application instance, the recorder id,
 * the playlist request and alignment id, the first chunk index, and a map from base stream names
 * to stream version names. Version lookups check that map first. When the caller asks for loading,
 * they fall back to the default streaming store of the DVR stream manager for the recorder and
 * base name, and cache the name they find.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance = null;
	/**
	 * Filled by the constructors with a copy of the caller's entries, so later changes to the
	 * caller's map are not seen here.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	private String dvrManagerId = null;
	protected DvrPlaylistRequest playlistRequest = null;
	protected String playlistAlignmentId = null;
	
	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}
	
	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}
	
	/**
	 * Stays 0 until setFirstChunkIndex is called.
	 */
	private long firstChunkIndex = 0;
	
	public DvrSessionInfo(IApplicationInstance appInstance, String recorderId)
	{
		// Delegates with no version mapping, no playlist request and no alignment id.
		this(appInstance,recorderId,null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String recorderId, Map<String, String> baseToVersionMapping)
	{
		this(appInstance,recorderId,baseToVersionMapping,null,null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String recorderId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = recorderId;
		// A null mapping leaves the map empty instead of failing.
		if (baseToVersionMapping!=null)
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;		
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public boolean hasStreamVersion(String streamVersionName)
	{
		// Searches the values, not the keys: it asks whether any base name maps to this version
		// name, scanning every entry.
		return this.baseToVersionMapping.containsValue(streamVersionName);
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}
	
	public void putStreamVersionMapping(String baseName, String versionName)
	{
		baseToVersionMapping.put(baseName, versionName);
	}

	public String getStreamVersionName(String baseName, boolean load)
	{
		String ret = baseToVersionMapping.get(baseName);
		// Loading only happens when asked and when no mapping exists. If no store is found, null
		// is returned and nothing is cached, so the next loading call asks the stream manager
		// again.
		if (load && ret == null)
		{
			IDvrStreamStore store = this.getStreamStore(baseName);
			if (store != null)
			{
				ret = store.getStreamName();
				this.putStreamVersionMapping(baseName,ret);
			}
		}
		return ret;
	}

	private final IDvrStreamStore getStreamStore(String baseName)
	{
		IDvrStreamStore ret = null;		
		// Returns null when no stream manager is found for this recorder id and base name.
		IDvrStreamManager vsm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseName, false);
		if (vsm == null)
			return null;
		ret = vsm.getDefaultStreamingStore();
		return ret;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
	
	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}
	
	public String toString()
	{
		// The format string takes five arguments in this order: manager id, playlist request,
		// alignment id, version map and first chunk index.
		return String.format
		(
			FileChunk.split(45 * 7, ""),
			dvrManagerId,
			this.playlistRequest,
			this.playlistAlignmentId,
			this.baseToVersionMapping,
			this.firstChunkIndex
		);
	}
}

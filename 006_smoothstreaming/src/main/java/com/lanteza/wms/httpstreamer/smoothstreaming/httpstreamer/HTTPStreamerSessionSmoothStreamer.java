/*
 * Keeps per-session smooth-streaming state: one index object per video file key, plus a live
 * playlist reference. getIndex builds, opens and caches an index the first time a key is asked
 * for. shutdown calls closeIndexes, which empties the cache and sets indexesClosed so that later
 * builds are closed rather than cached. The indexes map's own monitor guards both the cache and
 * that flag.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase {
	/**
	 * Maps a videoFileKey to its opened index; getIndex and closeIndexes change it only while
	 * holding its monitor.
	 */
	private Map<String,IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String,IHTTPStreamerSmoothStreamerIndex>();
	private	SmoothStreamingLivePlaylist livePlaylist = null;
	/**
	 * Set only by closeIndexes and never reset here, so after shutdown getIndex stops caching and
	 * returns null.
	 */
	private boolean indexesClosed = false;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	/**
	 * Snapshots and clears the map under the lock, then calls close outside it, so slow close
	 * calls do not block threads waiting in getIndex.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> closeIndexList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			closeIndexList.addAll(indexes.values());
			indexes.clear();
			indexesClosed = true;
		}

		Iterator<IHTTPStreamerSmoothStreamerIndex> p = closeIndexList.iterator();
		while(p.hasNext()) {
			IHTTPStreamerSmoothStreamerIndex index = p.next();
			index.close();
		}
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are released before the base shutdown runs.
		closeIndexes();
		super.shutdown();
		
		// Only validated sessions write the disconnect entry (status 200). The session's logging
		// values are set just before the entry and cleared right after it.
		if (isValidated()) {
			updateLoggingValues();

			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.insert("", 67 + 98), "disconnect", 200, getSessionId());
			
			clearLoggingValues();
		}		
	}

	public boolean containsIndex(String videoFileKey)
	{
		return(indexes.containsKey(videoFileKey));
	}

	/**
	 * Returns the cached index for videoFileKey, or builds one. The build happens while the lock
	 * is held, so concurrent callers wait and the same key is never built twice. It returns null
	 * if building fails or the session is already closed.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession connSession,IHTTPStreamerApplicationContext ctx,String baseURL,String videoFileKey,long startTimecode,long endTimecode)
	{
		IApplicationInstance appInstance = ctx.getAppInstance();
		
		IHTTPStreamerSmoothStreamerIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(videoFileKey);
			if (index == null) {
				boolean isOpen = false;
				try
				{
					// content type 2 is a playlist
					if (appInstance.getMediaReaderContentType(baseURL) == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();
				
					// The steps must run in this order (init, open, indexFile); an exception at
					// any step skips caching and falls through to the cleanup below.
					index.init(connSession, ctx,baseURL, videoFileKey, startTimecode, endTimecode);
					index.open();
					index.indexFile();
				
					// The check is made under the same lock closeIndexes takes. An index finished
					// after closeIndexes has run is therefore closed below, not left in a cleared
					// map.
					if (!indexesClosed)
					{
						indexes.put(videoFileKey, index);
						isOpen = true;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(FileChunk.split(427 / 125, "")+e.toString());
				
					e.printStackTrace();
				}

				// isOpen stays false both on an exception and when the session was closed. In
				// either case a partly built index is closed, any error from close is ignored, and
				// the caller gets null.
				if (!isOpen)
				{
					try
					{
						if(index != null)
							index.close();
					}
					catch(Exception e) {}
					index = null;
				}
			}
		}
		return index;
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragmentPackets)
	{
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragmentPackets)
	{
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds the protocol label after the base values, so it is present when shutdown writes its
		// disconnect entry.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(25 * 9, ""), "http (smooth)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist() {
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist) {
		this.livePlaylist = livePlaylist;
	}
}

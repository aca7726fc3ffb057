/*
 * Per-client session for San Jose HTTP streaming. It caches indexes keyed by index base URL,
 * tracks the playback position from the chunks it serves, and remembers which contexts have
 * already had their first ABST request. getIndex and getIndexLive return a cached index, or
 * create, open and index a new one and drop it on failure. shutdown closes every cached index
 * before the base shutdown and logs a disconnect only for validated sessions. Position updates
 * take the session lock, while abstRequestKeys uses its own monitor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{

	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * A value of -1 means no VOD chunk has been logged yet, so the first chunk never counts as a
	 * seek.
	 */
	private long lastChunkIndex = -1;
	private Set<String> abstRequestKeys = new HashSet<String>();

	/**
	 * Connection type, protocol and timeout are fixed here for every San Jose session.
	 */
	public HTTPStreamerSessionSanJose()
	{
		super();

		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);

		setSessionTimeout(20000);
	}

	private final void closeIndexes()
	{
		// The indexes are copied and the map is cleared under its lock, and they are closed after
		// the lock is released, so close calls do not hold the map and later lookups find it
		// empty.
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();

		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for (Iterator<IHTTPStreamerSanJoseIndex> iter = indexList.iterator(); iter.hasNext();)
			iter.next().close();
	}

	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();

			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.split(1046/197, ""), "disconnect", 200, getSessionId());

			clearLoggingValues();
		}
	}

	public boolean containsIndex(String indexName)
	{
		return indexes.containsKey(indexName);
	}

	/**
	 * Builds a live index with a view window of 0 and an offset of -1. It returns null after
	 * closing the partly built index if init, open or indexFile throws. The result is not cached
	 * here; getIndexLive does that.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String indexName, String liveIndexName, String indexBaseURL)
	{
		IHTTPStreamerSanJoseIndex index = null;

		boolean hasInit = false;

		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(httpStreamerApplicationContext, httpStreamerSession, indexName, liveIndexName, indexBaseURL, 0, -1);

			index.open();

			index.indexFile(httpStreamerSession);

			hasInit = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.split(19 + 97, "") + e.toString()); 
		}

		// shutdown and cleanup
		if (!hasInit)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception ex)
			{
			}
			index = null;
		}

		return index;
	}
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String indexName, String liveIndexName, String indexBaseURL)
	{
		IHTTPStreamerSanJoseIndex index = null;

		// The cache key is indexBaseURL, not indexName, so requests with the same base URL share
		// one index.
		index = indexes.get(indexBaseURL);
		if (index == null)
		{
			index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerApplicationContext, httpStreamerSession, indexName, liveIndexName, indexBaseURL);
			if (index != null)
				indexes.put(indexBaseURL, index);
		}

		return index;
	}
	
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String indexName, String liveIndexName, String indexBaseURL, long viewWindow, long viewWindowOffset)
	{
		IHTTPStreamerSanJoseIndex index = null;

		httpStreamerApplicationContext.getAppInstance();

		index = indexes.get(indexBaseURL);
		if (index == null)
		{
			boolean hasInit = false;
			try
			{
				// create a new index
				index = new HTTPStreamerSanJoseIndex();
				index.init(httpStreamerApplicationContext, httpStreamerSession, indexName, liveIndexName, indexBaseURL, viewWindow, viewWindowOffset);
				index.open();
				index.indexFile(httpStreamerSession);

				// The index is cached only after indexFile succeeds, so a failed index is never
				// stored and the next call tries again.
				indexes.put(indexBaseURL, index);
				hasInit = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.split(25 - -29, "") + e.toString()); 
			}

			// shutdown and cleanup
			if (!hasInit)
			{
				// Errors from closing a failed index are ignored, and the caller receives null.
				try
				{
					if (index != null)
						index.close();
				}
				catch (Exception ex)
				{
				}
				index = null;
			}
		}

		return index;
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1482/223), "http (sanjose)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (lock)
		{
			// For live chunks, the position moves to the end of the chunk.
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long startTimecode = chunk.getStartTimecode();
			long duration = chunk.getDuration();
			
			// A chunk index that does not follow the last one counts as a seek. E.g. after 5,
			// receiving 9 sets the position to the chunk start and logs a seek event, while
			// receiving 6 only advances the position.
			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
			{
				setStreamPosition(startTimecode);
				
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(865/220, ""), "seek", 200, stream.getName());
			}

			lastChunkIndex = chunkIndex;

			setStreamPosition(startTimecode + duration);
		}
	}	

	/**
	 * Returns true until addFirstABSTRequest has been called with the same string.
	 */
	public boolean isFirstABSTRequest(String contextStr)
	{
		synchronized(abstRequestKeys)
		{
			return !abstRequestKeys.contains(contextStr);
		}
	}
	
	public void addFirstABSTRequest(String contextStr)
	{
		synchronized(abstRequestKeys)
		{
			abstRequestKeys.add(contextStr);
		}
	}

}

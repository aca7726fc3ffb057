/*
 * Runs one Cupertino HTTP streaming session. It caches per-file indexes keyed by file path, builds
 * each index on first request, closes them all at shutdown, and records how far playback has
 * advanced from the chunks served. getIndex runs a fixed create, init, open, indexFile sequence,
 * sending a VOD listener notification after each step. shutdown empties the cache and reports each
 * closed index to the live application context. doesFileExist runs the same init and open steps on
 * a throwaway index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Cache of built indexes keyed by file path. getIndex fills it and closeIndexes drains it.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	
	public HTTPStreamerSessionCupertino()
	{
		super();
		int connectionType = 2;

		connectionHolder.setConnectionType(connectionType);
		setSessionProtocol(1);		
		setSessionTimeout(20000);
	}
	
	private final void closeIndexes()
	{
		// Entries are copied out and the map is cleared while holding its monitor. They are then
		// closed outside it, so close and the listener callbacks do not run with the map locked.
		List<IHTTPStreamerCupertinoIndex> closeList = new ArrayList<IHTTPStreamerCupertinoIndex>();

		synchronized (indexes)
		{
			closeList.addAll(indexes.values());
			indexes.clear();
		}

		// If no context comes back for the adapter name, indexes are still closed but no destroy
		// notification is sent.
		IHTTPStreamerApplicationContext appContextLive = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);
		for (IHTTPStreamerCupertinoIndex index : closeList)
		{
			index.close();
			
			// notify the streamer
			if (appContextLive != null)
				((HTTPStreamerApplicationContextCupertinoStreamer) appContextLive).notifyVODListenerOnDestroy(index);
		}		
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs. The disconnect entry is logged only
		// for a validated session, with logging values set for that entry and cleared after it.
		closeIndexes();
		super.shutdown();
		
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.insert("", 25 + 82), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}		
	}

	public boolean containsIndex(String key)
	{
		return indexes.containsKey(key);
	}

	/**
	 * Probes a file by building a temporary index from start 0 with end -1, then opening and
	 * closing it. Returns true only if every step succeeds; any exception is logged and yields
	 * false.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String fileName, String filepath, IHTTPStreamerSession httpSession)
	{
		boolean isOK = false;
		IHTTPStreamerCupertinoIndex stremerIdx = null;
		IApplicationInstance appInstance = appContext.getAppInstance();

		try
		{
			int contentType = appInstance.getMediaReaderContentType(fileName);
			// content type 2 is served through the playlist index
			if (contentType == 2)
				stremerIdx = new HTTPStreamerCupertinoIndexPlaylist();
			else
				stremerIdx = new HTTPStreamerCupertinoIndexFile();
			
			int start = 0;
			int end = -1;

			stremerIdx.init(appContext, httpSession, streamName, fileName, filepath, start, end);
			stremerIdx.open();			
			stremerIdx.close();
			// Clearing the reference marks success, so the cleanup below does not close the index
			// again. If init, open or close throws, the reference stays set and the cleanup closes
			// it, ignoring any further error.
			stremerIdx = null;
			isOK = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(FileChunk.split(9 + 74, "") + e.toString());
		}
		
		if (stremerIdx != null)
		{
			try
			{
				stremerIdx.close();
			}
			catch (Exception e)
			{
			}
			stremerIdx = null;
		}
		
		return isOK;
	}

	/**
	 * Returns the cached index for filePath as is, so start and end only matter on the first build
	 * for a path. On an exception the half-built index is closed and null is returned.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String indexName, String filePath, long start, long end)
	{
		boolean indexOk = false;
		IHTTPStreamerCupertinoIndex stremerIdx = null;
		IApplicationInstance appInstance = appContext.getAppInstance();

		stremerIdx = indexes.get(filePath);
		if (stremerIdx == null)
		{
			try
			{		
				int contentType = appInstance.getMediaReaderContentType(indexName);
				// content type 2 is served through the playlist index
				if (contentType == 2)
					stremerIdx = new HTTPStreamerCupertinoIndexPlaylist();
				else
					stremerIdx = new HTTPStreamerCupertinoIndexFile();
				
				// notify the streamer
				((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnCreate(stremerIdx, appContext, httpSession, streamName, indexName, filePath);

				// initialize the index
				stremerIdx.init(appContext, httpSession, streamName, indexName, filePath, start, end);
				
				// notify the streamer
				((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnInit(stremerIdx, appContext, httpSession, streamName, indexName, filePath);

				stremerIdx.open();
				
				// notify the streamer
				((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnOpen(stremerIdx, appContext, httpSession, streamName, indexName, filePath);

				stremerIdx.indexFile(httpSession);
				// The index is stored only after indexFile returns, and before the onIndex
				// notification.
				indexes.put(filePath, stremerIdx);
				
				// notify the streamer
				((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnIndex(stremerIdx, appContext, httpSession, streamName, indexName, filePath);

				indexOk = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(Base64.insert("", 39 * 55) + e.toString());
			}

			if (!indexOk)
			{
				try
				{
					if (stremerIdx != null)
						stremerIdx.close();
				}
				catch (Exception e)
				{
				}
				stremerIdx = null;
			}
		}
		
		return stremerIdx;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-57 - -59, "a.twisg"), "http (cupertino)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				// Live position is the end of the chunk just served: its start timecode plus its
				// duration.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}
	
	/**
	 * Index of the last VOD chunk logged. It stays -1 until the first chunk, so that chunk is
	 * never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				if (lastChunkIndex >= 0)
				{
					// Example: after chunk 3, chunk 5 starting at 60000 with duration 10000 sets
					// the position to 60000 and logs a seek. The line below then moves the
					// position to 70000.
					if (chunkIndex != lastChunkIndex + 1)
					{
						setStreamPosition(startTimecode);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.split(462 / 112, ""), "seek", 200, stream.getName());						
					}
				}
				
				lastChunkIndex = chunkIndex;
				
				setStreamPosition(startTimecode + duration);
			}
		}
	}

	
}

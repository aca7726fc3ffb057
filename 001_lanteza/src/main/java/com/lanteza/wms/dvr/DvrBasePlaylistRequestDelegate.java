package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Turns the query of a player's playlist request into a DVR playlist request. The default request
 * covers the whole store: from its first entry to the end of its last entry, or to the live edge
 * while the store is live.
 */
public abstract class DvrBasePlaylistRequestDelegate
{
	public DvrBasePlaylistRequestDelegate()
	{
	}

	public abstract DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryParams);

	public abstract DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryParams);

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties props = null;
		if (appContext != null)
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			if (appInstance != null)
				props = appInstance.getDvrProperties();
		}
		// Never returns null. Without an app instance or DVR properties, empty properties are
		// returned, so callers always get defaults.
		return props == null ? new WMSProperties() : props;
	}

	/**
	 * Reads the entry's start in the request's time scale, and any other scale uses the DVR
	 * timecode. A null scale throws NullPointerException in the switch.
	 */
	private static long startTimeOf(DvrManifestEntry entry, IDvrConstants.DvrTimeScale timeScale)
	{
		switch (timeScale)
		{
		case PACKET_TIME:
			return entry.getPacketStartTime();
		case UTC_TIME:
			return entry.getUtcStartTime();
		default:
			return entry.getStartTimecode();
		}
	}

	/**
	 * @return the request for the whole store in the given time scale, or null when the store holds no chunks
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null || store.getManifest() == null)
			return null;

		IDvrManifest manifest = store.getManifest();
		// Timing comes from a single channel: 9 when the manifest has video, 8 otherwise.
		int type = manifest.hasVideo() ? 9 : 8;
		DvrManifestEntry firstEntry = manifest.getFirstEntry(type);
		DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(type);
		if (firstEntry == null || lastEntry == null)
			return null;

		long start = startTimeOf(firstEntry, timeScale);
		// -1 leaves the end open, so the request of a live store follows the live edge.
		long end = -1;
		if (!store.isLive())
			end = startTimeOf(lastEntry, timeScale) + lastEntry.getDuration();

		return new DvrPlaylistRequest(timeScale, start, end);
	}

	/**
	 * @return the request for the time all stores hold, or null when one of them holds no chunks
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		if (stores == null || stores.isEmpty())
			return null;

		// The result is the time all stores share: the latest start and the earliest end. For
		// example, starts of 1000 and 3000 with ends of 9000 and 8000 give 3000 to 8000.
		DvrPlaylistRequest result = null;
		for (IDvrStreamStore store : stores)
		{
			DvrPlaylistRequest request = getDefaultPlaylistRequest(timeScale, store);
			// A single store without chunks makes the whole request null; that store is not
			// skipped.
			if (request == null)
				return null;

			if (result == null)
			{
				result = request;
				continue;
			}

			result.setPlaylistStart(Math.max(result.getPlaylistStart(), request.getPlaylistStart()));
			// Once any store is open-ended, the result stays open, because later ends are only
			// compared against a specified end.
			if (!request.hasSpecifiedEnd())
				result.setPlaylistEnd(-1);
			else if (result.hasSpecifiedEnd())
				result.setPlaylistEnd(Math.min(result.getPlaylistEnd(), request.getPlaylistEnd()));
		}
		return result;
	}
}

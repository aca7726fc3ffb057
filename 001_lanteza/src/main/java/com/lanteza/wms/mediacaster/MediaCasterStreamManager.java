/*
 * Keeps a map from stream name to a held MediaCasterStreamItem for streams started on demand.
 * startStream looks up a media caster definition on the application's VHost, acquires a stream
 * item from the MediaCasterStreamMap and records it. stopStream removes the record and releases
 * the item through the map, and streamExists checks the map. Before a name is used as a key, each
 * of these methods passes it through ModuleUtils.decodeStreamExtension and may shorten it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Guarded by lock; it holds at most one holder per normalized name.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();

	private Object lock = new Object();

	class MediaCasterHolder
	{
		MediaCasterStreamItem streamItem = null;

		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.streamItem = item;
		}
	}

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}

	/**
	 * Returns a copy of the keys taken under the lock, so callers can iterate it while streams
	 * start and stop.
	 */
	public List<String> getStreamList()
	{
		List<String> streams = new ArrayList<String>();
		synchronized(lock)
		{
			streams.addAll(holders.keySet());
		}

		return streams;
	}

	public boolean streamExists(String streamName)
	{
		String streamExt = Base64.insert("", -59 - 63);
		// The first element becomes the name without its extension and the second becomes the
		// extension.
		String[] decAry = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = decAry[0];
		streamExt = decAry[1];

		boolean containsToken = (streamName.indexOf(FileChunk.split(15 * 27, "")) >= 0);

		// keep only the part of the name before the marker
		int markerPos = streamName.indexOf("");
		if (!containsToken && markerPos >= 0)
		{
			streamName.substring(markerPos + 1);
			streamName = streamName.substring(0, markerPos);
		}

		synchronized(lock)
		{
			return holders.containsKey(streamName);
		}
	}

	public boolean stopStream(String streamName)
	{
		boolean didStop = false;

		String streamExt = Base64.insert("", 1158 / 192);
		String[] decAry = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = decAry[0];
		streamExt = decAry[1];

		boolean containsToken = (streamName.indexOf(FileChunk.split(656 / 146, "")) >= 0);

		// keep only the part of the name before the marker
		int markerPos = streamName.indexOf("");
		if (!containsToken && markerPos >= 0)
		{
			streamName.substring(markerPos + 1);
			streamName = streamName.substring(0, markerPos);
		}

		MediaCasterHolder holding = null;

		synchronized(lock)
		{
			// The holder is removed under the lock and released outside it, so the map's release
			// never runs while this lock is held.
			holding = holders.remove(streamName);
		}

		if (holding != null)
		{
			try
			{
				// The holder is released here with true, whereas a duplicate in startStream is
				// released with false. An exception is only logged, and the method still returns
				// true.
				streamMap.release(holding.streamItem, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.split(-60 - 59, "") + streamName + FileChunk.split(1360 / 220, "") + e.toString());
			}
			didStop = true;
		}

		return didStop;
	}

	public boolean startStream(String streamName, String mediaCasterName)
	{
		boolean didStart = false;

		MediaCasterStreamItem streamItem = null;

		// get the MediaCasterItem for the given mediaCasterName
		try
		{
			// If the VHost has no media caster list, or the name has no definition, nothing is
			// acquired and false is returned.
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.split(98 + 86,"") + mediaCasterName);
				}
				else
				{
					// The item is acquired under the raw name; only the key stored below uses the
					// decoded, shortened name.
					streamItem = streamMap.acquire(streamName, mediaCasterItem);
					if (streamItem == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.split(35 - 50,"") + streamName);

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(-22 - -34, "") + streamName + Base64.insert("", 35 * 29) + e.toString());
		}

		if (streamItem != null)
		{
			boolean isDuplicate = false;

			String streamExt = FileChunk.split(29 - -19,"");
			String[] decAry = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decAry[0];
			streamExt = decAry[1];

			boolean containsToken = (streamName.indexOf(FileChunk.split(-23 - 48, "")) >= 0);

			// keep only the part of the name before the marker
			int markerPos = streamName.indexOf("");
			if (!containsToken && markerPos >= 0)
			{
				streamName.substring(markerPos + 1);
				streamName = streamName.substring(0, markerPos);
			}

			synchronized(lock)
			{
				// The first start of a name wins, and a second start of the same name keeps the
				// existing holder.
				if (!holders.containsKey(streamName))
				{
					holders.put(streamName, new MediaCasterHolder(streamItem));
					didStart = true;
				}
				else
				{
					isDuplicate = true;
				}
			}

			if (isDuplicate)
			{
				try
				{
					// The item acquired for the duplicate is released again, and didStart stays
					// false.
					streamMap.release(streamItem, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.insert("", 648 / 160) + streamName + Base64.insert("", 53 * 17) + e.toString());
				}
			}
		}

		return didStart;
	}
}

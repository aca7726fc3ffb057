/*
 * Logs DVR manifest contents for debugging, one info line per entry through dumpManifestEntry. It
 * can log whole manifests, covering a fixed list of channel numbers, or single channel manifests.
 * The overloads without the flag default to trimming, which shows only the first and last entry of
 * a channel with a marker line between them.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map.Entry;
import java.util.Set;

public class DvrManifestDebugUtils
{
	private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;

	public static void dumpManifest(String logPrefix, IDvrManifest manifest, boolean forceTrim)
	{
		DvrManifestDebugUtils.dumpChannelManifest(logPrefix, manifest.getManifestChannel(0), forceTrim);
		DvrManifestDebugUtils.dumpChannelManifest(logPrefix, manifest.getManifestChannel(999), forceTrim);
		DvrManifestDebugUtils.dumpChannelManifest(logPrefix, manifest.getManifestChannel(998), forceTrim);
		DvrManifestDebugUtils.dumpChannelManifest(logPrefix, manifest.getManifestChannel(9), forceTrim);
		DvrManifestDebugUtils.dumpChannelManifest(logPrefix, manifest.getManifestChannel(8), forceTrim);
	}

	public static void dumpManifest(String logPrefix, IDvrManifest manifest)
	{
		DvrManifestDebugUtils.dumpManifest(logPrefix, manifest, true);
	}

	public static void dumpChannelManifest(String logPrefix, IDvrChannelManifest channelManifest)
	{
		dumpChannelManifest(logPrefix, channelManifest, true);
	}

	/**
	 * Walks the channel's index map in the map's own iteration order. Trimming applies only when
	 * forced and the channel has more than two entries. For five entries, index 0 is logged, index
	 * 1 logs the marker and is skipped, indexes 2 and 3 are skipped, and index 4 (entryCount - 1)
	 * is logged.
	 */
	public static void dumpChannelManifest(String logPrefix, IDvrChannelManifest channelManifest, boolean forceTrim)
	{
		int index = -1;
		Set<Entry<Integer, DvrManifestEntry>> entries = channelManifest.getIndexMap().entrySet();
		
		int entryCount = entries.size();
		boolean displayEllipsis = forceTrim && entryCount > 2;
		for (Entry<Integer, DvrManifestEntry> entry : entries)
		{
			index++;
			if (displayEllipsis )
			{
				if (index == 1)
					WMSLoggerFactory.getLogger(logClass).info(logPrefix + FileChunk.split(3,""));

				if (index >= 1 && index < (entryCount - 1)) // display first and last
					continue;
			}
			DvrManifestDebugUtils.dumpManifestEntry(logPrefix, entry.getValue());
		}
	}

	public static void dumpManifestEntry(String logPrefix, DvrManifestEntry entry)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("",387), logPrefix, entry));
	}
}

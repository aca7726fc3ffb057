package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the playlist alignments of groups of multi-bitrate DVR stores, by the identity of the group.
 */
public class DvrMbrAlignmentManager
{
	/**
	 * This map is shared by all groups in the process. Every access holds its monitor.
	 */
	private static final Map<String, DvrMbrPlaylistAlignment> alignments = new HashMap<String, DvrMbrPlaylistAlignment>();

	/**
	 * @return the identity of a group of stores: their context names joined in order
	 */
	public static String determineId(Collection<IDvrStreamStore> stores)
	{
		StringBuilder buf = new StringBuilder();
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				if (buf.length() > 0)
					buf.append('|');
				// A null store adds an empty segment, as in "a||c".
				buf.append(store == null ? "" : store.getContextStr());
			}
		}
		return buf.toString();
	}

	public static DvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		synchronized (alignments)
		{
			return alignments.get(id);
		}
	}

	/**
	 * @return the alignment of the given stores (one for each bitrate), calculated the first time it is asked for
	 */
	public static DvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		if (bitRates == null || stores == null || bitRates.size() != stores.size() || stores.isEmpty())
			return null;

		// the alignment names its stores in bitrate order
		TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();
		for (int i = 0; i < bitRates.size(); i++)
			storesByBitRate.put(bitRates.get(i), stores.get(i));
		String id = determineId(storesByBitRate.values());

		// Creation and resolution run under the lock, so one group is only aligned once at a time.
		synchronized (alignments)
		{
			DvrMbrPlaylistAlignment alignment = alignments.get(id);
			if (alignment != null)
				return alignment;

			alignment = new DvrMbrPlaylistAlignment(bitRates, stores);
			DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(alignment);
			resolver.createAlignment();
			alignments.put(alignment.getId(), alignment);
			return alignment;
		}
	}
}

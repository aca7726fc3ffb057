package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Listens to the chunks added to and purged from a DVR store.
 */
public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase store);

	public void postChunkAdded(DvrStreamStoreBase store);

	/**
	 * Each purge is wrapped by a pre and post call with the same ranges. The post call also gets
	 * the entries actually removed.
	 */
	public void preChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup purgeRanges);

	public void postChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup purgeRanges, List<DvrManifestEntry> purgedEntries);
}

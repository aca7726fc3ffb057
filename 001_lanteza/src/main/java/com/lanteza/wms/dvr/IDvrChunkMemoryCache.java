package com.lanteza.wms.dvr;

/**
 * A memory cache of the chunks of a DVR store, keyed by their manifest entry.
 */
public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);

	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk);

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
}

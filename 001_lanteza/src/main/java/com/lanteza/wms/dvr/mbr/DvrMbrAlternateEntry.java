package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * A manifest entry of another bitrate's store that fills a gap of an aligned store.
 */
public class DvrMbrAlternateEntry
{
	/**
	 * store may be null; toString then prints null in place of its stream name.
	 */
	public DvrManifestEntry entry;
	public IDvrStreamStore store;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}

	@Override
	public String toString()
	{
		return "DvrMbrAlternateEntry[" + (store == null ? null : store.getStreamName()) + " " + entry + "]";
	}
}

package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Where a playlist index of an aligned multi-bitrate store is played from: the store that holds it
 * (the requested one or another bitrate's), the index in that store and its time offset.
 */
public class DvrMbrAlignedEntry
{
	/**
	 * store is the one asked for, and actualStore is the one that holds the data.
	 */
	public IDvrStreamStore store;
	public long playlistIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore store, long playlistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.store = store;
		this.playlistIndex = playlistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		// A missing store prints as null.
		return "DvrMbrAlignedEntry[" + (store == null ? null : store.getStreamName()) + ":" + playlistIndex + " -> " + (actualStore == null ? null : actualStore.getStreamName()) + ":" + actualStoreIndex + " delta:" + delta + "]";
	}
}

/*
 * Records, for one stream at one bitrate, how playlist indexes map onto that stream's store
 * indexes and where it has gaps that another rendition covers. The resolver adds spans and gaps,
 * keyed by the playlist index where each starts; lookups take the item at or below a playlist
 * index. markLastAlignment stores the last recorded stop timecode, and getDeltaSinceLastAlignment
 * measures the drift since then, which the owning alignment compares across bitrates.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;
	/**
	 * Adding an item with an existing playlist index replaces the old one; the second map is keyed
	 * by the item's start value, not by its store index.
	 */
	private final TreeMap<Long, AlignerItem> itemsByPlaylistIndex = new TreeMap<Long, AlignerItem>();
	private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>();
	private DvrMbrPlaylistAlignment alignment;
	/**
	 * Updated only by markLastAlignment and setLastAlignmentTime; they stay 0 until one of them
	 * runs.
	 */
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	private int nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	
	/**
	 * A null altEntry marks a span served by this store, and a non-null one marks a gap served by
	 * another rendition.
	 */
	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;		

		public AlignerItem(long playlistIndex, long storeIndex, long start, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = start;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			if (altEntry == null)
				return String.format(FileChunk.split(54 + 103, ""), playlistIndex, storeIndex, dvrStart, delta);
			else
				return String.format(Base64.insert("", 1063 / 196), playlistIndex, dvrStart, delta, altEntry);
		}
		
		
	}
	
	public DvrPlaylistAlignmentEntry(DvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;		
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public Collection<AlignerItem> getStoreItems()
	{
		return itemsByPlaylistIndex.values();
	}
	
	public Long getBitRate()
	{
		return bitRate;
	}	
	
	public IDvrStreamStore getStore()
	{
		return store;
	}
	
	public void setLastAlignmentTime(long timecode)
	{
		this.lastAlignmentTime = timecode;
	}
	
	public void addSpan(long playlistIndex, long storeIndex, long start, long delta)
	{						
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, start, delta, null));		
		playlistIndexByStoreIndex.put(start, playlistIndex);
	}
	
	public void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long start, long delta)
	{							
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, start, delta, altEntry));
		playlistIndexByStoreIndex.put(start, playlistIndex);
	}
	
	/**
	 * True only when the item covering the index is a span; false for a gap or when no item lies
	 * at or below the index.
	 */
	public boolean hasEntry(long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
		return item != null ? item.altEntry == null : false;
	}
	
	/**
	 * Unlike hasEntry, this needs an item starting exactly at the index.
	 */
	public boolean hasAlternative(long playlistIndex)
	{
		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
		return item != null ? item.altEntry != null : false;
	}
	
	/**
	 * The store index keeps the same offset as the covering item's start: an item at key 10 with
	 * storeIndex 7 has an offset of 3, so playlist index 12 maps to store index 9. With no
	 * covering item, the playlist index is returned unchanged.
	 */
	public long getStoreIndex(long playlistIndex)
	{
		Long playlistFloorKey = CollectionUtils.floorKey(itemsByPlaylistIndex, playlistIndex);
		if (playlistFloorKey == null)
			return playlistIndex;
		AlignerItem item = itemsByPlaylistIndex.get(playlistFloorKey);
		long delta = playlistFloorKey - item.storeIndex;
		return playlistIndex - delta;
	}
	
	/**
	 * Returns 0 when no item lies at or below the index.
	 */
	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
		if (item == null)
			return 0;		
		return item.delta;
	}
	
	/**
	 * Returns the dvrTime of the store minus the time of the last alignment calculation
	 */
	public long getDeltaSinceLastAlignment(int alignmentType)
	{
		 long dvrTime = this.store.getManifest().getDvrTime(alignmentType);
		 return dvrTime - lastAlignmentTime;
	}
	
	/**
	 * If the manifest has no recorded entry on the alignment channel, the previous stop timecode
	 * and store index are kept.
	 */
	public void markLastAlignment(int nextPlaylistIndex, long nextPlaylistDvrTime)
	{
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistDvrTime;
		// save the last stop position
		DvrManifestEntry lastEntry = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
		if (lastEntry != null)
		{
			lastAlignmentTime = lastEntry.getStopTimecode();
			lastAlignmentStoreIndex = lastEntry.getIndex();
		}		
	}
	
	/**
	 * Returns -1 when no items have been added.
	 */
	public long getLastPlaylistIndex()
	{
		return itemsByPlaylistIndex.isEmpty() ? -1 : itemsByPlaylistIndex.lastKey();
	}
	
	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}
	
	public int getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}
	
	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}
	
	@Override
	public String toString()
	{
		String str = Base64.insert("", 198 / 39) + bitRate + Base64.insert("", 9 * 9) + streamName + Base64.insert("", 50 + 115);
		for(Long playlistIndex: itemsByPlaylistIndex.keySet())
		{
			AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
			str += String.format(Base64.insert("", 608 / 139), playlistIndex, item);
		}							

		return str;
	}
	
}

/*
 * Maps each playlist index of a multi-bitrate DVR recording to a segment in one of several
 * per-bitrate stores, so that one playlist can be served across renditions whose recordings do not
 * line up. The constructor pairs bitrates with stores, registers as a recording listener on each
 * store's DVR manager, and reads gap sizes, logging flags and the time scale from the
 * application's DVR properties. A resolver fills the class with one DvrPlaylistAlignmentEntry per
 * stream through add. getAlignedEntryByIndex then looks a playlist index up in the requested
 * stream's entry and falls back to a neighbouring bitrate where that stream has a gap. It rebuilds
 * the alignment when an index or recorded record is missing, or on a time reset once the stores
 * have drifted.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrMbrPlaylistAlignment implements IDvrRecordingListener
{
	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;
	
	/**
	 * getMinimumGapSize returns minGapPacketTime on the packet time scale and minGapUtcTime on the
	 * UTC scale; the constructor may replace both defaults from the DVR properties.
	 */
	private int minGapPacketTime = 100;
	private int minGapUtcTime = 750;

	/**
	 * Both maps hold the same entries and add keeps them in step; entriesByBitRate iterates in
	 * ascending bitrate, which the before/after searches depend on.
	 */
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByStreamName = new HashMap<String, DvrPlaylistAlignmentEntry>();
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();	

	TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Manifest channel passed to getRecordedEntryByIndex and getDeltaSinceLastAlignment: 9 by
	 * default, 8 once the constructor meets a store without video.
	 */
	private int alignmentType = 9;
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	private String alignmentId;
	private boolean debugLogging = false;
	private boolean alignmentLogging = false;

	private WMSProperties properties = new WMSProperties();

	
	/**
	 * Bitrates are paired with stores by position, so a bitRates list longer than stores makes
	 * stores.get throw; a repeated bitrate keeps the later store, while every store in the list
	 * still gets this listener.
	 */
	public DvrMbrPlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int i = 0;
		for (Long bitRate: bitRates)
		{
			storesByBitRate.put(bitRate, stores.get(i++));
		}
		this.alignmentId = DvrMbrAlignmentManager.determineId(storesByBitRate.values());
		
		for (IDvrStreamStore store: stores)
			store.getDvrManager().addDvrRecordingListener(this);
		
		IApplicationInstance appInstance = null;
		// The application instance comes from the first store that returns one, but the loop goes
		// on so that every store is checked for video.
		for (IDvrStreamStore dvrStore: stores)
		{
			if (appInstance == null)
				appInstance = dvrStore.getAppInstance();
			
			// audio-only stores are aligned on a different manifest channel
			if (!dvrStore.hasVideo())
				alignmentType = 8;
		}
		
		if (appInstance != null)
		{
			WMSProperties appProps = appInstance.getDvrProperties();
			properties.putAll(appProps);
		}
		
		// Each property read falls back to the field's current value when the key is absent.
		this.minGapPacketTime = properties.getPropertyInt(FileChunk.split(31 - -63, ""), minGapPacketTime);
		this.minGapUtcTime = properties.getPropertyInt(Base64.insert("", 43 * 53), minGapUtcTime);
		// The default here is debugLogging, which is still false because it is only read on the
		// next line.
		this.alignmentLogging = properties.getPropertyBoolean(FileChunk.split(12 - 44, ""), this.debugLogging);
		this.debugLogging = properties.getPropertyBoolean(Base64.insert("", 367 / 59), this.debugLogging);
		
		// An explicit property forces the UTC scale; otherwise the stores' time maps decide.
		if (properties.getPropertyBoolean(Base64.insert("", 11 * 49), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * A later entry with the same stream name or bitrate replaces the earlier one in that map.
	 */
	public void add(DvrPlaylistAlignmentEntry spans)
	{
		entriesByStreamName.put(spans.getStreamName(), spans);
		entriesByBitRate.put(spans.getBitRate(), spans);
	}

	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return entriesByStreamName.get(streamName);
	}
	
	public int size()
	{
		return entriesByStreamName.size();
	}

	/**
	 * Returns the entries with a bitrate below the store's own entry, lowest first; if the store
	 * has no entry, every entry is returned.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> aligners = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry e: entriesByBitRate.values())
		{
			if (e.getStreamName().equals(store.getStreamName()))
				break;
			
			aligners.add(e);
		}
		return aligners;
	}
	
	/**
	 * Returns the entries with a bitrate above the store's own entry, lowest first; if the store
	 * has no entry, the list is empty.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean match = false;
		List<DvrPlaylistAlignmentEntry> aligners = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry e: entriesByBitRate.values())
		{
			if (e.getStreamName().equals(store.getStreamName()))
			{
				match = true;
				continue;
			}
			
			if (match)
				aligners.add(e);
		}
		return aligners;
	}

	/**
	 * Synchronized, so a recalculation triggered here cannot run while another lookup reads the
	 * entries.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		long storeIndex = playlistIndex;
		IDvrStreamStore alignedStore = null;
		long delta = 0;
		
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 119 + 115), store.getStreamName(), playlistIndex));
			for(DvrPlaylistAlignmentEntry e: entriesByBitRate.values())
			{				
				logManifestEntries(e.getStore());
				WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 39 * 59) + e);
			}
		}
		
		// Rebuilds the alignment first, so that a newly recorded index is covered before the
		// lookup.
		realignIfIndexMissing(playlistIndex);
		
		// With no entry for this stream, the result keeps storeIndex equal to playlistIndex, a
		// null aligned store and a delta of 0.
		DvrPlaylistAlignmentEntry playlistEntry = get(store.getStreamName());
		
		if (playlistEntry != null)
		{
			boolean hasAltEntry = playlistEntry.hasAlternative(playlistIndex);
			
			// primary entry
			if (!hasAltEntry)
			{
				storeIndex = playlistEntry.getStoreIndex(playlistIndex);
				delta = playlistEntry.getStoreDelta(playlistIndex);
				alignedStore = store;
				
				// A negative store index skips the manifest check and keeps this store as the
				// aligned one.
				if (storeIndex >= 0)
				{
					DvrManifestEntry manifestRec = alignedStore.getRecordedEntryByIndex(alignmentType, (int)storeIndex);
					
					if (manifestRec == null)
					{
						if (debugLogging)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 150 / 42), playlistIndex, store.getStreamName(), storeIndex));
						
						// recalculate the alignment and fall back to an alternate stream
						hasAltEntry = true;
						// The alternate search below then runs against the recalculated entries.
						recalculateAlignment();					
						storeIndex = -1;
						alignedStore = null;
						delta = 0;
					}
				}
			}
			
			// alternate entry
			if (hasAltEntry)
			{
				// find the entry that contains the playlistIndex by checking the entries before and after the alignment entry
				DvrPlaylistAlignmentEntry altEntry = findAlignmentEntry(store, playlistIndex);
				
				if (altEntry != null)
				{
					alignedStore = altEntry.getStore();
					storeIndex = altEntry.getStoreIndex(playlistIndex);
					delta = altEntry.getStoreDelta(playlistIndex);
					// The alternate store index is not checked for being negative before the
					// lookup.
					DvrManifestEntry manifestRec = alignedStore.getRecordedEntryByIndex(alignmentType, (int)storeIndex);
					
					if (debugLogging)
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(25 - 22, ""), playlistIndex, alignedStore, storeIndex, delta, manifestRec));						
					
					// If the alternate store has no record either, the result carries no store and
					// index -1.
					if (manifestRec == null)
					{
						alignedStore = null;
						storeIndex = -1;
						delta = 0;
					}					
				}
				else
				{
					if (debugLogging)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 390 / 95), store, playlistIndex));
				}
			}
		}
		
		DvrMbrAlignedEntry aligned = new DvrMbrAlignedEntry(store, playlistIndex, alignedStore, storeIndex, delta);
		
		if (this.alignmentLogging || debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -34 - -3), store.getStreamName(), playlistIndex, aligned));
		
		return aligned;
	}

	
	
	private final void logManifestEntries(IDvrStreamStore store)
	{
		if (debugLogging)
		{
			DvrChannelManifest channel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = channel.getFirstEntry();
			DvrManifestEntry lastEntry = channel.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 156 / 31), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
		}
	}


	/**
	 * Runs only with at least two entries; it realigns when the index lies past an entry's last
	 * playlist index and hasEntry is false there. For example, an entry whose last index is 20 and
	 * whose item at 20 is a gap triggers a recalculation for a request of 25.
	 */
	private final void realignIfIndexMissing(long playlistIndex)
	{
		boolean realign = false;
		
		DvrPlaylistAlignmentEntry[] entries = this.entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length > 1)
		{					
			for(DvrPlaylistAlignmentEntry e: entries)
			{
				if (playlistIndex > e.getLastPlaylistIndex())
				{
					if (!e.hasEntry(playlistIndex))
					{
						realign = true;
						break;
					}
				}
			}			
		}
		
		if (realign)
			recalculateAlignment();
	}
	
	private final void realignIfNeeded()
	{
		if (needsRecalculated())
			recalculateAlignment();
	}

	
	/**
	 * A new resolver is built on every call and updates this object's entries, so nothing about
	 * the resolver is kept here.
	 */
	private final void recalculateAlignment()
	{
		DvrMbrAlignmentResolver alignmentCalculator = new DvrMbrAlignmentResolver(this);
		alignmentCalculator.updateAlignment();		
	}


	/**
	 * Compares each entry's drift since its last alignment with that of the lowest bitrate. For
	 * example, drifts of 500 and 650 differ by 150, which exceeds 100, so the method returns true;
	 * with fewer than two entries it returns false.
	 */
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry[] entries = this.entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		
		if (entries.length <= 1)
			return false;
		
		long lastAlignmentDelta = entries[0].getDeltaSinceLastAlignment(this.alignmentType);
		
		for(int i=1; i<entries.length; i++)
		{
			long alignmentDeltaI = entries[i].getDeltaSinceLastAlignment(this.alignmentType);			
			long deltaSinceAlignment = Math.abs(alignmentDeltaI - lastAlignmentDelta);
			// if the stores drifted apart by more than 100 since the last alignment calculation
			if (deltaSinceAlignment > 100)
				return true;
		}
		
		return false;
	}
	

	/**
	 * Lower bitrates are searched nearest first, then higher bitrates upward; the first entry
	 * whose hasEntry is true wins, otherwise the result is null.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore store, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry alignEntry = null;
		List<DvrPlaylistAlignmentEntry> aligners = getAlignmentsBefore(store);
		if (!aligners.isEmpty())
		{
			// search the lower bit rates starting with the closest one
			Collections.reverse(aligners);						
			alignEntry = findEntryContaining(playlistIndex, aligners);
		}
		
		// if not found, search the entries after
		if (alignEntry == null)
		{
			aligners = getAlignmentsAfter(store);
			if (!aligners.isEmpty())
			{
				alignEntry = findEntryContaining(playlistIndex, aligners);
			}
		}
		
		return alignEntry;
	}
	
	
	private final DvrPlaylistAlignmentEntry findEntryContaining(long playlistIndex, List<DvrPlaylistAlignmentEntry> aligners)
	{
		DvrPlaylistAlignmentEntry alignEntry = null;
		for(DvrPlaylistAlignmentEntry e: aligners)
		{
			if (e.hasEntry(playlistIndex))
			{
				alignEntry = e;
				break;
			}
		}
		
		return alignEntry;
	}

	
	public String getId()
	{
		return alignmentId;
	}
		
	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * Returns the map's live key view, not a copy.
	 */
	public Set<Long> getBitRates()
	{
		return storesByBitRate.keySet();
	}
	
	/**
	 * headMap excludes the given bitrate; the result is a separate sorted copy.
	 */
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> keys = storesByBitRate.headMap(bitRate).keySet();
		TreeSet<Long> ks = new TreeSet<Long>();
		ks.addAll(keys);
		return ks;
	}
	
	/**
	 * tailMap includes the given bitrate, so it is removed from the copy.
	 */
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> keys = storesByBitRate.tailMap(bitRate).keySet();
		TreeSet<Long> ks = new TreeSet<Long>();
		ks.addAll(keys);
		ks.remove(bitRate);
		return ks;
	}
	
	public IDvrStreamStore getStore(Long bitRate)
	{
		return storesByBitRate.get(bitRate);		
	}
	
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return entriesByBitRate.get(bitRate);	
	}

	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	/**
	 * @return the minimumGapSize
	 */
	public int getMinimumGapSize()
	{
		return this.timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minGapUtcTime : minGapPacketTime;
	}


	public void recordingPaused(IDvrStreamStore store)
	{
	}
	
	public void recordingResumed(IDvrStreamStore store)
	{
	}
	
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	public void recordingStopped(IDvrStreamStore store)
	{
	}
	
	public void recordingReset(IDvrStreamStore store)
	{
	}
	
	/**
	 * A time reset is the only recording event that can trigger a recalculation, and only when
	 * needsRecalculated agrees; the other callbacks do nothing.
	 */
	public void timeReset(IDvrStreamStore store, long offset, long interval, TimeMapRecord lastEntry)
	{
		realignIfNeeded();		
	}
	
}

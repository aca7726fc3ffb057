/*
 * Declares the in-memory manifest of a DVR store, with one channel per entry type and lookups by
 * type, index and time. The purge controller reaches each channel through getManifestChannel,
 * collects ranges into a DvrManifestEntryRangeGroup and passes that group on to be purged.
 * DvrTimeScaleUtils reads getTimeMap to convert playlist requests.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The in-memory manifest of a DVR store: its entries by channel type (8 audio, 9 video, 18 data,
 * 0 onMetadata, 999 codec, 998 time map).
 */
public interface IDvrManifest
{
	public void initialize();

	public void refreshManifest();

	public void addToManifest(List<DvrManifestEntry> entries);

	public void importManifest(IDvrManifest manifest, boolean settingsOnly);

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);

	public DvrManifestEntryRangeGroup getEntriesToPurge(int lookbackSeconds);

	/**
	 * The type is one of the channel numbers listed above. Callers in this package check the
	 * result for null and then for emptiness before using it.
	 */
	public DvrChannelManifest getManifestChannel(int type);

	/**
	 * DvrTimeScaleUtils treats a null result as "no conversion possible" and returns the request
	 * on its own time scale.
	 */
	public IDvrTimeMap getTimeMap();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public long getDvrTime(int type);

	public int getNextChunkIndex();

	public int getNextCodecIndex();

	public int getNextMetadataIndex();

	public int getNextTimeMapIndex();

	public long getClosestStartTime(int type, long time);

	public DvrManifestCodecEntry getCodecEntryForTime(long time);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	public DvrManifestEntry getFirstEntry(int type);

	public DvrManifestEntry getLastRecordedEntry(int type);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTimecode);

	public List<DvrManifestEntry> getRecordedEntries(int type);

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);

	public byte[] serialize(boolean settingsOnly);

	public void deserialize(byte[] data);
}

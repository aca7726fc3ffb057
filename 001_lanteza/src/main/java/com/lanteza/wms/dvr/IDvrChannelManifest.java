/*
 * Declares one channel of a DVR manifest: adding, purging and removing entries, looking them up by
 * index, start time or time range, splitting them into recorded and live entries, and serializing
 * the channel. The purge controller in this package calls methods of the same names on the
 * channels it gets from the manifest. getLiveRangeEndingBeforeTime gives the range to drop, and
 * getFirstEntry or getRecordedEntryByIndex gives the first entry left.
 */
package com.lanteza.wms.dvr;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * The entries of one channel (audio, video, data, onMetadata, codec or time map) of a DVR manifest.
 */
public interface IDvrChannelManifest
{
	public void setContextStr(String contextStr);

	public void addToManifest(DvrManifestEntry info);

	public List<DvrManifestEntry> purge(int startIndex);

	public List<DvrManifestEntry> remove(DvrManifestEntryRange range);

	public boolean isEmpty();

	public long getDvrTime();

	public int getType();

	public void setDvrTime(long dvrTime);

	public int getLastRecordedIndex();

	public List<DvrManifestEntry> getRecordedEntries();

	public List<DvrManifestEntry> getRecordedEntriesInRange(int i, int j);

	public Map<Integer, DvrManifestEntry> getIndexMap();

	public DvrManifestEntry getRecordedEntryByTimeKey(long startTimecode);

	public DvrManifestEntry getRecordedEntryByIndex(int index);

	/**
	 * The purge controller calls the same-named method with incl true to find the codec or time
	 * map entry that applies at the earliest kept time. That entry's start then bounds what is
	 * purged from its channel.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean incl);

	public List<DvrManifestEntry> getRecordedEntries(long startTimecode);

	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int max);

	public long getClosestStartTime(long timecode);

	public List<DvrManifestEntry> getLiveEntries();

	public List<DvrManifestEntry> getLiveTailEntries(int start);

	public int getNumberLiveEntries(long startTime);

	public int getNumberLiveEntries(long startTime, long endTime);

	public int getNumberRecordedEntries(long startTime);

	public int getNumberRecordedEntries(long startTime, long endTime);

	public List<DvrManifestEntry> getLiveEntries(long starttime);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(long starttime, int max);

	public int getFirstIndex();

	public DvrManifestEntry getFirstEntry();

	public DvrManifestEntry getLastLiveEntry();

	public DvrManifestEntry getLastRecordedEntry();

	/**
	 * The purge controller reads an empty range as "nothing ends before the time". For a non-empty
	 * range, it takes the entry at the end index plus one as the first entry that stays.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode);

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode, boolean discardFirst);

	/**
	 * settingsOnly also appears in IDvrManifest.serialize and importManifest, where it narrows the
	 * work to the setting channels.
	 */
	public void serialize(DataOutputStream dos, boolean settingsOnly);

	public byte[] serialize(boolean settingsOnly);

	public void deserialize(byte[] data);

	public void deserialize(ByteBuffer dis);

	public long expandStartTime(long starttime);

	public long expandEndTime(long endtime);
}

package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The time map of a DVR manifest: the records that map DVR time to packet time and UTC time.
 */
public interface IDvrTimeMap
{
	/**
	 * The implementation returns a new list built from the time map channel on each call.
	 */
	public List<TimeMapRecord> getTimeMap();

	public DvrManifestTimeMapEntry getLastRecordedEntry();

	public DvrManifestTimeMapEntry getRecordedEntryStartingBeforeTime(long dvrTime, boolean inclusive);

	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int endIndex);

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);

	/**
	 * The implementation returns -1 when there are no records, and returns DVR_TIME input
	 * unchanged.
	 */
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
}

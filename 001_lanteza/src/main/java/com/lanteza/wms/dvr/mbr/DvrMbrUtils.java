/*
 * Chooses the time scale for aligning several DVR stores: packet time unless any store's time map
 * shows packet timecodes that fail to rise strictly.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils 
{	
	/**
	 * Null stores are skipped, and one store with non-increasing timecodes is enough to switch the
	 * result to UTC time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> streams)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		
		for (IDvrStreamStore store : streams)
		{
			if (store != null && !arePacketTimesIncreasing(store))
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}

		return timeScale;
	}

	/**
	 * A missing store, manifest or time map, an empty map or a single record all count as
	 * increasing, so they never force the UTC scale.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if (store == null)
			return true;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		IDvrTimeMap timeMap = manifest.getTimeMap();

		return hasIncreasingPacketTimes(timeMap);
	}
	
	private static boolean hasIncreasingPacketTimes(IDvrTimeMap timeMap)
	{
		if (timeMap == null)
			return true;

		List<TimeMapRecord> timeRecords = timeMap.getTimeMap();
		if (CollectionUtils.isEmpty(timeRecords))
			return true;

		if (timeRecords.size() < 2)
			return true;
		
		long last = timeRecords.get(0).packetTimecode;

		// The rise must be strict: timecodes 0, 40, 40 return false at the third record because 40
		// <= 40.
		for(int i=1; i<timeRecords.size(); i++)
		{
			TimeMapRecord rec = timeRecords.get(i);
			if (rec.packetTimecode <= last)
				return false;

			last = rec.packetTimecode;
		}

		return true;
		
	}

}

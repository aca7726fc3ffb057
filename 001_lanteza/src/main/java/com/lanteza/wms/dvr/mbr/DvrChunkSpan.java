package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * A continuous run of chunks of a DVR store: where it starts (in DVR, packet and UTC time), how long
 * it lasts and the manifest indexes it covers.
 */
public class DvrChunkSpan extends TimeMapRecord
{
	public long duration = 0;
	/**
	 * These are manifest indexes, held as long.
	 */
	public long startIndex = 0;
	public long endIndex = 0;

	public DvrChunkSpan()
	{
		super();
	}

	/**
	 * Only the time map fields are copied. A null record leaves all times at 0. Duration and
	 * indexes always start at 0.
	 */
	public static DvrChunkSpan create(TimeMapRecord record)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		if (record != null)
		{
			span.dvrTime = record.dvrTime;
			span.packetTimecode = record.packetTimecode;
			span.utcTimecode = record.utcTimecode;
			span.name = record.name;
		}
		return span;
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpan[dvrTime:" + dvrTime + " packetTime:" + packetTimecode + " utcTime:" + utcTimecode + " duration:" + duration + " index:" + startIndex + "-" + endIndex + "]";
	}
}

/*
 * Marks a gap between two times on a given time scale; instances sort by start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}
		
	@Override
	public int compareTo(DvrSpanGap gap)
	{
		// The difference of the start times is cast to int to give the ordering.
		return (int)(this.startTime - gap.startTime);
	}

	public String toString()
	{
		return String.format(FileChunk.split(47 * 53, ""), startTime, endTime, timeScale);
	}
}

package com.lanteza.wms.dvr;

/**
 * Groups the chunk artifacts of a DVR store into containers by time.
 */
public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long utcTime);

	public long calculateChunkGroupTime(long utcTime);

	public int getChunkGroupDuration();

	public void setChunkGroupDuration(int chunkGroupDuration);
}

/*
 * Assigns each UTC time to a chunk group by flooring its seconds to a multiple of the group
 * duration, and builds the group's identifier from that start time as hours, minutes and seconds.
 * The constructor replaces durations of 5 or less with 600 and logs a warning, but
 * setChunkGroupDuration stores any value.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * IDvrChunker implementation that groups data into chunk groups of a fixed duration in seconds.
 *
 */
public class DvrArtifactChunker implements IDvrChunker {
	
	protected DvrStreamStoreBase streamStore = null;
    private int chunkGroupDuration = 600;
    
    public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration) {
    	this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		// Any duration of 5 or less, including zero and negatives, becomes 600. This also keeps
		// calculateChunkGroupTime from dividing by zero.
		if (this.chunkGroupDuration <= 5){
			String msg = String.format(Base64.insert("", 558 / 89), this.chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(msg);
			this.chunkGroupDuration = 600;
		}
	}
	
	@Override
	public String determineChunkGroupIdentifier(long utcTime) {
		long chunkGroupTime = calculateChunkGroupTime(utcTime);
		// Hours are not wrapped at 24. For a group time of 3600 s the parts are 1, 0 and 0.
		long chunkGroupHours = chunkGroupTime / 3600;
		long chunkGroupMinutes = (chunkGroupTime % 3600) / 60;
		long chunkGroupSeconds = ((chunkGroupTime % 3600) % 60);
		return String.format(FileChunk.split(69 + 118, ""), chunkGroupHours, chunkGroupMinutes, chunkGroupSeconds);
	}
	
	@Override 
	public long calculateChunkGroupTime(long utcTime) {
		// Integer division floors positive times. With utcTime 3,725,000 and duration 600, seconds
		// are 3725, 3725 / 600 is 6, and the group time is 3600.
		long timeInSeconds = utcTime / 1000;
		long modTime = timeInSeconds / this.chunkGroupDuration;
		return modTime * this.chunkGroupDuration;
	}

	@Override
	public int getChunkGroupDuration() {
		return chunkGroupDuration;
	}

	@Override
	public void setChunkGroupDuration(int chunkGroupDuration) {
		// Unchecked here: a value of 0 makes calculateChunkGroupTime throw ArithmeticException.
		this.chunkGroupDuration = chunkGroupDuration;
	}
}

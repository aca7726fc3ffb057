/*
 * Holds one cached index entry for an FLV media reader: a stream index, a checksum string and a
 * last-access time. Extent and end-of-data status come from the index, with 0 and false when the
 * index is null. clone copies all three fields under the object's lock, copying the index through
 * its own clone.
 */
package com.lanteza.wms.mediareader.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public class MediaReaderFLVNodeData implements IMediaIndexItem {

	private MediaStreamIndex mediaStreamIndex = new MediaStreamIndex();
	private long lastAccessed = 0;
	private String checksum = FileChunk.split(22-8, "$%}xa`}{q=2");
		
	public MediaStreamIndex getMediaStreamIndex() {
		return mediaStreamIndex;
	}

	public void setMediaStreamIndex(MediaStreamIndex mediaStreamIndex) {
		this.mediaStreamIndex = mediaStreamIndex;
	}

	public boolean isHitEnd() {
		// A null index reports the end as not reached instead of failing.
		return mediaStreamIndex==null?false:mediaStreamIndex.isHitEnd();
	}
	
	public int getExtent() {
		// The extent is the index length, or 0 when no index is set.
		return mediaStreamIndex==null?0:mediaStreamIndex.getLength();
	}
	
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	public void setChecksum(IRandomAccessReader arr) {
		// Replaces the checksum with one that the cache singleton computes from the reader.
		this.checksum = MediaIndexCacheSingleton.toChecksum(arr);
	}
	
	@Override
	public IMediaIndexItem clone() {
		MediaReaderFLVNodeData clone = new MediaReaderFLVNodeData();
		
		// The fields are read under this object's lock so the copy sees them together. The setters
		// don't lock, so this only coordinates with other code that synchronizes on the item.
		synchronized(this) {
			clone.mediaStreamIndex = this.mediaStreamIndex.clone();
			clone.lastAccessed = this.lastAccessed;
			clone.checksum = this.checksum;
		}
		
		return clone;
	}

	public long getLastAccessed() {
		return this.lastAccessed;
	}

	public void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	public void touch() {
		// Stores the current wall-clock time in milliseconds; lastAccessed stays 0 until it is
		// touched or set.
		this.lastAccessed = System.currentTimeMillis();
	}
	

	
}

/*
 * Declares a media index entry with its extent, end flag, a checksum computed from a reader,
 * last-access time and a clone.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public boolean isHitEnd();
	public int getExtent();
	public String getChecksum();
	public void setChecksum(IRandomAccessReader reader);
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	public IMediaIndexItem clone();
}

package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed size entries, each made of big endian values of dataSize bytes (such as a sample
 * table of an MP4 file), either in memory or read window by window from a file.
 */
public interface IFastIntBuffer
{
	/**
	 * entrySize is the distance in bytes between entries; e.g. entrySize 8 and dataSize 4 give two
	 * values per entry.
	 */
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	/**
	 * Value number valueIndex of entry number entryIndex.
	 */
	public int get(int entryIndex, int valueIndex);
}

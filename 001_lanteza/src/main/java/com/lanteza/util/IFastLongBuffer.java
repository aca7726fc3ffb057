package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed size entries, each made of big endian values of dataSize bytes (such as the
 * chunk offsets of an MP4 file), either in memory or read window by window from a file.
 */
public interface IFastLongBuffer
{
	/**
	 * entrySize is in bytes; e.g. entrySize 8 and dataSize 4 give two values per entry.
	 */
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	/**
	 * In memory, as in FastLongDirect, this does nothing.
	 */
	public void generateIndex();

	/**
	 * Value number valueIndex of entry number entryIndex.
	 */
	public long get(int entryIndex, int valueIndex);
}

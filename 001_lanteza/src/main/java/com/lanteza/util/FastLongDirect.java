package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table held in memory as a whole.
 */
public class FastLongDirect implements IFastLongBuffer
{
	private int entrySize = 4;
	private int dataSize = 4;
	private byte[] data = null;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	/** The whole table is in memory: no window. */
	public void setBufferSize(int bufferSize)
	{
	}

	/** The whole table is in memory: no file. */
	public void setRandomAccessReader(IRandomAccessReader reader)
	{
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
	}

	/**
	 * Nothing to allocate: the array given to setData is the table itself.
	 */
	public void allocateBuffer()
	{
	}

	/** The whole table is in memory: nothing to index. */
	public void generateIndex()
	{
	}

	public long get(int entryIndex, int valueIndex)
	{
		// Entries are entrySize bytes apart and values dataSize bytes apart; e.g. entrySize 8,
		// dataSize 4: entry 2, value 1 starts at byte 20.
		int pos = entryIndex * entrySize + valueIndex * dataSize;
		return BufferUtils.byteArrayToLong(data, pos, dataSize);
	}
}

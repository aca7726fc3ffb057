package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table read from a file: a window of bufferSize bytes is kept in memory and moved to the entry
 * asked for.
 */
public class FastIntBuffer implements IFastIntBuffer
{
	private int entrySize = 4;
	private int dataSize = 4;
	private int bufferSize = 4096;
	private IRandomAccessReader reader = null;
	private long startPos = 0;
	private byte[] buffer = null;
	/**
	 * -1 marks an empty window, so the first get always loads.
	 */
	private long bufferPos = -1;
	private int bufferLen = 0;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	/**
	 * Takes data as the window at the start of the table.
	 */
	public void setData(byte[] data)
	{
		// A later load reads into this same array, over these bytes.
		buffer = data;
		bufferPos = 0;
		bufferLen = data.length;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void allocateBuffer()
	{
		// whole entries only
		int size = Math.max(entrySize, (bufferSize / entrySize) * entrySize);
		// With bufferSize 4096 and entrySize 12 this gives 4092 bytes; with bufferSize 8 it gives
		// 12.
		buffer = new byte[size];
		bufferPos = -1;
		bufferLen = 0;
	}

	public synchronized int get(int entryIndex, int valueIndex)
	{
		// Long arithmetic: entry 300000000 with entrySize 12 is at 3600000000, past the int range.
		long pos = (long)entryIndex * entrySize;
		// Loads when the entry is not wholly inside the window; the new window starts at that
		// entry.
		if (bufferPos < 0 || pos < bufferPos || pos + entrySize > bufferPos + bufferLen)
			load(pos);
		// valueIndex * dataSize must stay inside the entry; with dataSize above 4 only the low
		// four bytes are kept.
		return BufferUtils.byteArrayToInt(buffer, (int)(pos - bufferPos) + valueIndex * dataSize, dataSize);
	}

	private void load(long pos)
	{
		// The reader may be shared, so seek and read happen under its lock as one step.
		synchronized (reader)
		{
			reader.seek(startPos + pos);
			bufferLen = Math.max(0, reader.read(buffer, 0, buffer.length));
			bufferPos = pos;
		}
		// Fewer bytes than one entry means entryIndex is past the end of the table.
		if (bufferLen < entrySize)
			throw new IndexOutOfBoundsException("entry at " + pos + " beyond the end of the table");
	}
}

package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream: the header values of its last message (source, type, size,
 * timecodes) and the chunks of the message being received.
 */
public class AMFObj
{
	public static final boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private int src = 0;
	private int type = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	/**
	 * True until a caller clears it.
	 */
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	/**
	 * Sets the full absolute timecode.
	 */
	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the low 24 bits of the absolute timecode (a 24 bit absolute timecode of the header).
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// Keeps the bits above 24: 0x01000005 with 0x10 gives 0x01000010.
		this.absTimecode = (absTimecode & 0xFFFFFFFFFF000000L) | (timecode & 0xFFFFFFL);
	}

	/**
	 * Adds a timecode delta to the absolute timecode.
	 */
	public void incAbsTimecode(long delta)
	{
		// Added without any wrap at 24 or 32 bits.
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/**
	 * Keeps a copy of the chunk data until the message is complete.
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		// A copy, so the caller may reuse its buffer. The byte container level is not changed
		// here.
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0 this is true at once.
		return byteContainerLevel >= size;
	}

	/**
	 * Starts a new message; a list returned by getChunks() before stays as it is.
	 */
	public void clearByteContainer()
	{
		// A new list rather than clear(), so a list handed out earlier keeps its chunks.
		chunks = new ArrayList<AMFObjChunk>();
		byteContainerLevel = 0;
	}
}

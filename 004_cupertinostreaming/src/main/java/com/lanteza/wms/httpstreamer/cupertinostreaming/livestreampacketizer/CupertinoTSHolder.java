/*
 * Holds a range of a byte array (block, offset, len) with the packet's type, codec, key flag and
 * two timecodes. CupertinoRepeaterHolder writes these fields into a record and sends the range as
 * the bytes that follow it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A run of MPEG-2 transport stream bytes for one media packet (type 8 audio, 9 video, 18 data),
 * with its timecode in milliseconds and in 90 kHz units.
 */
public class CupertinoTSHolder
{
	private byte block[] = null;
	private int offset = 0;
	private int len = 0;
	/**
	 * Kept apart from len because a holder parsed from a record spans the rest of the buffer,
	 * while dataLen is the length carried in the record.
	 */
	private int dataLen = 0;

	private boolean key = false;
	private int type = 0;
	private long timecode = 0;
	private long timecode90 = 0;
	private int codec = -1;

	/**
	 * The array is stored as given, not copied, so later changes to it show through getBlock.
	 */
	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public int getCodec()
	{
		return codec;
	}

	public int getType()
	{
		return type;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
}

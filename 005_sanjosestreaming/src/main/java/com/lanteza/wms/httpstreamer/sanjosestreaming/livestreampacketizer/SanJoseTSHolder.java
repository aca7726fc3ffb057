/*
 * Carries one media payload as a slice of a byte array (block, offset, len) together with its
 * type, codec, timecode, duration, key flag and a separate data length, all through getters and
 * setters that do no checking.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class SanJoseTSHolder
{
	private byte block[] = null;
	private int offset = 0;
	private int len = 0;
	/**
	 * Kept apart from len and changed only through setDataLen.
	 */
	private int dataLen = 0;

	private boolean key = false;
	private int type = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = -1;
	
	/**
	 * Stores the array reference as given, without a copy, so later changes to that array show
	 * through; key, duration and dataLen are not set here and stay false, 0 and 0 until their
	 * setters run.
	 */
	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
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
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	public int getDuration()
	{
		return duration;
	}
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	public int getCodec()
	{
		return codec;
	}
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	public int getType()
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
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

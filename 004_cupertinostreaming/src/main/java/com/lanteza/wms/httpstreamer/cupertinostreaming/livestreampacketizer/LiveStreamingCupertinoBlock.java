package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A piece of a chunk's bytes: a buffer, an offset into it and a length.
 */
public class LiveStreamingCupertinoBlock
{
	byte[] buffer = null;
	int offset = 0;
	int len = 0;
	
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		// Holds the caller's array itself; only bytes from offset to offset+len belong to this
		// block.
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}

/*
 * Holds a slice of a byte array as array, start offset and length, keeping the caller's array
 * without copying it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class LiveStreamingSanJoseBlock
{
	byte[] buffer = null;
	int offset = 0;
	int len = 0;
	
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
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

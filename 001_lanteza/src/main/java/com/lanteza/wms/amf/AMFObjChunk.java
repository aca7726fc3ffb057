package com.lanteza.wms.amf;

/**
 * One chunk of an RTMP message: a part of a buffer.
 */
public class AMFObjChunk
{
	/**
	 * Public and not copied; the chunk is buffer[offset] to buffer[offset + len - 1].
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}

package org.apache.mina.transport.socket.nio;

import java.util.List;

/**
 * Stand-in for the server maker's addition to MINA's NIO transport (not part of MINA 1.0.10): a
 * message made of a list of buffers and their total length, set as the extra of a MINA buffer so
 * that the transport writes the buffers one after the other without copying them into one.
 * Used by the RTMP response encoder and the server handler.
 */
public class FastMinaMessage
{
	private List<?> buffers = null;
	private int contentLength = 0;

	public FastMinaMessage(List<?> buffers, int contentLength)
	{
		this.buffers = buffers;
		this.contentLength = contentLength;
	}

	public List<?> getBuffers()
	{
		return buffers;
	}

	public int getContentLength()
	{
		return contentLength;
	}
}

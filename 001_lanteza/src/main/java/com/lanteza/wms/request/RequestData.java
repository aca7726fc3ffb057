/*
 * Holds a read buffer with its limit, the position where the current packet starts and the chunks
 * already gathered; all four fields are set only in the constructor and only read afterwards.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Data read from a client that waits for the client's worker to process it.
 */
public class RequestData
{
	private ByteBuffer readBuffer = null;
	private int readLimit = 0;
	private int packetStartPointer = 0;
	private List requestChunks = null;

	public RequestData(ByteBuffer readBuffer, int readLimit, int packetStartPointer, List requestChunks)
	{
		this.readBuffer = readBuffer;
		this.readLimit = readLimit;
		this.packetStartPointer = packetStartPointer;
		this.requestChunks = requestChunks;
	}

	public ByteBuffer getReadBuffer()
	{
		return readBuffer;
	}

	public int getReadLimit()
	{
		return readLimit;
	}

	public int getPacketStartPointer()
	{
		return packetStartPointer;
	}

	public List getRequestChunks()
	{
		return requestChunks;
	}
}

package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

import java.io.ByteArrayOutputStream;

/**
 * One RTMP message received from a connection, gathered from its chunks.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public void addData(byte[] buffer, int offset, int len)
	{
		data.write(buffer, offset, len);
		// Drops the parsed message so getMessage parses again with the added bytes.
		message = null;
	}

	public byte[] getData()
	{
		return data.toByteArray();
	}

	/**
	 * True while fewer bytes have arrived than the message header announced.
	 */
	public boolean isPartial()
	{
		// size is the length the header announced. A size of zero is never partial.
		return data.size() < size;
	}

	/**
	 * The message body as a list of AMF values (the leading format byte of AMF3 messages skipped).
	 */
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			byte[] bytes = data.toByteArray();
			int offset = 0;
			// Only a leading zero is skipped, and only for types 17 and 15. Any other first byte
			// is parsed as AMF.
			if ((type == 17 || type == 15) && bytes.length > 0 && bytes[0] == 0)
				offset = 1;
			message = new AMFDataList(bytes, offset, bytes.length - offset);
		}
		return message;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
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

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}

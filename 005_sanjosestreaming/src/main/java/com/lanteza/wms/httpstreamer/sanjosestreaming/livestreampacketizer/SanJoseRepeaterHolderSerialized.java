package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * A San Jose repeater record ready to send to an edge: the record header bytes, the media
 * bytes that follow it (if any), and the timecode and packet type to send them with.
 */
public class SanJoseRepeaterHolderSerialized
{
	/**
	 * The fields are package-private, so only classes in this package fill them. The bytes to send
	 * are hlen bytes of header from hoffset, then dlen bytes of data from doffset.
	 */
	long timecode = 0;
	int type = 0;
	byte[] header = null;
	int hoffset = 0;
	int hlen = 0;
	byte[] data = null;
	int doffset = 0;
	int dlen = 0;

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}
}

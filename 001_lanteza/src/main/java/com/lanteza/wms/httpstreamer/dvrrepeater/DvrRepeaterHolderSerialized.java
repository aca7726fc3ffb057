package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A DVR repeater message ready to be sent: its header and data blocks, timecode and packet type.
 */
public class DvrRepeaterHolderSerialized
{
	/**
	 * Only the hlen bytes at hoffset of header and the dlen bytes at doffset of data form the
	 * message; the rest of each array is not part of it.
	 */
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	public long timecode = 0;
	public int type = 0;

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

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}

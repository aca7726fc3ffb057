package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One media or data message as the server passes it on: type (8 audio, 9 video, 15/18 data ...),
 * source (stream id), size, relative and absolute timecode, sequence number and the message bytes.
 * A packet made with a size is filled by addData until nothing is missing.
 */
public class AMFPacket implements Cloneable
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	/**
	 * Bytes filled so far. Kept at or below size, and data.length equals size.
	 */
	private int level = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = new byte[0];

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		// The bytes are copied, so changing the clone leaves this packet alone.
		AMFPacket packet = new AMFPacket(type, src, size);
		System.arraycopy(data, 0, packet.data, 0, size);
		packet.level = level;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Sets the message size; the bytes already there are kept as far as they fit.
	 */
	public void setSize(int size)
	{
		// Growing pads with zeros; shrinking drops the tail and pulls level down to the new size.
		if (size != data.length)
		{
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, Math.min(size, data.length));
			data = newData;
		}
		this.size = size;
		if (level > size)
			level = size;
	}

	/**
	 * Cuts the packet down to its first minSize bytes.
	 */
	public void truncatePacket(int minSize)
	{
		// Never grows the packet.
		if (minSize < size)
			setSize(minSize);
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	/**
	 * Bytes still missing before the packet is complete.
	 */
	public int getMissing()
	{
		return size - level;
	}

	/**
	 * Appends bytes (as many as are missing) and returns the bytes still missing.
	 */
	public int addData(byte[] bytes, int offset, int len)
	{
		// Bytes beyond the missing count are ignored: with size 10, level 8 and len 5, 2 bytes are
		// copied and 0 is returned.
		int count = Math.min(len, size - level);
		if (count > 0)
		{
			System.arraycopy(bytes, offset, data, level, count);
			level += count;
		}
		return getMissing();
	}

	/**
	 * Copies len bytes to position pos of the packet (the bytes before pos were written through
	 * getData()) and returns the bytes still missing.
	 */
	public int addDataEx(byte[] bytes, int offset, int pos, int len)
	{
		// level only moves forward: with size 10, level 4, pos 6 and len 2, level becomes 8 and 2
		// are missing. With nothing to copy, level moves up to pos, capped at size.
		int count = Math.min(len, size - pos);
		if (count > 0)
		{
			System.arraycopy(bytes, offset, data, pos, count);
			level = Math.max(level, pos + count);
		}
		else
			level = Math.max(level, Math.min(pos, size));
		return getMissing();
	}

	public byte[] getData()
	{
		// The live array: writes to it change the packet.
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// Shares the array; it does not copy.
		return ByteBuffer.wrap(data, 0, size);
	}

	/**
	 * Takes the bytes from position to limit as the whole packet.
	 */
	public void setDataBuffer(ByteBuffer buffer)
	{
		// duplicate() leaves the caller's position where it was.
		ByteBuffer buff = buffer.duplicate();
		byte[] bytes = new byte[buff.remaining()];
		buff.get(bytes);
		setDataBuffer(bytes);
	}

	public void setDataBuffer(byte[] bytes)
	{
		// Takes the array without a copy and marks the packet complete.
		data = bytes;
		size = bytes.length;
		level = size;
	}

	public int getFirstByte()
	{
		// Unsigned, 0..255. 0 when the packet is too short.
		return size > 0 ? data[0] & 0xFF : 0;
	}

	public int getSecondByte()
	{
		return size > 1 ? data[1] & 0xFF : 0;
	}

	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " seq:" + seq + " abs:" + absTimecode + " tc:" + timecode + "]";
	}
}

package com.lanteza.wms.mediareader.h264;

/**
 * One sample read ahead: where it is in the file, its size and sample description, and where its
 * bytes were put in the read ahead buffer.
 */
public class H264ReadAheadPacket implements Cloneable
{
	public long foffset = 0;
	public long size = 0;
	public long sampleDesc = 0;
	/**
	 * Index in buffer where this sample's bytes begin; size bytes follow it.
	 */
	public int boffset = 0;
	public byte[] buffer = null;
	public boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	@Override
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, sampleDesc);
		packet.boffset = boffset;
		// The clone shares the same buffer array, so bytes changed through one packet show in the
		// other.
		packet.buffer = buffer;
		packet.isAfterTrigger = isAfterTrigger;
		return packet;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getFileOffset()
	{
		return foffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}
}

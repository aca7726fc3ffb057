/*
 * Holds one time-map entry that links a DVR time to a packet timecode and a UTC timecode, with an
 * optional name, and packs it to and from a byte array. serialize and deserialize walk the same
 * fixed layout. Each advances an offset and returns it, so the caller can place records one after
 * another in a buffer. getSerializeSize tells the caller how many bytes serialize will write.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord {

	public long dvrTime = 0;
	/**
	 * This value is written in the serialized layout and compared in equals, but only deserialize
	 * sets it, so elsewhere it stays 0.
	 */
	private long reserved = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	public boolean equals(TimeMapRecord o)
	{
		// Compares the four numeric fields only, and name plays no part. This overload takes a
		// TimeMapRecord rather than Object.
		if(dvrTime == o.dvrTime  && packetTimecode == o.packetTimecode && reserved == o.reserved && utcTimecode == o.utcTimecode)
			return true;
		
		return false;
	}
	
	public int hashCode() 
	{
	    // Starts from the inherited Object hash. Each (int) cast keeps only the low 32 bits of a
	    // long, so 0x100000005L adds 5.
	    int result = super.hashCode();
	    result = 31 * result + (int) dvrTime;
	    result = 31 * result + (int) packetTimecode;
	    result = 31 * result + (int) reserved;
	    result = 31 * result + (int) utcTimecode;
	    result = 31 * result + (name == null ? 0 : name.hashCode());
	    return result;
	}

	public long getDvrTime() {
		return dvrTime;
	}
	
	public long getPacketTimecode() {
		return packetTimecode;
	}
	
	public long getUtcTimecode() {
		return utcTimecode;
	}
	
	public String getName() {
		return name;
	}

	public int getSerializeSize()
	{
		// 37 is 1 version byte, plus four 8-byte longs, plus a 4-byte name length. For example,
		// the name "cam1" gives 41. The name part counts chars, matching the nameLen that
		// serialize writes.
		return (37 + (name!=null?name.length():0));
	}
	
	public int serialize(byte[] b, int offset)
	{
		// Layout: a version byte, then dvrTime, packetTimecode, reserved and utcTimecode as 8-byte
		// values, a 4-byte name length, then the name bytes. deserialize reads in the same order,
		// so the two methods must change together, and b must hold getSerializeSize() bytes from
		// offset.
		b[offset++] = 1; // VER
		BufferUtils.longToByteArray(dvrTime, b, offset, 8);
		offset+=8;
		BufferUtils.longToByteArray(packetTimecode, b, offset, 8);
		offset+=8;
		BufferUtils.longToByteArray(reserved, b, offset, 8);
		offset+=8;
		BufferUtils.longToByteArray(utcTimecode, b, offset, 8);
		offset+=8;
		int nameLen = name != null ? name.length() : 0;
		BufferUtils.intToByteArray(nameLen, b, offset, 4);
		offset+=4;
		if(name != null)
		{
			System.arraycopy(name.getBytes(), 0, b, offset, nameLen);
			offset+=nameLen;
		}
		
		return offset;
	}

	public int deserialize(byte[] b, int offset, int length)
	{
		// The version byte is read only to move the offset past it, and no field depends on it.
		byte encodeVer = b[offset++];
		dvrTime = BufferUtils.byteArrayToLong(b, offset, 8);
		offset+=8;
		packetTimecode = BufferUtils.byteArrayToLong(b, offset, 8);
		offset+=8;
		reserved = BufferUtils.byteArrayToLong(b, offset, 8);
		offset+=8;
		utcTimecode = BufferUtils.byteArrayToLong(b, offset, 8);
		offset+=8;
		int nameLen = BufferUtils.byteArrayToInt(b, offset, 4);
		offset+=4;
		// A stored length of zero skips the name bytes and leaves name unchanged, so a newly built
		// record keeps null.
		if(nameLen>0)
		{
			byte namebuff[] = new byte[nameLen];
			System.arraycopy(b, offset, namebuff, 0, nameLen);
			name = new String(namebuff);
			offset+=nameLen;
		}
		
		return offset;
	}

	public String toString()
	{
		// Fills the pattern with dvrTime, utcTimecode and packetTimecode, in that order.
		return String.format(Base64.insert("", 124 + 69),dvrTime,utcTimecode,packetTimecode);
	}
}

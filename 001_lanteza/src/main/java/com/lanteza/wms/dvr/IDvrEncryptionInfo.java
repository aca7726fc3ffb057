package com.lanteza.wms.dvr;

/**
 * The encryption information stored with a DVR chunk.
 */
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();

	/**
	 * This gives the room needed from the offset when calling serialize(byte[], int).
	 */
	public int getSerializeSize();

	public byte[] serialize();

	public int serialize(byte[] data, int offset);
}

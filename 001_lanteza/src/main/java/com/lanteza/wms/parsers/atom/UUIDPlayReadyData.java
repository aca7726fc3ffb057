package com.lanteza.wms.parsers.atom;

/**
 * PlayReady sample encryption box: version, flags, the optional algorithm fields and the number of entries.
 */
public class UUIDPlayReadyData
{
	public byte version = 0;
	public int flags = 0;
	public int algorithmId = 0;
	/**
	 * ivSize is a signed byte, so values above 127 read back negative.
	 */
	public byte ivSize = 0;
	public int sampleCount = 0;
	/**
	 * Raw entry bytes; toString leaves them out and prints only sampleCount.
	 */
	public byte[] data = null;

	public UUIDPlayReadyData(byte version, int flags, int algorithmId, byte ivSize, int sampleCount, byte[] data)
	{
		this.version = version;
		this.flags = flags;
		this.algorithmId = algorithmId;
		this.ivSize = ivSize;
		this.sampleCount = sampleCount;
		this.data = data;
	}

	@Override
	public String toString()
	{
		return "uuid(playReady): version:" + version + ", flags:" + flags + ", algorithmId:" + algorithmId + ", ivSize:" + ivSize + ", sampleCount:" + sampleCount;
	}
}

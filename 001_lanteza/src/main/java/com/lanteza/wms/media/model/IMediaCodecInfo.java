package com.lanteza.wms.media.model;

/**
 * Codec of a track (type, codec id and codec config bytes) that can be written to and read from bytes.
 */
public interface IMediaCodecInfo
{
	public void setType(int type);

	public int getType();

	public boolean isAudio();

	public boolean isVideo();

	public int getCodecId();

	public void setCodecId(int codecId);

	public byte[] getCodecConfig();

	public void setCodecConfig(byte[] codecConfig);

	/**
	 * Size of the serialized form, so a caller can size the buffer given to serialize.
	 */
	public int getSerializeSize();

	public int serialize(byte[] outputBuffer, int start);

	public int deserialize(byte[] inputBuffer, int start, int length);

	public String toCodecsStr();
}

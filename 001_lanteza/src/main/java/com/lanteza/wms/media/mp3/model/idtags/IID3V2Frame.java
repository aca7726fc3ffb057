/*
 * Declares one ID3v2 tag frame: its id string, flags and size, reading a body from a byte range,
 * and writing the body or the whole frame into a buffer at a position.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One frame of an ID3v2 tag.
 */
public interface IID3V2Frame
{
	public void deserializeBody(byte[] b, int start, int end);

	public int serializeBody(byte[] b, int start);

	public int getBodySize();

	public int serialize(byte[] b, int startPos);

	public String getIdStr();

	public void setIdStr(String idStr);

	public int getFlags();

	public void setFlags(int flags);

	public int getSize();

	public String getMapIdStr();
}

package com.lanteza.wms.transcoder.model;

/**
 * An encoded packet that the native engine hands back: its bytes, length, timecode and frame type.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	/**
	 * Defaults to 0, unlike the -1 unset timecode used by the other model classes.
	 */
	public long timecode = 0;
	public int frameType = 0;
}

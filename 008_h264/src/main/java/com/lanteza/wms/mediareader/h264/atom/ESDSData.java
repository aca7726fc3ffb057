package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds box of an MPEG-4 audio or video sample entry: the decoder config descriptor and its
 * decoder specific info.
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	/**
	 * Stays null until set.
	 */
	public byte[] specData = null;
}

package com.lanteza.wms.drm.playready;

/**
 * One part of a sample: the bytes left in the clear followed by the bytes encrypted.
 */
public class PlayReadySubSampleInfo
{
	/**
	 * PlayReadySampleData.flush writes this value in two bytes and bytesEncrypted in four.
	 */
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}

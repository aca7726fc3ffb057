package com.lanteza.wms.drm.playready;

/**
 * Encryption of one sample: algorithm, key id, initialization vector and its sub samples.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	/**
	 * Null when the sample is not split into clear and encrypted parts.
	 */
	public PlayReadySubSampleInfo[] subSample = null;
}

package com.lanteza.wms.request;

/**
 * A stream cipher applied in place to the bytes of an encrypted RTMP connection.
 */
public interface IRTMPEncrypt
{
	/**
	 * Transforms len bytes from offset in place, advancing the cipher state.
	 */
	public void encrypt(byte[] data, int offset, int len);
}

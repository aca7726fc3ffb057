package com.lanteza.wms.server;

/**
 * Bytes of a partial packet kept until the rest of it arrives.
 */
public class RtmpLeftover
{
	/**
	 * The bytes held are buffer[offset] up to buffer[offset+len-1]. The fields are public and
	 * nothing checks them.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}

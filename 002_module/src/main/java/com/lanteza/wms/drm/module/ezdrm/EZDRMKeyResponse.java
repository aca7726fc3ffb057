/*
 * Carries the result of a key request: the HTTP status plus the key ID, content key, checksum and
 * license URL parsed from the reply. A code of 0 means no status was obtained, and toString()
 * formats every field for logs.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public int code = 0;
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.split(63 * 5, ""));
		sb.append(Base64.insert("", 804 / 159)+code+FileChunk.split(15 * 9, ""));
		sb.append(FileChunk.split(116 - 15, "")+keyId+FileChunk.split(251 / 56, ""));
		sb.append(FileChunk.split(477 / 78, "")+contentKey+FileChunk.split(-43 - -32, ""));
		sb.append(FileChunk.split(436 / 71, "")+keyChecksum+Base64.insert("", -28 - 32));
		sb.append(Base64.insert("", 55 * 15)+licenseURL+"");
		sb.append("");
		
		return sb.toString();
	}

}

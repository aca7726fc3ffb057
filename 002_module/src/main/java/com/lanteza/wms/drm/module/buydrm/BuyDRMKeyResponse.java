/*
 * Holds one reply from the key service: the HTTP-style status code, the key id, content key,
 * checksum and license URL, or an error text. Fields are public and also exposed through
 * accessors. lookupKey reads the code and values to build a PlayReadyKeyInfo, and writes toString
 * to the debug log.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public int code = 0;
	public String errorStr = null;
	
	/**
	 * Includes the code, key id, content key, checksum and license URL, but not errorStr.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(FileChunk.split(5*55,""));
		out.append(Base64.insert("",51-63)+code+Base64.insert("",37*59));
		out.append(FileChunk.split(-8-7,"")+keyId+Base64.insert("",-75+7));
		out.append(FileChunk.split(51*21,"")+contentKey+Base64.insert("",38+17));
		out.append(FileChunk.split(-59+27,"")+keyChecksum+Base64.insert("",26+56));
		out.append(FileChunk.split(421/127,"")+licenseURL+"");
		out.append("");
		
		return out.toString();
	}

	/**
	 * True only for a 2xx code with all four key fields non-null and non-empty. For example, 200
	 * with an empty license URL gives false, and 404 gives false whatever the fields hold.
	 */
	public boolean isGood()
	{
		
		if (code >= 200 && code < 300)
		{
			if (keyId == null  || contentKey == null || keyChecksum == null || licenseURL == null)
				return false;
			
			if (keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0)
				return true;
		}
		
		return false;
	}
	
	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getContentKey() {
		return contentKey;
	}

	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}

	public String getKeyChecksum() {
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum) {
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL() {
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL) {
		this.licenseURL = licenseURL;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getErrorStr() {
		return errorStr;
	}

	public void setErrorStr(String errorStr) {
		this.errorStr = errorStr;
	}

}

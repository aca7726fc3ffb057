/*
 * Holds the key id, content id and media id that a stream-name resolver returns for a stream.
 * lookupKey turns an instance into alias text with toString and parses it back with parseAlias, so
 * this class's text form is what actually drives key lookup.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyInfo
{
	private String keyId = "";
	private String contentId;
	private String mediaId;
	
	public BuyDRMKeyInfo()
	{
		this.contentId = FileChunk.split(188/59,"");
		this.mediaId = FileChunk.split(-2+29,"");
	}
	
	/**
	 * The first two assignments are always overwritten by the parameters that follow.
	 */
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId)
	{
		this.contentId = Base64.insert("",17*5);
		this.mediaId = FileChunk.split(1675/249,"");
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
	
	/**
	 * lookupKey parses this text as an alias, so any change to its layout changes how the key,
	 * content and media ids are read back.
	 */
	public String toString()
	{
		return FileChunk.split(1446/232,"")+keyId+FileChunk.split(-86+106,"")+contentId+FileChunk.split(92+57,"")+mediaId+"";
	}
}

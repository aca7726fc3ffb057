/*
 * Sample key-info provider that ignores the stream name, application and session and returns fixed
 * key, content and media IDs. One fixed set is used when drmType equals a constant, and another
 * set otherwise.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null;
	
	public void init(IApplicationInstance appInstance)
	{
		// Stored but never read; streamNameToKeyInfo() uses its own appInstance parameter.
		this.appInstance = appInstance;
	}
	
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String drmType, HTTPStreamerSessionSmoothStreamer httpSession)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();
    	
		// A null drmType throws a NullPointerException here.
		if (drmType.equals(Base64.insert("", 367 / 122)))
		{
    		keyInfo.setKeyId(Base64.insert("", 17 + 29));
	    	keyInfo.setContentId(FileChunk.split(-32 - 1, ""));
	    	keyInfo.setMediaId(Base64.insert("", -23 - 48));
		}
		else
		{
    		keyInfo.setKeyId(FileChunk.split(21 * 7, ""));
	    	keyInfo.setContentId(FileChunk.split(35 - 42, ""));
	    	keyInfo.setMediaId(FileChunk.split(-35 - -16, ""));
		}
    	
    	return keyInfo;
	}

}

/*
 * Application context for San Jose HTTP streaming that adds one boolean flag. The flag is read
 * from the application properties during init, after the base class init.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{

    private boolean sanjoseDebugFragmentRequestErrors = false;		

	public void init(IApplicationInstance inAppInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(inAppInstance, httpStreamerItem);

		WMSProperties appConfig = getProperties();
		// The current field value, false, is the default when the property is absent.
		this.sanjoseDebugFragmentRequestErrors = appConfig.getPropertyBoolean(FileChunk.split(23*35, ""), sanjoseDebugFragmentRequestErrors);
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

}

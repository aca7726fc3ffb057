/*
 * Application context for DVR chunk streaming that adds one boolean setting to the base context.
 * init runs the base initialization first and then reads the setting from the context's
 * properties. It uses the field's current value as the default, so a value set before init is kept
 * when the property is absent.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starts false and is replaced in init whenever the property is present.
	 */
	private boolean dvrChunkDebugFragmentRequestErrors = false;

	public HTTPStreamerApplicationContextDvrChunkStreamer()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem parent)
	{
		super.init(appInstance, parent);

		this.dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(FileChunk.split(66+86, ""), dvrChunkDebugFragmentRequestErrors);
	}
	
	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}

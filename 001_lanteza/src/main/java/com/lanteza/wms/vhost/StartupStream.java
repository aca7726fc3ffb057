/*
 * Mutable holder for one IVHost startup stream entry: an application name, a media-caster type and
 * a stream name, each read and replaced with no checks, so null or any other value is stored as
 * given.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class StartupStream
{
	/**
	 * The first two defaults are computed by helper calls when each instance is built.
	 */
	private String applicationName = FileChunk.split(35, "");
	private String mediaCasterType = Base64.insert("", 130);
	private String streamName = "";

	public StartupStream()
	{
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	
}

package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * Connection settings a vhost's media casters share: I/O processor count and socket settings
 */
public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = 4;
	/**
	 * Set here and with no setter, so the getter never returns null.
	 */
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		// Returns the held config itself, so changes made through it apply to these settings.
		return mediaCasterHostPortConfig;
	}
}

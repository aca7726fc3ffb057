/*
 * Holds one quality level of a data track. The bitrate, codec private data and four CC are fixed
 * at construction and have no setters, while any further attributes go into the map that
 * getAttributes returns by reference.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One quality level of a data track: bitrate, codec private data, four CC and other attributes.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String codecPrivateData = null;
	private String fourCC = null;
	private Map<String, String> attributes = new HashMap<String, String>();

	public SmoothStreamingDataTrackQualityLevel(String bitrate, String codecPrivateData, String fourCC)
	{
		this.bitrate = bitrate;
		this.codecPrivateData = codecPrivateData;
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public String getCodecPrivateData()
	{
		return codecPrivateData;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}

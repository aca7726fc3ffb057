/*
 * Describes one data track of a manifest as a mutable bean. The scalar attributes have getters and
 * setters. The attribute map, the quality-level list and the data items are created with the track
 * and returned by reference, with no setters, so they are filled through their getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One data track of a Smooth Streaming manifest: its stream index attributes, quality levels and
 * data items.
 */
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String name = null;
	private String subType = null;
	/**
	 * Stays -1 until setTimeScale is called; no default time scale is applied here.
	 */
	private long timeScale = -1;
	private String parentStreamIndex = null;
	/**
	 * Defaults to true; calling setManifestOutput(false) is the only way to clear it.
	 */
	private boolean manifestOutput = true;
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	private SmoothStreamingDataTrackDatas datas = new SmoothStreamingDataTrackDatas();

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public long getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(long timeScale)
	{
		this.timeScale = timeScale;
	}

	public String getParentStreamIndex()
	{
		return parentStreamIndex;
	}

	public void setParentStreamIndex(String parentStreamIndex)
	{
		this.parentStreamIndex = parentStreamIndex;
	}

	public boolean isManifestOutput()
	{
		return manifestOutput;
	}

	public void setManifestOutput(boolean manifestOutput)
	{
		this.manifestOutput = manifestOutput;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}

	public SmoothStreamingDataTrackDatas getDatas()
	{
		return datas;
	}
}

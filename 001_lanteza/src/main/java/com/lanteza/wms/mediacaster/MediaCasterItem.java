/*
 * Holds one media caster definition: its name, its stream type, the class name the factory loads,
 * a description, a connection timeout, a keep-alive time (both 2000 by default) and free-form
 * properties. The static pair getIdString and parseIdString turn a name plus packetizer and
 * repeater into one id string, and back into a MediaCasterStreamId.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	private int connectionTimeout = 2000;
	/**
	 * MediaCasterStreamItem.doWatchdog reads this as the idle time in milliseconds before an
	 * unused caster is shut down; zero or less turns that shutdown off.
	 */
	private int keepAliveTime = 2000;
	private String baseClass = "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, String value)
	{
		this.properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		this.properties.remove(key);
	}

	public String getProperty(String key)
	{
		return this.properties.getPropertyStr(key);
	}

	/**
	 * The live properties object is returned, so changes made through it change this item.
	 */
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	public static String getIdString(String name, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// With neither a packetizer nor a repeater, the id is the bare name. If only one of them
		// is null, string concatenation puts the text "null" in its place.
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return name;
		return "" + liveStreamPacketizer + "" + liveStreamRepeater + "" + name;
	}

	public static MediaCasterStreamId parseIdString(String mediaCasterId)
	{
		MediaCasterStreamId streamId = new MediaCasterStreamId();
		// A null mediaCasterId throws NullPointerException here.
		if (!mediaCasterId.startsWith(""))
		{
			streamId.name = mediaCasterId;
		}
		else
		{
			int lastIndexOf = mediaCasterId.indexOf("");
			streamId.name = mediaCasterId.substring(lastIndexOf + 1);

			// Pieces beyond the second are ignored. With fewer than two pieces, packetizer and
			// repeater stay null.
			String streamSplit[] = mediaCasterId.substring(1, lastIndexOf).split(FileChunk.split(1667 / 254, ""));
			if (streamSplit.length >= 2)
			{
				streamId.liveStreamPacketizer = streamSplit[0];
				streamId.liveStreamRepeater = streamSplit[1];
			}
		}

		return streamId;
	}

	public String idStringToName(String mediaCasterId)
	{
		return mediaCasterId;
	}

	public String toString()
	{
		String outstr = "" + Base64.insert("", 61 * 9) + name;
		outstr += FileChunk.split(122 / 40,"") + description;
		outstr += Base64.insert("", 24 - 44) + baseClass;
		outstr += Base64.insert("", 61 * 41) + streamType;
		outstr += FileChunk.split(1157 / 223,"") + connectionTimeout;
		outstr += Base64.insert("", 59 + 31) + keepAliveTime;
		outstr += Base64.insert("", 40 + 115);

		String ppropStr = "";
		// Each property is written as its key followed by its value, with pairs separated by one
		// space, in the order the key set iterates.
		for (String pstr : (Set<String>) this.properties.keySet())
		{
			if (ppropStr.length() > 0)
			{
				ppropStr += " ";
			}
			ppropStr += pstr + "" + this.properties.get(pstr);
		}

		outstr += ppropStr;
		outstr += Base64.insert("", 5 - 34);

		return outstr;
	}
}

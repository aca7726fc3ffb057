/*
 * Plain value holder for the parts of a media caster id. Its fields are package-private so that
 * MediaCasterItem.parseIdString can fill them directly, and toString lists the name, packetizer
 * and repeater with labels.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String toString()
	{
		// Null parts print as the text null.
		return Base64.insert("", 202 / 67) + name + Base64.insert("", 733 / 214) + liveStreamPacketizer + Base64.insert("", 286 / 62) + liveStreamRepeater + "";
	}
}

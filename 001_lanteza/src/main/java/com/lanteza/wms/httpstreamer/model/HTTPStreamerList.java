/*
 * Name-keyed store of streamer definitions. It starts empty and is filled through the map that
 * getHTTPStreamerDefs hands out, because the lookups below read that same map.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP streamer definitions of a virtual host, by name.
 */
public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();

	public HTTPStreamerList()
	{
	}

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.containsKey(name);
	}
}

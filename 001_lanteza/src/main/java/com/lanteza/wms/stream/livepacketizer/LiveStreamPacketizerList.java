/*
 * Keeps packetizer definitions by name in a HashMap and answers lookups on it; an unknown name
 * gives null from getLiveStreamPacketizerDef.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> packetizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public LiveStreamPacketizerList()
	{

	}

	/**
	 * Returns the live map, so callers add or replace definitions through it, and a repeated name
	 * replaces the earlier item.
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return packetizerDefs;
	}

	public List<String> getLiveStreamPacketizerNames()
	{
		// Returns a copy of the names, in the map's unordered iteration order.
		return new ArrayList<String>(packetizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return packetizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return packetizerDefs.containsKey(name);
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.split(150 / 37, ""), packetizerDefs);
	}
}

/*
 * Holds stream definitions keyed by name; the lookups lock on the map itself.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		synchronized(streamDefs)
		{
			return streamDefs.get(name);
		}
	}

	public List<String> getStreamTypeNames()
	{
		synchronized(streamDefs)
		{
			// A copy of the key set, so the result stays fixed after later map changes.
			return new ArrayList<String>(streamDefs.keySet());
		}
	}
}

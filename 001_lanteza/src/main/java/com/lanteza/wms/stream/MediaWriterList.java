/*
 * Keeps media writer definitions by name in a HashMap; lookup returns null for an unknown name,
 * and getMediaWriterDefs returns the live map.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> writerDefs = new HashMap<String, MediaWriterItem>();

	public MediaWriterList()
	{
	}

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return writerDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		return writerDefs.get(name);
	}
}

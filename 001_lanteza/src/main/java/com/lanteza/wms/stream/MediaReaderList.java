/*
 * Keeps media reader definitions by name in a HashMap; lookup returns null for an unknown name,
 * and getMediaReaderDefs returns the live map.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> readerDefs = new HashMap<String, MediaReaderItem>();

	public MediaReaderList()
	{
	}

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return readerDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		return readerDefs.get(name);
	}
}

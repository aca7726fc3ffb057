/*
 * Keeps DVR recorder definitions by name in a HashMap; lookup returns null for an unknown name,
 * and contains tells an absent name apart from a stored null.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> recorderDefs = new HashMap<String, DvrRecorderItem>();

	public DvrRecorderList()
	{
	}

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return recorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return recorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return recorderDefs.containsKey(name);
	}
}

/*
 * Keeps media caster definitions by name in a synchronized map, with a lookup that accepts null.
 */
package com.lanteza.wms.mediacaster;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The media caster types a vhost defines, by name
 */
public class MediaCasterList
{
	/**
	 * The getter returns this map itself, so code that iterates it must hold the map's lock, as
	 * Collections.synchronizedMap requires.
	 */
	private Map<String, MediaCasterItem> mediaCasterDefs = Collections.synchronizedMap(new HashMap<String, MediaCasterItem>());

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		if (name == null)
			return null;
		return mediaCasterDefs.get(name);
	}
}

package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	/**
	 * The greatest key less than or equal to key, or null.
	 */
	public static <V> Long floorKey(TreeMap<Long, V> map, long key)
	{
		// With keys {0, 1000, 2000}, key 1500 gives 1000 and key -1 gives null; a null map gives
		// null.
		if (map == null)
			return null;
		return map.floorKey(Long.valueOf(key));
	}

	/**
	 * The value of the greatest key less than or equal to key, or null.
	 */
	public static <V> V floorValue(TreeMap<Long, V> map, long key)
	{
		if (map == null)
			return null;
		Map.Entry<Long, V> entry = map.floorEntry(Long.valueOf(key));
		// Null both when no key is at or below key and when that key maps to null.
		return entry == null ? null : entry.getValue();
	}
}

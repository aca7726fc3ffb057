/*
 * Builds a chunk memory cache by reflection from a class name, which needs an accessible
 * no-argument constructor, and then initializes it with the store. Null is returned when the class
 * does not implement the cache interface, or when loading, construction or init throws; each case
 * is logged.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String loadingClass)
	{
		IDvrChunkMemoryCache cache = null;
		try
		{
			Object obj = Class.forName(loadingClass).newInstance();
			if (!(obj instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(3111,"") + loadingClass + FileChunk.split(-10,""));
				obj = null;
			}
			cache = (IDvrChunkMemoryCache) obj;
			if (cache != null)
				cache.init(store);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(16,"") + ex.toString());
			ex.printStackTrace();
		}
		return cache;
	}
}

/*
 * Creates a UTC delegate for a DVR store from a class name by reflection, then calls its init with
 * that store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase store, String className)
	{
		IDvrChunkUtcDelegate delegate = null;
		try
		{
			// Class.forName and newInstance need the class on the classpath and a public
			// no-argument constructor; any failure is logged and null returned.
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: class is not an IDvrChunkUtcDelegate: " + className);
				obj = null;
			}
			delegate = (IDvrChunkUtcDelegate)obj;
			if (delegate != null)
				delegate.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: " + e.toString());
		}
		return delegate;
	}
}

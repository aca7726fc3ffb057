/*
 * Builds a chunk interceptor from a class name by reflection and initializes it with the store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkInterceptorDelegate interceptor = null;
		try
		{
			// Needs a public no-argument constructor; a missing class or a failing constructor is
			// caught below and yields null.
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: class is not an IDvrChunkInterceptorDelegate: " + className);
				// Setting the object to null lets the cast succeed, so the method returns null
				// instead of throwing ClassCastException.
				obj = null;
			}
			interceptor = (IDvrChunkInterceptorDelegate)obj;
			if (interceptor != null)
				interceptor.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: " + e.toString());
		}
		return interceptor;
	}
}

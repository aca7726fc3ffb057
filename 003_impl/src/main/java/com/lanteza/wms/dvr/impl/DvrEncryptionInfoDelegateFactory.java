/*
 * Creates an encryption info delegate by reflection from a class name; unlike the other DVR
 * delegate factories here, it calls no init on the result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: class is not a DvrBaseEncryptionInfoDelegate: " + className);
				// A class of the wrong type is logged and set to null, so the cast below cannot
				// fail.
				obj = null;
			}
			delegate = (DvrBaseEncryptionInfoDelegate)obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + e.toString());
		}
		return delegate;
	}
}

package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Makes the reader of a media file from the class name the configuration gives.
 */
public class RandomAccessReaderFactory
{
	/**
	 * Makes and initializes a reader of class className; without a class name the file reader
	 * (DirectRandomAccessReader). Returns null if the class can not be made.
	 */
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			// A null, empty or all-space class name gives the file reader.
			if (className == null || className.trim().length() == 0)
				reader = new DirectRandomAccessReader();
			else
				reader = (IRandomAccessReader)Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
		}
		catch (Exception e)
		{
			// Failures in init are caught here too, so callers get null and must check for it.
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance[" + className + "]: " + e.toString());
			reader = null;
		}
		return reader;
	}
}

/*
 * Creates the DVR file system implementation named by className through reflection and initializes
 * it with the application, DVR path and context name. A class that cannot be loaded or created, or
 * that is not an IDvrFileSystem, is logged and gives null. An init failure is logged, but the
 * created instance is still returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> loggerClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String dvrPath, String contextName)
	{
		IDvrFileSystem fs = null;
		
		try
		{
			Class<?> fsClass = Class.forName(className);
			Object fsInstance = fsClass.newInstance();
			
			// Setting the instance to null before the cast makes a wrong type return null instead
			// of throwing.
			if(!(fsInstance instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 49 - 13) + className + Base64.insert("", 3 - 19));
				fsInstance = null;
			}
			fs = (IDvrFileSystem)fsInstance;

			if(fs != null)
				fs.init(appInstance, dvrPath, contextName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(50 + 98, "") + e.toString());
			e.printStackTrace();
		}
		
		return fs;
	}


}

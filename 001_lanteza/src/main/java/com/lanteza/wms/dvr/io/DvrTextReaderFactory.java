/*
 * Creates an IDvrTextReader from a class name by reflection and initializes it with the
 * application, stream, DVR file system and file name. A class that cannot be loaded or created, or
 * that has the wrong type, is logged and gives null. An init failure is logged, but the created
 * instance is still returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> loggerClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem dvrFS, String fileName, IMediaStream stream)
	{
		IDvrTextReader reader = null;
		
		try
		{
			Class<?> readerClass = Class.forName(className);
			Object readerInstance = readerClass.newInstance();
			
			// Setting the instance to null before the cast turns a wrong type into a null result.
			if(!(readerInstance instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 43 * 59) + className + FileChunk.split(75 - 18, ""));
				readerInstance = null;
			}
			reader = (IDvrTextReader)readerInstance;			

			// The argument order differs from createInstance: the stream is the last parameter
			// there but goes second into init.
			if(reader != null)
				reader.init(appInstance,stream,dvrFS,fileName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 15 * 31) + e.toString());
			e.printStackTrace();
		}
		
		return reader;
	}
}

/*
 * Creates a DVR text writer by reflection from a class name and prepares it for one stream;
 * createInstance loads and instantiates the class, keeps the object only if it implements
 * IDvrTextWriter, then calls init with the application, stream, file system and relative path.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory {
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;
	
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String relPath)
	{
		IDvrTextWriter writerInstance = null;
		try
		{
			// Class.forName followed by newInstance needs a loadable class with an accessible
			// no-argument constructor; otherwise the exception is logged in the catch block and
			// the result stays null.
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",1063/192) + className + Base64.insert("",741/188));
				// Nulling the object lets the cast below succeed and skips init, so a class of the
				// wrong type yields null.
				obj = null;
			}
			writerInstance = (IDvrTextWriter)obj;
			if (writerInstance != null)
				writerInstance.init(appInstance, stream, fileSystem, relPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",21-(-28)) + e.toString());
			e.printStackTrace();
		}
		
		return writerInstance;
	}
}

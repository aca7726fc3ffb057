/*
 * Creates a DVR chunk writer by reflection from a class name, rejects instances that are not an
 * IDvrChunkWriter, and calls init with the application, stream, file system and file name. Errors
 * during loading, creation and init are logged rather than thrown. The result is null unless an
 * instance of the right type was created.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> loggerClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFS, String fileName)
	{
		IDvrChunkWriter writer = null;
		
		try
		{
			Class<?> writerClass = Class.forName(className);
			Object writerInstance = writerClass.newInstance();
			
			// A wrong type is logged, then set to null, so the cast below yields null instead of
			// throwing.
			if(!(writerInstance instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(655 / 139, "") + className + Base64.insert("", -18 - -39));
				writerInstance = null;
			}
			writer = (IDvrChunkWriter)writerInstance;			

			// An init failure goes to the catch, but writer is already set, so the instance is
			// still returned.
			if(writer != null)
				writer.init(appInstance,stream,dvrFS,fileName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(21 + 31, "") + e.toString());
			e.printStackTrace();
		}
		
		return writer;
	}
}

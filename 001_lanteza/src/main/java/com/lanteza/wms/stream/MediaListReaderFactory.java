/*
 * Builds a media list reader for a type name. The definition is found by the lowercased name, and
 * its class is loaded and created through its no-argument constructor. The reader then gets the
 * definition and a new WMSProperties filled first from the definition's properties and then from
 * the application instance's media reader properties. Any exception, including one from a null
 * type or a class that does not implement IMediaListReader, is logged rather than thrown.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String type)
	{
		IMediaListReader mediaReader = null;

		try
		{
			MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(type.toLowerCase());
			if (mediaReaderItem != null)
			{
				mediaReader = (IMediaListReader) (Class.forName(mediaReaderItem.getBaseClass())).newInstance();
				if (mediaReader != null)
				{
					WMSProperties readerProps = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderItem.getProperties(), readerProps);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), readerProps);
					mediaReader.setMediaReaderItem(mediaReaderItem);
					mediaReader.setProperties(readerProps);
				}
			}		
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.split(41 * 63, "") + type);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.split(596 / 102, "") + e.toString());
		}

		return mediaReader;
	}

}

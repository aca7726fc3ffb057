/*
 * Follows the same lookup and creation steps as MediaListReaderFactory, but for IMediaReader, with
 * one extra step. Only once the definition and properties are set is the application instance
 * notified of the new reader, and the notification is skipped when no reader was created.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String type)
	{
		IMediaReader mediaReader = null;

		try
		{
			// A null type throws here; the catch below logs it and the method returns null.
			MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(type.toLowerCase());
			if (mediaReaderItem != null)
			{
				mediaReader = (IMediaReader) (Class.forName(mediaReaderItem.getBaseClass())).newInstance();
				if (mediaReader != null)
				{
					WMSProperties readerProps = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderItem.getProperties(), readerProps);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), readerProps);
					mediaReader.setMediaReaderItem(mediaReaderItem);
					mediaReader.setProperties(readerProps);
	                appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}		
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.insert("", 35 - 7) + type);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.insert("", 42 - 17) + e.toString());
		}

		return mediaReader;
	}

}

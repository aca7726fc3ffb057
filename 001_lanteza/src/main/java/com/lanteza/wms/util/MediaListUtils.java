package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;

public class MediaListUtils
{
	/**
	 * Reads the media list (for example a SMIL file) of a stream name with the media list
	 * reader of its extension. An application's media list provider, when set, gives the list instead.
	 *
	 * @return the media list or null when it can not be read
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpStreamerSession)
	{
		MediaList mediaList = null;
		IMediaListReader mediaListReader = null;
		try
		{
			mediaListReader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaListReader == null)
				return null;

			String basePath = appInstance.getStreamStoragePath();
			// The reader's init needs a stream, so it gets one that has no connection.
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(appInstance.getStreams(), 0, new WMSProperties());
			mediaListReader.init(appInstance, stream, streamExt, basePath, streamName, httpStreamerSession);

			IMediaListProvider mediaListProvider = appInstance.getMediaListProvider();
			if (mediaListProvider != null)
				mediaList = mediaListProvider.resolveMediaList(mediaListReader, appInstance, streamName, streamExt);
			else
			{
				mediaListReader.open(basePath, streamName);
				if (mediaListReader.isOpen())
					mediaList = mediaListReader.getMediaList();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList[" + streamName + "]: " + e.toString());
		}
		finally
		{
			// The reader is closed on every path, including an exception. On an exception the
			// error is logged and null is returned.
			if (mediaListReader != null && mediaListReader.isOpen())
				mediaListReader.close();
		}
		return mediaList;
	}
}

/*
 * Declares a reader that opens a named media item under a base path and exposes it as a MediaList,
 * optionally tied to an HTTP streaming session.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	/**
	 * init receives the application instance, stream, reader type, base path, media name and
	 * session; open takes base path and media name again.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public String getPath();
	public String getMediaExtension();
	public MediaList getMediaList();
	public IHTTPStreamerSession getHTTPStreamerSession();
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);
}

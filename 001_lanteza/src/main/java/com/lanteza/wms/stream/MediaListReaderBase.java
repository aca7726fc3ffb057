/*
 * Holds the shared state for a media list reader. setMediaReaderItem must be called before init,
 * because init reads the file extension from the stored item and a null item throws there. init
 * lowercases the reader type and copies it into mediaReaderExt, replacing both field defaults.
 * When a stream is given, init makes the stream itself the lock object, so subclasses locking on
 * lock share the stream's monitor.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase implements IMediaListReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * Used as the monitor only when init receives a null stream.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.split(-26 - 54, "");
	protected String mediaReaderExt = Base64.insert("", -37 - -43);
	
	protected IHTTPStreamerSession httpStreamerSession = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = stream==null?this.lock:stream;
		// A null type throws here, before basePath and the remaining fields are assigned.
		this.mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		mediaExtension = mediaReaderItem.getFileExtension();
		this.httpStreamerSession = httpStreamerSession;
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

}

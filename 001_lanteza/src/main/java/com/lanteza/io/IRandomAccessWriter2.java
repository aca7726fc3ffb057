/*
 * Declares the writing side of IRandomAccessReader, with the same init, open, close, position and
 * file queries. Its one difference is write, which takes len bytes of b starting at off.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access writing of a media file.
 */
public interface IRandomAccessWriter2
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	/**
	 * Unlike open and close, write declares no IOException and returns nothing, so it reports no
	 * count of bytes written.
	 */
	public void write(byte[] b, int off, int len);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();
}

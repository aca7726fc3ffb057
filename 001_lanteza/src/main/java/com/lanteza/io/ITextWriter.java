/*
 * Declares writing of a text file tied to a stream, with the same init (no extension) and the same
 * open and close as ITextReader. Text goes in as char arrays or strings, whole or as a part given
 * by offset and length. An append flag is kept alongside.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writing of a text file that belongs to a stream.
 */
public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();

	public boolean isAppend();

	public void setAppend(boolean append);

	public void write(char[] cbuf) throws IOException;

	public void write(char[] cbuf, int off, int len) throws IOException;

	public void write(String str) throws IOException;

	public void write(String str, int off, int len) throws IOException;

	/**
	 * This is the only write that takes bytes, and the only one declaring no IOException.
	 */
	public void write(byte[] b, int off, int len);
}

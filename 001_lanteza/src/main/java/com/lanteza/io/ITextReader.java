/*
 * Declares reading of a text file tied to a stream. Unlike the byte readers, init takes no
 * extension. After open, characters are read into a char array until ready reports no more input,
 * then the reader is closed.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reading of a text file that belongs to a stream.
 */
public interface ITextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public int read(char b[], int off, int len) throws IOException;

	public boolean ready() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();
}

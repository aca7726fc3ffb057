/*
 * Writes text to the file at basePath/mediaName through a FileWriter that open creates, either
 * truncating or appending depending on the append flag. Every use of the writer synchronizes on
 * fileLock. Write calls made while the writer is closed do nothing. Write failures are logged and
 * printed rather than thrown.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter {
	
	private static final Class<DirectTextFileWriter> logClass = DirectTextFileWriter.class;
	
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected File file = null;
	protected String fullPath = null;

	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Read only inside open, so changing it affects the next open, not a writer that is already
	 * open.
	 */
	protected boolean append = false;
	
	public DirectTextFileWriter()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				close();
			// With append false an existing file is truncated; with true, new text goes after its
			// current end.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			// FileWriter buffers output and nothing here flushes it, so text is only certain to be
			// in the file once close returns.
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileWriter != null;
		}
	}
	
	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public boolean exists()
	{
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			// File.lastModified returns 0 for a missing file, the same value an exception yields
			// here.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(39*43, "")+e.toString());
			return 0;
		}
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -24-5)+e.toString());
			return 0;
		}
	}

	public String getPath()
	{
		return fullPath;
	}

	public boolean isAppend()
	{
		return append;
	}
	
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void write(char[] cbuf) throws IOException
	{
		// A null array throws NullPointerException here, outside the try. A bad off or len inside
		// the locked write is caught and logged instead.
		write(cbuf, 0, cbuf.length);
	}
	
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 116-61)+e.toString());
			e.printStackTrace();
		}
	}

	public void write(String str) throws IOException
	{
		// A null str throws here, before the locked write that catches exceptions.
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				// Skips the write entirely when closed, with no log entry.
				if (fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(937/181, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public void write(byte[] b, int off, int len)
	{
	}
}

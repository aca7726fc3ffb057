/*
 * Reads characters from the text file at basePath/mediaName through a FileReader that open creates
 * and close discards. Every use of the reader synchronizes on fileLock. While no reader is open,
 * read and ready return 0 and false instead of throwing.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader {
	
	private static final Class<DirectTextFileReader> logClass = DirectTextFileReader.class;
	
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected File file = null;
	protected String fullPath = null;

	/**
	 * Guards fileReader across open, read, ready, close and isOpen.
	 */
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;
	
	public DirectTextFileReader()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// The path is joined directly from basePath and mediaName; appInstance and stream are only
		// stored.
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
	
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			// Reopening closes the current reader, so reading starts again from the beginning of
			// the file.
			if (fileReader != null)
				close();
			// FileReader decodes bytes with the default charset.
			fileReader = new FileReader(file);
		}
	}

	public int read(char b[], int off, int len) throws IOException
	{
		synchronized(fileLock)
		{
			// Returns 0 when closed, whereas an open reader at end of file returns -1.
			if (fileReader == null)
				return 0;
			return fileReader.read(b, off, len);
		}
	}

	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null)
				return false;
			return fileReader.ready();
		}
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			// If close throws, fileReader is not cleared and isOpen stays true.
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileReader != null;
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
			// Returns 0 on any exception. File.lastModified also gives 0 for a missing file, so 0
			// alone does not say which case occurred.
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -2+20)+e.toString());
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 73-39)+e.toString());
			return 0;
		}
	}

	public String getPath()
	{
		return fullPath;
	}
}

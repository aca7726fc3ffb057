/*
 * Writes bytes into a media file at arbitrary positions through one RandomAccessFile guarded by
 * randomFileLock, following the same pattern as the reader in this package. init resolves the file
 * through the stream and records its absolute path. open uses that path to create the handle, so
 * init must run first. seek and write act only while the handle is open, and they log failures
 * instead of throwing them.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> logClass = DirectRandomAccessWriter.class;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Taken by open, close, seek, write, isOpen and getFilePointer, so the handle is never swapped
	 * out during a write.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Set on the first failed seek and never reset, giving at most one seek log entry per
	 * instance.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 28-37)+e.toString());
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions become 0 before the seek.
			if (pos < 0)
				pos = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
				String stackInfo = Base64.insert("", 715/103);
				Throwable t = e;
				if (t != null)
				{
					// The message carries the exception text plus the class, method, file and line
					// of the top stack frame.
					StackTraceElement element[] = t.getStackTrace();
					if (element != null && element.length > 0)
						stackInfo = element[0].getClassName()+""+
									element[0].getMethodName()+""+
									element[0].getFileName()+""+
									element[0].getLineNumber()+"";
					stackInfo = t.toString()+Base64.insert("", 3*37)+stackInfo+"";
				}

				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 55*63)+mediaName+""+stackInfo+FileChunk.split(53*59, "")+e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}	

	public void write(byte[] b, int off, int len)
	{
		try
		{
			synchronized(randomFileLock)
			{
				// While the handle is closed, the bytes are dropped with no log. A failed write is
				// logged and not rethrown, so the caller sees no exception in either case.
				if (randomFile != null)
					randomFile.write(b, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(80+18, "")+e.toString());
		}
	}
	
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// An existing handle is closed before the new one replaces it, so the position starts
			// again at 0.
			if (randomFile != null)
				this.close();

			randomFile = new WowzaRandomAccessFile(new File(this.fullPath), FileChunk.split(98-37, ""));
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			// If close throws, randomFile stays set and isOpen still reports true.
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return randomFile != null;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int d)
	{
		direction = d;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public boolean exists()
	{
		// Needs init first, because file is null until init runs.
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			// Any exception, including a NullPointerException before init, is logged and becomes
			// 0.
			return file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(28+55, "")+e.toString());
			return 0;
		}
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(124+44, "")+e.toString());
			return 0;
		}
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}
	
}

/*
 * Reads bytes from a media file at arbitrary positions through a single RandomAccessFile guarded
 * by randomFileLock. init resolves the file through the stream and records its absolute path. open
 * then creates the handle from that path, so init must come first. seek, getFilePointer and read
 * all take the same lock, and do nothing or return 0 while the handle is closed. Bytes read are
 * added to the optional stream and client performance counters, and failures in these calls are
 * logged rather than thrown.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance {

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Every access to randomFile, including open and close, synchronizes on this object, so a
	 * handle cannot be closed or replaced in the middle of a seek or a single read call.
	 */
	protected Object randomFileLock = new Object();
	/**
	 * Only stored and handed back through getDirecton and setDirecton here; it defaults to 1.
	 */
	protected int direction = 1;
	/**
	 * Set after the first failed seek and never cleared, so each instance logs at most one seek
	 * error.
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
				// Returns 0 both when the file is closed and when the call fails, so a result of 0
				// does not prove the handle is at the file start.
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.split(845/173, "")+e.toString());
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to the file start instead of being passed to
			// RandomAccessFile.seek, which would throw.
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
				String stackInfo = FileChunk.split(235/41, "");
				Throwable t = e;
				if (t != null)
				{
					// Only the top stack frame (class, method, file, line) is kept, and the
					// exception text is put in front of it.
					StackTraceElement element[] = t.getStackTrace();
					if (element != null && element.length > 0)
						stackInfo = element[0].getClassName()+""+
									element[0].getMethodName()+""+
									element[0].getFileName()+""+
									element[0].getLineNumber()+"";
					stackInfo = t.toString()+FileChunk.split(1094/204, "")+stackInfo+"";
				}

				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.split(53*23, "")+mediaName+""+stackInfo+FileChunk.split(104+11, "")+e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}	

	public int read(byte[] b, int off, int len)
	{
		try
		{
			// Position and size are sampled once, before the loop, and together they bound how far
			// the loop reads.
			long filePointer = 0;
			long fileSize = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					filePointer = randomFile.getFilePointer();
					fileSize = randomFile.length();
				}
			}

			// An empty file, or a closed handle where size stays 0, returns 0 without touching the
			// buffer.
			if (fileSize <= 0)
				return 0;

			int cnt = 0;
			int lenToRead = len;
			// Loops because one RandomAccessFile.read may return fewer bytes than asked. Example:
			// size 1000, pointer 900, len 200. The first read gives 100, so cnt is 100, and
			// 900+100 is no longer below 1000, so 100 is returned.
			do
			{
				int c = 0;					
				synchronized(randomFileLock)
				{
					if (randomFile != null)
						c = randomFile.read(b, off+cnt, lenToRead);
				}
				
				// A result of -1 at end of file, or 0 while the handle is closed, stops the loop
				// and keeps what was read so far.
				if (c <= 0)
					break;

				cnt += c;
				lenToRead -= c;
			}
			while (lenToRead > 0 && (filePointer+cnt) < fileSize);

			// The counters get the actual count, which may be less than len.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(cnt);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(cnt);
			
			return cnt;
		}
		catch (Exception e)
		{
			// On an exception, any bytes already copied into b are not reported: the result is 0.
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("", 319)+e.toString());
		}
		return 0;
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Reopening closes the old handle first, so the new handle starts at position 0.
			if (randomFile != null)
				this.close();

			randomFile = new WowzaRandomAccessFile(new File(this.fullPath), "");
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			// If close throws, the field is not cleared and isOpen keeps returning true.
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
		// Uses the File resolved in init. Before init, file is null and this throws
		// NullPointerException.
		return file.exists();
	}
	
	public long lastModified()
	{
		try
		{
			// A NullPointerException before init is caught here like any other exception, logged,
			// and turned into 0. length behaves the same way.
			return file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.split(27*17, "")+e.toString());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.split(-20-(-8), "")+e.toString());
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

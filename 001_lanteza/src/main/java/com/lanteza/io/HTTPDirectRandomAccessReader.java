/*
 * Reads media over plain HTTP through random access. init resolves the stream path to a URL,
 * adding a prefix from the media-reader properties when one is set. It then makes an
 * HTTPByteReader for that host and port and caches the status, length and last-modified time from
 * one head call. open only checks those cached values. read passes each call to reader.read at the
 * current position and copies the body bytes that follow the response header into the caller's
 * buffer.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader reader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	/**
	 * Status defaults to success; if the head call throws or returns null, fileLength stays -1,
	 * and open rejects that.
	 */
	private long responseStatus = 200;
	private long fileLength = -1;
	private long lastModifiedTime = -1;

	public HTTPDirectRandomAccessReader()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String name, String fullPath, String extension)
	{
		super.init(appInstance, stream, name, fullPath, extension);
		
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			urlPrefix = props.getPropertyStr(FileChunk.split(23*19, ""), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <=0)
				urlPrefix = null;
		}
		
		// Whether the extension still has to be added depends on where the two last-index markers
		// fall in fullPath.
		int lastPath = fullPath.lastIndexOf("");
		int lastProto = fullPath.lastIndexOf("");
		boolean append = false;
		if (lastProto<0)
			append = true;
		else if (lastPath >= 0)
		{
			if (lastProto < lastPath)
			{
				append = true;
			}
		}
		if (append)
			fullPath += ""+extension;
		
		url = fullPath;
		
		// With a prefix, url is the prefix plus fullPath; without one, fullPath must already be a
		// full URL for new URL to parse it.
		if (urlPrefix != null)
			url = urlPrefix+""+fullPath;
		
		try
		{
			URL uri = new URL(url);
			if (uri != null)
			{
				host = uri.getHost();
				// getPort gives -1 when the URL names no port, so the default of 80 is kept.
				if (uri.getPort() != -1)
					port = uri.getPort();
				path = uri.getPath();
				// The query is kept as part of the path so it is sent on every request.
				if (uri.getQuery() != null)
					path += ""+uri.getQuery();
				
				reader = new HTTPByteReader(host, port);
				if (reader != null)
				{
					// status, content length, last modified
					long[] rc = reader.head(path);
					if (rc != null)
					{
						responseStatus = rc[0];
						fileLength = rc[1];
						lastModifiedTime = rc[2];
					}
				}
			}
		}
        catch (Exception e)
        {
        	// On any error the reader may stay null or the cached values stay at their defaults;
        	// open reports the problem later.
        	WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.split(1510/243, "")+e.toString());
        }
	}
	
	@Override
	public void open() throws IOException
	{
		if (reader == null)
			throw new IOException(FileChunk.split(601/166, "")+url);
		
		// 404 is checked first so it gets its own message before the general 2xx test.
		if (responseStatus == 404)
			throw new IOException(FileChunk.split(87+52, "")+url);
		
		if (responseStatus < 200 || responseStatus >= 300)
			throw new IOException(Base64.insert("", 38-28)+responseStatus+FileChunk.split(496/87, "")+url);
		
		// A zero or unknown length is refused because read clamps every request against
		// fileLength.
		if (fileLength <= 0)
			throw new IOException(Base64.insert("", 102-51)+fileLength+Base64.insert("", 746/234)+url);
		
		opened = true;
	}

	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{
		opened = false;
		
		if (reader != null)
		{
			reader.close();
		}
	}

	@Override
	public boolean exists()
	{
		return (responseStatus >= 200 && responseStatus < 300);
	}

	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return fileLength;
	}

	@Override
	public int read(byte[] buf, int offset, int length)
	{
		int result = 0;
		
		if (opened && reader != null)
		{
			// Clamps to the bytes left: pos 90, length 20 and fileLength 100 give 10; at or past
			// the end the length is zero or less and nothing is read.
			if (pos+length > fileLength)
				length = (int)(fileLength-pos);
			if (length > 0)
			{
				HTTPByteReaderResult rc = reader.read(path, pos, length);
				// A result is used only when its header length lies inside the buffer; copyLen is
				// the smallest of content length, requested length and bytes after the header.
				if (rc != null && rc.buffer != null && rc.contentLength > 0 && rc.headerLength >= 0 && rc.headerLength <= rc.buffer.length)
				{
					long available = rc.buffer.length - rc.headerLength;
					int copyLen = (int)Math.min(Math.min(rc.contentLength, (long)length), available);
					if (copyLen > 0)
					{
						System.arraycopy(rc.buffer, (int)rc.headerLength, buf, offset, copyLen);
						// Only bytes actually copied advance pos, so a short reply leaves the rest
						// for the next call.
						pos += copyLen;
						result += copyLen;
					}
				}
			}
		}
		
		// Returns 0, never -1, when nothing is read, including at end of data or when the reader
		// is not open.
		return result;
	}
}

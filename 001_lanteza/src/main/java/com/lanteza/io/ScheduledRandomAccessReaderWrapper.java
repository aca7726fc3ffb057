package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * A reader over another random access reader that reads ahead: the reader is asked for
 * readAheadSize bytes at once, and again when fewer than readAheadTrigger unread bytes are left
 * and more are wanted. The position of the wrapped reader follows the bytes given out, so that its
 * owner can take the stream position from it. The wrapped reader is opened and closed by its owner.
 */
public class ScheduledRandomAccessReaderWrapper implements IRandomAccessReader
{
	private IMediaStream stream = null;
	private IRandomAccessReader reader = null;
	private int readAheadSize = 16384;
	private int readAheadTrigger = 8192;
	private byte[] buffer = null;
	private int bufferPos = 0;
	private int bufferLen = 0;
	private long bufferFilePos = 0;
	private boolean eof = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.stream = stream;
		this.reader = reader;
		// At least one byte is read ahead, and the trigger is kept in 0..readAheadSize: size 16384
		// with trigger 20000 gives 16384.
		this.readAheadSize = Math.max(1, readAheadSize);
		this.readAheadTrigger = Math.min(Math.max(0, readAheadTrigger), this.readAheadSize);
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.stream = stream;
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	/**
	 * Starts reading at the current position of the wrapped reader (which must be open).
	 */
	public synchronized void open() throws IOException
	{
		// A new buffer on each open, so bytes buffered before a close are never reused.
		buffer = new byte[readAheadSize];
		bufferPos = 0;
		bufferLen = 0;
		bufferFilePos = reader.getFilePointer();
		eof = false;
	}

	public synchronized void close() throws IOException
	{
		// After close, read returns 0 and isOpen returns false.
		buffer = null;
		bufferPos = 0;
		bufferLen = 0;
	}

	public synchronized boolean isOpen()
	{
		return buffer != null && reader.isOpen();
	}

	/**
	 * The position in the file of the next byte this reader gives.
	 */
	public synchronized long getFilePointer()
	{
		return bufferFilePos + bufferPos;
	}

	public synchronized void seek(long pos)
	{
		// A target inside the buffered bytes, their end included, keeps the buffer. The int cast
		// holds because the offset is at most bufferLen.
		if (pos >= bufferFilePos && pos <= bufferFilePos + bufferLen)
			bufferPos = (int)(pos - bufferFilePos);
		else
		{
			// Any other target empties the buffer and clears eof, so the next read fetches from
			// pos.
			bufferFilePos = pos;
			bufferPos = 0;
			bufferLen = 0;
			eof = false;
		}
		// The wrapped reader's pointer follows every position change.
		reader.seek(pos);
	}

	/**
	 * Keeps the unread bytes and fills the rest of the buffer from the reader.
	 */
	private void readAhead()
	{
		// Only called with fewer than readAheadSize unread bytes, so after the move there is
		// always free space. bufferFilePos 1000, bufferPos 12000 and bufferLen 16384 move 4384
		// bytes to the front, then read up to 12000 more from 17384.
		int unread = bufferLen - bufferPos;
		if (unread > 0 && bufferPos > 0)
			System.arraycopy(buffer, bufferPos, buffer, 0, unread);
		bufferFilePos += bufferPos;
		bufferPos = 0;
		bufferLen = unread;

		// The wrapped reader points at the bytes given out, not at the buffer's end, so it must be
		// moved before reading.
		reader.seek(bufferFilePos + bufferLen);
		int len = reader.read(buffer, bufferLen, buffer.length - bufferLen);
		// eof stays set until open or a seek outside the buffer.
		if (len <= 0)
			eof = true;
		else
			bufferLen += len;
	}

	/**
	 * Reads up to len bytes; returns the bytes read, 0 at the end of the file.
	 */
	public synchronized int read(byte[] b, int off, int len)
	{
		// Closed: returns 0, the same as at the end of the file.
		if (buffer == null)
			return 0;

		int count = 0;
		while (count < len)
		{
			int unread = bufferLen - bufferPos;
			// Refills when the buffer is empty, or holds fewer bytes than both the trigger and the
			// bytes still wanted. With trigger 8192 and 5000 unread, a 100-byte read is served as
			// it is; a 10000-byte read refills first.
			if (unread == 0 || unread < Math.min(readAheadTrigger, len - count))
			{
				if (!eof)
					readAhead();
				unread = bufferLen - bufferPos;
				// Nothing more to give: returns the count so far, which is 0 at the end.
				if (unread == 0)
					break;
			}
			int n = Math.min(unread, len - count);
			System.arraycopy(buffer, bufferPos, b, off + count, n);
			bufferPos += n;
			count += n;
		}
		// Leaves the wrapped reader at the next byte to give, where its owner takes the stream
		// position from.
		reader.seek(getFilePointer());
		return count;
	}

	/**
	 * The getters pass through to the wrapped reader without taking this object's lock.
	 */
	public int getDirecton()
	{
		return reader.getDirecton();
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public long length()
	{
		return reader.length();
	}

	public String getPath()
	{
		return reader.getPath();
	}
}

package com.lanteza.wms.httpstreamer.model;

/**
 * What an HTTP streaming session learned about a stored file: its name, size and length in seconds.
 */
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * A prefix before a colon wins over a dot suffix: "mp4:sample.mov" gives "mp4" and
	 * "sample.flv" gives "flv". A colon at index 0 does not count, and a name with neither gives
	 * null.
	 */
	public String getFileExt()
	{
		if (fileName == null)
			return null;
		int colon = fileName.indexOf(':');
		if (colon > 0)
			return fileName.substring(0, colon);
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0)
			return fileName.substring(dot+1);
		return null;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}

/*
 * Plain holder for one media entry: source name, stream name, extension, query parameters, media
 * type and bitrate. It has a getter and setter for each field, and toString lists every field in a
 * fixed order.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	/**
	 * String fields start null and toString does not guard them, so a field that was never set
	 * appears as the text "null".
	 */
	private String srcName = null;
	private String streamName = null;
	/**
	 * -1 marks a bitrate that has not been set; toString prints it unchanged.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	public String getQueryParams()
	{
		return queryParams;
	}
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}
	public int getMediaType()
	{
		return mediaType;
	}
	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}
	public String getSrcName()
	{
		return srcName;
	}
	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	/**
	 * The label text comes from FileChunk.split and Base64.insert calls with constant arguments,
	 * so only the field values differ between two items.
	 */
	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.insert("", 47 * 51));
		ret.append(Base64.insert("", 35 * 61) + srcName + FileChunk.split(1441 / 223, ""));
		ret.append(FileChunk.split(29 * 29, "") + streamName + Base64.insert("", -63 - -17));
		ret.append(FileChunk.split(-34 - -38, "") + streamExt + FileChunk.split(4 + 112, ""));
		ret.append(FileChunk.split(41 - 32, "") + queryParams + FileChunk.split(43 * 3, ""));
		ret.append(FileChunk.split(110 - 85, "") + mediaType + "");
		ret.append(FileChunk.split(1163 / 236, "") + systemBitrate + "");
		ret.append("");
		return ret.toString();
	}


}

/*
 * Describes one item in the temporary output: a type string, its byte offset, its size and a
 * header size that defaults to 8.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;

	private String typeStr = FileChunk.split(78 + 22, "");
	private long offset = 0;
	private int size = 0;
	/**
	 * Starts at HEADERSIZE. setHeaderSize changes it for items whose header differs from 8 bytes.
	 */
	private int headerSize = HEADERSIZE;

	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public String toString()
	{
		return FileChunk.split(103 + 35, "")+typeStr+FileChunk.split(590 / 115, "")+offset+FileChunk.split(11 - 61, "")+size+"";
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}

/*
 * Records sync-sample indices, one 4-byte row each. A full block of 4096 rows is passed to
 * flushBlock and the block is reused.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{

	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	

	public QTWriterContextTrackSTSS(QTWriterContextTrack ctrack)
	{
		super(ctrack, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addSyncSample(long index)
	{
		BufferUtils.longToByteArray(index, block, currRow*bytesPerRow, bytesPerRow);
		
		currRow++;
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.split(114 + 35, ""), currRow*bytesPerRow);
			currRow=0;
		}
	}
}

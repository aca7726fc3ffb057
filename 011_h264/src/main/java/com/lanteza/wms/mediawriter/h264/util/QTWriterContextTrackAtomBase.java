/*
 * Base for the sample-table builders: rows of bytesPerRow bytes fill an in-memory block of
 * rowsPerBlock rows, and subclasses pass each full block to flushBlock, which appends it to the
 * context's shared temp file and records where it lies. So only the rows since the last spill stay
 * in memory. getBlock returns, by block number, either a saved block read back from that file or a
 * copy of the rows filled so far.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase 
{
	/**
	 * The list index is the block number; blocks are read back in this order.
	 */
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte block[] = null;
	protected int currRow = 0;
	/**
	 * Rows written so far, in saved blocks and the current one.
	 */
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[this.rowsPerBlock * this.bytesPerRow];	
	}
	
	/**
	 * Registers a block already stored at the given offset at the given position, shifting later
	 * blocks up by one.
	 */
	public void insertBlock(int blockNumber, String atomName, long offset, int size)
	{
		QTWriterTmpItem block = new QTWriterTmpItem(atomName, offset, size);
		savedBlocks.add(blockNumber, block);
	}
	
	protected void flushBlock(byte[] block, String atomName, int size)
	{
		try
		{
			// An 8-byte header of the four name bytes followed by the size, written before the
			// data.
			byte[] atomNameBytes = new byte[8];
			System.arraycopy(atomName.getBytes(), 0, atomNameBytes, 0, 4);
			BufferUtils.intToByteArray(size, atomNameBytes, 4, 4);
			
			long offset = 0;
			
			RandomAccessFile fTmpOut = track.getContext().getTmpOut();
			// The temp file is shared by all tracks' tables, so the seek, writes and offset read
			// must not interleave with another thread.
			synchronized(fTmpOut)
			{
				fTmpOut.seek(fTmpOut.length());
				fTmpOut.write(atomNameBytes);
				// The recorded offset points past the header, at the first data byte, which is
				// where getSavedBlock reads from.
				offset = fTmpOut.getFilePointer();
				fTmpOut.write(block, 0, size);
				fTmpOut.getFD().sync();
			}
			
			QTWriterTmpItem saveBlock = new QTWriterTmpItem(atomName, offset, size);
			savedBlocks.add(saveBlock);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.insert("", 555 / 98)+e.toString());
			// Rethrown so a lost table block stops the write instead of leaving a gap in the
			// table.
			throw new IllegalStateException(e);
		}
		return;
	}
	
	protected byte[] getSavedBlock(int blockNum)
	{
		byte[] block = null;
		if (blockNum < savedBlocks.size())
		{
			QTWriterTmpItem tmpBlock = savedBlocks.get(blockNum);
			try
			{
				block = new byte[tmpBlock.getSize()];
				RandomAccessFile fTmpOut = track.getContext().getTmpOut();
				synchronized(fTmpOut)
				{
					fTmpOut.seek(tmpBlock.getOffset());
					fTmpOut.readFully(block);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.insert("", 21 + 24)+e.toString());
			}
		}

		return block;
	}
	
	public byte[] getBlock(int blockNum)
	{
		byte[] blockCopy = null;
		if (blockNum < savedBlocks.size())
		{
			blockCopy = getSavedBlock(blockNum);
		}
		else
		{
			// A block number at or past the saved blocks returns a copy of the current rows, or
			// null if there are none.
			if (currRow > 0)
			{
				blockCopy = new byte[currRow * bytesPerRow];
				System.arraycopy(this.block, 0, blockCopy, 0, currRow * bytesPerRow); 
			}		
		}
		return blockCopy;
	}

	public int getBlockCount()
	{
		// For example, two saved blocks plus a partly filled current block count as 3.
		return savedBlocks.size() + (currRow > 0?1:0);
	}
	
	public int getItemCount()
	{
		return count;
	}

	public void flush()
	{
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}
	

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
	

}

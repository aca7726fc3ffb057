/*
 * Collects the file locations of audio, video and data packets, then reads them all into one
 * shared byte buffer in a single pass. Callers fill the request with addPacket, setFileStream and
 * setReadAheadTrigger, and then run it as a Runnable. run merges the three packet lists by file
 * offset and reads each contiguous file range with one seek and read. It then points every packet
 * at the shared buffer and its offset within it. waitForComplete blocks until run has finished,
 * after which getReadAheadPacket looks packets up by type and time; clear resets the counters so
 * the instance and its arrays can be reused.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Initial length of each packet array, and the amount an array grows by when a time falls past
	 * its end.
	 */
	public static final int BLOCKSIZE = 100;
	
	/**
	 * Each packet array is indexed by time minus the base time of the first packet of that type
	 * added since the last clear. The count is the number of packets added.
	 */
	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0;
	int audioCount = 0;
	
	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0;
	int videoCount = 0;

	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;

	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	
	private boolean complete = false;
	private long readAheadTrigger = 0;
	
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;

	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	/**
	 * Resets bases, counts, stream, trigger, cursor and completion so the next round of addPacket
	 * calls starts fresh. The packet arrays, the buffer, the data track and the handler are kept
	 * and reused.
	 */
	public void clear()
	{
		audioBase = 0;
		audioCount = 0;
		
		videoBase = 0;
		videoCount = 0;

		dataBase = 0;
		dataCount = 0;
		
		fileStream = null;
		complete=false;
		
		readAheadTrigger = 0;
		cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	/**
	 * Type 8 goes to audio, 9 to video and anything else to data. The first packet of a type fixes
	 * its base time, and later packets land at time minus base, so base 40 and time 43 give slot
	 * 3. An array indexed past its end grows once by BLOCKSIZE, keeping its earlier entries.
	 */
	public void addPacket(int type, long time, long foffset, long size, long boffset)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, boffset);
		
		if (type == 8) // audio
		{
			if (audioPackets == null)
			{
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}			
			
			if (audioCount == 0)
				audioBase = time;
			
			int index = (int)(time-audioBase);
			
			if (index >= audioPackets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, tmp, 0, audioPackets.length);
				audioPackets = tmp;
			}
			audioPackets[index]=packet;
			audioCount++;
		}
		else if (type == 9) // video
		{
			if (videoPackets == null)
			{
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}			
			
			if (videoCount == 0)
				videoBase = time;
			
			int index = (int)(time-videoBase);
			
			if (index >= videoPackets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, tmp, 0, videoPackets.length);
				videoPackets = tmp;
			}
			videoPackets[index]=packet;
			videoCount++;
		}
		else
		{
			if (dataPackets == null)
			{
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}			
			
			if (dataCount == 0)
				dataBase = time;
			
			int index = (int)(time-dataBase);
			if (index >= dataPackets.length)
			{
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, tmp, 0, dataPackets.length);
				dataPackets = tmp;
			}
			dataPackets[index]=packet;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	// return a read ahead packet object if found
	public H264ReadAheadPacket getReadAheadPacket(int type, long time)
	{
		if (type == 8)
		{			
			int index = (int)(time-audioBase);
			if (index >= 0 && index < audioCount)
			{
				return audioPackets[index];
			}
		}
		else if (type == 9)
		{			
			int index = (int)(time-videoBase);
			if (index >= 0 && index < videoCount)
			{
				return videoPackets[index];
			}
		}
		else
		{
			int index = (int)(time-dataBase);
			if (index >= 0 && index < dataCount)
			{
				H264ReadAheadPacket p = dataPackets[index];
					
				if (dataDataToAMFHandler != null)
				{
					byte[] data = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[index].getBuffer(), dataPackets[index].getBufferOffet(), (int)dataPackets[index].getSize());
					if (data != null)
					{
						p = p.clone();
						p.buffer = data;
						p.boffset = 0;
						p.size = data.length;
					}
				}
				return p;
			}
		}
		return null;
	}
	
	public void waitForComplete()
	{
		// Checked without the lock first so a finished request returns at once. The check is
		// repeated under the lock because run sets complete and calls notify while holding the
		// same monitor.
		if (complete)
			return;
		
		synchronized(this)
		{
			if (!complete)
			{
				try
				{
					// wait releases the monitor so run can acquire it. An interrupt or other
					// exception is logged, and the method then returns whether or not run has
					// finished.
					this.wait();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(FileChunk.split(63 * 59, "") + e.toString());
				}
			}
		}
	}

	/**
	 * The whole method holds the monitor, so a thread calling waitForComplete blocks until the
	 * buffer is filled and complete is set.
	 */
	public void run()
	{
		synchronized(this)
		{
			// combine the audio, video and data packets ordered by file offset
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[audioCount + videoCount + dataCount];
			
			long bufferSize=0;
			
			int avindex = 0;
			int aindex = 0;
			int vindex = 0;
			int dindex = 0;
			
			do
			{
				long alocation = aindex < audioCount ? audioPackets[aindex].foffset : Long.MAX_VALUE;
				long vlocation = vindex < videoCount ? videoPackets[vindex].foffset : Long.MAX_VALUE;
				long dlocation = dindex < dataCount ? dataPackets[dindex].foffset : Long.MAX_VALUE;
				
				if (alocation <= vlocation && alocation <= dlocation)
				{
					packets[avindex] = audioPackets[aindex++];
				}
				else if (vlocation <= alocation && vlocation <= dlocation)
				{
					packets[avindex] = videoPackets[vindex++];
				}
				else
				{
					packets[avindex] = dataPackets[dindex++];
				}
				
				bufferSize+= packets[avindex].size;
				
			} while(++avindex < packets.length);
			
			class Block
			{
				long fileOffset = -1;
				long length = 0;
				int bufferOffset = 0;
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			// The buffer is reused across runs when it is already large enough, so it may be
			// longer than the bytes read.
			if (buffer == null)
				buffer = new byte[(int)bufferSize];
			if (buffer.length < bufferSize)
				buffer = new byte[(int)bufferSize];

			Block currentBlock = null;
			
			int offset = 0;

			// A packet whose file offset starts exactly where the current block ends extends that
			// block. A gap flushes the block with one seek and read, and the next block starts
			// right after it in the buffer. Example: packets at 1000 (200 bytes), 1200 (50) and
			// 5000 (100) give a 250-byte read into buffer offset 0, then a 100-byte read into 250.
			// The packets get buffer offsets 0, 200 and 250.
			for(int i=0; i<packets.length; i++)
			{
				H264ReadAheadPacket packet = packets[i];
				
				if (currentBlock == null)
				{
					currentBlock = new Block();
					currentBlock.fileOffset = packet.foffset;
					currentBlock.length = packet.size;
					currentBlock.bufferOffset = 0;
				}
				else if (packet.foffset == currentBlock.fileOffset + currentBlock.length)
				{
					currentBlock.length+=packet.size;
				}
				else
				{
					try
					{
						fileStream.seek(currentBlock.fileOffset);
						fileStream.read(buffer, currentBlock.bufferOffset, (int)currentBlock.length);
					}
					catch(Exception e)
					{
						logger.error(Base64.insert("", -24 - -19) + e.toString());
					}
					
					currentBlock.fileOffset = packet.foffset;
					currentBlock.bufferOffset = (int)(currentBlock.bufferOffset+currentBlock.length);
					currentBlock.length = packet.size;
				}

				try
				{
					packet.boffset = offset;
					// Packets whose buffer offset is at or past readAheadTrigger are flagged as
					// after the trigger.
					packet.isAfterTrigger = offset >= readAheadTrigger;
					packet.buffer = buffer;
					offset = (int)(offset + packet.size);
				}
				catch(Exception e)
				{
					logger.error(Base64.insert("", 29 + 15) + e.toString());
				}
			}

			// The last block is never flushed inside the loop, so it is read here.
			if (currentBlock != null)
			{
				try
				{
					fileStream.seek(currentBlock.fileOffset);
					fileStream.read(buffer, currentBlock.bufferOffset, (int)currentBlock.length);
				}
				catch(Exception e)
				{
					logger.error(FileChunk.split(-39 - 47, "") + e.toString());
				}
			}
			
			// complete is set and notify is called under the monitor, so a thread waiting in
			// waitForComplete cannot miss the wake-up. notify wakes only one waiter.
			complete = true;
			
			try
			{
				this.notify();
			}
			catch(Exception e)
			{
				logger.error(FileChunk.split(9 * 23, "") + e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}

package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;

/**
 * What the MP3 reader learned of a file: where the frames start and end, their format and the file
 * positions of the frames indexed so far, with the checksum of the file and the time the entry was
 * last used.
 */
public class MediaReaderMP3NodeData implements IMediaIndexItem
{
	/**
	 * Room for 256 positions at first; addFrame doubles the array when it is full, so only the
	 * first frameCount slots hold data.
	 */
	private long[] framePositions = new long[256];
	private int frameCount = 0;
	private boolean hitEnd = false;
	private String checksum = null;
	private long headerOffset = 0;
	private long tailOffset = 0;
	private long maxFrames = 0;
	private int frequency = 0;
	private int bitrate = 0;
	private int samplesPerFrame = 0;
	private int channels = 0;
	private boolean isVBR = false;
	private long lastAccessed = 0;

	public long getHeaderOffset()
	{
		return headerOffset;
	}

	public void setHeaderOffset(long headerOffset)
	{
		this.headerOffset = headerOffset;
	}

	public long getTailOffset()
	{
		return tailOffset;
	}

	public void setTailOffset(long tailOffset)
	{
		this.tailOffset = tailOffset;
	}

	public long getMaxFrames()
	{
		return maxFrames;
	}

	public void setMaxFrames(long maxFrames)
	{
		this.maxFrames = maxFrames;
	}

	public int getFrequency()
	{
		return frequency;
	}

	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public boolean isVBR()
	{
		return isVBR;
	}

	public void setVBR(boolean isVBR)
	{
		this.isVBR = isVBR;
	}

	/**
	 * @return duration in milliseconds of all frames
	 */
	public long getDuration()
	{
		// An unknown frequency gives 0 rather than a division by zero.
		if (frequency <= 0)
			return 0;
		// Integer math truncates. For example, 1000 frames of 1152 samples at 44100 Hz gives
		// 1152000000 / 44100 = 26122 ms.
		return (maxFrames * samplesPerFrame * 1000L) / frequency;
	}

	/**
	 * Add the file position of the next frame to the index.
	 */
	public synchronized void addFrame(long filePos)
	{
		// Capacity grows 256, 512, 1024 and so on; positions must be added in frame order, because
		// the slot is the frame number.
		if (frameCount >= framePositions.length)
		{
			long[] tmp = new long[framePositions.length * 2];
			System.arraycopy(framePositions, 0, tmp, 0, framePositions.length);
			framePositions = tmp;
		}
		framePositions[frameCount++] = filePos;
	}

	/**
	 * @return file position of frame number frame or -1 if it is not indexed
	 */
	public synchronized long getFramePos(long frame)
	{
		// A frame past the indexed ones gives -1 instead of an exception; the cast is safe because
		// frame is then below frameCount, an int.
		if (frame < 0 || frame >= frameCount)
			return -1;
		return framePositions[(int)frame];
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	/**
	 * @return number of frames indexed
	 */
	public int getExtent()
	{
		return frameCount;
	}

	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	public void setChecksum(IRandomAccessReader reader)
	{
		this.checksum = MediaIndexCacheSingleton.toChecksum(reader);
	}

	public long getLastAccessed()
	{
		return lastAccessed;
	}

	public void setLastAccessed(long lastAccessed)
	{
		this.lastAccessed = lastAccessed;
	}

	/**
	 * Wall-clock milliseconds, the same unit as setLastAccessed.
	 */
	public void touch()
	{
		this.lastAccessed = System.currentTimeMillis();
	}

	@Override
	public MediaReaderMP3NodeData clone()
	{
		MediaReaderMP3NodeData clone = new MediaReaderMP3NodeData();
		// Copying under the lock keeps the positions and frameCount consistent with a concurrent
		// addFrame.
		synchronized (this)
		{
			clone.headerOffset = headerOffset;
			clone.tailOffset = tailOffset;
			clone.maxFrames = maxFrames;
			clone.frequency = frequency;
			clone.bitrate = bitrate;
			clone.samplesPerFrame = samplesPerFrame;
			clone.channels = channels;
			clone.isVBR = isVBR;
			clone.lastAccessed = lastAccessed;
			// The copy keeps the same capacity, but only the first frameCount positions are copied
			// into it.
			clone.framePositions = new long[framePositions.length];
			System.arraycopy(framePositions, 0, clone.framePositions, 0, frameCount);
			clone.frameCount = frameCount;
			clone.hitEnd = hitEnd;
			clone.checksum = checksum;
		}
		return clone;
	}
}

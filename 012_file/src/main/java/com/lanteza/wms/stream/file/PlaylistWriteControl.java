package com.lanteza.wms.stream.file;

/**
 * Limits for one write pass of a media reader: the chunk size, the highest timecode to
 * write and which frames to leave out.
 */
public class PlaylistWriteControl
{
	/**
	 * chunkSize is left alone by reset, so it carries over from pass to pass.
	 */
	private int chunkSize = 128;
	private long maxTC = 0;
	/**
	 * 7 sets bits 0 to 2, so all three frame types pass by default.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	// true when the frame type in the first byte of a video packet passes the filter (bit 0 key, bit 1 inter, bit 2 disposable)
	public boolean testVideoFrame(int firstByte)
	{
		// The frame type is bits 4 and 5 of the byte. For example, 0x17 gives type 1 and mask 1,
		// 0x27 gives mask 2 and 0x37 gives mask 4.
		int frameType = (firstByte & 0x30) >> 4;
		// Type 0 never passes, whatever the filter.
		if (frameType < 1)
			return false;
		int frameMask = (1 << (frameType - 1));
		return (frameMask & videoFilter) != 0;
	}
}

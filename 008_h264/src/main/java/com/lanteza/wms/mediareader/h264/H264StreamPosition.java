/*
 * Records the current sample of the audio, video and data tracks as one read position, with -1
 * meaning the track has none. The values are set and read through plain accessors, and the class
 * adds a validity test and a readable string form.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * Read position in an MP4 file: the current sample of the audio, video and data tracks (-1 for none).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	/**
	 * The no-argument constructor leaves all three at -1, and isValid reports such a position as
	 * invalid.
	 */
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	/**
	 * The position is valid once audio or video has a sample of zero or more. The data sample
	 * plays no part, so a position with only a data sample is invalid.
	 */
	public boolean isValid()
	{
		return audioSample >= 0 || videoSample >= 0;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public void setAudioSample(long audioSample)
	{
		this.audioSample = audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public void setVideoSample(long videoSample)
	{
		this.videoSample = videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public void setDataSample(long dataSample)
	{
		this.dataSample = dataSample;
	}

	@Override
	public String toString()
	{
		return "{H264StreamPosition: audio:" + audioSample + ", video:" + videoSample + ", data:" + dataSample + "}";
	}
}

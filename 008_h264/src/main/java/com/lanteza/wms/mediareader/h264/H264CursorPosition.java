/*
 * Bundles a sample number and an at-end flag for each of the audio, video and data tracks. The
 * constructor sets all six values together, and the getters then only read them.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * Snapshot of an H264Cursor: the sample of each track and whether the track is at its end.
 */
public class H264CursorPosition
{
	/**
	 * The defaults of 0 and true never survive construction, because the only constructor assigns
	 * all six fields.
	 */
	long audioSample = 0;
	long videoSample = 0;
	long dataSample = 0;
	boolean audioAtEnd = true;
	boolean videoAtEnd = true;
	boolean dataAtEnd = true;

	public H264CursorPosition(long audioSample, boolean audioAtEnd, long videoSample, boolean videoAtEnd, long dataSample, boolean dataAtEnd)
	{
		this.audioSample = audioSample;
		this.audioAtEnd = audioAtEnd;
		this.videoSample = videoSample;
		this.videoAtEnd = videoAtEnd;
		this.dataSample = dataSample;
		this.dataAtEnd = dataAtEnd;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public boolean isAudioAtEnd()
	{
		return audioAtEnd;
	}

	public boolean isVideoAtEnd()
	{
		return videoAtEnd;
	}

	public boolean isDataAtEnd()
	{
		return dataAtEnd;
	}
}

package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of a stored file's Smooth Streaming index: where the fragment starts (timecode in
 * 100 ns units and the track's sample index) and, when playback is clipped, where it ends.
 */
public abstract class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	/**
	 * Stays -1 while no end is set, which is the unclipped case.
	 */
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}

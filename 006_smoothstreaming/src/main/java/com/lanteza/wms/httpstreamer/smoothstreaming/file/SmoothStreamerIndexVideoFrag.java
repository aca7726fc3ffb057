package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One video fragment of a stored file's Smooth Streaming index.
 */
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * Adds nothing to the base class; the subclass only marks the fragment as video.
	 */
	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}

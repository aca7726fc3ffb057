package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One audio fragment of a stored file's Smooth Streaming index.
 */
public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * Adds nothing to the base class; the subclass only marks the fragment as audio.
	 */
	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}

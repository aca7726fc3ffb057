package com.lanteza.wms.parsers.atom;

/**
 * Track fragment header (tfhd): the track the fragment belongs to.
 */
public class TfhdData
{
	public int trackId = 0;

	/**
	 * Stored as given, with no check that a track with this id exists.
	 */
	public TfhdData(int trackId)
	{
		this.trackId = trackId;
	}

	@Override
	public String toString()
	{
		return "tfhd: trackId:" + trackId;
	}
}

package com.lanteza.wms.mediacaster;

/**
 * Hands out media caster ids in sequence.
 */
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int startID)
	{
		this.mediaCasterID = startID;
	}

	/**
	 * Returns the current id, then increments it, so the first call returns startID. Being
	 * synchronized, no two callers get the same id until the int wraps.
	 */
	public synchronized int incMediaCasterID()
	{
		return mediaCasterID++;
	}
}

package com.lanteza.wms.client;

/**
 * A licensed item's place in a license counter: it is counted once when accepted or
 * rejected, and it is valid while it holds an accepted license.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	/**
	 * Marks the license counted (accepted or rejected); false if it was counted already.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the license: whether it was counted, and whether it was counted as accepted.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// Both flags are read before they are cleared. The second flag is true only for a license
		// that was accepted, so a rejected license is never reported as accepted.
		boolean[] result = new boolean[] {grabbed, grabbed && accepted};
		grabbed = false;
		accepted = false;
		return result;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}

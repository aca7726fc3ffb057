package com.lanteza.wms.dvr;

/**
 * Decides when the entries of a DVR store fall out of its DVR window and purges them.
 */
public interface IDvrPurgeController
{
	public void init(IDvrStreamStore dvrStreamStore);

	public long getCurrentTime();

	/**
	 * In DvrPurgeControllerBase, this is where purges happen, at most once for each purge
	 * interval.
	 */
	public void setCurrentDvrTime(long currentDvrTime);

	/**
	 * This returns 0 until the first purge.
	 */
	public long getLastPurgeTime();
}

package com.lanteza.wms.dvr;

/**
 * Loads the archived recordings of a DVR stream manager from its storage.
 */
public interface IDvrRecordingsLoader
{
	/**
	 * init must come before loadArchivedRecordings.
	 */
	public void init(IDvrStreamManager manager);

	public void loadArchivedRecordings();
}

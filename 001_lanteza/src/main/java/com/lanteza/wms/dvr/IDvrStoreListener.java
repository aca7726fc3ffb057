package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Listens to the life of the stores of a DVR stream manager.
 */
public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore store);

	/**
	 * Creation and initialisation are separate events.
	 */
	public void dvrStreamStoreInit(IDvrStreamStore store);

	public void dvrStreamStoreDestroy(IDvrStreamStore store);

	public void dvrStreamStorageLoaded(DvrStreamManagerBase manager, IDvrStreamStore store);

	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean success);
}

/*
 * Deletes a stream store's file system on whichever thread calls run, logs the outcome, and then
 * reports it to the stream manager. The store, file system and manager are fixed at construction.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable {
	
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;

    protected IDvrFileSystem fileSystem;
    protected IDvrStreamStore store;
	private IDvrStreamManager streamManager;

    public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem) {
	this.streamManager = streamManager;
	this.fileSystem = fileSystem;
        this.store = store;
    }
	
	public void run() {
	    boolean fileSystemDeleted = false;
	    try {
		// An exception leaves fileSystemDeleted false. The failure is then logged as an error, its
		// stack trace printed, and the warning below logged as well.
		fileSystemDeleted = fileSystem.deleteFileSystem();
	    } catch (Exception e) {
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 343 / 79), Base64.insert("", 46 + 26),
                        streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
		e.printStackTrace();
	    }
	    // Success is logged at info level and failure at warn level, each with the manager's
	    // context and the file system's base path.
	    if (fileSystemDeleted) {
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(-52 - -34, ""), Base64.insert("", 59 * 61), streamManager.getContextStr(),
			fileSystem.getBasePath()));
	    } else {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(74 + 83, ""), FileChunk.split(-66 - 45, ""), streamManager.getContextStr(),
			fileSystem.getBasePath()));
	    }
	    // The manager is notified on every run, whether or not deletion succeeded, and receives
	    // the flag recording which happened.
	    streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, fileSystemDeleted);
	}

}

/*
 * Runs a live DVR stream on top of the shared stream-manager base. Once the base init has set the
 * storage flag, that flag decides whether archived recordings are loaded. It also decides which
 * store is built for a stream: a recordable store when storage exists, and a repeater store
 * otherwise.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	public DvrLiveStreamManager()
	{
		super();
	}

	public void init(String streamName, String mainStreamName, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		// The base init has to run first because it sets hasStorage, which the check below reads.
		super.init(streamName, mainStreamName, appInstance, item);
		
		if (this.hasStorage)
			this.loadRecordings();
	}
	
	/**
	 * Checks the storage flag itself, so a direct call without storage only logs a warning. The
	 * loader class comes from the inherited dvrRecordingsLoaderClass setting, and a null loader
	 * means nothing is loaded.
	 */
	public void loadRecordings()
	{
		if (!this.hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(36,""), FileChunk.split(120,""), this.getContextStr()));
			return;
		}
			
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (loader != null)
			loader.loadArchivedRecordings();
	}

	
	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		if (this.hasStorage)
			return new DvrRecordableStreamStore(this, streamName);
		
		return new DvrRepeaterStreamStore(this, streamName);
	}
	
	public String toString()
	{
		return String.format(FileChunk.split(-29,""), FileChunk.split(153,""), this.streamName, this.streamingStore, this.recordingStore, this.hasStorage, this.isRepeater, this.isRecorder, this.streams, this.nextVersion);
	}

}

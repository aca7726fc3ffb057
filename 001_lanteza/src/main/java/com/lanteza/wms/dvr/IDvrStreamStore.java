/*
 * Declares one versioned DVR store: its manifest and chunks, its recording state and can-record,
 * can-play and encryption flags, lookups by channel type, index and time, and the helpers it holds
 * (time mapper, purge controller, chunker, file system). The purge controller gets the store in
 * init and reads its manager's window. When purging, it goes through that manager or calls
 * purgeEntries here.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * A versioned DVR store of one stream: its manifest, its chunks and its recording state.
 */
public interface IDvrStreamStore
{
	public void init();

	public void shutdown();

	public void createManifest();

	public void start();

	public void reset();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public boolean canRecord();

	public void setCanRecord(boolean canRecord);

	public boolean canPlay();

	public void setCanPlay(boolean canPlay);

	public boolean hasEncryption();

	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecordingPaused();

	public boolean isRecording();

	public boolean isLive();

	public boolean startRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean stopRecording();

	/**
	 * Video comes first here, while IDvrStreamManager.storeChunks lists audio first.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder);

	public boolean storeOnMetadata(long absTimecode, long utcTimecode, AMFPacket onMetadataPacket);

	public DvrChunk getDvrChunkAtTime(int type, long packetTime);

	public DvrChunk getDvrChunkByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int manifestIndex);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);

	public long getClosestStartTime(int type, long time);

	/**
	 * The purge controller calls this directly when there is no manager, or when the manager maps
	 * this store's name to a different store.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup);

	public void addManifestEntries(List<DvrManifestEntry> entries);

	public void addDvrChunkListener(IDvrStoreChunkListener listener);

	public void removeDvrChunkListener(IDvrStoreChunkListener listener);

	public String getStreamName();

	public String getContextStr();

	/**
	 * DvrTimeMapper places packet times on this store's DVR time line as the mapped DVR time plus
	 * the distance from the mapped packet time. It returns -1 until a mapping is set.
	 */
	public DvrTimeMapper getTimeMapper();

	public IDvrPurgeController getPurgeController();

	public IDvrChunker getChunker();

	public IDvrFileSystem getFileSystem();

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public IDvrManifest getManifest();

	/**
	 * The purge controller allows this to be null. It then keeps a window of 0 and never purges.
	 */
	public IDvrStreamManager getDvrManager();
}

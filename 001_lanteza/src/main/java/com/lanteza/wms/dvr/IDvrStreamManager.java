/*
 * Declares the manager of one live stream's DVR stores, each a version of the base stream name.
 * DvrStreamManagerUtils finds it as a live stream packetizer and splits names of the form
 * "name.version". It tracks which store records and which one plays by default. It also starts,
 * pauses and stops recording, loads and deletes archived stores, and stores chunks and onMetadata.
 * Beyond that, it notifies recording and store listeners, carries the storage settings, and
 * handles the repeater calls, which name a store by its registered stream name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

import java.util.List;

/**
 * Manages the versioned DVR stores of one live stream: recording, loading archived stores and repeating.
 */
public interface IDvrStreamManager
{
	public IApplicationInstance getApplicationInstance();

	public String getContextStr();

	public WMSProperties getProperties();

	public void touch(long idleTime);

	public void shutdown();

	public String getStreamBaseName();

	public String getPacketizerName();

	public IDvrStreamStore getRecordingStreamStore();

	public void setRecordingStreamStore(IDvrStreamStore recordingStore);

	public IDvrStreamStore getDefaultStreamingStore();

	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);

	public List<IDvrStreamStore> getStreamStores();

	public IDvrStreamStore getHighestVersionedStore();

	public int getHighestVersion();

	/**
	 * The name is the full versioned name. The purge controller checks whether the returned store
	 * is its own store to decide whether the purge goes through purgeManifestEntries.
	 */
	public IDvrStreamStore getStreamStore(String name);

	public IDvrStreamStore startRecording();

	public IDvrStreamStore stopRecording();

	public IDvrStreamStore pauseRecording();

	public IDvrStreamStore resumeRecording();

	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestInfo);

	public void deleteArchivedStore(String registeredStreamName);

	public void resetStream();

	public boolean canRecord();

	public boolean isRecording();

	public boolean isRecordingPaused();

	/**
	 * The parameters come in audio, video, data order here but in video, audio, data order in
	 * IDvrStreamStore.storeChunks, so match them by name when passing chunks from one to the
	 * other.
	 */
	public long storeChunks(int audioSize, DvrPacketHolder audioChunk, int videoSize, DvrPacketHolder videoChunk, int dataSize, DvrPacketHolder dataChunk);

	public boolean storeOnMetadata(long now, long absTimecode, AMFPacket metaPacket);

	public void addDvrRecordingListener(IDvrRecordingListener listener);

	public void removeDvrRecordingListener(IDvrRecordingListener listener);

	public void notifyTimeReset(IDvrStreamStore store, long oldAbsoluteTimecode, long newAbsoluteTimecode, TimeMapRecord tmRecord);

	public void addDvrStoreListener(IDvrStoreListener listener);

	public void removeDvrStoreListener(IDvrStoreListener listener);

	public void notifyDvrStreamStoreCreate(IDvrStreamStore store);

	public void notifyDvrStreamStoreInit(IDvrStreamStore store);

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store);

	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store);

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fs, boolean success);

	/**
	 * The purge controller multiplies this by 1000 to get its window in milliseconds and purges at
	 * most once per tenth of it. For example, 60 gives a 60000 ms window and a 6000 ms interval. A
	 * value of 0 turns purging off.
	 */
	public int getDvrStorageWindowSeconds();

	public int getMinimumAvailableChunks();

	public String getArchiveStrategy();

	public String getDvrStorageDir();

	public IDvrStreamVersionHandler getStreamVersionHandler();

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler);

	public String getChunkReaderClass();

	public String getChunkWriterClass();

	public String getDvrFileSystemClass();

	public long getRepeaterLastSeqence();

	/**
	 * The repeater calls from here on identify a store by its registered stream name, not by the
	 * store object.
	 */
	public void stateChange(String registeredStreamName, DvrStreamStoreState state);

	public void initialManifest(String registeredStreamName, IDvrManifest manifest);

	public void getInitialRepeaterItems(List<DvrRepeaterHolder> itemList);

	/**
	 * The purge controller calls this instead of purging the store itself whenever the store is
	 * the one this manager returns for its name.
	 */
	public void purgeManifestEntries(String registeredStreamName, DvrManifestEntryRangeGroup group);

	public void addManifestEntries(String registeredStreamName, List<DvrManifestEntry> entries);

	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> holders, long lastSequence);

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();

	public String getEncryptionRepeaterSharedSecret();
}

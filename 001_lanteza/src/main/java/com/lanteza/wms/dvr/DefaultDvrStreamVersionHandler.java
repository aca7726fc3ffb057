/*
 * Decides, from a stream manager's archive strategy, which existing store to reuse for recording
 * or playing and whether an archived stream version should be loaded or deleted. Each decision
 * first calls getArchiveStrategy, which falls back to a fixed string if the manager throws, and
 * then compares that strategy to strings from Base64.insert or FileChunk.split. Store searches
 * walk the manager's list from its end and take the first store whose canRecord or canPlay is
 * true. handleArchivedStream asks shouldLoadArchivedStream and then either has the manager load
 * the store or logs that it was skipped.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * The default implementation for handling the lifecycle of each DVR recording stream version or {@link IDvrStreamStore}. 
 */
public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {
	
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String baseName) {
		String archiveStrategy;
		
		// Any exception from the manager, including a runtime one, is swallowed, and callers
		// receive the fallback string instead.
		try {
			archiveStrategy = streamManager.getArchiveStrategy();
		} catch (Exception e) {
			archiveStrategy = Base64.insert("", 352 / 85);
		}

		return archiveStrategy;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String baseName) {
		IDvrStreamStore streamStore = null;

		String archiveStrategy = getArchiveStrategy(streamManager, baseName);
		// An existing store is reused for recording under only one strategy; any other strategy
		// returns null.
		if (!Base64.insert("", -5 + 105).equals(archiveStrategy)) 
			return null;
		
		List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
		if (streamStores == null || streamStores.isEmpty()) 
			return null;
		
		// Search the store list in reverse order.
		Collections.reverse(streamStores);
		for (IDvrStreamStore archivedStore : streamStores) {
			if (archivedStore.canRecord()) {
				streamStore = archivedStore;
				break;
			}
		}
		
		return streamStore;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String baseName) {
		IDvrStreamStore streamStore = null;
		
		// If a playable recording store already exists, use it.
		IDvrStreamStore recordingStore = streamManager.getRecordingStreamStore();
		// The manager's current recording store wins over archived ones whenever it can play.
		// Otherwise the archived stores are scanned from the end, and null is returned if none can
		// play.
		if (recordingStore != null && recordingStore.canPlay()) {
			streamStore = recordingStore;
		} else {
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores == null || streamStores.isEmpty())
				return streamStore;
			
			// Search the store list in reverse order.
			Collections.reverse(streamStores);
			for (IDvrStreamStore archivedStore : streamStores) {
				if (archivedStore.canPlay()) {
					streamStore = archivedStore;
					break;
				}
			}
		}

		return streamStore;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String appStreamName, String archivedStreamName, SortedSet<Integer> currentVersions, DvrManifestHolder streamManifest) {
		 boolean storeLoaded = false;

		// Loading is delegated to the manager only after shouldLoadArchivedStream approves. The
		// return value reports whether that load was requested.
		if (shouldLoadArchivedStream(streamManager, appStreamName, archivedStreamName, currentVersions, streamManifest)) {
			streamManager.loadArchivedStore(archivedStreamName, streamManifest);
			storeLoaded = true;
		} else {
			// A skipped version is only logged at info level, and the method returns false.
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					FileChunk.split(-27 - 49, ""),
					FileChunk.split(726 / 142, ""), streamManager.getApplicationInstance().getContextStr(), archivedStreamName));
		}
		
		return storeLoaded;
	}
	
	/**
	 * Decides whether an archived stream version should be loaded, based on the archive strategy and the manifest's properties.
	 */
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String appStreamName, String archivedStreamName, SortedSet<Integer> currentVersions, DvrManifestHolder streamManifest) {

		String archiveStrategy = getArchiveStrategy(streamManager, appStreamName);

		// equals is called on the strategy, so a null strategy from the manager would throw
		// NullPointerException here.
		if (archiveStrategy.equals(FileChunk.split(62 - 6, ""))) {
			// Load only the latest known version.
			int archivedVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(archivedStreamName);
			// currentVersions.last() throws NoSuchElementException on an empty set, so this
			// strategy needs at least one version. With versions {1, 2, 3}, an archived stream of
			// version 3 loads and one of version 2 does not.
			int storeVersionToPlay = currentVersions.last();
			if (storeVersionToPlay == archivedVersion) 
				return true;
		} else {
			// Load when either manifest flag is set.
			boolean primaryLoadFlag = streamManifest.getPropertyBoolean(Base64.insert("", 16 - 35), false);
			boolean secondaryLoadFlag = streamManifest.getPropertyBoolean(Base64.insert("", 557 / 102), false);

			if (primaryLoadFlag || secondaryLoadFlag) 
				return true;
		}
	
		return false;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore) {
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		// Deletion is approved under exactly one strategy; the store argument is not examined.
		if (archiveStrategy.equals(Base64.insert("", 69 + 77)))
			return true;
		
		return false;
	}

}

/*
 * DVR stream store that records and plays chunks kept in a per-stream container on a pluggable
 * file system. init loads an optional chunk interceptor named in the store properties, and
 * storeChunks consults it before passing chunks to the base store, returning -1 when it refuses.
 * initializeStorageSystem creates the file system and manifest writer once, and createManifest
 * wraps that writer in a persisted manifest. removeArtifacts deletes the chunk files of purged
 * manifest entries and then the individual manifests of their containers.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {

	private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class;

	protected String streamContainer;
	protected boolean storageSystemInitialized;
	/**
	 * Stays null unless init finds an interceptor class name; with no interceptor, every call to
	 * storeChunks reaches the base store.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;

	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName) {
		super(dvrManager, streamName);
		super.canRecord = true;
		super.canPlay = true;
		// The container is fixed at construction, before the file system that uses it exists.
		this.streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}

	@Override
	public long storeChunks(int chunkType, DvrPacketHolder firstPacket, int firstChunkSeqNumber, DvrPacketHolder videoPacket, int videoChunkSeqNumber,
			DvrPacketHolder audioPacket) {
		boolean areAllGood = true;
		long result = -1;
		// A refusal from the interceptor skips storing entirely, and the caller gets -1.
		if (chunkInterceptor != null) {
			areAllGood &= chunkInterceptor.shouldStoreChunk(chunkType, firstPacket, firstChunkSeqNumber, videoPacket, videoChunkSeqNumber, audioPacket);
		}
		if (!areAllGood) {
			return result;
		}
		result = super.storeChunks(chunkType, firstPacket, firstChunkSeqNumber, videoPacket, videoChunkSeqNumber, audioPacket);
		return result;
	}

	@Override
	public void init() {
		super.init();
		// An empty or missing property leaves the interceptor unset.
		String interceptorClassName = super.properties.getPropertyStr(FileChunk.split(59 * 59, ""), "");
		if (!StringUtils.isEmpty(interceptorClassName)) {
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, interceptorClassName);
		}

	}

	@Override
	protected void initializeStorageSystem() {
		// A flag guards this block, so repeated calls reuse the first file system and manifest
		// writer. The flag is set even when createFileSystem reports failure, so creation is not
		// retried.
		if(!storageSystemInitialized) {
			IApplicationInstance applicationInstance = super.dvrManager.getApplicationInstance();
			super.fileSystem = DvrFileSystemFactory.createInstance(applicationInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), this.streamContainer); 
			// The manifest writer is given the file system just created, so the two must be built
			// in this order.
			super.manifestWriter = DvrManifestWriterFactory.createInstance(applicationInstance, super.manifestPersisterClass, super.fileSystem, this); 
			if (!super.fileSystem.doesFileSystemExist()) {
				if(!super.fileSystem.createFileSystem()) {
					String errorString = String.format(Base64.insert("", 972 / 224), FileChunk.split(43 * 59, ""), getContextStr(),
							super.fileSystem);
					WMSLoggerFactory.getLogger(loggerClass).error(errorString);
				}
			}
			storageSystemInitialized = true;
		}
	}
	
	@Override
	protected void initPurgeController() {
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	/**
	 * The container path is the application context string, then the file system separator, then
	 * the normalized stream name.
	 */
	protected String initStreamContainer(IApplicationInstance appInstance, String streamName) {
		String name = normalizeStreamName(streamName);		
		return appInstance.getContextStr() + IDvrFileSystem.separator + name;
	}

	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry) {
		DvrChunk chunk = null;
		IDvrFileSystem fileSystem = null;
		DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
		String chunkKey = chunkArtifact.getPath();
		chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), chunkKey);
		return chunk;
	}

	@Override
	public void createManifest() {
		// Uses the manifestWriter field, which initializeStorageSystem assigns.
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
	}
	
	/**
	 * Collects the distinct containers of chunk entries into the sorted set; a null collection
	 * adds nothing.
	 */
	protected void getUniqueContainerSet(final SortedSet<String> containers, final Collection<DvrManifestEntry> entries) {
		if(entries == null) {
			return;
		}
		Iterator<DvrManifestEntry> entryIter = entries.iterator();
		while(entryIter.hasNext()) {
			DvrManifestEntry entry = entryIter.next();
			addUniqueContainer(containers, entry);
		}
	}
	
	/**
	 * Non-chunk entries and chunk entries without an artifact are ignored, and the set drops
	 * duplicate containers.
	 */
	protected void addUniqueContainer(final SortedSet<String> containers, final DvrManifestEntry entry) {
		if(entry != null && entry instanceof DvrManifestChunkEntry) {
			DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
			DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
			if(artifact != null) {
				String container = artifact.container;	    		
				containers.add(container);
			}
		}
	}

	/**
	 * Does nothing when there are no entries or no file system yet. Containers are gathered before
	 * the chunk files are deleted, and their individual manifests are purged only after the loop
	 * over the whole batch.
	 */
	protected void removeArtifacts(final Collection<DvrManifestEntry> entries) {
		if(entries == null || entries.isEmpty() || super.fileSystem == null) {
			return;
		}
		SortedSet<String> containers = new TreeSet<>();
		getUniqueContainerSet(containers, entries);

		Iterator<DvrManifestEntry> entryIter = entries.iterator();
		while(entryIter.hasNext()) {
			DvrManifestEntry entry = entryIter.next();
			if(entry != null) {
				if(entry instanceof DvrManifestChunkEntry) {
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
					DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
					String path = artifact.getPath();
					//	delete the chunk
					super.fileSystem.delete(path);
				}
			}
		}
		//	delete the individual manifests that correspond to the entries
		super.manifestWriter.purgeIndividualManifests(containers);
	}
}

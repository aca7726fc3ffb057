/*
 * A DVR stream store that only plays back. The constructor marks it as unable to record and not
 * live. The storage, purge, chunk-retrieval and artifact-removal hooks do nothing, and each
 * recording control call logs a warning and returns false. Its manifest is a DvrRepeaterManifest,
 * which createManifest creates and initializes, and liveness is set from outside through
 * setIsLive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;
	
	public DvrRepeaterStreamStore(IDvrStreamManager manager, String root)
	{
		super(manager, root);
		this.canRecord = false;
		this.canPlay = true;
		this.isRecording = false;
		this.isLive = false;
		this.isRecordingPaused = false;
	}
	
	public void init() 
	{
		super.init();
	}
	
	protected void initializeStorageSystem()
	{
		
	}
	
    protected void initPurgeController()
    {
    	
    }
	
	/**
	 * Returns null for every chunk entry, whatever it names.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry) {

		return null;
	}
	
    public void createManifest()
    {
    	// The manifest is both created and initialized here, so it is usable as soon as this call
    	// returns.
    	this.manifest = new DvrRepeaterManifest(this);
    	this.manifest.initialize();
    }	
    
	protected void removeArtifacts(Collection<DvrManifestEntry> list)
	{

	}
	
	/**
	 * isLive starts false in the constructor, and this is the only setter for it here.
	 */
	public void setIsLive(boolean isDvrStreamLive)
	{
		this.isLive  = isDvrStreamLive;		
	}
	
	/**
	 * Returns false without looking at canRecord; the warning includes getContextStr() so the
	 * stream can be identified in the log.
	 */
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(13 * 31, ""),Base64.insert("", 5 * 55),getContextStr()));
		return false;
	}

	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 690 / 185),FileChunk.split(51 * 25, ""),getContextStr()));
		return false;
	}
	
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 103 - 32),Base64.insert("", -11 - 5),getContextStr()));
		return false;
	}

	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 407 / 75),Base64.insert("", 61 * 19),getContextStr()));
		return false;
	}
	
}

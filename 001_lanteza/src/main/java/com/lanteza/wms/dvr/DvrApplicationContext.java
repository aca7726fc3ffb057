/*
 * Holds the per-application DVR settings: storage directory, store name, archive strategy, window
 * duration and repeater chunk origin URL, plus the application instance it was created for.
 * Setters store values as given, without validation.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext {
    
	/**
	 * Set only by the constructor and read by no method of this class.
	 */
	private IApplicationInstance applicationInstance = null;
	/**
	 * storageDir and archiveStrategy start as empty strings and windowDuration as zero until set.
	 * storeName and repeaterChunkOriginUrl start as null, so toString can print null for them.
	 */
	private String storageDir = "";
	private String archiveStrategy = "";
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;

    private String storeName = null;

    public DvrApplicationContext(IApplicationInstance applicationInstance) {
    	this.applicationInstance = applicationInstance;
    }
    
    public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
	
	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration() {
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}
	
	public String getRepeaterChunkOriginUrl() {
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) {
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	@Override
	public String toString() {
		// Formats the five settings; the application instance is left out.
		return String.format(Base64.insert("", 57 - -62), 
				storeName,
				storageDir, 
				archiveStrategy,
				windowDuration,
				repeaterChunkOriginUrl);
	}
}

/*
 * Writes DVR manifest data as text through a configurable writer. The main manifest file is
 * rewritten from scratch with the store's record, play, encryption, chunk-group and purge-time
 * settings. Each entry is appended to a per-group container manifest, under the chunk group
 * derived from its start timecode. init must run first, since every method uses the file system,
 * store and writer type it sets. purgeIndividualManifests removes group directories that hold
 * nothing but their container manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	
	/**
	 * Default writer type, replaced in init by the store property under that key when the property
	 * is set.
	 */
	private String textWriterType = Base64.insert("",2135);
	
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		textWriterType = store.getProperties().getPropertyStr(Base64.insert("",697), textWriterType);
	}
	
	/**
	 * The condition reduces to: the group has no artifacts, or exactly one and it is the container
	 * manifest. In either case the manifest and then the directory are deleted. A group holding
	 * any other artifact is left untouched.
	 */
	public void purgeIndividualManifests(SortedSet<String> groups)
	{
		for (String group : groups)
		{
			String[] artifactNames = this.fileSystem.listContainerArtifacts(group);
			String indivMainfestName = DvrManifestUtils.createContainerManifestName(group);
			if ( !(artifactNames.length != 0 && (artifactNames.length != 1 || (artifactNames[0].equals(indivMainfestName) == false))) )
			{
				// indiv manifest is the only artifact in the directory we can clean up
				this.fileSystem.delete(group, indivMainfestName);
				this.fileSystem.delete(group); // delete the directory
			}
		}
	}
	
	/**
	 * Deletes any existing main manifest first, where a failed delete only logs a warning, and
	 * writes with append off so the file holds only the current state. The chunker and
	 * purge-controller entries are added only when those objects exist. Any exception is logged,
	 * not thrown.
	 */
	public void persistMainManifest()
	{
		String mainfestName = FileChunk.split(2365,"");
		if (this.fileSystem.exists(mainfestName))
		{
			if (!this.fileSystem.delete(mainfestName))
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("",-24) + mainfestName);
			}
		}
		
		IDvrTextWriter textWriter = null;
		try
		{
			textWriter = DvrTextWriterFactory.createInstance(this.appInstance, null, this.textWriterType, this.fileSystem, mainfestName);
			textWriter.setAppend(false);
			textWriter.open();
			
			if (this.store != null)
			{
				StringBuffer buf = new StringBuffer();
				buf.append(Base64.insert("",3245));
				this.appendEntry(buf, Base64.insert("",507), this.store.canRecord());
				this.appendEntry(buf, Base64.insert("",63), this.store.canPlay());
				this.appendEntry(buf, FileChunk.split(183,""), this.store.hasEncryption());
				
				IDvrChunker chunker = this.store.getChunker();
				if (chunker != null)
					this.appendEntry(buf, FileChunk.split(5,""), chunker.getChunkGroupDuration());
				
				IDvrPurgeController purgeController = this.store.getPurgeController();
				if (purgeController != null)
				{
					this.appendEntry(buf, FileChunk.split(3111,""), purgeController.getLastPurgeTime());
					this.appendEntry(buf, Base64.insert("",146), purgeController.getCurrentTime());
				}
				
				buf.append(Base64.insert("",165));
				textWriter.write(buf.toString());
				textWriter.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",611) + mainfestName, ex);
		}
	}
	/**
	 * The key is passed both before and after the value in the format. A null value makes toString
	 * throw, which is caught, so that entry is simply left out.
	 */
	private final void appendEntry(StringBuffer buf, String key, Object value)
	{
		String entryStr = null;
		try
		{
			entryStr = String.format(FileChunk.split(5,""), key, value.toString(), key);
		}
		catch (Exception ex)
		{
			// entry is skipped
		}
		if (entryStr != null)
			buf.append(entryStr);
	}
	
	public void persistManifestRecord(List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries == null || manifestEntries.isEmpty())
			return;
		for (DvrManifestEntry entry : manifestEntries)
			this.persistManifestRecord(entry);
	}
	
	/**
	 * Each entry goes to the container the chunker names for its start timecode, and the container
	 * is created on demand. If creation fails, an error is logged and the entry is dropped. Write
	 * errors are logged rather than thrown.
	 */
	protected void persistManifestRecord(DvrManifestEntry manifestEntry)
	{
		long timeCode = manifestEntry.getStartTimecode();
		String groupId = store.getChunker().determineChunkGroupIdentifier(timeCode);

		if (!fileSystem.exists(groupId))
		{
			if (fileSystem.createContainer(groupId) == false)
			{
				String errorMsg = String.format(Base64.insert("",70), FileChunk.split(6,""), groupId);
				WMSLoggerFactory.getLogger(logClass).error(errorMsg);
				return;
			}
		}
		
		String manifestFileName = DvrManifestUtils.createContainerManifestName(groupId);
		String path = groupId + IDvrFileSystem.separator + manifestFileName;
		
		IDvrTextWriter textWriter = null;
		try
		{
			textWriter = DvrTextWriterFactory.createInstance(this.appInstance, null, this.textWriterType, this.fileSystem, path);
			textWriter.setAppend(true);
			textWriter.open();
			
			String manifestLine = FileChunk.split(3,"") + manifestEntry.getManifestRepresentation();
			textWriter.write(manifestLine + "\n");
			
			textWriter.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(-85,"") + path, ex);
		}
		
	}

}

package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.List;

/**
 * The manifest of a recordable DVR store: it writes its settings and every entry added to it
 * through the store's manifest persister.
 */
public class DvrPersistedManifest extends DvrInternalManifest
{
	protected IDvrStreamStore store;
	protected IDvrManifestPersister persister;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super();
		this.store = store;
		this.persister = persister;
		// With a null store, the context string is left unset.
		if (store != null)
			setContextStr(store.getContextStr());
	}

	@Override
	public void initialize()
	{
		// The base is initialized first so the main manifest written next reflects its state.
		super.initialize();
		refreshManifest();
	}

	@Override
	public void refreshManifest()
	{
		if (persister != null)
			persister.persistMainManifest();
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// Entries are added in memory before they are written. With no persister, they stay in
		// memory only.
		super.addToManifest(entries);
		if (persister != null)
			persister.persistManifestRecord(entries);
	}
}

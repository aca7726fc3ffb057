package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

/**
 * The manifest of a repeater DVR store: it is built from the entries the origin sends and is not stored.
 */
public class DvrRepeaterManifest extends DvrInternalManifest
{
	protected IDvrStreamStore store;

	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super();
		this.store = store;
		// With a null store, the context string is left unset.
		if (store != null)
			setContextStr(store.getContextStr());
	}
}

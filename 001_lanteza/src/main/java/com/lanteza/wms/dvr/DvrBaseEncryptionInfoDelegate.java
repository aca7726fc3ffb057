package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the encryption information of a DVR chunk to a player: by default the encryption of the
 * given type that was stored with the chunk. Subclasses may supply other keys.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public DvrBaseEncryptionInfoDelegate()
	{
	}

	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		// Only chunk entries carry encryptions; a null entry or any other kind of entry yields
		// null.
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
		// A chunk stored without encryptions yields null for every encryption type.
		if (encryptions == null)
			return null;

		return encryptions.getEncryption(encryptionType);
	}
}

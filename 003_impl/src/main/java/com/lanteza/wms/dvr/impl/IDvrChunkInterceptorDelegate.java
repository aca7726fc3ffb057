package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Decides whether the chunks handed to a recordable DVR store are stored.
 */
public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);

	/**
	 * Takes a duration and a packet holder for each of video, audio and data. Returning false
	 * leaves the chunk unstored.
	 */
	public boolean shouldStoreChunk(int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder);
}

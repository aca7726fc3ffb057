package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that can index a stored file into San Jose fragments and fill one fragment.
 */
public interface IMediaReaderSanJose extends IMediaReader
{
	/**
	 * The index item calls this only while it has no fragments.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem httpStreamingIndexItem);
	/**
	 * The index item adds the mdat header after this returns.
	 */
	public void fillChunk(IHTTPStreamerSanJoseIndexItem iIndexItem, LiveStreamPacketizerSanJoseChunk chunk);
}

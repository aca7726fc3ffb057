/*
 * Reader side of Cupertino VOD: indexFile receives the whole index to populate, and fillChunk
 * receives the streamer context, the index, one of its items and the target chunk, plus a sync
 * flag and header and API ID3 frames.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that can index a stored file into Cupertino chunks and fill one chunk.
 */
public interface IMediaReaderCupertino extends IMediaReader
{
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex);
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamer, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem chunkIndex, LiveStreamPacketizerCupertinoChunk chunk, boolean doSync, ID3Frames id3FramesHeader, ID3Frames id3FramesAPI);
}

package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * A Cupertino VOD listener that is also handed each data packet of a chunk being filled, and may
 * add ID3 frames for it.
 */
public interface IHTTPStreamerCupertinoVODActionNotify2 extends IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * Called for each data packet met while a chunk is filled. lastFrames is the ID3 frame set the
	 * listener may add to for that packet.
	 */
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerCupertinoIndexItem httpStreamerIndexChunk, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean isReset, AMFPacket dataPacket, ID3Frames lastFrames);
}

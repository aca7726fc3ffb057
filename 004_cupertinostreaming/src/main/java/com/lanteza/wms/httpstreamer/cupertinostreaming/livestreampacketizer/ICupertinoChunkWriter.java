/*
 * Declares the sink a Cupertino packet handler fills: whether audio, video and data packets are
 * packetized, the audio and video codec info, and chunk starts, with stream mode, codecs and
 * timecode, then packets and chunk ends.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * What the Cupertino packet handler writes its chunks to.
 */
public interface ICupertinoChunkWriter
{
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void startChunk(int streamMode, int audioCodec, int videoCodec, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder holder);
}

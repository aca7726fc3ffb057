/*
 * Declares the sink a San Jose packet handler fills: whether audio, video and data are packetized,
 * the metadata holder and codec info, and fragment starts, with stream type, tracks and timecode,
 * then packets and fragment ends.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * What the San Jose packet handler writes its fragments to.
 */
public interface ISanJoseChunkWriter
{
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setMetaData(SanJosePacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void startChunk(int streamType, int audioTrack, int videoTrack, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder packet);
}

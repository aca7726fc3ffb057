/*
 * Declares the receiver of chunks cut from a live stream. The can-record methods report which
 * tracks it takes, codec info and onMetadata arrive beside the chunks, and packets come through
 * addToChunk. startChunk carries a chunk's index, codecs, video PTS and PCR, and endChunk carries
 * its duration and a video PTS.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the chunks that the DVR packet handler cuts from a live stream.
 */
public interface IDvrPacketWriter
{
	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);

	public void sendOnMetadata(long elapsedTime, AMFPacket amfPacket);

	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long videoPTS, long pcr);

	public void endChunk(long chunkDuration, long videoPTS);

	public void addToChunk(DvrPacketHolder holder);
}

/*
 * Declares what a receiver of a live stream offers. Each of video, data and audio has a start
 * call, an add call that takes a buffer and a timecode, and a missing-size query. Codec config
 * packets are registered and looked up by timecode. The received packets, the last key frame and
 * the last timecodes received, sent and flushed can be read back.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void resetTimecodes();
	/**
	 * Each kind has its own query, taking a size and returning an int.
	 */
	public int getVideoMissing(int size);
	public int getDataMissing(int size);
	public int getAudioMissing(int size);
	public void startVideoPacket();
	public void startDataPacket();
	public void startAudioPacket();
	/**
	 * Each add call gets a buffer with an offset, a size and a capacity, together with the
	 * packet's timecode.
	 */
	public void addVideoData(byte[] data, int offset, int size, int capacity, long timecode);
	public void addDataData(byte[] data, int offset, int size, int capacity, long timecode);
	public void addAudioData(byte[] data, int offset, int size, int capacity, long timecode);
	public void notifyCodecInfoAudio(int codecId, AMFPacket configPacket);
	public void notifyCodecInfoVideo(int codecId, AMFPacket configPacket);
	public int getPacketCount();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getLastPacket();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public void trim();
	public int getMaximumLiveLatency();
	public void setMaximumLiveLatency(int maximumLiveLatency);
	public int getMaximumPacketsPerSecond();
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
	public int getSrc();
	public void setSrc(int src);
	public void shutdown();
	public void close();
	public long getMaxTimecode();
	public long getTimecodeOffset();
	public void updateLoggingValues();
	/**
	 * Last timecodes come in three families (received, sent and flushed), each with an audio, a
	 * video and a data value.
	 */
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	/**
	 * Config packets are stored and fetched by timecode, with one pair of methods for audio and
	 * one for video.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public void flush();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	/**
	 * Readiness is asked with two flags, one about waiting for a video key frame and one about
	 * waiting for audio packets.
	 */
	public boolean isPublishStreamReady(boolean waitForVideoKeyFrame, boolean waitForAudioPackets);
}

/*
 * Counts incoming audio, video and data bytes per packet without storing them, and records a
 * packet's timecode once its byte count reaches the expected size. Codec config packets are kept
 * per track in maps sorted by timecode. Packet queries return 0, -1, null or an empty list, while
 * the codec ids, the latency and rate limits and the source id are plain stored values.
 * startXPacket and close reset the byte levels, and resetTimecodes resets the last timecodes. The
 * config maps are guarded by synchronizing on each map; the other fields are not synchronized.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Live receiver that takes the incoming audio, video and data bytes and keeps no packets.
 * Repeater receivers extend it and pass the data on themselves.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * These defaults match the fallbacks that MediaStreamLiveAbstract.init passes when it reads
	 * these limits.
	 */
	protected int maximumLiveLatency = 8000;
	protected int maximumPacketsPerSecond = 200;
	/**
	 * Stays -1 until notifyCodecInfo or a setter stores an id.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;
	/**
	 * -1 means no packet of that track has completed since creation or since the last
	 * resetTimecodes.
	 */
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Keyed by timecode, so a second config at the same timecode replaces the first.
	 */
	protected SortedMap<Long, AMFPacket> audioConfigs = new TreeMap<Long, AMFPacket>();
	protected SortedMap<Long, AMFPacket> videoConfigs = new TreeMap<Long, AMFPacket>();

	public NullLiveReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void resetTimecodes()
	{
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
	}

	/**
	 * Bytes still expected for the current video packet: with size 1000 and 600 counted, this
	 * returns 400.
	 */
	public int getVideoMissing(int size)
	{
		return size - videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	public int getAudioMissing(int size)
	{
		return size - audioLevel;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	/**
	 * Adds size to the video level. Once the level reaches capacity, the packet counts as
	 * complete, the level restarts at 0 and timecode becomes the last received video timecode.
	 * With capacity 1000 and chunks of 400, 400 and 200, the level goes to 400, then 800, then
	 * 1000, which completes the packet. Bytes beyond capacity are not carried into the next
	 * packet.
	 */
	public void addVideoData(byte[] data, int offset, int size, int capacity, long timecode)
	{
		videoLevel += size;
		if (videoLevel >= capacity)
		{
			videoLevel = 0;
			lastVideoTC = timecode;
		}
	}

	public void addDataData(byte[] data, int offset, int size, int capacity, long timecode)
	{
		dataLevel += size;
		if (dataLevel >= capacity)
		{
			dataLevel = 0;
			lastDataTC = timecode;
		}
	}

	public void addAudioData(byte[] data, int offset, int size, int capacity, long timecode)
	{
		audioLevel += size;
		if (audioLevel >= capacity)
		{
			audioLevel = 0;
			lastAudioTC = timecode;
		}
	}

	/**
	 * Only the codec id is kept; the config packet argument is not put into the maps.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket configPacket)
	{
		audioCodecId = codecId;
	}

	public void notifyCodecInfoVideo(int codecId, AMFPacket configPacket)
	{
		videoCodecId = codecId;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maximumPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void shutdown()
	{
	}

	/**
	 * Clears the byte levels but keeps the last timecodes, the codec ids and the config maps.
	 */
	public void close()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	/**
	 * Returns the largest of the three last timecodes, which stays -1 until a packet completes:
	 * audio 4000, video 4033 and data -1 give 4033.
	 */
	public long getMaxTimecode()
	{
		return Math.max(lastAudioTC, Math.max(lastVideoTC, lastDataTC));
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public long getLastReceivedAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastDataTC;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return getConfigPacket(audioConfigs, timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(audioConfigs)
		{
			audioConfigs.put(new Long(timecode), packet);
		}
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return getConfigPacket(videoConfigs, timecode);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(videoConfigs)
		{
			videoConfigs.put(new Long(timecode), packet);
		}
	}

	// the config packet that was in force at the given timecode
	protected AMFPacket getConfigPacket(SortedMap<Long, AMFPacket> configs, long timecode)
	{
		synchronized(configs)
		{
			// headMap excludes its bound, so timecode + 1 takes every config keyed at or below
			// timecode. With configs at 0 and 5000, timecode 4999 yields the one at 0 and timecode
			// 5000 yields the one at 5000.
			SortedMap<Long, AMFPacket> head = configs.headMap(new Long(timecode + 1));
			// No config exists at or before timecode.
			if (head.isEmpty())
				return null;
			return head.get(head.lastKey());
		}
	}

	public void flush()
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	/**
	 * Reports ready whatever the two flags ask for.
	 */
	public boolean isPublishStreamReady(boolean waitForVideoKeyFrame, boolean waitForAudioPackets)
	{
		return true;
	}
}

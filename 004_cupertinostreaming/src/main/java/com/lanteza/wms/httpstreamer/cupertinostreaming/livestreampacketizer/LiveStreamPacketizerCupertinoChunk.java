/*
 * Holds one chunk as a list of byte blocks plus counters. addBlock appends a block and adds its
 * length to the total size, and the inc methods count audio, video, key frames and media payload
 * bytes. The other members are plain fields set by whoever fills the chunk. The chunker in this
 * document writes the stream header, ID3 frames and media into it, all through addBlock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
* One Cupertino media chunk: the transport stream bytes of a stretch of the stream, as blocks,
* with its index, start, duration, packet counts and the codecs it carries.
*/
public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Total bytes of all blocks, kept in step by addBlock; headers and ID3 frames count here,
	 * unlike in dataSize.
	 */
	private int size = 0;
	/**
	 * Media payload bytes only; the chunker adds the data length of each audio group or video
	 * packet it writes.
	 */
	private int dataSize = 0;
	/**
	 * -1 until a start is set; the chunker multiplies this by 90 for the header timecode when the
	 * chunk has no packets.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte encRepeaterBytes[] = null;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * 1 is the transport stream mode (STREAMMODE_TS in the chunker); 2 and 3 are the MP3 and ADTS
	 * audio only modes.
	 */
	private int streamMode = 1;
	private boolean newCodecInfo = false;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public LiveStreamPacketizerCupertinoChunk(int index)
	{
		chunkIndex = index;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		// The block keeps the caller's array, not a copy, so those bytes must not change after
		// they are added.
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
		size += len;
	}

	public int getSize()
	{
		return size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}
}

/*
 * Collects the byte blocks that make up one numbered output chunk, along with its start timecode,
 * duration, encryption settings, per-type frame counters and codec info. Blocks are kept in output
 * order as buffer, offset and length references, and size is the sum of the lengths of every block
 * added through addBlock or insertBlock. addRTMPHeader and addRTMPFooter wrap a payload in an
 * 11-byte header and a 4-byte trailing length. addMDATHeader must run once, after the last block
 * is added, because it prepends an 8-byte header whose length field covers the whole chunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks in output order. Each block keeps the caller's array without copying it, so a buffer
	 * passed to addBlock or insertBlock must not be reused while this chunk is still in use.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
    /**
     * Total bytes of all blocks, including headers. dataSize is tracked separately and changes
     * only through its own setters.
     */
    private int size = 0;
    private int dataSize = 0;
    /**
     * Stays -1 until setStartTimecode is called.
     */
    private long startTimecode = -1;
    private long duration = 0;
    private boolean cacheable = false;
    private String encUrl = "";
    private byte encRepeaterBytes[] = null;
    private boolean writePAT = true;
    private int audioCount = 0;
    private int videoCount = 0;
    private int videoKeyCount = 0;
    private int streamMode = 1;

    private MediaCodecInfoAudio codecInfoAudio = null;
    private MediaCodecInfoVideo codecInfoVideo = null;
    
    private SanJoseTSHolder metaDataHolder = null;

    public LiveStreamPacketizerSanJoseChunk(int index)
    {
    	chunkIndex = index;
    }
    
    public int getChunkIndex()
    {
    	return chunkIndex;
    }

    public void addBlock(byte[] buffer, int offset, int len)
    {
    	blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
    	size += len;
    }

    public void insertBlock(int index, byte[] buffer, int offset, int len)
    {
    	// Later blocks shift right. The index must be between 0 and getBlockCount(), or List.add
    	// throws IndexOutOfBoundsException.
    	blockList.add(index, new LiveStreamingSanJoseBlock(buffer, offset, len));
    	size += len;
    }
    
    public int getSize()
    {
    	return size;
    }
    
    public void setSize(int size)
    {
    	this.size = size;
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

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		// Replaces the list without recomputing size, so setSize is needed to keep size equal to
		// the new blocks' total.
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

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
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

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public void addRTMPHeader(int type, int len, long timestamp)
    {
		// The layout is a type byte, a 3-byte big-endian length, the low 24 timestamp bits
		// big-endian, timestamp bits 24-31, then three zero bytes. For example, type 9 with len
		// 300 and timestamp 0x12345678 gives 09 00 01 2C 34 56 78 12 00 00 00. Lengths above
		// 0xFFFFFF lose their high bits.
		byte buffer[] = new byte[11];
		int offset = 0;

		buffer[0+offset] = (byte)type; offset++;
    	buffer[0+offset] = (byte)(0xff & (len >> 16));
    	buffer[1+offset] = (byte)(0xff & (len >> 8));
    	buffer[2+offset] = (byte)(0xff & (len));
    	offset+=3;
    	buffer[0+offset] = (byte)(0xff & (timestamp >> 16));
    	buffer[1+offset] = (byte)(0xff & (timestamp >> 8));
        buffer[2+offset] = (byte)(0xff & (timestamp));
        buffer[3+offset] = (byte)(0xff & (timestamp >> 24));
        offset+=4;
    	buffer[0+offset] = (byte)0;
    	buffer[1+offset] = (byte)0;
        buffer[2+offset] = (byte)0;
        offset+=3;
		
		addBlock(buffer,0,buffer.length);
    }
    
    public void addRTMPFooter(int len)
    {
		byte buffer[] = new byte[4];
		int offset = 0;
		
		// The stored value counts the payload plus the 11-byte header from addRTMPHeader. For
		// example, len 300 is written as 00 00 01 37 (311).
		len += 11;
    	buffer[0+offset] = (byte)(0xff & (len >> 24));
    	buffer[1+offset] = (byte)(0xff & (len >> 16));
    	buffer[2+offset] = (byte)(0xff & (len >> 8));
    	buffer[3+offset] = (byte)(0xff & (len));

		addBlock(buffer,0,buffer.length);
    }
    
    public void addMDATHeader()
    {
		byte buffer[] = new byte[8];
		// size + 8 already counts the header about to be inserted. insertBlock then raises size by
		// 8, so afterwards size equals segSize. For example, 1000 bytes of blocks give a length
		// field of 1008.
		int segSize = size + 8;
		BufferUtils.intToByteArray(segSize,buffer,0,4);
		String encodedType = "$.*8";
		// The four type bytes come from Base64.insert. Only the first four bytes of
		// boxType.getBytes() are copied, and System.arraycopy throws if it yields fewer.
		String boxType = Base64.insert(encodedType, 51*19);
		System.arraycopy(boxType.getBytes(),0,buffer,4,4);
		insertBlock(0, buffer, 0, buffer.length);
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
	
	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

}

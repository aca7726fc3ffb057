/*
 * Holds one media packet, or a group of child holders, along with its type, codec, flags and two
 * timecodes. dataLen sums the packet sizes that are not codec config, through computePacketSize.
 * When children are added, the first child supplies the group's packet and timecodes, and each
 * later child sets the duration from the first child's timecode. toString formats all counters and
 * flags for logging.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder 
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public CupertinoPacketHolder()
	{
	}
	
	/**
	 * This constructor counts the packet size even for config packets, because codecConfig is
	 * still false here.
	 */
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		
		if (packet != null)
			dataLen += computePacketSize(packet);
	}

	/**
	 * Config packets are left out of dataLen.
	 */
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean configPacket, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = configPacket;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		
		if (packet != null && !configPacket)
			dataLen += computePacketSize(packet);
	}

	private final int computePacketSize(AMFPacket packet)
	{
		int len = packet.getSize();

		// audio packets (type 8) carrying AAC (codec 10) get 5 extra bytes
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			len+=5;
		
		return len;
	}		
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * Children marked as codec config are stored but not counted in packetCount or dataLen. For
	 * example, children at timecodes 1000, 1033 and 1066 leave the group at timecode 1000 with
	 * duration 66, since each later child overwrites duration rather than adding to it.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
		{
			holders = new ArrayList<CupertinoPacketHolder>();
		}
		
		holders.add(holder);

		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += computePacketSize(holder.getPacket());
		}
		
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
			duration = (int)(holder.timecode - this.timecode);
	}
	
	/**
	 * True once any child has been added, even a config-only one.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public int getDuration()
	{
		return duration;
	}

	/**
	 * Returns the live list, or null before any child is added.
	 */
	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(boolean value)
	{
		this.codecConfig = value;
	}

	public boolean isKey()
	{
		return key;
	}
	
	public void setKey(boolean value)
	{
		this.key = value;
	}
	
	public boolean isForceFlush()
	{
		return forceFlush;
	}
	
	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}
	
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo() 
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
	
	@Override
	public String toString()
	{
		// The format string takes ten values in this order: type, codec, codecConfig, key,
		// timecode, timecode90, duration, packetCount, forceFlush and dataLen.
		return String.format(FileChunk.split(805/226,""), type,codec,codecConfig,key,timecode,timecode90,duration,packetCount,forceFlush,dataLen);
	}

}

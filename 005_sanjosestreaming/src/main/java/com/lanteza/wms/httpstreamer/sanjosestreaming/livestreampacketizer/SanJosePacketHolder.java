/*
 * Carries one AMF packet through the packetizer together with its media type, codec id, timecode,
 * key-frame, codec-config and force-flush flags and its payload byte count. It can also hold an
 * optional metadata packet and codec info. Only the five-argument constructor derives dataLen from
 * the packet; every other field is set through setters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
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
	
	public SanJosePacketHolder()
	{
	}
	
	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = isCodecConfig;
		this.timecode = timecode;
		// Codec-config packets add nothing, so dataLen counts only media payload. A null packet
		// leaves it at 0.
		if(packet!=null && !codecConfig)
			this.dataLen += packet.getSize();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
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

	public void setCodecConfig(boolean isCodecConfig)
	{
		this.codecConfig = isCodecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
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
	
	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	
	@Override
	public String toString()
	{
		String result = "";
		String s = Base64.insert("",486/120);
		// Fills the format string from Base64.insert with, in order: type, codec, one of two
		// labels chosen by codecConfig, timecode and dataLen.
		result = String.format(s,type,codec,(codecConfig?Base64.insert("",69 + 16):Base64.insert("",21*55)),timecode,dataLen);
		return result;
	}

}

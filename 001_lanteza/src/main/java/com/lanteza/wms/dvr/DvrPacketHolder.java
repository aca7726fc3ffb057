/*
 * Wraps either one AMF packet or, once addHolder is used, a group of child holders, along with
 * timecodes, codec, type, key and codec-config flags, and encryption info. A group takes its
 * packet, timecodes and metadata packet from its first child and widens its duration as later
 * children arrive. packetCount and dataLen count only non-codec-config children. getFirstPacket
 * and getLastPacket walk the tree down to a leaf packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1L;
	private long packetTimecode90 = -1L;
	private long utcTimecode = -1L;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		if ((packet != null) && (!codecConfig))
		{
			// Codec-config packets add nothing to dataLen and leave duration at 0.
			this.dataLen += getPacketDataSize(packet);
			// duration starts as the packet's own timecode value, narrowed to int.
			this.duration = (int)packet.getTimecode();
		}
	}

	private final int getPacketDataSize(AMFPacket packet)
	{
		int size = packet.getSize();

		// FLV audio packets (type 8) with audio codec id 10, which is AAC, are counted 5 bytes
		// larger than their reported size.
		if ((packet.getType() == 8) && (FLVUtils.getAudioCodec(packet) == 10))
		{
			size += 5;
		}

		return size;
	}

	public AMFPacket getPacket()
	{
		return this.packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return this.packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90()
	{
		return this.packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode()
	{
		return this.utcTimecode;
	}

	public void addHolder(DvrPacketHolder holder)
	{
		if (this.holders == null)
		{
			this.holders = new ArrayList<DvrPacketHolder>();
		}

		this.holders.add(holder);

		// Codec-config children join the list but are not counted in packetCount or dataLen; a
		// counted child must have a non-null packet, because its size is read directly.
		if (!holder.isCodecConfig())
		{
			this.packetCount += 1;
			this.dataLen += getPacketDataSize(holder.getPacket());
		}

		// The first child seeds the group's packet, both timecodes and the metadata packet;
		// utcTimecode is not copied.
		if (this.holders.size() == 1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;
		}
		else if (this.holders.size() > 1)
		{
			// The duration spans from the group's first timecode to the end of this child, so a
			// first child at 1000 and this child at 1040 lasting 40 give 80.
			this.duration = ((int)(holder.packetTimecode - this.packetTimecode + holder.duration));
		}
	}

	public boolean isGroup()
	{
		// holders is created only inside addHolder, so a group always has at least one child.
		return this.holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return this.holders;
	}

	public int getPacketCount()
	{
		return this.packetCount;
	}

	public int getCodec()
	{
		return this.codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return this.codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return this.key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return this.duration;
	}

	public int getDataLen()
	{
		return this.dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return this.codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return this.metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		// This recurses into the last child until it reaches a holder that is not a group.
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getLastPacket(holders.get(holders.size() - 1));
		}

		return holder.getPacket();
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			// The first child is resolved with getLastPacket, so a leaf child yields its own
			// packet and a nested group yields its last leaf.
			DvrPacketHolder h = holder.getHolders().get(0);
			return getLastPacket(h);
		}

		return holder.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo currentEncryption)
	{
		if (this.encryptions == null)
		{
			this.encryptions = new DvrEncryptionInfoHolder();
		}
		this.encryptions.addEncryption(currentEncryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfo)
	{
		if (this.encryptions == null)
		{
			this.encryptions = new DvrEncryptionInfoHolder();
		}
		this.encryptions.addEncryptions(encryptionInfo);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return this.encryptions;
	}

	@Override
	public String toString()
	{
		String flags = String.format(Base64.insert("", 77), new Object[] { this.key ? FileChunk.split(931, "") : "", this.codecConfig ? FileChunk.split(5, "") : "" });
		String prefix = this.type == 8 ? "" : this.type == 9 ? "" : "";
		return String.format(FileChunk.split(12, ""), new Object[] { prefix, Long.valueOf(this.utcTimecode), Long.valueOf(this.packetTimecode), Long.valueOf(this.packetTimecode90), Integer.valueOf(this.duration), flags, Integer.valueOf(this.codec), Integer.valueOf(this.packetCount), Integer.valueOf(this.dataLen), Integer.valueOf(this.encryptions.size()), this.packet });
	}
}

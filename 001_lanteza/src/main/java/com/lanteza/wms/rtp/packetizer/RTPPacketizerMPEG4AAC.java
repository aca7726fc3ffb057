/*
 * Packs AAC frames from AMF packets into RTP packets whose payload starts with an AU-header
 * section: a 16-bit header length in bits, then one 16-bit header per frame holding its byte size
 * shifted left three bits. Frames are grouped in pendingFragments up to maxAudioGroupSize frames
 * and maxPacketSize bytes, then flushed as one packet; flushPackets sends a partial group. A frame
 * too large for one packet first flushes the group and is then split across several packets. RTP
 * timestamps come from millisecond timecodes scaled by the sample rate. When a new timestamp is
 * within 1 ms of the previous one plus one frame's samples, the predicted value is used instead.
 * getDescribeInfo builds the SDP text and sets timescale and channels; otherwise handleAMFPacket
 * reads them from the stream's codec config packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * Limit on payload bytes after the RTP header, counting the 2-byte length field, the 2-byte AU
	 * headers and the frame data.
	 */
	protected int maxPacketSize = 1360;
	
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();

	/**
	 * May be replaced once, on the first handleAMFPacket call, by a stream property that uses this
	 * value as its default.
	 */
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * -1 means no frame is grouped; otherwise it holds the RTP timestamp of the group's first
	 * frame.
	 */
	protected long pendingTimecode = -1;

	/**
	 * While this stays at or below zero, handleAMFPacket sends RTCP but queues no audio.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		this.sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long baseTimecode)
	{

		int packetSize = 0;

		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties mediaProperties = stream.getProperties();
				if (mediaProperties != null)
					maxAudioGroupSize = mediaProperties.getPropertyInt(FileChunk.split(17 + 27, ""), maxAudioGroupSize);
			}
			inited = true;
		}

		packetSize += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, baseTimecode);

		try
		{
			// The first 2 bytes are the FLV audio header and are skipped, so shorter packets carry
			// no frame data.
			if (amfPacket.getSize() >= 4)
			{
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					if (timescale < 0)
					{
						AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(baseTimecode);
						if (codecConfigPacket != null && codecConfigPacket.getSize() >= 4)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);
							if (frame != null)
							{
								timescale = frame.getSampleRate();
								channels = frame.getChannels();
								sampleCount = frame.getSampleCount();
							}
						}
					}

					if (timescale > 0)
					{
						// E.g. 1000 ms at 44100 Hz gives 44100.
						long timecode = Math.round(baseTimecode * timescale / 1000.0);
						// E.g. last timestamp 44100 with 1024 samples predicts 45124, which is
						// round(45124000/44100) = 1023 ms. If the packet is at 1022 to 1024 ms,
						// 45124 is used, which avoids rounding jitter; otherwise the chain
						// restarts from the packet's own timecode.
						if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
						{
							long nextTimecode = lastAACTimecode + sampleCount;
							long timeBack = Math.round(nextTimecode * 1000.0 / lastAACSampleRate);
							if ((int) Math.abs(timeBack - baseTimecode) <= 1)
							{
								timecode = nextTimecode;
								lastAACTimecode = nextTimecode;
							}
							else
								lastAACTimecode = Math.round(baseTimecode * lastAACSampleRate / 1000.0);
						}
						else
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(baseTimecode * lastAACSampleRate / 1000.0);
						}

						byte[] amfPacketData = amfPacket.getData();
						int amfPacketOffset = 2;
						int amfPacketLen = amfPacket.getSize() - amfPacketOffset;

						int amfPacketBitLen = (amfPacketLen << 3);

						// The 4 extra bytes are the header-length field plus one AU header.
						if (amfPacketLen + 4 > maxPacketSize)
						{
							// The pending group is sent first so frames leave in order.
							addPendingFragmentBlock(outputStream, pendingCount, pendingSize, pendingTimecode);
							packetSize += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;

							int maxChunkSize = maxPacketSize - 2 - 2;

							// Both values round up to spread data evenly, e.g. with maxChunkSize
							// 1356 a 3000-byte frame gives 3 chunks of 1000, and 3001 bytes gives
							// 1001, 1001 and 999 after the last chunk is trimmed.
							int chunkCount = (amfPacketLen / maxChunkSize) + ((amfPacketLen % maxChunkSize) > 0 ? 1 : 0);
							int chunkSize = (amfPacketLen / chunkCount) + ((amfPacketLen % chunkCount) > 0 ? 1 : 0);
							int totalBlockSize = 0;
							int auIndex = 0;
							do
							{
								int currentChunkSize = chunkSize;
								if (totalBlockSize + currentChunkSize > amfPacketLen)
									currentChunkSize = amfPacketLen - totalBlockSize;

								int pendingBlockSize = RTPPacketizerBase.RTPHEADERSIZE + 4 + currentChunkSize;
								byte[] pendingBlockBuffer = new byte[pendingBlockSize];
								// All fragments share one timestamp, baseTimecode*timescale/1000
								// truncated, not the adjusted timecode.
								addPendingBlock(new PendingBlock(pendingBlockBuffer, pendingBlockSize, (baseTimecode * timescale / 1000L)));

								// 16 bits, for the single AU header in each fragment.
								BufferUtils.intToByteArray(16, pendingBlockBuffer, RTPPacketizerBase.RTPHEADERSIZE, 2);
								// Each fragment's header carries the whole frame's size, not the
								// chunk's.
								BufferUtils.intToByteArray(amfPacketBitLen, pendingBlockBuffer, RTPPacketizerBase.RTPHEADERSIZE + 2,
										2);

								System.arraycopy(amfPacketData, amfPacketOffset + totalBlockSize, pendingBlockBuffer,
										RTPPacketizerBase.RTPHEADERSIZE + 4, currentChunkSize);

								auIndex++;
								totalBlockSize += currentChunkSize;
							}
							while (totalBlockSize < amfPacketLen);

							packetSize += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

						}
						else
						{
							// E.g. two pending 300-byte frames plus a new 400-byte one: 2 + 3*2 +
							// 1000 = 1008.
							int total = 2 + ((pendingCount + 1) * 2) + (pendingSize + amfPacketLen);

							// The group is flushed before adding, so the new frame starts the next
							// group.
							if (pendingCount >= maxAudioGroupSize || total > maxPacketSize)
							{
								addPendingFragmentBlock(outputStream, pendingCount, pendingSize, pendingTimecode);
								packetSize += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}

							pendingFragments.add(new RTPPacketFragment(amfPacketData, amfPacketOffset, amfPacketLen));

							pendingCount++;
							pendingSize += amfPacketLen;
							if (pendingTimecode < 0)
								pendingTimecode = timecode;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.insert("", 123 + 108) + e.toString());
			e.printStackTrace();
		}

		return packetSize;
	}

	/**
	 * Builds one packet from every grouped fragment; frameCount and frameSize must match the
	 * list's size and summed lengths, which callers keep in step through pendingCount and
	 * pendingSize. The header-length field is frameCount*16 bits.
	 */
	private final void addPendingFragmentBlock(OutputStream outputStream, int frameCount, int frameSize, long timecode)
	{
		int len = pendingFragments.size();

		if (len > 0)
		{

			int size = RTPPacketizerBase.RTPHEADERSIZE + 2 + (frameCount * 2) + frameSize;
			byte[] sendBlock = new byte[size];
			addPendingBlock(new PendingBlock(sendBlock, size, timecode));

			int pos = RTPPacketizerBase.RTPHEADERSIZE;

			BufferUtils.intToByteArray((frameCount * 2) << 3, sendBlock, pos, 2);
			pos += 2;

			for (int i = 0; i < len; i++)
			{
				RTPPacketFragment packetFragment = pendingFragments.get(i);
				BufferUtils.intToByteArray((packetFragment.getLen()) << 3, sendBlock, pos, 2);
				pos += 2;
			}

			for (int i = 0; i < len; i++)
			{
				RTPPacketFragment packetFragment = pendingFragments.get(i);
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), sendBlock, pos, packetFragment.getLen());
				pos += packetFragment.getLen();
			}

			pendingFragments.clear();
		}
	}

	/**
	 * Frames still grouped are not sent until this is called or a later frame overflows the group.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int packetSize = 0;
		if (pendingCount > 0)
		{
			addPendingFragmentBlock(outputStream, pendingCount, pendingSize, pendingTimecode);
			packetSize += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		return packetSize;
	}

	/**
	 * Resets channels to 0. A positive timescale argument wins; otherwise the sample rate comes
	 * from the decoder config. Without a config packet of at least 4 bytes, decoderConfigData
	 * stays a one-byte array that is hex-encoded into the SDP.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket sampleAccessPacket,
			AMFPacket decoderConfigPacket, int startTime, int timescale)
	{
		StringBuffer buffer = new StringBuffer();

		channels = 0;

		this.timescale = timescale;

		try
		{
			long baseTimecode = sampleAccessPacket == null ? 0 : sampleAccessPacket.getAbsTimecode();
			byte[] decoderConfigData = new byte[1];

			if (decoderConfigPacket != null && decoderConfigPacket.getSize() >= 4)
			{
				decoderConfigData = new byte[decoderConfigPacket.getSize() - 2];
				System.arraycopy(decoderConfigPacket.getData(), 2, decoderConfigData, 0, decoderConfigData.length);
				AACFrame frame = AACUtils.decodeAACCodecConfig(decoderConfigData, 0);
				if (frame != null)
				{
					if (this.timescale <= 0)
						this.timescale = frame.getSampleRate();
					channels = frame.getChannels();
				}
			}

			// The timescale and channel count are concatenated with no separator between them.
			buffer.append(Base64.insert("", 27 * 13)+sdpTypeId+FileChunk.split(25 * 3, "")+this.timescale+""+channels+FileChunk.split(258 / 38, ""));

			buffer.append(FileChunk.split(47 - -45, "")+sdpTypeId+Base64.insert("", 80 + 79)+BufferUtils.encodeHexString(decoderConfigData)+Base64.insert("", 31 - 2));

		}
		catch (Exception e)
		{
			// On failure the SDP text built so far is still returned together with the current
			// timescale and channel count.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.insert("", 114 - 79) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(buffer.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}

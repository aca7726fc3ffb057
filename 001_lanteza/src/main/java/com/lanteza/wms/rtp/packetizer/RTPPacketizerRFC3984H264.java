/*
 * Turns FLV-wrapped H.264 video packets into RTP payloads using the RFC 3984 packet types, and
 * builds the SDP media description for the track. handleAMFPacket picks one of two packetization
 * strategies from a stream property read on its first call. Each handle call then sends RTCP first
 * and walks the 4-byte length-prefixed NAL units after the 5-byte FLV video header. It queues
 * finished packet buffers with addPendingBlock and sends them with writePendingBlocks before
 * returning. Codec config packets produce no RTP data; getDescribeInfo reads profile and parameter
 * sets from an avcC packet passed to it instead.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest NAL payload, in bytes, that goes into one RTP packet; the 12 header bytes reserved
	 * at the front of each buffer are not counted.
	 */
	protected int maxPacketSize = 1360;

	/**
	 * Small NAL units waiting to be aggregated in the multi strategy; they reference the source
	 * payload array rather than copies and are emptied by flushPendingFragments.
	 */
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * When true, a large NAL unit is split into near-equal FU-A fragments; otherwise every
	 * fragment but the last is full size.
	 */
	protected boolean isBalanced = true;

	/**
	 * Count and total NAL bytes of pendingFragments; flushPendingFragments sizes its buffer from
	 * these, and callers reset both after every flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP-scale timecode of the last non-config packet; -1 until one has been processed.
	 */
	protected long lastTimecode = -1;
	
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	public RTPPacketizerRFC3984H264()
	{
		// 97 lies in the RTP dynamic payload type range, so it only has meaning through the rtpmap
		// line in the SDP.
		sdpTypeId = 97;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack trackInfo, AMFPacket amfPacket, long timecode)
	{
		// The property is read only once per packetizer; later changes to the stream properties do
		// not switch the strategy.
		if(!inited)
		{
			IMediaStream rtpStream = stream;
			if(rtpStream != null)
			{
				WMSProperties props = rtpStream.getProperties();
				if(props != null)
				{
					singleOptimization = props.getPropertyBoolean(Base64.insert("", 688 / 145), singleOptimization);
				}
			}
			inited = true;
		}
				
		if(singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, stream, trackInfo, amfPacket, timecode);
		
		return handleAMFPacketMultiOptimization(outputStream, stream, trackInfo, amfPacket, timecode);
	}

	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack trackInfo, AMFPacket amfPacket, long timecode)
	{
		int totalBytesSent = 0;

		// RTCP goes out before the media packets, and its byte count is included in the returned
		// total.
		totalBytesSent += rtcpSender.sendRTCP(outputStream, this, stream, trackInfo, amfPacket, timecode);
		
		try
		{
			// Packets under 9 bytes cannot hold the 5-byte FLV video header plus one 4-byte NAL
			// length, so they send nothing but RTCP.
			if (amfPacket.getSize() >= 9 /*MIN VALUE*/)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();

				int videoCodec = FLVUtils.getVideoCodec(firstByte);

				if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					byte[] payload = amfPacket.getData();
					int payloadSize = amfPacket.getSize();
					int sampleRate = trackInfo.getTimescale();
					// Converts milliseconds plus the composition offset into track timescale
					// units, e.g. 1000 ms + 40 ms at 90000 gives 1040 * 90000 / 1000 = 93600.
					long timeCode = (timecode + FLVUtils.getVideoTimecodeOffset(payload))* sampleRate / 1000L;
					lastTimecode = timeCode;
					
					// Skips the FLV video header: frame/codec byte, AVC packet type byte and
					// 3-byte composition time.
					int offset = 5;
					while (offset+4 <= payloadSize)
					{
						
						int nalUnitSize = BufferUtils.byteArrayToInt(payload, offset,4);
						offset+=4;
						if (nalUnitSize <= 0) 
							break;
						// A zero, negative or overrunning length ends parsing of this packet, but
						// units already handled are still sent.
						if (offset + nalUnitSize > payloadSize) 
							break;

						if (nalUnitSize > maxPacketSize)
						{
							// Queued small units are flushed first so packets leave in the same
							// order as the NAL units.
							if (pendingCount > 0)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, timeCode);
								pendingCount = 0;
								pendingSize = 0;
							}

							if (isBalanced)
							{
								int bytesAllowedPerPacket = maxPacketSize - 2;
								// Number of FU-A packets needed for the NAL body (header byte
								// excluded), rounded up, e.g. nalUnitSize 3000 gives 2999 / 1358 =
								// 2 remainder 283, so 3 blocks.
								int totalBlocks = (nalUnitSize-1) / bytesAllowedPerPacket + (((nalUnitSize-1) % bytesAllowedPerPacket) > 0 ? 1 : 0);
								// Spreads the body evenly over those blocks, rounded up, e.g. 2999
								// / 3 gives 1000, so fragments of 1000, 1000 and 999 instead of
								// 1358, 1358 and 283.
								int bytesPerPacket = (nalUnitSize-1) / totalBlocks + (((nalUnitSize-1) % totalBlocks) > 0 ? 1 : 0);

								// Starts at 1 because the original NAL header byte is not copied;
								// its bits are carried in the two FU-A bytes instead.
								int uOff = 1;
								byte nal_unit_type = payload[offset];

								int blockCount = 0;
								do
								{
									int fragSize = bytesPerPacket;
									if (uOff + fragSize > nalUnitSize)
										fragSize = nalUnitSize - uOff;

									byte[] outputBuffer = new byte[12 + 2 + fragSize];

									PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timeCode);
									addPendingBlock(pendingBlock);

									// FU indicator: the F and NRI bits of the NAL header with type
									// 28 (FU-A).
									outputBuffer[12] = (byte) ((nal_unit_type & 0xE0) + 28);
									// FU header: start bit 0x80 on the first fragment, end bit
									// 0x40 when this fragment reaches the end of the unit, and the
									// original NAL type in the low 5 bits.
									outputBuffer[12+1] = (byte) (((uOff + fragSize) == nalUnitSize ? 0x40 : 0x00)+ (blockCount == 0 ? 0x80 : 0x00) + (nal_unit_type & 0x1F));

									System.arraycopy(payload, offset + uOff, outputBuffer, 12 + 2, fragSize);

									blockCount++;
									uOff += fragSize;
								} while (uOff < nalUnitSize);
							}
							else
							{
								int uOff = 1;
								byte nal_unit_type = payload[offset];

								int blockCount = 0;
								do
								{
									int fragSize = maxPacketSize - 2;
									if (uOff + fragSize > nalUnitSize)
										fragSize = nalUnitSize - uOff;

									byte[] outputBuffer = new byte[12 + 2 + fragSize];

									PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timeCode);
									addPendingBlock(pendingBlock);

									outputBuffer[12] = (byte) ((nal_unit_type & 0xE0) + 28);
									outputBuffer[12+1] = (byte) (((uOff + fragSize) == nalUnitSize ? 0x40 : 0x00)+ (blockCount == 0 ? 0x80 : 0x00) + (nal_unit_type & 0x1F));

									System.arraycopy(payload, offset + uOff, outputBuffer, 12 + 2, fragSize);

									blockCount++;
									uOff += fragSize;
								} while (uOff < nalUnitSize);
							}
						}
						else
						{
							// Size of the STAP-A that would result if this unit were added: one
							// type byte, a 2-byte length per unit, and the unit bytes. For
							// example, 2 queued units totalling 1000 plus a 400-byte one give 1 +
							// 6 + 1400 = 1407 > 1360, so the queue is flushed first.
							int nextPendingSize = 1 + 2 * (pendingCount + 1) + (pendingSize + nalUnitSize);
							if (nextPendingSize > maxPacketSize)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, timeCode);
								pendingCount = 0;
								pendingSize = 0;
							}
							pendingFragments.add(new RTPPacketFragment(payload, offset, nalUnitSize));
							pendingCount++;
							pendingSize+= nalUnitSize;
						}
						
						offset+= nalUnitSize;
					
						if(offset >= payloadSize)
							break;
					}
					
					// Leftover small units are flushed at the end of each packet, so aggregation
					// never spans two AMF packets.
					if (pendingCount > 0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timeCode);
						pendingCount = 0;
						pendingSize = 0;
					}
									
					totalBytesSent += writePendingBlocks(outputStream,trackInfo,sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.insert("", 5 - -64) + e.toString());
			e.printStackTrace();
		}

		return totalBytesSent;
	}

	/**
	 * A single queued unit becomes a plain single NAL unit packet, copied whole with no extra
	 * header. Two or more become one STAP-A.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long timecode)
	{
		int fragCount = pendingFragments.size();
		if(fragCount > 0)
		{
			if(fragCount == 1)
			{
				RTPPacketFragment fragment = pendingFragments.remove(0);
				
				int blockSize = 12 + fragment.getLen();
				byte[] outputBuffer = new byte[blockSize];

				PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timecode);
				addPendingBlock(pendingBlock);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), outputBuffer, 12, fragment.getLen());

			}
			else
			{
				// aggregation packet (STAP-A): type byte followed by length-prefixed NAL units
				int bufferSize = 12 + 1 + 2 * pendingCount + pendingSize;

				byte[] outputBuffer = new byte[bufferSize];
				
				PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timecode);
				addPendingBlock(pendingBlock);
				
				outputBuffer[12] = 24;
	
				// Offsets are relative to byte 12; position 0 holds the STAP-A type byte.
				int bufferOffset = 1;
				while(fragCount > 0)
				{
					RTPPacketFragment fragment = pendingFragments.remove(0);
					// Each aggregated unit is preceded by its length as a 2-byte value.
					BufferUtils.intToByteArray(fragment.getLen(), outputBuffer, 12 + bufferOffset, 2);
					bufferOffset+= 2;
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), outputBuffer, 12 + bufferOffset, fragment.getLen());
					bufferOffset+= fragment.getLen();
					fragCount--;
				}
			}
		}
	}

	/**
	 * Returns 0 without writing; each handle call sends its queued blocks before returning.
	 */
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack trackInfo)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack trackInfo, IMediaStream stream, AMFPacket metaData, AMFPacket avcC,int timecodeSkip, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();

		// A missing or non-positive timescale falls back to the 90 kHz H.264 RTP clock.
		if (timescale <= 0)
			timescale = 90000;
		try
		{
			String profile_level_id = Base64.insert("", 33 * 31);
			String display_size = null;
			String frame_size = null;
			double frame_rate = 0.0;
			
			boolean inited = false;
			
			if(trackInfo != null)
			{
				RTPStream rtpStream = trackInfo.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if(appInstance != null)
					{
						// This property chooses whether the SDP sizes come from the display
						// dimensions or the coded width and height.
						inited = appInstance.getRTPProperties().getPropertyBoolean(FileChunk.split(-29 - -33, ""), inited); 
					}
				}		
			}
			
			long timecode = metaData == null ? 0 : metaData.getAbsTimecode();
			// avcC data starts after the same 5-byte FLV video header, so the decoder is given
			// offset 5.
			if (avcC != null && avcC.getSize() >= 7)
			{
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcC.getData(),5,avcC.getSize()-5);
				if (parts != null)
				{
					// A decode failure here is swallowed so that profile-level-id and parameter
					// sets below are still added.
					try
					{
						H264CodecConfigInfo avcCConfig = H264Utils.decodeAVCC(avcC.getData(),5);
						if (avcCConfig != null)
						{
							frame_rate = avcCConfig.frameRate;
							if(inited)
							{
								frame_size = avcCConfig.displayWidth+""+avcCConfig.displayHeight;
								display_size = Base64.insert("", 35 * 15)+avcCConfig.displayHeight+""+avcCConfig.displayWidth;
							}
							else
							{
								frame_size = avcCConfig.width+""+avcCConfig.height;
								display_size = Base64.insert("", 4 + 82)+avcCConfig.height+""+avcCConfig.width;
							}
						}
					}
					catch(Exception e)
					{}
					
					String profileLevelIdStr = parts.getProfileLevelIdStr();
					if(profileLevelIdStr.length() > 0)
						profile_level_id = profile_level_id + FileChunk.split(99 - 84, "") + profileLevelIdStr.toUpperCase();
					
					String sprop_parameter_sets = parts.getSpropParameterSetsStr();
					if (sprop_parameter_sets.length() > 0)
						profile_level_id = profile_level_id + Base64.insert("", 57 * 9) + sprop_parameter_sets;
				}
			}
			
			// Sizes still missing after avcC decoding are taken from the stream's RTP video track,
			// if present.
			if(display_size == null || frame_size == null)
			{
				if(stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if(rtpStream != null)
					{
						RTPTrack videoTrack = rtpStream.getVideoTrack();
						if(videoTrack != null)
						{
							if(display_size == null)
							{
								String visualInfo = videoTrack.getTrackInfo(FileChunk.split(-38 - -11, ""));
								if(visualInfo != null)
									display_size = visualInfo;
							}
							if(frame_size == null)
							{
								int frameWidth = videoTrack.getFrameWidth();
								int frameHeight = videoTrack.getFrameHeight();
								
								if(inited)
								{
									frameWidth = videoTrack.getDisplayWidth();
									frameHeight = videoTrack.getDisplayHeight();
								}
								
								if(frameWidth>0 && frameHeight > 0)
									frame_size = frameWidth+""+frameHeight;
							}
						}
					}
				}
			}

			int sdpTypeId = this.sdpTypeId;

			// The SDP lines are appended in a fixed order, and the size and rate lines only when
			// their values were found.
			sdpStr.append(Base64.insert("", -43 - 49)+sdpTypeId+FileChunk.split(14 - -12, "") + timescale + Base64.insert("", 15 + 49));
			sdpStr.append(Base64.insert("", 31 + 74) + sdpTypeId + " " + profile_level_id+ Base64.insert("", -1 - 18));

			if (display_size != null)
				sdpStr.append(Base64.insert("", 360 / 53)+display_size + Base64.insert("", 936 / 237));
			
			if (frame_size != null)
				sdpStr.append(FileChunk.split(1121 / 166, "")+sdpTypeId+" " + frame_size + FileChunk.split(1378 / 231, ""));
			
			if (frame_rate > 0.0)
				sdpStr.append(FileChunk.split(226 / 71, "") + frame_rate + Base64.insert("", 53 * 57));

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.insert("", 23 * 51) + e.toString());
		}

		// If building the SDP threw, the text gathered up to that point is returned.
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpStr.toString());
		info.setTimescale(timescale);
		info.setSDPTypeId(sdpTypeId);
		return info;
	}

	


	/**
	 * First counts the frame's NAL units and the size a single STAP-A would need. If no unit
	 * exceeds maxPacketSize, there is more than one unit and they all fit, the frame goes out as
	 * one STAP-A. Otherwise each unit becomes its own single NAL packet, or FU-A fragments when it
	 * is too large.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack trackInfo, AMFPacket amfPacket, long timecode)
	{
		int totalBytesSent = 0;

		totalBytesSent += rtcpSender.sendRTCP(outputStream, this, stream, trackInfo, amfPacket, timecode);
		
		try
		{
			if (amfPacket.getSize() >= 9 /*MIN VALUE*/)
			{
				if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					byte[] payload = amfPacket.getData();
					int payloadSize = amfPacket.getSize();
					int sampleRate = trackInfo.getTimescale();
					long timeCode = (timecode + FLVUtils.getVideoTimecodeOffset(payload))* sampleRate / 1000L;
					lastTimecode = timeCode;
					int singleNALCount = 0;
					int singleNALSize = 0;
					boolean waitingForFU = false;
					
					int offset = 5;
					while (offset+4 <= payloadSize)
					{
						
						int nalUnitSize = BufferUtils.byteArrayToInt(payload, offset,4);
						offset+=4;
						if (nalUnitSize <= 0) 
							break;
						if (offset + nalUnitSize > payloadSize) 
							break;

						singleNALCount++;
						singleNALSize+= (2+nalUnitSize);
						
						if (nalUnitSize > maxPacketSize)
						{
							waitingForFU= true;
						}
						
						offset+= nalUnitSize;
					
						if(offset >= payloadSize)
							break;
					}

					// Adds the STAP-A type byte; e.g. units of 20 and 500 bytes give 22 + 502 + 1
					// = 525, which fits, so one 537-byte buffer is queued.
					singleNALSize ++;
					
					// A lone unit is never wrapped in a STAP-A; it takes the per-unit path below
					// as a plain packet.
					if(!waitingForFU && singleNALCount > 1 && singleNALSize <= maxPacketSize)
					{
						int bufferSize = 12 + singleNALSize;

						byte[] outputBuffer = new byte[bufferSize];
						
						PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timeCode);
						addPendingBlock(pendingBlock);
						
						int bufferOffset = 12;

						outputBuffer[bufferOffset] = 24;
						bufferOffset+= 1;
						
						offset = 5;
						while (offset+4 <= payloadSize)
						{
							int nalUnitSize = BufferUtils.byteArrayToInt(payload, offset,4);
							offset+=4;
							if (nalUnitSize <= 0) 
								break;
							if (offset + nalUnitSize > payloadSize) 
								break;
							
							BufferUtils.intToByteArray(nalUnitSize, outputBuffer, bufferOffset, 2);
							bufferOffset+= 2;
							
							System.arraycopy(payload, offset, outputBuffer, bufferOffset, nalUnitSize);
							bufferOffset+= nalUnitSize;
							
							offset+= nalUnitSize;
						}
						
					}
					else
					{
						offset = 5;
						while (offset+4 <= payloadSize)
						{
							int nalUnitSize = BufferUtils.byteArrayToInt(payload, offset,4);
							offset+=4;
							if (nalUnitSize <= 0) 
								break;
							if (offset + nalUnitSize > payloadSize) 
								break;

							// Units that fit are sent unchanged after the 12 reserved header
							// bytes.
							if (nalUnitSize <= maxPacketSize)
							{
								int bufferSize = 12 + nalUnitSize;
	
								byte[] outputBuffer = new byte[bufferSize];
								
								PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timeCode);
								addPendingBlock(pendingBlock);
								System.arraycopy(payload, offset, outputBuffer, 12, nalUnitSize);
							}
							else
							{
								int uOff = 1;
								byte nal_unit_type = payload[offset];

								int blockCount = 0;
								do
								{
									int fragSize = maxPacketSize - 2;
									if (uOff + fragSize > nalUnitSize)
										fragSize = nalUnitSize - uOff;
									
									int bufferSize = 12 + 2 + fragSize;

									byte[] outputBuffer = new byte[bufferSize];
									
									PendingBlock pendingBlock = new PendingBlock(outputBuffer, outputBuffer.length, timeCode);
									addPendingBlock(pendingBlock);

									outputBuffer[12] = (byte) ((nal_unit_type & 0xE0) + 28);
									// Same FU-A header layout as in the multi strategy; every
									// fragment except the last uses the full maxPacketSize - 2
									// bytes.
									outputBuffer[12+1] = (byte) (((uOff + fragSize) >= nalUnitSize ? 0x40 : 0x00)+ (blockCount == 0 ? 0x80 : 0x00) + (nal_unit_type & 0x1F));

									System.arraycopy(payload, offset + uOff, outputBuffer, 12 + 2, fragSize);

									blockCount++;
									uOff += fragSize;
								} while (uOff < nalUnitSize);
							}
							
							offset+= nalUnitSize;
							if(offset >= payloadSize)
								break;
						}
					}

					totalBytesSent += writePendingBlocks(outputStream,trackInfo,sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.insert("", 63 * 35) + e.toString());
			e.printStackTrace();
		}

		return totalBytesSent;
	}

}

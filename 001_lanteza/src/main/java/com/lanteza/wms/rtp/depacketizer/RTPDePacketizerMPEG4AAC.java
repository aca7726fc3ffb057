/*
 * Turns incoming RTP packets that carry AAC audio into timed audio packets for the track, one per
 * access unit. Each packet first passes RTCP receiver-report accounting, an SSRC check, padding
 * removal and sequence tracking. Then the AU header section at the start of the payload is walked
 * bit by bit with a BitReader, using field widths read once from the track info. Each complete
 * access unit gets its own timecode and is written only after RTCP time sync is ready. The last
 * timecode is kept so getAdjTimecode can report the current position in the synced timeline.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared once the first frame reaches the time-sync branch, so the track's codec config is
	 * written at most once, right before that frame.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Holds the packet being built for the current access unit; it is reset to null after it is
	 * written or dropped, so it never spans two AUs.
	 */
	private RTPPacket currentPacket = null;
	
	/**
	 * Stays false until the track info supplies a nonzero AU size width or first index width;
	 * until then every packet re-reads the track info and no audio is produced.
	 */
	private boolean configReady = false;
	private int auHeaderSizeBits = 0;
	private int auHeaderBytes = 0;
	private int fixedAuSize = 0;
	private int defaultAuDuration = 0;
	private int auxDataSizeBits = 0;
	private int auxIndexBits = 0;
	private int auSizeBits = 0;
	private int firstIndexBits = 0;
	private int indexDeltaBits = 0;
	private int ctsDeltaBits = 0;
	private int dtsDeltaBits = 0;
	private int randomAccessBits = 0;
	private int stateBits = 0;
	private long lastTimecode = -1;

	/**
	 * Sized to 32 bits to match the 4-byte RTP timestamp stored into it for each packet; later AUs
	 * in the same packet are placed with setAbs.
	 */
	private RolloverLong timecode = new RolloverLong(32);

	private boolean preferTrackConfig = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 25 * 29));

		// Read once at init from the depacketizer properties, keeping the field's false value when
		// the property is absent.
		preferTrackConfig = properties.getPropertyBoolean(Base64.insert("", 115 + 29), preferTrackConfig);
	}
	
	/**
	 * Accepts any audio track, whatever its codec.
	 */
	public boolean canHandle(RTPTrack track)
	{
		boolean rtpHandled = false;
		if (track.isAudio())
			rtpHandled = true;
		return rtpHandled;
	}

	/**
	 * RTCP packets from a source that fails the SSRC check are dropped before they reach the RTCP
	 * handler.
	 */
	public void handleRTCPPacket(SocketAddress remoteAddr,RTPTrack track, byte[] rtpPacket, int offset, int len)
	{
		if (debugLog)
		{
			int l = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-6 - -37, "")+track.getTrackId()+""+len+FileChunk.split(35 * 61, "")+DebugUtils.formatBytesShort(rtpPacket, offset, l)+"");
		}
		if (!checkRTCPSSRC(remoteAddr, track, rtpPacket, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddr, track, rtpPacket, offset, len);
	}

	/**
	 * Falls back to defaultValue both when the key is missing and when its value does not parse as
	 * an integer.
	 */
	private final int getTrackIntInfo(RTPTrack track, String infoKeyName, int defaultValue)
	{
		int ret = defaultValue;
		String infoStr = track.getTrackInfo(infoKeyName);
		if (infoStr != null)
		{
			try
			{
				ret = Integer.parseInt(infoStr);
			}
			catch (Exception e)
			{
				ret = defaultValue;
			}
		}
		return ret;
	}

	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] rtpPacket, int offset, int len)
	{
		if (debugLog)
		{
			int l = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(842 / 177, "")+track.getTrackId()+""+len+Base64.insert("", 422 / 83)+DebugUtils.formatBytesShort(rtpPacket, offset, l)+"");
		}
		// The receiver-report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteAddr, track, rtpPacket, offset, len);
		if (!checkRTPSSRC(remoteAddr, track, rtpPacket, offset, len))
			return;
		
		// Padding is stripped first, so len excludes it for sequence tracking and for every bounds
		// check below.
		len = removeRTPPadding(rtpPacket, offset, len);
		
		rtpSequence.handleRTPPacket(track, rtpPacket, offset, len);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit RTP timestamp, the timecode of the
		// packet's first AU.
		long rtpTimecode = BufferUtils.byteArrayToLong(rtpPacket, offset+4, 4);

    	timecode.set(rtpTimecode);
    	
    	setAudioCodecId(track, 10);

		try
		{
			// The marker bit is the top bit of the second header byte; here it is only logged.
			boolean mbit = ((((rtpPacket[offset+1]>>7)) & 0x01) == 1);
			
			// Starts after the 12-byte fixed header and returns the payload start relative to
			// offset, so it is always added to offset when indexing.
			int rtpOffset = this.skipRTPExtensions(rtpPacket, offset, len, 12);
			
			if(configReady == false) // first packet
			{
				auHeaderSizeBits = this.getTrackIntInfo(track, Base64.insert("", 63 * 25), 0);
				fixedAuSize = this.getTrackIntInfo(track, FileChunk.split(53 * 51, ""), 0);
				defaultAuDuration = this.getTrackIntInfo(track, FileChunk.split(856 / 228, ""), 0);
				auxDataSizeBits = this.getTrackIntInfo(track, Base64.insert("", 289 / 54), 0);
				auxIndexBits = this.getTrackIntInfo(track, FileChunk.split(31 * 35, ""), 0);
				auSizeBits = this.getTrackIntInfo(track, FileChunk.split(-10 + 124, ""), 0);
				firstIndexBits = this.getTrackIntInfo(track, FileChunk.split(307 / 50, ""), 0);
				indexDeltaBits = this.getTrackIntInfo(track, FileChunk.split(59 * 13, ""), 0);
				ctsDeltaBits = this.getTrackIntInfo(track, FileChunk.split(-26 - 2, ""), 0);
				dtsDeltaBits = this.getTrackIntInfo(track, Base64.insert("", 27 * 17), 0);
				randomAccessBits = this.getTrackIntInfo(track, Base64.insert("", -15 - 63), 0);
				stateBits = this.getTrackIntInfo(track, Base64.insert("", 119 - 45), 0);
				
				if (auHeaderSizeBits > 0)
				{
					// Rounds the configured bit count up to whole bytes and adds 2; for example 13
					// bits gives 1 + 1 + 2 = 4. This value is later added to every AU's payload
					// offset.
					auHeaderBytes = (auHeaderSizeBits/8)+(auHeaderSizeBits%8 > 0 ? 1 : 0)+2;
				}
				
		    	if (auSizeBits+firstIndexBits > 0)
		    	{
					configReady = true;
				}
				
				if (configReady && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -6 - -4)+auHeaderSizeBits);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(119 + 126, "")+fixedAuSize);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-11 - -23, "")+defaultAuDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -31 - -47)+auxDataSizeBits);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(35 - 3, "")+auxIndexBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 45 * 5)+auSizeBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -50 - -58)+auSizeBits);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(695 / 171, "")+indexDeltaBits);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-51 - -43, "")+ctsDeltaBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 299 / 58)+dtsDeltaBits);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-65 - -55, "")+randomAccessBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -22 - 12)+stateBits);
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(1429 / 222, "")+auHeaderSizeBits);
				}
			}
			
	    	if (configReady)
	    	{
		    	// AU-headers-length field (in bits) precedes the AU headers
				int sdpAUSizeHeaderBits = ((rtpPacket[rtpOffset+offset] & 0xff)<<8);
				sdpAUSizeHeaderBits += (rtpPacket[rtpOffset+offset+1] & 0xff);
				
				// Header section size in bytes, including the 2-byte length field itself: a length
				// of 16 bits gives 2 + 0 + 2 = 4 bytes, and 13 bits gives 1 + 1 + 2 = 4.
				int auHeaderSize = (sdpAUSizeHeaderBits/8)+(sdpAUSizeHeaderBits%8 > 0 ? 1 : 0)+2;
				BitReader br = null;
				
				// If the declared headers do not fit in the payload, br stays null, the loop is
				// skipped and nothing from this packet is emitted.
				if (auHeaderSize <= len-rtpOffset)
				{
					byte auHeaderBuf[] = new byte[auHeaderSize-2]; 
					System.arraycopy(rtpPacket, offset+rtpOffset+2, auHeaderBuf, 0, auHeaderSize-2);
					br = new BitReader(auHeaderBuf);
				}
				
				int timescale = track.getTimescale();
				
				int lastIndex = 0;
				boolean firstFrame = true;
				int auIndex = 0;
				int payloadOffset = 0;
				long startTimecode = timecode.get();
				
				// Each pass reads one AU header; whenever fewer bits remain than a field needs,
				// the loop stops and the AUs still unread are lost.
				while(br != null)
				{
					int auSize = 0;
					if (auSizeBits > 0)
					{
						if (br.remaining() < auSizeBits)
							break;
						auSize = br.getInt(auSizeBits);
					}
					else if(fixedAuSize > 0)
					{
						auSize = fixedAuSize;
					}
					
					// The first AU carries an absolute index and later AUs carry deltas added to
					// it; the index is only logged.
					if (firstFrame && firstIndexBits > 0)
					{
						if (br.remaining() < firstIndexBits)
							break;
						lastIndex = br.getInt(firstIndexBits);
					}
					else if (!firstFrame && indexDeltaBits > 0)
					{
						if (br.remaining() < indexDeltaBits)
							break;
						lastIndex = lastIndex+br.getInt(indexDeltaBits);
					}
					
					int lastCTSDelta = 0;
					int hasCTSDelta = 0;
					if (ctsDeltaBits > 0)
					{
						if (br.remaining() < 1)
							break;
						hasCTSDelta = br.getBit();
						if (hasCTSDelta > 0)
						{
							if (br.remaining() < ctsDeltaBits)
								break;
							lastCTSDelta = br.getIntSigned(ctsDeltaBits);
						}
					}
					
					int lastDTSDelta = 0;
					int hasDTSDelta = 0;
					if (dtsDeltaBits > 0)
					{
						if (br.remaining() < 1)
							break;
						hasDTSDelta = br.getBit();
						if (hasDTSDelta > 0)
						{
							if (br.remaining() < dtsDeltaBits)
								break;
							lastDTSDelta = br.getIntSigned(dtsDeltaBits);
						}
					}
					
					int randomAccess = 0;
					if (randomAccessBits > 0)
					{
						if (br.remaining() < 1)
							break;
						randomAccess = br.getBit();
					}
					
					int auxData = 0;
					if (stateBits > 0)
					{
						if (br.remaining() < stateBits)
							break;
						auxData = br.getInt(stateBits);
					}
					
					// The first AU keeps the RTP timestamp. Each later AU without a CTS delta
					// moves forward one frame: with defaultAuDuration 1024 and timestamp 90000,
					// AUs land at 90000, 91024 and 92048. An AU with a CTS delta is placed at the
					// packet start plus that delta.
					if (!firstFrame)
					{
				    	long auTimecode = timecode.get();
						if (hasCTSDelta == 0)
						{
							auTimecode += defaultAuDuration > 0 ? defaultAuDuration : track.getSamplesPerFrame();
						}
						else
						{
							auTimecode = startTimecode+lastCTSDelta;
						}
	
						timecode.setAbs(auTimecode);
					}

					// A DTS delta is added on top of whatever timecode the AU already has, the
					// first AU included.
					if (hasDTSDelta > 0)
					{
						long auTimecode = timecode.get();
						auTimecode += lastDTSDelta;
						timecode.setAbs(auTimecode);
					}					

					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.split(19 * 45, "")+mbit+Base64.insert("", 41 * 63)+timecode.get()+Base64.insert("", 27 * 53)+auSize+FileChunk.split(55 * 61, "")+lastIndex+Base64.insert("", 11 * 25)+lastCTSDelta+Base64.insert("", 19 * 29)+lastDTSDelta+FileChunk.split(-30 + 116, "")+randomAccess+FileChunk.split(1555 / 236, "")+auxData);

					if (auSize > 0)
					{
						// AU data starts after the RTP header, the AU header section, the
						// configured header bytes and the sizes of all earlier AUs in this packet.
						int auOffset = offset+rtpOffset;
						auOffset += auHeaderSize;
						auOffset += auHeaderBytes;
						auOffset += payloadOffset;
						
						// An AU that would run past the end of the packet is skipped, but
						// payloadOffset still advances past it at the end of the pass.
						if (offset+len-auOffset >= auSize)
						{
							if (currentPacket == null)
							{
					        	currentPacket = new RTPPacket();
			
								currentPacket.setType(8);
								currentPacket.setCodec(10);
								currentPacket.setFrameType(15);
								// The packet takes the timecode current when it is created, which
								// is the value the time-sync check below tests.
								currentPacket.setTimecode(timecode.get());
							}
					    	
							RTPPacketFragment fragment = new RTPPacketFragment(rtpPacket, auOffset, auSize);
							currentPacket.addFragment(fragment);
							RTPPacketFragment frag = (RTPPacketFragment)currentPacket.getFragments().get(0);
							// Seven bytes is the smallest ADTS header, so shorter fragments are
							// never decoded as one.
							if (frag != null && frag.getLen() >= 7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(frag.getBuffer(), frag.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(Base64.insert("", 20 - -15)+currentPacket.getSize()+FileChunk.split(917 / 243, "")+aacFrame.toString());

									// payload carries an ADTS header: take codec config from it and strip its 7 bytes
									if (aacFrame.getSize() == currentPacket.getSize())
									{
										if (track.getCodecConfig() == null)
										{
											byte codecConf[] = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConf, 0);
											track.setCodecConfig(codecConf);
										}
										
										frag.setOffset(frag.getOffset()+7);
										frag.setLen(frag.getLen()-7);
										currentPacket.setSize(currentPacket.getSize()-7);
									}
								}
							}
							

							// Until RTCP time sync is ready, each AU is dropped and the
							// missing-RTCP warning check runs, so early audio is discarded, not
							// queued.
							boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
							if (!timeSyncReady)
							{
								currentPacket = null;
								if (!timeSyncReady)
									this.checkRTCPMissingWarning();
							}
							else
							{
								// Maps the RTP-clock timecode onto the synced timeline using the
								// track timescale.
								long wmsTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);				

								if (codecConfigPending)
								{
									byte codecConfig[] = track.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.insert("", 29 * 53)+DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
											{
												WMSLoggerFactory.getLogger(null).info(FileChunk.split(-25 - 37, "")+aacFrame.toString());
											}
										}
										// The codec config is written at the same timecode as the
										// first frame, before that frame. If the track has no
										// config yet, the flag is cleared anyway.
										RTPUtils.writeCodecConfig(track, wmsTimecode, codecConfig);
									}
									codecConfigPending = false;
								}
								if (debugLog)
									currentPacket.setDebugLog(true);
								currentPacket.write(track, wmsTimecode);
								currentPacket = null;
							}
						}
					}
					payloadOffset += auSize;
					auIndex++;
					firstFrame = false;
					// Stops once the bits read reach the length given in the 2-byte field, so
					// padding bits in the last header byte are not read as another AU.
					if (br.count() >= sdpAUSizeHeaderBits)
						break;

				}
			}
        
			// Saved even when no AU was emitted, so getAdjTimecode follows the latest RTP
			// timestamp.
			lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
			// Any exception while parsing, such as an index past the end of a short packet, is
			// logged. The rest of that packet is then dropped, and the next packet is still
			// handled.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", 1 + 17)+e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// The generic RTCP event handler uses this object's getAdjTimecode as its timecode source
		// once it is registered with the RTCP handler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
        this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);		
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before the first packet has been handled and while RTCP time sync is not
		// ready for the last timecode.
		if(lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
	}

}

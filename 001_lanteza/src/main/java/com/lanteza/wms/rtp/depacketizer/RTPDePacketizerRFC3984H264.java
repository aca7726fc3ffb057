/*
 * Reassembles H.264 video from RTP into frames of length-prefixed NAL units. handleRTPPacket first
 * checks the SSRC, strips padding, tracks the sequence number and widens the 32-bit timestamp. A
 * change of timestamp closes the frame being built and passes it to sendPacket, which holds each
 * frame back until the next one arrives so their timecodes can be compared. After a sequence gap,
 * packets are discarded until the timestamp changes again. Payloads are split by NAL type, and
 * FU-A fragments share a pending header whose length flushPendingHeader fills in later. startup
 * must run before getAdjTimecode can give RTCP-synced times.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPTimecodeProvider, IRTPDePacketizer
{	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] scratchBuffer = null;
	private byte[] pendingBuffer = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 before any; getAdjTimecode converts it.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence number of the last packet handled; -1 means none yet, so the gap check is skipped.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are thrown away until a timestamp change marks a new frame.
	 */
	private boolean waitForFirstEnd = false;
	private int discardCount = 0;
	private boolean pendingFlag = false;
	private int pendingLength = 0;
	/**
	 * Points to the 5-byte FU-A header already added to the packet; pendingLength counts its NAL
	 * bytes so far.
	 */
	private byte[] pendingHeader = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp past wraparound.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigFound = false;
	/**
	 * Timecode of the last packet handed to the base class sendPacket.
	 */
	private long previousTimecode = -1;
	private long lastTimestamp = -1;
	/**
	 * Frame held back by sendPacket until the next frame arrives.
	 */
	private RTPPacket previousPacket = null;
	/**
	 * Counts sequence gaps in a row; an in-order packet resets it.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	private boolean convertStartCodes = false;

	public RTPDePacketizerRFC3984H264()
	{
		super();
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerInfo)
	{
		super.init(rtpContext, depacketizerInfo);
		// Reads a boolean property and falls back to the current value, false.
		convertStartCodes = properties.getPropertyBoolean(FileChunk.split(729 / 156, ""), convertStartCodes);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 96 - 62));
		}
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return rtpTrack.isVideo();
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int maxLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-17 - 47, "") + rtpTrack.getTrackId() + "" + length + FileChunk.split(32 + 70, "") + DebugUtils.formatBytesShort(data, offset, maxLength) + "");
		}
		if (!checkRTCPSSRC(remoteAddress, rtpTrack, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, data, offset, length);
	}

	protected boolean isCodecConfig(RTPTrack track)
	{
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();
		return codecConfigFound;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}	
	
	/**
	 * Writes pendingLength big-endian into the first 4 bytes of the FU-A header, which is already
	 * in the packet. For example, 1400 becomes 00 00 05 78. It must run before another NAL unit
	 * starts or the frame is sent; otherwise that length is left as zeros.
	 */
	private final void flushPendingHeader()
	{
		if (pendingHeader != null)
		{
			pendingHeader[0] = (byte) ((pendingLength >> 24) & 0xff);
			pendingHeader[1] = (byte) ((pendingLength >> 16) & 0xff);
			pendingHeader[2] = (byte) ((pendingLength >> 8) & 0xff);
			pendingHeader[3] = (byte) (pendingLength & 0xff);
		}
		pendingHeader = null;
		pendingLength = 0;
	}

	private final void beginPacket(long pktTimecode)
	{
		// Only the first call per frame creates the packet, so the frame keeps the timecode of its
		// first packet.
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(7);
			packet.setFrameType(1);
			packet.setTimecode(pktTimecode);
		}
	}
	
	public static String logTimeContext(RTPTrack rtpTrack)
	{
    	String streamName = "";
    	Date timetick = new Date();
    	FastDateFormat dateformatter = FastDateFormat.getInstance(FileChunk.split(116 - 84, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		if (rtpTrack == null)
		{
			streamName = Base64.insert("", 477 / 84);
		}
		else
		{
			streamName = rtpTrack.getStream().getStreamName();
		}
		
		return streamName+Base64.insert("", 25 * 41)+dateformatter.format(timetick)+Base64.insert("", 851 / 129);
	}
	
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int fullLength = length;
			int maxLength = Math.min(fullLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1610 / 251) + rtpTrack.getTrackId() + "" + length + FileChunk.split(819 / 158, "") + DebugUtils.formatBytesShort(data, offset, maxLength) + "");
		}
		
		// The receiver report handler sees every packet, even those the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, data, offset, length);		
		
		if (!checkRTPSSRC(remoteAddress, rtpTrack, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(rtpTrack, data, offset, length);

		// The RTP timestamp is in bytes 4 to 7 of the header.
		long timestampVal = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(timestampVal);
		
		this.setVideoCodecId(rtpTrack, 7);
		
		try
		{
			boolean markerBit = ((data[offset + 1] >> 7) & 0x1) == 1;

			boolean newFrame = false;
			// A new timestamp closes the current frame. newFrame stays false for the very first
			// packet, because there was no earlier frame.
			if (timestamp.get() != lastTimestamp)
			{
				if (packet != null)
				{
					flushPendingHeader();
					sendPacket(rtpTrack, packet, false);
				}

				packet = null;
				if (lastTimestamp >= 0)
					newFrame = true;
				
				lastTimestamp = timestamp.get();
			}
			
			int offsetElement = 12;
			offsetElement = skipRTPExtensions(data, offset, length, offsetElement);
			int nalUnitIndex = offset + offsetElement + 0;

			// discard packets until the first frame boundary
			if (waitForFirstEnd)
			{
				if (newFrame)
				{	
					syncTimecode = timestamp.get();
					// Set one below the current number so the gap check below treats this packet
					// as in order.
					lastSequence = sequence.longValue() - 1;
					waitForFirstEnd = false;
				}
				else
				{
					discardCount++;
					packet = null;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.insert("", 57 * 17)+discardCount);
					}
					return;
				}
			}
			
			long tmpSequence = this.sequence.longValue();
			// Example: lastSequence 100 and current 103 takes the last branch, which drops the
			// frame and waits for the next timestamp. Current 99 takes the middle branch, which
			// drops only this packet. Once more than 30 gaps occur in a row, even a late packet
			// forces the wait.
			if (lastSequence != -1 && (lastSequence + 1) != tmpSequence)
			{
				boolean dropData = false;

				gapCount++;
				if (gapCount > 30)
				{
					waitForFirstEnd = dropData = true;
					discardCount = 0;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.insert("", 49 + 61)+ tmpSequence + FileChunk.split(-32 - -46, "")+ lastSequence + Base64.insert("", 55 * 51)+ gapCount);
					}
				}
				else if (tmpSequence <= lastSequence)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.split(49 * 33, "")+ tmpSequence + FileChunk.split(-61 - 3, "")+ lastSequence + FileChunk.split(292 / 75, "")+ gapCount);
					}
					// A late or duplicate packet returns without touching lastSequence, so
					// gapCount keeps growing.
					return;
				}
				else
				{
					waitForFirstEnd = dropData = true;
					discardCount = 0;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.split(1205 / 191, "") + tmpSequence + Base64.insert("", 288 / 84)+ lastSequence + FileChunk.split(2 - -25, "")+ gapCount);
					}
				}
				
				if (dropData)
				{
					// drop current data because of gap
					packet = null;
					lastSequence = this.sequence.longValue();
					return;
				}
			}
			syncTimecode = timestamp.get();
			lastSequence = this.sequence.longValue();
			gapCount = 0;

			// Every branch ends with break, so this loop body runs at most once per packet.
			while (offsetElement < length)
			{
				if (convertStartCodes)
				{
					// pass the whole payload through; start codes are converted when sending
					beginPacket(timestamp.get());
					RTPPacketFragment fragment = new RTPPacketFragment(data, offset + offsetElement, length - offsetElement);
					packet.addFragment(fragment);
					break;
				}

				int type = data[nalUnitIndex] & 0x1f;
				// Type 30 carries a 12-byte prefix; the NAL type is read again from the byte after
				// it.
				if (type == 30)	// skip 12-byte prefix
				{
					nalUnitIndex += 12;
					offsetElement = nalUnitIndex - offset;
					type = data[nalUnitIndex] & 0x1f;
				}

				// Types 0 to 23 are single NAL units, sent as a 4-byte length and then the
				// payload. A 1200-byte unit gets 00 00 04 B0. flushPendingHeader first closes any
				// FU-A that is still open.
				if (type >= 0 && type <= 23) // Single NAL unit
				{
					int fragmentLength = length - offsetElement;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.split(39 * 25, "")+timestamp.get()+FileChunk.split(-27 - 41, "")+fragmentLength);
					}
					
					if (fragmentLength > 0)
					{
						beginPacket(timestamp.get());
						flushPendingHeader();

						// length header
						byte[] headerBuffer = new byte[4];
						headerBuffer[0] = (byte) ((fragmentLength >> 24) & 0xff);
						headerBuffer[1] = (byte) ((fragmentLength >> 16) & 0xff);
						headerBuffer[2] = (byte) ((fragmentLength >> 8) & 0xff);
						headerBuffer[3] = (byte) (fragmentLength & 0xff);
						
						// Add the length header Fragment
						RTPPacketFragment fragment = new RTPPacketFragment(headerBuffer, 0, headerBuffer.length);
						packet.addFragment(fragment);
						
						// Add the Nal unit
						RTPPacketFragment fragment2 = new RTPPacketFragment(data, offset + offsetElement, length - offsetElement);
						packet.addFragment(fragment2);
					}
						
					
					break;
				}
				else if (type == 24) // STAP-A
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 43 - 34)+timestamp.get());
					}
					// Skips the 1-byte STAP-A header. Each unit after it is a 2-byte size and then
					// a NAL unit. For example, 00 05 followed by 5 bytes and then 00 03 followed
					// by 3 bytes gives two entries, with lengths 5 and 3.
					nalUnitIndex++;
					int stapStart = nalUnitIndex;
					int stapEnd = stapStart + (length - offsetElement - 1);
					int alSize = 0;

					while (nalUnitIndex < stapEnd)
					{
						if (stapEnd - nalUnitIndex < 2)
							break;
						alSize = BufferUtils.byteArrayToInt(data, nalUnitIndex, 2);
						if (alSize == 0)
						{
							nalUnitIndex = stapEnd;
							break;
						}
						nalUnitIndex += 2;

						// A unit whose size overruns the payload is not added, but nalUnitIndex
						// still moves past stapEnd, which ends the loop.
						if (alSize > 0 && alSize <= (stapEnd - nalUnitIndex))
						{
							type = data[nalUnitIndex] & 0x1f;
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-13 - 13, "")+timestamp.get()+FileChunk.split(31 * 15, "")+alSize);
							}
							// Only types 1 to 23 are kept, and type 14 is left out; other
							// aggregated units are dropped.
							if (type >= 1 && (type <= 23 && type != 14))
							{
								beginPacket(timestamp.get());
								flushPendingHeader();

								// length header
								byte[] headerBuffer = new byte[4];
								headerBuffer[0] = (byte) ((alSize >> 24) & 0xff);
								headerBuffer[1] = (byte) ((alSize >> 16) & 0xff);
								headerBuffer[2] = (byte) ((alSize >> 8) & 0xff);
								headerBuffer[3] = (byte) (alSize & 0xff);

								// Add the length header Fragment
								RTPPacketFragment fragment = new RTPPacketFragment(headerBuffer, 0, headerBuffer.length);
								packet.addFragment(fragment);
								
								// Add the Nal unit
								RTPPacketFragment fragment2 = new RTPPacketFragment(data, nalUnitIndex, alSize);
								packet.addFragment(fragment2);

							}
						}

						nalUnitIndex += alSize;
					}
					break;
				}
				else if (type == 28) // FU-A
				{
					// An FU-A needs at least the FU indicator byte and the FU header byte.
					if (offsetElement + 1 < length)
					{
						// This is the start bit of the FU header.
						boolean fStart = ((data[nalUnitIndex + 1] >> 7) & 0x1) == 1;

						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(FileChunk.split(1042 / 241, "")+timestamp.get()+Base64.insert("", 9 + 79)+fStart);
						}

						int fragmentLength = length - offsetElement - 2;

						beginPacket(timestamp.get());
						
						if (fStart)
						{
							flushPendingHeader();

							int nal = data[nalUnitIndex] & 0xff;
							int fnal = data[nalUnitIndex + 1] & 0xff;
							int typ = (fnal & 0x1f);
							int len = 0;
	
							// Rebuilds the original NAL header: the top three bits come from the
							// FU indicator and the type from the FU header.
							typ = (nal & 0xe0) | typ;
							
							pendingHeader = new byte[5];
							// Adds one byte for the rebuilt header. A 1000-byte start fragment
							// gives 1001; a following 998-byte fragment raises it to 1999.
							pendingLength = len + fragmentLength + 1;
							
							// NAL unit header
							pendingHeader[4] = (byte) (typ & 0xff);
							
							// Add the header Fragment
							RTPPacketFragment fragment = new RTPPacketFragment(pendingHeader, 0, pendingHeader.length);
							packet.addFragment(fragment);
						}
						else
							pendingLength += fragmentLength;
									
						// Add the Nal unit
						RTPPacketFragment fragment2 = new RTPPacketFragment(data, offset + offsetElement + 2, length - offsetElement - 2);
						packet.addFragment(fragment2);
					}
					break;
				}
				else if (type == 25) // STAP-B
				{
					if (logThrottle.doLog())
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.insert("", 79 - 62));
					}
					break;
				}
				else if (type == 26) // MTAP16
				{
					if (logThrottle.doLog())
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.split(4 + 15, ""));
					}
					break;
				}
				else if (type == 27) // MTAP24
				{
					if (logThrottle.doLog())
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.split(21 * 59, ""));
					}
					break;
				}
				else if (type == 29) // FU-B
				{
					if (logThrottle.doLog())
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.insert("", -31 - 36));
					}
					break;					
				}
				else
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, such as reading past a short payload, is logged and the packet is
			// lost.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.insert("", 20 - 14)+e.toString());
			e.printStackTrace();
		}

	}

	public void startup(RTPTrack rtpTrack)
	{
		// Registers this object as the timecode provider with the RTCP handler; this must happen
		// before getAdjTimecode returns anything but -1.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and RTCP time sync covers its timestamp.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		return adjTimecode;
	}
	
	/**
	 * Sends the held frame and holds newPacket in its place, so a frame goes out only when the
	 * next one arrives. If the new timecode is lower, the held frame's timecode becomes the
	 * average of previousTimecode and the new timecode, and the difference goes into its time
	 * offset. For example, previous 3000, held 9000 and new 6000 sends the held frame at 4500 with
	 * offset convert(9000) minus convert(4500).
	 */
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket newPacket, boolean isKeyFrame)
	{
		if (convertStartCodes)
		{
			// Start codes are turned into length prefixes here, before the frame is held back.
			newPacket.h264StartCodesToLengths();
		}
		
		RTPPacket sendPacket = null;
		if (previousPacket != null)
		{
			sendPacket = previousPacket;
			long packetTimecode = sendPacket.getTimecode();
			long newTC = newPacket.getTimecode();
			if (newTC < packetTimecode)
			{
				long v_newTC = newTC;
				long v_packetTimecode = packetTimecode;
				
				if (previousTimecode != -1)
				{
					v_newTC = (previousTimecode + newTC) / 2;
				}
				
				int timescale = rtpTrack.getTimescale();
				long vTimecode = rtcpHandler.convertTimeSyncTimecode(v_newTC, timescale);
				long vPacketTimecode = rtcpHandler.convertTimeSyncTimecode(v_packetTimecode, timescale);
				
				sendPacket.setTimecode(v_newTC);
				sendPacket.setTimeoffset((vPacketTimecode - vTimecode));
			}
		}
		previousPacket = newPacket;

		if (sendPacket != null)
		{
			previousTimecode = sendPacket.getTimecode();
			super.sendPacket(rtpTrack, sendPacket, isKeyFrame);
		}

	}
}

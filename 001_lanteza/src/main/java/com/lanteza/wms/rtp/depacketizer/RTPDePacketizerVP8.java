/*
 * Reassembles VP8 frames from RTP packets of matching video tracks and tags each such track with
 * video codec id 8. Payload bytes after a one-byte descriptor are added as fragments to the
 * current RTPPacket. A set RTP marker bit ends the frame, which then goes to the base class's
 * sendPacket. A resync mode, entered at startup when the track asks for it or after sequence gaps,
 * drops packets until a marker packet appears. Sequence numbers that fall behind are dropped, and
 * more than 30 consecutive gap packets force a resync. The extended timestamp of the last accepted
 * packet backs getAdjTimecode.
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] bufferA = null;
	private byte[] bufferB = null;
	private Object lock = new Object();
	/**
	 * Despite its name, this holds the extended timestamp of the last packet that passed the
	 * sequence checks, or the last marker packet seen during resync; -1 means none yet.
	 */
	private long keyframeTimecode = -1;
	/**
	 * Sequence number of the last accepted packet, or -1 before the first; it is the reference for
	 * gap detection.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * While true, every packet is discarded until one with the marker bit arrives.
	 */
	private boolean waitForFirstEnd = false;
	private int resyncPacketCount = 0;
	private boolean pendingFlag = false;
	private int unusedCount = 0;
	private byte[] bufferC = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	private boolean resetFlag = false;
	private long lastTimecode = -1L;
	private long lastTimecodeAlt = -1L;
	
	private RTPPacket pendingPacket = null;
	
	/**
	 * Counts consecutive packets that broke sequence continuity; it is reset to 0 by any in-order
	 * packet.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override 
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{	
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(126 + 94, ""));
	}		
	
	public boolean canHandle(RTPTrack videoTrack)
	{
		if (videoTrack.isVideo())
		{
			String sampleType = videoTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.split(166 / 37, "")))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress senderAddress, RTPTrack videoTrack, byte[] packetBuffer, int packetOffset, int packetSize)
	{	
		if (debugLog)
		{
			int bytesToShow = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 107 + 48) + videoTrack.getTrackId() + "" + packetSize + FileChunk.split(1526 / 230, "") + DebugUtils.formatBytesShort(packetBuffer, packetOffset, bytesToShow) + "");
		}
		
		if (!checkRTCPSSRC(senderAddress, videoTrack, packetBuffer, packetOffset, packetSize))
			return;
		
		rtcpHandler.handleRTCPPacket(senderAddress, videoTrack, packetBuffer, packetOffset, packetSize);
	}
	
	/**
	 * Creates a frame only when none is in progress, so a frame keeps the timecode of its first
	 * fragment. Frame type 2 is the default and is changed to 1 for key frames when the frame
	 * completes.
	 */
	private final void ensurePacket(long timecode)
	{
		if ((packet == null))
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(0x2);
			packet.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name (or a constant when track is null) and the current
	 * time, formatted in the system default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String properties = "";
		Date date = new Date();
		FastDateFormat logDateFormat = FastDateFormat.getInstance(FileChunk.split(-48 - -13, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return ((track == null) ? Base64.insert("", 8 - -28) : track.getStream().getStreamName()) + Base64.insert("", 33 + 6) + logDateFormat.format(date) + Base64.insert("", -59 - 25);
	}

	public void handleRTPPacket(SocketAddress senderAddress, RTPTrack videoTrack, byte[] buf, int packetOffset, int packetSize)
	{
		if (debugLog)
		{
			int bytesToShow = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(710 / 154, "") + videoTrack.getTrackId() + "" + packetSize + Base64.insert("", 1123 / 226) + DebugUtils.formatBytesShort(buf, packetOffset, bytesToShow) + "");
		}

		receiverReportHandler.handleRTPPacket(senderAddress, videoTrack, buf, packetOffset, packetSize);
		
		if (!checkRTPSSRC(senderAddress,videoTrack,buf,packetOffset,packetSize))
			return;
		
		packetSize = removeRTPPadding(buf, packetOffset, packetSize);
		
		sequence.handleRTPPacket(videoTrack, buf, packetOffset, packetSize);

		
		long timecode = BufferUtils.byteArrayToLong(buf, packetOffset+4, 4);
		timecodeRollover.set(timecode);

		
		setVideoCodecId(videoTrack,8);
		
		RTPPacketFragment fragment = null;
		
		try {
			
			int rtpOffset = skipRTPExtensions(buf, packetOffset, packetSize, 12);
			
			// The marker flag is the top bit of RTP header byte 1; the & 0x1 drops the sign bits
			// left by shifting a negative byte.
			boolean markerFlag = ((buf[packetOffset+1] >> 7) &0x1) == 1;
			
			// During resync every packet is dropped, including the marker packet, along with any
			// partial frame. The marker packet records its timestamp and sequence number so the
			// packet after it is checked for continuity against that point.
			if (waitForFirstEnd)
			{
				if (markerFlag)
				{
					keyframeTimecode = timecodeRollover.get();
					lastSequenceNumber = sequence.longValue();
					waitForFirstEnd = false;
				}
				resyncPacketCount++;
				packet = null;
				
				if (debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(videoTrack) + FileChunk.split(38 + 6, "") + resyncPacketCount);
				return;
			}
			
			long newSequenceNumber = sequence.longValue();
						
			// sequence gap: drop old packets, otherwise discard the frame and wait for the next marker
			if ((lastSequenceNumber != -1L) && ((lastSequenceNumber + 1L) != newSequenceNumber ))
			{
				// With last 100 and new 103 the count becomes 1. The new number is ahead, so
				// resync starts and all packets up to the next marker are discarded.
				gapCount++;
				
				// Late packets return without resetting this count, so a run of more than 30
				// consecutive out-of-order packets forces a resync whichever direction the
				// sequence moved.
				if (gapCount > 30)
				{
					waitForFirstEnd = true;
					resyncPacketCount = 0;
					if (debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(videoTrack) + Base64.insert("", 9 * 25) + newSequenceNumber + FileChunk.split(33 + 34, "") + lastSequenceNumber + Base64.insert("", 968 / 143) + gapCount);
				}
				else if (newSequenceNumber > lastSequenceNumber) // sequence number is ahead of last sequence number
				{
					waitForFirstEnd = true;
					resyncPacketCount = 0;
					if (debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(videoTrack) + FileChunk.split(629 / 138, "") + newSequenceNumber + FileChunk.split(379 / 75, "") + lastSequenceNumber + FileChunk.split(61 * 39, "") + gapCount);
				}
				else if (newSequenceNumber <= lastSequenceNumber) {
					if (debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(videoTrack) + FileChunk.split(586 / 132, "") + newSequenceNumber + FileChunk.split(23 * 9, "") + lastSequenceNumber + FileChunk.split(27 + 113, "") + gapCount);
					return;
				}
				
				// Entering resync throws away the partial frame, because its missing packets can
				// no longer complete it.
				if (waitForFirstEnd)
				{
					packet = null;
					lastSequenceNumber = sequence.longValue();
					return;
				}
			}
			keyframeTimecode = timecodeRollover.get();
			lastSequenceNumber = sequence.longValue();
			gapCount = 0;

			// The first payload byte is the VP8 payload descriptor, and the code reads its bit 0
			// as the key-frame flag.
			if (rtpOffset < packetSize)
			{
				byte payloadDescriptor = buf[packetOffset+rtpOffset];
				rtpOffset += 1;
				boolean isKeyFrame = (payloadDescriptor & 0x01) == 1 ? true : false;
				// A packet holding only the descriptor byte adds no fragment, and its marker bit
				// is not acted on.
				if (rtpOffset < packetSize)
				{
					ensurePacket(timecodeRollover.get());
					fragment = new RTPPacketFragment(buf, packetOffset+rtpOffset, packetSize-rtpOffset);
					packet.addFragment(fragment);
					
					if (markerFlag)
					{
						if (packet != null)
						{
							// The key-frame flag comes from the descriptor of the marker packet
							// only.
							if (isKeyFrame)
								packet.setFrameType(0x01);
							// The frame is sent with immediateFlush false.
							sendPacket(videoTrack, packet,false);							
						}
						// Clearing the frame makes the next fragment start a new frame with its
						// own timecode.
						packet = null;
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are logged and their stack trace printed. The current frame, if any, stays in
			// place for later packets.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.insert("", 1 - 12) + ex.toString());
			ex.printStackTrace();
		}
								
	}
	
	public void startup(RTPTrack videoTrack)
	{
		// When the track asks for it, processing starts in resync mode and ignores packets until
		// the first marker.
		waitForFirstEnd = videoTrack.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
	}
	
	public void shutdown(RTPTrack videoTrack)
	{        
	}
	
	/**
	 * Returns -1 until an accepted packet has set keyframeTimecode and RTCP time sync is ready for
	 * it.
	 */
	public long getAdjTimecode(RTPTrack videoTrack)
	{
		if (keyframeTimecode != -1L && rtcpHandler.isTimeSyncReady(videoTrack,keyframeTimecode))
			return rtcpHandler.convertTimeSyncTimecode(keyframeTimecode,videoTrack.getTimescale());
		return -1L;
	} 
	
}

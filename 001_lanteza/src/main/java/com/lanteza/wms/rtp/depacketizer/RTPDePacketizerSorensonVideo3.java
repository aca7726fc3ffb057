/*
 * Depacketizes RTP video for tracks whose sample type matches a fixed prefix and tags each such
 * track with video codec id 2. RTCP packets pass an SSRC check and then go to the shared
 * rtcpHandler. Each RTP packet goes to the receiver-report handler, then through an SSRC check,
 * padding removal, sequence tracking and timestamp extension. After that its payload is printed to
 * standard output and its first bits are read with a BitReader. startup registers this object as
 * the RTCP timecode provider, and getAdjTimecode answers through it once RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * The width 32 matches the 4-byte RTP timestamp field that handleRTPPacket passes to set() on
	 * every accepted packet.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private boolean waitForFirstEnd = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{	
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(59 * 23, ""));
	}
	
	/**
	 * Returns true only for a video track whose lower-cased sample type starts with the constant
	 * prefix; a null sample type or a non-video track gives false.
	 */
	public boolean canHandle(RTPTrack videoTrack)
	{
		if (videoTrack.isVideo())
		{
			String sampleType = videoTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 112 + 70)))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack videoTrack, byte[] packetBuffer, int packetOffset, int packetSize)
	{	
		if (debugLog)
		{
			int bytesToShow = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 87 + 89) + videoTrack.getTrackId() + "" + packetSize + Base64.insert("", 19 + 28) + DebugUtils.formatBytesShort(packetBuffer, packetOffset, bytesToShow) + "");
		}
		
		// Packets whose SSRC fails the check are dropped here and never reach rtcpHandler.
		if (!checkRTCPSSRC(remoteAddress,videoTrack,packetBuffer,packetOffset,packetSize))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, videoTrack, packetBuffer, packetOffset, packetSize);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack videoTrack, byte[] buf, int packetOffset, int packetSize)
	{
		if (debugLog)
		{
			int bytesToShow = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 37 * 47) + videoTrack.getTrackId() + "" + packetSize + Base64.insert("", 58 - 21) + DebugUtils.formatBytesShort(buf, packetOffset, bytesToShow) + "");
		}

		// This runs before the SSRC check, so receiver-report statistics count every arriving
		// packet, including ones rejected just below.
		receiverReportHandler.handleRTPPacket(remoteAddress, videoTrack, buf, packetOffset, packetSize);
		
		if (!checkRTPSSRC(remoteAddress,videoTrack,buf,packetOffset,packetSize))
			return;
		
		// Padding is stripped first, so packetSize excludes RTP padding in all later steps,
		// including sequence tracking.
		packetSize = removeRTPPadding(buf, packetOffset, packetSize);

		sequence.handleRTPPacket(videoTrack, buf, packetOffset, packetSize);
			
		// The RTP timestamp occupies bytes 4 to 7 of the fixed header.
		long timecode = BufferUtils.byteArrayToLong(buf, packetOffset+4, 4);
		timecodeRollover.set(timecode);
		
		videoTrack.getTimescale();
		
		setVideoCodecId(videoTrack, 2);
		
		try
		{
			System.out.println(DebugUtils.formatBytes(buf, packetOffset, Math.min(packetSize, 128)));
			System.out.println(FileChunk.split(-65 - 7, "") + timecodeRollover.get() + Base64.insert("", 1046 / 178) + packetSize + Base64.insert("", 30 + 87) + sequence.longValue());
			
			// 12 is the fixed RTP header length; the returned offset points past any header
			// extension and is relative to packetOffset.
			int rtpOffset = skipRTPExtensions(buf, packetOffset, packetSize, 12);
			int rtpOffsetInc = 0;
			
			// The reader's limit is packetOffset+packetSize, so bit positions count from the start
			// of buf, not from the packet.
			BitReader reader = new BitReader(buf, packetOffset+packetSize);
			// Addition binds tighter than the shift, so the whole byte offset is turned into bits;
			// packetOffset 0 with rtpOffset 12 skips 96 bits.
			reader.skip(packetOffset+rtpOffset+rtpOffsetInc << 3);
			
			reader.skip(1);
			reader.getInt(1);
			reader.getInt(1);
			reader.getInt(1);
			
		}
		catch (Exception ex)
		{
			// Any exception from parsing, such as reading past the limit, is logged as an error
			// and the packet goes no further.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 47 * 45) + ex.toString());
		}		

	
	}
	
	/**
	 * The provider is set on the event handler before the handler is added as a listener, so RTCP
	 * events always find a timecode provider.
	 */
	public void startup(RTPTrack videoTrack)
	{
		waitForFirstEnd = videoTrack.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
	}
	
	public void shutdown(RTPTrack videoTrack)
	{        
	}
	
	/**
	 * Returns -1 while syncTimecode is still -1 or RTCP time sync is not ready for it; otherwise
	 * it returns the RTCP-mapped value in the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack videoTrack)
	{
		if (syncTimecode != -1L && rtcpHandler.isTimeSyncReady(videoTrack,syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode,videoTrack.getTimescale());
		return -1L;
	} 
}

/*
 * Turns each RTP packet of a matching audio track into one audio frame with codec id 11. Each
 * accepted packet passes the SSRC check, has its padding removed and updates the sequence and
 * extended timestamp. Its payload, minus up to two trailing filler bytes, becomes the single
 * fragment of a new RTPPacket. That packet is written with an RTCP-mapped timecode once time sync
 * is ready, and otherwise it is dropped after a missing-RTCP check. RTCP handling, startup
 * registration and getAdjTimecode work as in the other depacketizers, through the inherited
 * rtcpHandler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long syncTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);
	/**
	 * Holds the frame being built for the current packet only; it is cleared at the end of every
	 * successful handleRTPPacket call.
	 */
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * Makes sure the non-16000 sample-rate warning is logged at most once per instance.
	 */
	private boolean sampleRateWarnPending = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -21 - -59));
	}		
	
	public boolean canHandle(RTPTrack audioTrack)
	{
		if (audioTrack.isAudio())
		{
			String sampleType = audioTrack.getSampleType();
			// Returns true only for an audio track whose lower-cased sample type starts with the
			// constant prefix.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.split(17 * 13, "")))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack audioTrack, byte[] packetBuffer, int packetOffset, int packetSize)
	{	
		if (debugLog)
		{
			int bytesToShow = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(1583 / 248, "") + audioTrack.getTrackId() + "" + packetSize + FileChunk.split(800 / 158, "") + DebugUtils.formatBytesShort(packetBuffer, packetOffset, bytesToShow) + "");
		}
		
		if (!checkRTCPSSRC(remoteAddress,audioTrack,packetBuffer,packetOffset,packetSize))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, audioTrack, packetBuffer, packetOffset, packetSize);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack audioTrack, byte[] buf, int packetOffset, int packetSize)
	{
		if (debugLog)
		{
			int bytesToShow = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1172 / 249) + audioTrack.getTrackId() + "" + packetSize + FileChunk.split(1338 / 237, "") + DebugUtils.formatBytesShort(buf, packetOffset, bytesToShow) + "");
		}
		
		receiverReportHandler.handleRTPPacket(remoteAddress, audioTrack, buf, packetOffset, packetSize);
		    
		// The receiver-report handler has already seen the packet, so a packet dropped here still
		// counts in its statistics.
		if (!checkRTPSSRC(remoteAddress,audioTrack,buf,packetOffset,packetSize))
			return;
		
		packetSize = removeRTPPadding(buf, packetOffset, packetSize);

		sequence.handleRTPPacket(audioTrack, buf, packetOffset, packetSize);
			
		long timecode = BufferUtils.byteArrayToLong(buf, packetOffset+4, 4);
		timecodeRollover.set(timecode);
		
		int sampleRate = audioTrack.getTimescale();
		int audioChannelCount = audioTrack.getChannelCount();
		setAudioCodecId(audioTrack, 11);		
		
		try
		{
			int rtpOffset = skipRTPExtensions(buf, packetOffset, packetSize, 12);
			int rtpOffsetInc = 0;

			int payloadOffset = rtpOffset + rtpOffsetInc;
			
			// The payload size counts from the end of the header extensions up to the end of the
			// unpadded packet.
			int payloadSize = packetSize - (rtpOffset + rtpOffsetInc);
			
			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
				
				// A mono track gives frame type 2 and a stereo track gives 3.
				int frameType = 2+(audioChannelCount-1);		
				
				// The rate comes from the track timescale; any value other than 16000 logs the
				// warning once and still lets processing go on.
				if (sampleRate != 16000 && sampleRateWarnPending)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.split(991 / 170, ""));
					sampleRateWarnPending = false;
				}
				
				packet.setFrameType(frameType);
				// The frame carries the extended RTP timestamp of this packet.
				packet.setTimecode(timecodeRollover.get());
			}
			
			int endingPadding = 0;
			// Checks at most the last two payload bytes, last byte first. A 0xFF byte (-1 as a
			// signed byte) is counted and the scan goes on, a 0x7F byte is counted and ends the
			// scan, and any other byte ends it. For example, an ending of 0x7F 0xFF counts 2, 0xFF
			// 0x7F counts 1, and 0x10 0xFF counts 1.
			for(int i=1;i<3;i++)
			{
				if (buf[packetOffset+packetSize-i] == -1 || buf[packetOffset+packetSize-i] == 0x7F)
				{
					endingPadding += 1;
					if (buf[packetOffset+packetSize-i] == 0x7F)
						break;
				}
				else
					break;
						
			}
			
			// The fragment starts at the payload and stops before the counted filler bytes.
			RTPPacketFragment fragment = new RTPPacketFragment(buf, packetOffset+payloadOffset, payloadSize-endingPadding);
			packet.addFragment(fragment);
			fragmentCount++;

			// Readiness is tested against the frame's timecode, which is the same extended
			// timestamp converted just below.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(audioTrack,packet.getTimecode());
			
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long mappedTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(),sampleRate);
				
				if (debugLog)
					packet.setDebugLog(true);
				packet.write(audioTrack, mappedTimecode);
			}
			
			// The frame is discarded whether or not it was written, so packets that arrive before
			// time sync are lost, not queued.
			packet = null;
			fragmentCount = 0;
			
		}
		catch (Exception ex)
		{
			// Exceptions here are logged only at debug level, and the rest of that packet is
			// skipped.
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 3 * 25) + ex.toString());
		}		
	}
	
	/**
	 * The provider is set before the handler is registered, so RTCP events can reach
	 * getAdjTimecode.
	 */
	public void startup(RTPTrack audioTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, audioTrack);
	}
        
	public void shutdown(RTPTrack audioTrack)
	{        
	}
	
	/**
	 * Returns -1 until syncTimecode differs from -1 and RTCP sync is ready for it.
	 */
	public long getAdjTimecode(RTPTrack audioTrack)
	{
		if (syncTimecode != -1L && rtcpHandler.isTimeSyncReady(audioTrack,syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode,audioTrack.getTimescale());
		return -1L;
	} 
	
}

/*
 * Turns RTP audio packets into RTPPackets written to the track. handleRTPPacket filters by sender
 * and SSRC, strips padding and extensions, and writes each payload as a single-fragment packet
 * once the RTCP handler reports time sync. Before that point, packets are dropped and a
 * missing-RTCP warning may be logged. startup registers this object as the timecode provider of a
 * generic RTCP event handler and adds that handler, plus any configured application-instance
 * handler, to the RTCP handler; getAdjTimecode converts the last seen timecode.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
		
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean pendingFlag = true;
	private int codecId = 0;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 806 / 172));
	}	
	
	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with one of two prefixes, and
	 * stores codec id 0x07 or 0x08 for later packets.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				boolean canHandle = false;
				if (sampleType.toLowerCase().startsWith(FileChunk.split(-44 - 57, "")))
				{
					this.codecId = 0x07;
					canHandle = true;
				}
				else if (sampleType.toLowerCase().startsWith(Base64.insert("", 7 - -60)))
				{
					this.codecId = 0x08;
					canHandle = true;
				}
				return canHandle;
			}			
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int off, int len)
	{
		if (debugLog)
		{
			int bytesToShowDebug = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1091 / 167) + rtpTrack.getTrackId() + "" + len + Base64.insert("", 819 / 123) + DebugUtils.formatBytesShort(buf, off, bytesToShowDebug) + "");			
		}
		
		if (!checkRTCPSSRC(remoteAddr, rtpTrack, buf, off, len))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddr, rtpTrack, buf, off, len);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int off, int len)
	{
		
		if (debugLog)
		{
			int bytesToShowDebug = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(378 / 66, "") + rtpTrack.getTrackId() + "" + len + Base64.insert("", 594 / 127) + DebugUtils.formatBytesShort(buf, off, bytesToShowDebug) + "");
		}
				
	   	// Receiver-report statistics see every packet, including those the SSRC check then
	   	// rejects.
	   	this.receiverReportHandler.handleRTPPacket(remoteAddr, rtpTrack, buf, off, len);
    	
		if (!checkRTPSSRC(remoteAddr, rtpTrack, buf, off, len))
			return;

		// Padding is removed before sequence tracking and payload slicing, so both use the
		// padding-stripped length.
		int rtpLen = removeRTPPadding(buf, off, len);
		
		rtpSequence.handleRTPPacket(rtpTrack, buf, off, rtpLen);
		
	   	// The 32-bit RTP timestamp (bytes 4-7) is passed through timecodeRollover. Its value is
	   	// kept as lastTimecode for getAdjTimecode.
	   	long timecode = BufferUtils.byteArrayToLong(buf, off+4, 4);
	   	timecodeRollover.set(timecode);
	   	lastTimecode = timecodeRollover.get();

	    int timescale = rtpTrack.getTimescale();
	    int channels = rtpTrack.getChannelCount();
	    
	   	setAudioCodecId(rtpTrack, this.codecId);
	   					    
		try
		{
			int rtpOffset = skipRTPExtensions(buf, off, rtpLen, 12);
			
	    	int auLengthOffset = 0;
			
		   	// Falls back to the sample type when canHandle never set a codec id.
		   	if (this.codecId <= 0)
		   	{
			   	String sampleType = rtpTrack.getSampleType(); 
	    		if (sampleType != null)
				{
	    			if (sampleType.toLowerCase().startsWith(FileChunk.split(124 - 95, "")))
	    				this.codecId = 0x07;
	    			else if (sampleType.toLowerCase().startsWith(Base64.insert("", 11 * 39)))
	    				this.codecId = 0x08;
				}
		   	}

	    	if (currentPacket == null)
		    {
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
		    	currentPacket.setCodec(this.codecId);
		    	
				// The frame type puts the channel count in the low bits (mono 2, stereo 3) and a
				// rate class in bits 2-3. Stereo at 44100 gives 3|12 = 15, mono at 16000 gives 2|8
				// = 10, and mono at 8000 stays 2.
				int frameType = (channels-1)+2;
				if (timescale > 22050)
					frameType = (byte)(frameType | (3<<2));
				else if (timescale > 11025)
					frameType = (byte)(frameType | (2<<2));
				else if (timescale > 8000)
					frameType = (byte)(frameType | (1<<2));
				
				currentPacket.setFrameType(frameType);

	    		currentPacket.setTimecode(timecodeRollover.get());
		    }
	    	
			// The payload runs from the end of the header and any extension to the
			// padding-stripped end.
			RTPPacketFragment fragment = new RTPPacketFragment(buf, off+rtpOffset+auLengthOffset, rtpLen-(rtpOffset+auLengthOffset));
			currentPacket.addFragment(fragment);
			fragmentCount++;

			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (isTimeSyncReady)
			{
		    	long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);
		    	if (debugLog)
		    		currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack, adjTimecode);
			}
			else if (!isTimeSyncReady)
			{
				checkRTCPMissingWarning();
			}
				
			// Reset after every packet, so each RTP packet becomes its own RTPPacket, whether it
			// was written or dropped.
			currentPacket = null;
			fragmentCount = 0;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(78 + 92, "") + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
    	rtcpEventHandler.setTimecodeProvider(this);
	   	rtcpHandler.addEventListener(rtcpEventHandler);
	   	setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	
	/**
	 * Returns -1 until a timecode has been seen and time sync is ready for it.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
	    	return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		}
        
		return -1;
	}

}

/*
 * Provides the shared send step for video depacketizers: the RTCP time-sync check, timecode
 * mapping and the writing of codec config ahead of the first frame. Subclasses override
 * isCodecConfig and getCodecConfig; here they report no config. For codec 7, sendPacket can build
 * a config from the SPS and PPS found in the packet and store it on the track. A packet is written
 * only once RTCP sync is ready and, for codec 7, only once a config exists.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first packet that is actually written, so the config write in sendPacket
	 * happens at most once per instance.
	 */
	protected boolean isFirstPacket = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{	
		super.init(rtpContext, rtpDePacketizerItem);
	}		
	
	protected boolean isCodecConfig(RTPTrack videoTrack)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack videoTrack)
	{
		return null;
	}

	/**
	 * Packets that fail the sync or config conditions are dropped rather than held back.
	 */
	protected void sendPacket(RTPTrack videoTrack, RTPPacket packet, boolean immediateFlush)
	{
		try 
		{
			int timebase = videoTrack.getTimescale();
			boolean codecConfigPresent = isCodecConfig(videoTrack);
			
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(videoTrack,packet.getTimecode());
			
			if (packet.getCodec() == 7 && !codecConfigPresent) // AVC and no codec config exists
			{
				RTPPacketCodecConfigInfo codecConfigInfo = packet.getH264CodecConfigInfo(videoTrack);
				if (codecConfigInfo != null)
				{
					byte[] profileLevelId = videoTrack.getProfileLevelIdBytes();
					byte[] codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelId);
					videoTrack.setCodecConfig(codecConfig);
					// The flag is set locally, so this packet can be sent even though
					// isCodecConfig still returns its own answer.
					codecConfigPresent = true;
				}
			}
	        
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else if (isTimeSyncReady && (packet.getCodec() != 7 || codecConfigPresent)) // don't send an AVC packet until codec config is available
			{
				// The packet timecode is mapped through RTCP time sync using the track timescale.
				long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timebase);
				
				if (isFirstPacket)
				{
					if (packet.getCodec() == 7)			
					{
						byte []codecConfig = getCodecConfig(videoTrack);
					
						if (debugLog) WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.insert("", -8 - -61)+(codecConfig==null?Base64.insert("", 5 * 41):DebugUtils.formatBytes(codecConfig)));
					
						// With the default getCodecConfig returning null, nothing is written here,
						// yet isFirstPacket is still cleared below.
						if (codecConfig != null)
						{
							RTPUtils.writeCodecConfig(videoTrack, adjustedTimecode, codecConfig);
						}
					}
					
					isFirstPacket = false;
				}
				
				
				if (debugLog) packet.setDebugLog(true);
				// This passes on the caller's immediateFlush choice to the write.
				packet.write(videoTrack, adjustedTimecode, immediateFlush);
			}
		} 
		catch (Exception e) 
		{
			// Any failure is logged and printed, and the packet is lost.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.insert("", 1099 / 184)+e.toString());
			e.printStackTrace();
		}
	}
}

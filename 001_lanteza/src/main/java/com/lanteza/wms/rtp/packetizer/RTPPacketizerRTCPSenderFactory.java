/*
 * Builds the RTCP sender for a packetizer, using a class named in the application's RTP properties
 * or the default RTPPacketizerRTCPSender. A configured class is loaded by reflection through its
 * no-argument constructor, and any load failure leaves the result null. A sender is initialized
 * before it is returned. A null result is logged as a warning, and any other exception is logged
 * and also yields null.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender sender = null;
		try
		{
			String rtcpSender = appInstance.getRTPProperties().getPropertyStr(FileChunk.split(35 * 13, ""),null);
			if(rtcpSender != null)
			{
				try
				{
					Class<IRTPPacketizerRTCPSender> rtcpSenderClass = (Class<IRTPPacketizerRTCPSender>) Class.forName(rtcpSender);
					if(rtcpSenderClass != null)
						sender = (IRTPPacketizerRTCPSender) rtcpSenderClass.newInstance();
				}
				catch(Exception e)
				{}				
			}
			else
			{
				sender = new RTPPacketizerRTCPSender();
			}
			if(sender != null)
				sender.init(appInstance, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.split(32 - 44, "")+rtcpSender);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.split(62 - 14, "") + e.toString());
		}
		return sender;
	}
	
}

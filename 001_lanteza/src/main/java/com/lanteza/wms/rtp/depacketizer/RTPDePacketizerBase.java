/*
 * Shared groundwork for RTP depacketizers. Subclasses call removeRTPPadding and skipRTPExtensions
 * to locate the payload, checkRTPSSRC and checkRTCPSSRC to filter packets, and setVideoCodecId or
 * setAudioCodecId to publish a codec id once. setProperties must run before init, because init
 * reads the RTCP warning interval from the merged properties; the factory keeps that order. Both
 * SSRC checks take their settings from the track's stream on their first call and compare against
 * the single firstRtpSsrc, which is set by whichever check runs first.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
		
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	
	
	/**
	 * First SSRC seen, or -1 until then. Once SSRC checking is on, later packets must match it.
	 */
	private long firstRtpSsrc = -1;
	private boolean ssrcMismatchWarned = false;
	private boolean rtcpSsrcMismatchWarned = false;
	
	protected boolean debugLog = false;

	/**
	 * The pending flags make the first packet of each kind copy the stream's check settings and
	 * the sender's host. Changes made to the stream after that are not picked up.
	 */
	private boolean rtpSsrcCheckPending = true;
	private boolean checkRtpSsrc = true;
	private String rtpRemoteHost = null;
	
	private boolean rtcpSsrcCheckPending = true;
	private boolean checkRtcpSsrc = true;
	private String rtcpRemoteHost = null;
	
	/**
	 * Milliseconds without time sync before checkRTCPMissingWarning warns, and 0 or less turns the
	 * warning off. init may replace this default from properties.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	/**
	 * Returns the RTP length without its trailing padding. When the padding bit (0x20 of the first
	 * byte) is set, the last byte holds the padding count, so len 172 ending in 4 gives 168. A
	 * count larger than len is clamped to 0 instead of going negative, and len 0 is returned
	 * unchanged.
	 */
	protected int removeRTPPadding(byte[] buf, int off, int len)
	{
		
		int rtpLen = len;
    	byte[] rtpPacket = buf;
    	
    	// padding bit of the RTP header
    	boolean p = len > 0 && (rtpPacket[off+0]>>5 & 1) == 1;
    	if (p)
    	{
        	int padding = rtpPacket[off+len-1] & 0xFF;
        	rtpLen-=padding;
        	if (rtpLen < 0)
        		rtpLen = 0;
    	}
    	
    	return rtpLen;
	}
	
	/**
	 * Publishes the codec id to the track only on the first call for this instance. Later calls
	 * are ignored, even with a different id, and setAudioCodecId behaves the same way.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int videoCodecId)
	{
		if (!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack rtpTrack, int audioCodecId)
	{
		if (!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId = true;
		}
	}
	
	/**
	 * Merges into the existing properties, so keys are added or overwritten but never removed.
	 */
	public void setProperties(WMSProperties properties)
	{
    	this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Reads the RTCP warning interval from the merged properties and keeps 6000 ms when it is
	 * unset, so setProperties has to come first.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		this.rtcpMissingWarningTime = this.properties.getPropertyInt(FileChunk.split(59 - 15, ""), this.rtcpMissingWarningTime);

		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}	
	
	/**
	 * Rate-limits the warning. The first call only records the time; a later call warns once more
	 * than rtcpMissingWarningTime ms have passed and then records the time again. With 6000, calls
	 * at 0 and 7000 ms give one warning at 7000, and the next one can come after 13000.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime > 0 && (System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.split(2 + 87, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}			
	}
	
	/**
	 * Returns false to drop an RTP packet that comes from an unexpected sender host or carries an
	 * unexpected SSRC. The SSRC is read from bytes 8-11 of the RTP header, and the first value
	 * seen is stored and accepted. Each kind of mismatch logs one warning per instance, not one
	 * per packet.
	 */
	public boolean checkRTPSSRC(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int off, int len)
	{
		if (rtpSsrcCheckPending)
		{
			checkRtpSsrc = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddr != null && remoteAddr instanceof InetSocketAddress)
			{
				rtpRemoteHost = ((InetSocketAddress)remoteAddr).getAddress().getHostAddress();
			}
			rtpSsrcCheckPending = false;
		}		
		
		boolean allowPacket = true;
		
		// The host check applies only when IP checking was on at the first packet and the address
		// is an InetSocketAddress.
		if (rtpRemoteHost != null && remoteAddr != null && remoteAddr instanceof InetSocketAddress)
		{
			InetSocketAddress inetSocketAddress = (InetSocketAddress)remoteAddr;
			if (!inetSocketAddress.getAddress().getHostAddress().equals(rtpRemoteHost))
			{
				allowPacket = false;
				
				if (allowPacket == false && !ssrcMismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", -4 - -59)+inetSocketAddress.getAddress().getHostAddress()+""+rtpRemoteHost);
					ssrcMismatchWarned = true;
				}
			}
		}
		
		boolean ssrcMatches = true;
		
		if (checkRtpSsrc)
		{
			ssrcMatches = false;
			
			long ssrc = BufferUtils.byteArrayToLong(buf, off+8, 4);
			if (firstRtpSsrc == -1)
			{
				firstRtpSsrc = ssrc;
				ssrcMatches = true;
			}
			else if (ssrc == firstRtpSsrc)
			{
				ssrcMatches = true;
			}
			
			if (ssrcMatches == false && !ssrcMismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.split(508 / 121, "")+Long.toHexString(firstRtpSsrc)+""+Long.toHexString(ssrc));
				ssrcMismatchWarned = true;
			}
		}
		
		return allowPacket && ssrcMatches;
	}
	
	/**
	 * Same filtering for RTCP packets. Here the SSRC is read from bytes 4-7 of the RTCP header,
	 * and the sender host is stored separately from the RTP one.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int off, int len)
	{	
		if (rtcpSsrcCheckPending)
		{
			checkRtcpSsrc = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddr != null && remoteAddr instanceof InetSocketAddress)
			{
				rtcpRemoteHost = ((InetSocketAddress)remoteAddr).getAddress().getHostAddress();
			}
			rtcpSsrcCheckPending = false;
		}		

		boolean allowPacket = true;
		
		if (rtcpRemoteHost != null && remoteAddr != null && remoteAddr instanceof InetSocketAddress)
		{
			InetSocketAddress inetSocketAddress = (InetSocketAddress)remoteAddr;

			if (!inetSocketAddress.getAddress().getHostAddress().equals(rtcpRemoteHost))
			{
				allowPacket = false;
				if (allowPacket == false && !ssrcMismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.split(17 * 63, "")+inetSocketAddress.getAddress().getHostAddress()+""+rtcpRemoteHost);
					ssrcMismatchWarned = true;
				}
			}
		}

		boolean ssrcMatches = true;

		if (checkRtcpSsrc)
		{
			ssrcMatches = false;

			long ssrc = BufferUtils.byteArrayToLong(buf, off+4, 4);
			if (firstRtpSsrc == -1)
			{
				firstRtpSsrc = ssrc;
				ssrcMatches = true;
			}
			else if (ssrc == firstRtpSsrc)
			{
				ssrcMatches = true;
			}
			
			if (ssrcMatches == false && !rtcpSsrcMismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", 319 / 53)+Long.toHexString(firstRtpSsrc)+""+Long.toHexString(ssrc));
				rtcpSsrcMismatchWarned = true;
			}
		}
		
		return allowPacket && ssrcMatches;
	}
		
	/**
	 * Acts only when the track's stream has an application instance and a handler class name is
	 * configured. The class is loaded by name, built with its no-arg constructor and cast to
	 * IRTCPEventNotify; it is given the timecode provider before being added as an RTCP listener.
	 * Any failure to load, construct or cast is caught and logged as an error, and the method
	 * returns without adding a listener.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		if (rtpTrack.getStream().getAppInstance() != null)
		{
			String appInstanceHandlerClass = this.properties.getPropertyStr(Base64.insert("", 100 + 120));
			if (appInstanceHandlerClass != null)
			{
				try
				{
					Class appInstanceHandlerClassObj = Class.forName(appInstanceHandlerClass);
					if (appInstanceHandlerClassObj != null)
					{
						IRTCPEventNotify appInstanceRTCPEventHandlerObj = (IRTCPEventNotify)appInstanceHandlerClassObj.newInstance();
						if (appInstanceRTCPEventHandlerObj != null)
						{
							appInstanceRTCPEventHandlerObj.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(appInstanceRTCPEventHandlerObj);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.split(62 - 53, "") + appInstanceHandlerClass);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.insert("", 62 + 104) + appInstanceHandlerClass);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.split(11 - 17, "") + e.toString());
				}
			}
		}		
	}
	
    /**
     * Returns the payload offset after an RTP header extension, or the given offset unchanged when
     * the extension bit (0x10 of the first byte) is clear. The extension length counts 32-bit
     * words after a 4-byte header, so length 2 at offset 12 gives 12+(2+1)*4 = 24. If the result
     * reaches len, the original offset is kept.
     */
    public int skipRTPExtensions(byte[] buf, int off, int len, int offset)
    {
    	
    	int rtpOffset = offset;
    	byte[] rtpPacket = buf;
    	
    	// extension bit: skip the 4-byte extension header plus its length in 32-bit words
    	boolean x = (rtpPacket[off+0]>>4 & 1) == 1;
    	if (x)
    	{
    		int extLen = ((rtpPacket[off+rtpOffset+2] & 0xFF) << 8) + (rtpPacket[off+rtpOffset+3] & 0xFF);
    		rtpOffset += (extLen+1)<<2; 
    		if (rtpOffset >= len)
        		rtpOffset = offset;
    	}
    	
    	return rtpOffset;
    }
	
    public RTPReceiverReportHandler getReceiverReportHandler()
    {
    	return receiverReportHandler;
    }	
}

/*
 * Each sendRTCP call returns 0 unless the track has RTCP and a report is due; otherwise it builds
 * a sender report from the stream's normalized NTP time, the RTP time and the packetizer's counts,
 * and sends it on the track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report for a packetized track with its first packet and then every
 * SENDERREPORT_INTERVAL milliseconds
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int SENDERREPORT_INTERVAL = 5000;

	protected IRTPPacketizer packetizer = null;
	protected RTPSession rtpSession = null;
	protected long lastReportTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		this.rtpSession = rtpSession;
		this.packetizer = packetizer;
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int bytesSent = 0;
		// Tracks without RTCP never report and leave the timer untouched.
		if (!rtpTrack.isRTCP())
			return bytesSent;

		long now = System.currentTimeMillis();
		// lastReportTime starts at -1, so the first call always reports; after that, a call within
		// 5000 ms of the last report returns 0.
		if (lastReportTime >= 0 && (now - lastReportTime) < SENDERREPORT_INTERVAL)
			return bytesSent;
		// Stamped before the report is built, so a failed build or send still waits a full
		// interval before the next try.
		lastReportTime = now;

		try
		{
			RTPStream rtpStream = rtpTrack.getRTPStream();
			long ntpTimestamp = rtpStream.getNormalizedNTPTimecode(timecode);
			// The timecode is in milliseconds and is scaled to the track clock: 2000 ms at a
			// timescale of 90000 gives 180000, and the mask on the next line keeps its low 32
			// bits.
			long rtpTimestamp = (timecode * rtpTrack.getTimescale()) / 1000L;
			byte[] senderReport = RTCPUtils.createSenderReport(rtpTrack, ntpTimestamp, rtpTimestamp & 0xffffffffL, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
			if (senderReport != null)
				bytesSent = rtpTrack.sendRCTPMessage(outputStream, senderReport, 0, senderReport.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSender.class).error("RTPPacketizerRTCPSender.sendRTCP: "+e.toString());
		}
		return bytesSent;
	}
}

package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Keeps the reception statistics of the RTP packets of a track (RFC 3550: sequence numbers, loss,
 * interarrival jitter) and sends RTCP receiver reports from them back to the sender.
 */
public class RTPReceiverReportHandler
{
	public static final int REPORT_INTERVAL = 5000;
	private static final int RTP_SEQ_MOD = 1 << 16;

	private boolean started = false;
	private long sourceSSRC = 0;
	private int maxSeq = 0;
	private long cycles = 0;
	private int baseSeq = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;

	private long lastSenderReport = 0;
	private long lastSenderReportTime = -1;
	private long lastReportTime = -1;

	public synchronized void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (len < 12)
			return;

		int seq = ((buffer[offset+2] & 0xff) << 8) | (buffer[offset+3] & 0xff);
		long rtpTimecode = readLong(buffer, offset+4, 4);
		long ssrc = readLong(buffer, offset+8, 4);
		long now = System.currentTimeMillis();

		if (!started || ssrc != sourceSSRC)
		{
			started = true;
			sourceSSRC = ssrc;
			baseSeq = seq;
			maxSeq = seq;
			cycles = 0;
			received = 0;
			expectedPrior = 0;
			receivedPrior = 0;
			jitter = 0;
			lastTransit = Long.MIN_VALUE;
			lastReportTime = now;
		}
		else
		{
			int delta = (seq - maxSeq) & 0xffff;
			if (delta < 0x8000)
			{
				if (seq < maxSeq)
					cycles += RTP_SEQ_MOD;
				maxSeq = seq;
			}
		}
		received++;

		int timescale = track.getTimescale();
		if (timescale > 0)
		{
			long arrival = (now * timescale) / 1000L;
			long transit = arrival - rtpTimecode;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}

		if (track.isRTCP() && !track.isInterleaved() && (now - lastReportTime) >= REPORT_INTERVAL)
		{
			lastReportTime = now;
			sendReceiverReport(track);
		}
	}

	private void sendReceiverReport(RTPTrack track)
	{
		try
		{
			byte[] report = createReceiverReport(track);
			track.sendRCTPMessage(null, report, 0, report.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPReceiverReportHandler.class).warn("RTPReceiverReportHandler.sendReceiverReport: "+e.toString());
		}
	}

	/**
	 * Middle 32 bits of the NTP timestamp of the last sender report and the time it came in
	 */
	public synchronized void setLastSenderReport(long lastSenderReport, long receiveTime)
	{
		this.lastSenderReport = lastSenderReport;
		this.lastSenderReportTime = receiveTime;
	}

	private long getExtendedHighestSequence()
	{
		return cycles + maxSeq;
	}

	/**
	 * RTCP receiver report (packet type 201) with one report block for the source of the track
	 */
	public synchronized byte[] createReceiverReport(RTPTrack track)
	{
		byte[] report = new byte[32];
		report[0] = (byte)0x81;
		report[1] = (byte)201;
		writeLong(report, 2, 7, 2);
		writeLong(report, 4, track.getSSRC(), 4);
		writeLong(report, 8, sourceSSRC, 4);

		long extendedMax = getExtendedHighestSequence();
		long expected = started ? extendedMax - baseSeq + 1 : 0;
		long lost = expected - received;
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		long lostInterval = expectedInterval - receivedInterval;
		expectedPrior = expected;
		receivedPrior = received;
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		// cumulative loss is a signed 24 bit value
		lost = Math.max(-0x800000L, Math.min(0x7fffffL, lost));
		report[12] = (byte)fraction;
		writeLong(report, 13, lost & 0xffffff, 3);
		writeLong(report, 16, extendedMax, 4);
		writeLong(report, 20, (long)jitter, 4);
		writeLong(report, 24, lastSenderReport, 4);
		long dlsr = 0;
		if (lastSenderReportTime >= 0)
			dlsr = ((System.currentTimeMillis() - lastSenderReportTime) * 65536L) / 1000L;
		writeLong(report, 28, dlsr, 4);
		return report;
	}

	private static long readLong(byte[] buffer, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buffer[offset+i] & 0xff);
		return value;
	}

	private static void writeLong(byte[] buffer, int offset, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[offset+i] = (byte)(value & 0xff);
			value >>= 8;
		}
	}
}

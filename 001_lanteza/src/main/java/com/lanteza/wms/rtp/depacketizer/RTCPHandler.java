package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Handles the RTCP packets of one track: sender reports give the mapping of the track's RTP
 * timecodes to wall clock time that puts the tracks of a stream in sync, SDES packets are passed on
 * to the event listeners.
 */
public class RTCPHandler
{
	public static final int RTCP_SR = 200;
	public static final int RTCP_RR = 201;
	public static final int RTCP_SDES = 202;
	public static final int RTCP_BYE = 203;
	public static final int RTCP_APP = 204;

	public static final String[] SDES_ITEMNAMES = {"end", "cname", "name", "email", "phone", "loc", "tool", "note", "priv"};

	// NTP time (seconds since 1 Jan 1900) of the Java epoch
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	// first wall clock time (milliseconds) seen by each stream: the stream's timecode zero
	private static Map<RTPStream, Long> streamBaseTimes = new WeakHashMap<RTPStream, Long>();

	private RTPDePacketizerBase dePacketizer = null;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	private boolean timeSyncReady = false;
	private long syncRTPTimecode = 0;
	private long syncMillis = 0;
	private long lastRTPTimecode = -1;
	private long firstCheckTime = -1;

	public RTCPHandler(RTPDePacketizerBase dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(eventListener);
		}
	}

	/**
	 * Walks the packets of a compound RTCP packet
	 */
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] buffer, int offset, int len)
	{
		int pos = offset;
		int end = offset + len;
		while (pos + 4 <= end)
		{
			int version = (buffer[pos] >> 6) & 0x03;
			if (version != 2)
				break;
			int count = buffer[pos] & 0x1f;
			int packetType = buffer[pos+1] & 0xff;
			int packetLen = ((((buffer[pos+2] & 0xff) << 8) | (buffer[pos+3] & 0xff)) + 1) * 4;
			if (pos + packetLen > end)
				break;

			switch (packetType)
			{
			case RTCP_SR:
				if (packetLen >= 28)
					handleSenderReport(track, buffer, pos);
				break;
			case RTCP_SDES:
				handleSDES(track, buffer, pos + 4, count, pos + packetLen);
				break;
			default:
				break;
			}
			pos += packetLen;
		}
	}

	private void handleSenderReport(RTPTrack track, byte[] buffer, int pos)
	{
		long ntpSeconds = readLong(buffer, pos+8, 4);
		long ntpFraction = readLong(buffer, pos+12, 4);
		long rtpTimecode = readLong(buffer, pos+16, 4);
		long ntpMillis = ((ntpSeconds - NTP_EPOCH_OFFSET) * 1000L) + ((ntpFraction * 1000L) >> 32);

		if (dePacketizer != null)
			dePacketizer.getReceiverReportHandler().setLastSenderReport(((ntpSeconds & 0xffff) << 16) | (ntpFraction >> 16), System.currentTimeMillis());

		RTPStream rtpStream = track.getRTPStream();
		int avSyncMethod = rtpStream == null ? RTPStream.AVSYNCMETHODS_SENDERREPORT : rtpStream.getAVSyncMethod();
		if (avSyncMethod != RTPStream.AVSYNCMETHODS_SENDERREPORT && avSyncMethod != RTPStream.AVSYNCMETHODS_UNKNOWN)
			return;

		synchronized(this)
		{
			if (timeSyncReady && (rtpStream == null || !rtpStream.isResyncAudioVideoOnSR()))
				return;

			// bring the 32 bit timecode of the report next to the (extended) timecodes of the packets
			long extRTPTimecode = rtpTimecode;
			if (lastRTPTimecode >= 0)
				extRTPTimecode = lastRTPTimecode + (int)(rtpTimecode - (lastRTPTimecode & 0xffffffffL));

			syncRTPTimecode = extRTPTimecode;
			syncMillis = ntpMillis - getStreamBaseTime(rtpStream, ntpMillis);
			timeSyncReady = true;
		}
	}

	private void handleSDES(RTPTrack track, byte[] buffer, int pos, int chunkCount, int end)
	{
		for (int chunk = 0; chunk < chunkCount && pos + 4 <= end; chunk++)
		{
			Map<String,String> params = new HashMap<String,String>();
			pos += 4; // SSRC
			while (pos < end)
			{
				int itemType = buffer[pos] & 0xff;
				if (itemType == 0)
				{
					pos++;
					break;
				}
				if (pos + 2 > end)
					break;
				int itemLen = buffer[pos+1] & 0xff;
				if (pos + 2 + itemLen > end)
					break;
				String name = itemType < SDES_ITEMNAMES.length ? SDES_ITEMNAMES[itemType] : String.valueOf(itemType);
				String value = null;
				try
				{
					value = new String(buffer, pos+2, itemLen, "UTF-8");
				}
				catch (Exception e)
				{
					value = new String(buffer, pos+2, itemLen);
				}
				params.put(name, value);
				pos += 2 + itemLen;
			}
			// chunks end on a 32 bit boundary
			while (((pos - 4) & 0x03) != 0 && pos < end)
				pos++;

			long timecode = -1;
			if (lastRTPTimecode >= 0 && isTimeSyncReady(track, lastRTPTimecode))
				timecode = convertTimeSyncTimecode(lastRTPTimecode, track.getTimescale());

			List<IRTCPEventNotify> listeners = null;
			synchronized(eventListeners)
			{
				listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
			}
			for (IRTCPEventNotify listener : listeners)
			{
				try
				{
					listener.onSDES(track, timecode, params);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).error("RTCPHandler.handleSDES: "+e.toString());
				}
			}
		}
	}

	/**
	 * True once the RTP timecodes of the track can be turned into stream time: after the first sender
	 * report, or at once where the stream does not sync on sender reports or has waited longer than
	 * its maximum RTCP wait time.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long rtpTimecode)
	{
		lastRTPTimecode = rtpTimecode;
		if (timeSyncReady)
			return true;

		long now = System.currentTimeMillis();
		if (firstCheckTime == -1)
			firstCheckTime = now;

		RTPStream rtpStream = track.getRTPStream();
		int avSyncMethod = rtpStream == null ? RTPStream.AVSYNCMETHODS_SENDERREPORT : rtpStream.getAVSyncMethod();
		int maxRTCPWaitTime = rtpStream == null ? 0 : rtpStream.getMaxRTCPWaitTime();

		if (avSyncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
		{
			syncRTPTimecode = rtpTimecode;
			syncMillis = 0;
			timeSyncReady = true;
		}
		else if (avSyncMethod == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK || (maxRTCPWaitTime > 0 && (now - firstCheckTime) > maxRTCPWaitTime))
		{
			syncRTPTimecode = rtpTimecode;
			syncMillis = now - getStreamBaseTime(rtpStream, now);
			timeSyncReady = true;
		}
		return timeSyncReady;
	}

	/**
	 * Stream time (milliseconds) of an RTP timecode of the track
	 */
	public synchronized long convertTimeSyncTimecode(long rtpTimecode, int timescale)
	{
		if (timescale <= 0)
			timescale = 1000;
		return syncMillis + ((rtpTimecode - syncRTPTimecode) * 1000L) / timescale;
	}

	private static long getStreamBaseTime(RTPStream rtpStream, long millis)
	{
		if (rtpStream == null)
			return millis;
		synchronized(streamBaseTimes)
		{
			Long baseTime = streamBaseTimes.get(rtpStream);
			if (baseTime == null)
			{
				baseTime = Long.valueOf(millis);
				streamBaseTimes.put(rtpStream, baseTime);
			}
			return baseTime.longValue();
		}
	}

	private static long readLong(byte[] buffer, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buffer[offset+i] & 0xff);
		return value;
	}
}

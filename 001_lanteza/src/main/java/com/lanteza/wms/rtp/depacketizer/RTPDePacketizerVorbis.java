/*
 * Reassembles audio RTP payloads into whole packets. handleRTPPacket checks the source and the
 * sequence order, then appends each payload, minus its first byte, as a fragment of a pending
 * packet, and sends that packet when the marker bit arrives. A sequence gap drops the pending
 * packet and sets waitForFirstEnd, so input is discarded until the next marker and assembly
 * restarts on a packet boundary. The RTP timestamp of the last accepted packet is kept in
 * syncTimecode, which getAdjTimecode converts through the inherited RTCP handler that startup
 * subscribes this object to.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int FLAGS_ISFIRST = 0x80;
	public final static int FLAGS_ISLAST = 0x40;
	public final static int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket pendingPacket = null;

	private byte[] spareBufferA = null;
	private byte[] spareBufferB = null;

	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet; -1 until one is accepted, and getAdjTimecode
	 * returns -1 while it stays so.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence value of the last accepted or resynced packet; -1 means there is no reference yet,
	 * so the first packet is never treated as a gap.
	 */
	private long lastSequenceNumber = -1;

	/**
	 * While true, packets are discarded until one carries the marker bit; the initial value comes
	 * from the track in startup.
	 */
	private boolean waitForFirstEnd = false;

	/**
	 * Counts packets discarded while waiting for a marker; only logged, and reset to zero on each
	 * resync.
	 */
	private int packetCount = 0;
	private boolean pendingFlag = false;
	private int counter = 0;
	private byte[] spareBufferC = null;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);

	private boolean flagB = false;

	private long lastTimestamp = -1;
	private long lastSyncTimestamp = -1;

	private RTPPacket sparepacket = null;

	/**
	 * Consecutive non-contiguous packets since the last in-order one; past 30 the stream is
	 * resynced even for late packets.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();


	@Override
	public void init(RTPContext rtpc, RTPDePacketizerItem item)
	{
		super.init(rtpc, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(23 + 75, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		boolean ch = false;
		// Matches only audio tracks whose lower-cased sample type starts with a fixed prefix; a
		// null sample type is rejected before toLowerCase can throw.
		if (((track.isAudio())) && (track.getSampleType() != null) && track.getSampleType().toLowerCase().startsWith(Base64.insert("", 856 / 238)))
		{
			ch = true;
		}
		return ch;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int bytes)
	{
		if (debugLog)
		{
			int maxlen = Math.min(bytes, 16);
			
			// Logs at most the first 16 bytes of the packet.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(34 + 38, "")+track.getTrackId()+""+bytes+Base64.insert("", 620 / 194)+DebugUtils.formatBytesShort(data, offset, maxlen)+"");
		}
		// Packets from an unexpected SSRC go nowhere, not even to the RTCP handler.
		if (!checkRTCPSSRC(remoteAddress, track, data, offset, bytes))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, data, offset, bytes);
	}

	/**
	 * Creates the pending packet lazily, so its timecode is the RTP timestamp of its first
	 * fragment; later fragments do not change it.
	 */
	private final void ensurePacket(long time)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(9);
			pendingPacket.setTimecode(time);
		}
	}

	public static String logTimeContext(RTPTrack track)
	{
		String s = "";
		Date currentTime = new Date();
        // Formats the current time in the system default zone and locale; the result prefixes
        // debug lines with the stream name, or a fixed text when track is null.
        FastDateFormat df = FastDateFormat.getInstance(FileChunk.split(1326 / 243, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String timeStr = df.format(currentTime);
		s = (track == null ? FileChunk.split(11 * 13, "") : track.getStream().getStreamName()) + Base64.insert("", 1114 / 222) + timeStr + FileChunk.split(109 - 97, "");
		return s;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int bytes)
	{
		if (debugLog)
	    {
			int maxlen = Math.min(bytes, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-33 - -30, "")+track.getTrackId()+""+bytes+Base64.insert("", 63 * 15)+DebugUtils.formatBytesShort(data, offset, maxlen)+"");
	    }
		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, data, offset, bytes);
		if (!checkRTPSSRC(remoteAddress, track, data, offset, bytes))
			return;

		bytes = this.removeRTPPadding(data, offset, bytes);
		sequence.handleRTPPacket(track, data, offset, bytes);
		long rtpTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(rtpTimestamp);

		setVideoCodecId(track, 8);
		try
		{
			// Offset, relative to offset, of the first payload byte after the 12-byte fixed header
			// and any header extensions.
			int extBoff = skipRTPExtensions(data, offset, bytes, 12);

			// The marker bit is the top bit of the second header byte.
			int marker = (data[offset+1] >> 7) & 1;
			if (marker == 1)
				marker = 1;
			else
				marker = 0;
			
			if (waitForFirstEnd)
			{
				// Only the marker packet ends the wait; it becomes the sequence reference, but its
				// payload is dropped, so assembly starts with the following packet.
				if (marker == 1)
				{
					syncTimecode = timestamp.get();
			  		lastSequenceNumber = sequence.longValue();
			  		waitForFirstEnd = false;
				}

				packetCount++;

				pendingPacket = null;
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("", 448 / 144)+packetCount);
				}
			}
			else
			{
				long seq = sequence.longValue();
				// Example: last 100, seq 99 drops the packet and counts it; seq 103 resyncs at
				// once; each such packet raises outOfOrderCount, and the 31st forces a resync.
				if ((lastSequenceNumber != -1) && ((lastSequenceNumber + 1) != seq))
				{
					int resetMsg = 0;
					outOfOrderCount++;
					if (outOfOrderCount > 30)
					{
						resetMsg = 1;
						waitForFirstEnd = true;
						packetCount = 0;
						
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.split(-42 - 57, "")+seq+Base64.insert("", 87 - 50)+lastSequenceNumber+FileChunk.split(53 * 53, "")+outOfOrderCount);
						}
					}
					else
					{
						if (seq <= lastSequenceNumber)
						{
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("", 99 - 22)+seq+FileChunk.split(41 * 55, "")+lastSequenceNumber+Base64.insert("", 45 * 9)+outOfOrderCount);
							}
							// Late or duplicate packets leave lastSequenceNumber unchanged, so a
							// later in-order packet is still accepted.
							return;
						}
						else
						{
							resetMsg = 1;
							waitForFirstEnd = true;
							packetCount = 0;
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.split(-11 - 21, "")+seq+FileChunk.split(1229 / 250, "")+lastSequenceNumber+Base64.insert("", -37 - 56)+outOfOrderCount );
							}
						}
					}
					if (waitForFirstEnd)
					{
						// The fragments gathered so far can't form a whole packet, so they are
						// dropped and the current sequence becomes the new reference.
						pendingPacket = null;
			    		lastSequenceNumber = sequence.longValue();
			    		return;
					}
				}
				
				syncTimecode = timestamp.get();
				lastSequenceNumber = sequence.longValue();
				outOfOrderCount = 0;
			
				int start = extBoff;
				int len = bytes - start;
			    // An empty payload, or one holding only the one-byte header, adds no fragment, yet
			    // a marker on it does not flush the pending packet.
			    if (start < bytes)
			    {
					byte flags = data[offset + start++];
					len = bytes - start;
					if (start < bytes)
					{
						this.ensurePacket(timestamp.get());
						RTPPacketFragment fragment = new RTPPacketFragment(data, offset + start, len); 
						pendingPacket.addFragment(fragment);

						if (marker == 1)
						{
							if (pendingPacket != null)
								this.sendPacket(track, pendingPacket, false);
							pendingPacket = null;
						}
					}
			    }
			}
		   
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so the state reached before the failure carries
			// over to the next packet.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.insert("", 39 * 9)+e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Registers this object as the timecode provider with the RTCP handler before the
		// app-level handler is attached.
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet is accepted and RTCP reports that time sync is ready for that
	 * timestamp; the result is then converted to the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long timecode = -1;
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
			{
				timecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
			}
		}
		return timecode;
	}


}

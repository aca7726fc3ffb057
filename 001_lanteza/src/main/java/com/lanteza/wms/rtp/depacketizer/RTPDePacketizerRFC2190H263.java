/*
 * Groups RTP video packets into frames by RTP timestamp: a change of timestamp writes the frame in
 * progress and starts a new one. Each payload begins with a 2-byte header, 3 when its F bit is
 * set, whose bits also ask for a two-byte zero fragment to be prepended and give a six-bit count
 * of bytes to skip. The first frame to close is discarded; later ones are written with timecodes
 * converted by rtcpHandler. Until RTCP time sync is ready, packets are dropped along with the
 * frame in progress.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] spareBuffer = null;
	private BitWriter bitWriter = null;
	private long prevSeq = -1;
	private int spareCountA = 0;
	private int spareCountB = 0;
	private H263Frame frame = null;
	private byte[] frameBuf = null;
	private byte[] spareBufferB = null;
	private Object lock = new Object();
	private long syncTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int spareCountC = 0;
	private boolean spareFlag = false;
	private int spareCountD = 0;
	private byte[] spareBufferC = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private boolean spareFlagB = false;
	private long spareSeq = -1;
	private RTPPacket sparePacket = null;
	/**
	 * The first frame to close is discarded without being written.
	 */
	private boolean firstPacket = true;
	/**
	 * Two zero bytes, allocated in init, added before the data when the P bit is set.
	 */
	private byte[] zeroHeader = null;
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext,rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 33*35));

		zeroHeader = new byte[2];
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String typeStr = track.getSampleType();
			if (typeStr != null && typeStr.toLowerCase().startsWith(FileChunk.split(62-35, "")))
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offsetIn, int inLength)
	{
		if (debugLog)
		{
			int realLength = Math.min(inLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(11+82, "") + track.getTrackId() + "" + inLength + FileChunk.split(1612/242, "")  + DebugUtils.formatBytesShort(buffer, offsetIn, realLength) + "");
		}

		if (!checkRTCPSSRC(address, track, buffer, offsetIn, inLength))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buffer, offsetIn, inLength);
	}
	
	/**
	 * Returns the frame in progress, or a new one with codec 9, frame type 2 and the given
	 * timecode; no frame here is marked as a key frame.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		
		return packet;
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offsetIn, int inLength)
	{
		if (debugLog)
		{
			int realLength = Math.min(inLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 125-30) + track.getTrackId() + "" + inLength + Base64.insert("",910/236)  + DebugUtils.formatBytesShort(buffer, offsetIn, realLength) + "");
		}

		receiverReportHandler.handleRTPPacket(address, track, buffer, offsetIn, inLength);
		
		// Receiver reporting sees every packet; only packets from the expected SSRC go on.
		if (!checkRTPSSRC(address, track, buffer, offsetIn, inLength))
			return;
		
		int payloadIndex = 0;

        int dataLength = removeRTPPadding(buffer, offsetIn, inLength);
		RTPSequence sequence = this.sequence;

		sequence.handleRTPPacket(track, buffer, offsetIn, dataLength);

		long timestamp = BufferUtils.byteArrayToLong(buffer, offsetIn + 4, 4);
		timecodeRollover.set(timestamp);
		int timescale = track.getTimescale();

		setVideoCodecId(track, 9);
		
		long timecode = timecodeRollover.get();
		// A new timestamp closes the frame. For packets at T, T, T+3000, the third writes frame T
		// and starts frame T+3000.
		if (packet != null && packet.getTimecode() != timecode)
		{
			if (!firstPacket)
			{
				long origTimecode = packet.getTimecode();
				// Written with the RTP timecode converted through rtcpHandler using the track's
				// timescale.
				long newTimecode = rtcpHandler.convertTimeSyncTimecode(origTimecode, timescale);
				packet.write(track, newTimecode);
			}
			firstPacket = false;
			packet = null;
		}

		packet = getOrCreatePacket(timecode);

		try
		{
			int rtpheaderSize = skipRTPExtensions(buffer, offsetIn, dataLength, 12);

            // First header byte: bit 1 is F, which adds a third header byte, bit 2 is P, and bit 0
            // is the high bit of the skip count.
            boolean fbit = ((buffer[offsetIn+rtpheaderSize+payloadIndex] >> 1) & 0x01) == 1;
            boolean pbit = ((buffer[offsetIn+rtpheaderSize+payloadIndex] >> 2) & 0x01) == 1;
            int sensorHighBit = buffer[offsetIn+rtpheaderSize+payloadIndex] & 0x01;
			payloadIndex++;
			
            // Five more bits from the second byte complete the count; with bit 0 set and a second
            // byte of 0x18 it is (1<<5)+3 = 35.
            int sensor = (sensorHighBit << 5) + ((buffer[offsetIn+rtpheaderSize+payloadIndex] >> 3) & 0x1F);
            int srcFormat = (buffer[offsetIn+rtpheaderSize+payloadIndex] & 0x07);
			payloadIndex++;
			if (fbit)
				payloadIndex++;

			// need to check on if we are ready to handle RTP packets
			if (packet != null)
			{
				// Until RTCP time sync covers this timecode, the whole frame is dropped and a
				// missing-RTCP warning is checked.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
					packet = null;
					return;
				}

				if (sensor > 0)
					payloadIndex += sensor;
				
				if (pbit) {
					packet.addFragment(new RTPPacketFragment(zeroHeader));
				}
				
				// When the header fields claim more bytes than remain, the packet adds no data
				// fragment.
				int payloadSize = dataLength - (rtpheaderSize+payloadIndex);				
				if (payloadSize < 0)
					return;
				
				RTPPacketFragment fragment = new RTPPacketFragment(buffer, offsetIn + rtpheaderSize+payloadIndex, payloadSize);
				packet.addFragment(fragment);
			}
		}
		
		catch (Exception e)
		{
			// Errors are logged and the frame in progress is kept.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("",1+106) + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		// startup attaches this object as the RTCP event handler's timecode provider and registers
		// that handler with rtcpHandler.
		waitForFirstEnd = track.isWaitForFirstEnd();
    	rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);

    	setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 unless syncTimecode is set and RTCP time sync is ready for it; otherwise converts
	 * it using the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1)
			if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
}

/*
 * Rebuilds MPEG-4 video frames from RTP packets and writes each one to the track. Packets are
 * grouped by RTP timestamp. A packet with a new timestamp finishes the frame collected so far,
 * which is formatted with the codec config and written, and then starts a new frame. The codec
 * config comes from the track's config bytes or, failing that, from the first finished frame that
 * holds one, and it is written once before any frame. Each packet's whole payload after the RTP
 * header and extension is appended as a fragment while RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Frame being collected for the current RTP timestamp; it is written and replaced when a
	 * packet with another timestamp arrives.
	 */
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	
	/**
	 * -1 means no adjusted timecode is set, and getAdjTimecode then returns -1.
	 */
	private long adjTimecode = -1;
	
	private RTCPEventHandlerGeneric	rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Cleared at the first timestamp change; the frame collected before it is dropped rather than
	 * written.
	 */
	private boolean awaitingFrameStart = true;
	
	/**
	 * Config used for all frames once found; it stays null until then, which blocks frame writes.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * Cleared after the config has been set on the track and written, so that happens only once.
	 */
	private boolean codecConfigPending = true;

	public RTPDePacketizerRFC3106MPEG4()
	{
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(253 / 57, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 14 + 34)))
			{
				return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int off, int len)
	{
		if (debugLog)
		{
			int l = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(94 + 105, "") + track.getTrackId() + "" + len + Base64.insert("", 7 - 27) + DebugUtils.formatBytesShort(buffer, off, l) + "");
		}	
		
		if (!checkRTCPSSRC(remoteAddress, track, buffer, off, len))
		{
			return;
		}

		rtcpHandler.handleRTCPPacket(remoteAddress, track, buffer, off, len);
	}
	
	/**
	 * Returns the open frame if there is one, so the timecode argument only matters when a new
	 * frame is created.
	 */
	private final RTPPacket getPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(10);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int off, int len)
	{
		if (debugLog)
		{
			int l = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(20 + 62, "") + track.getTrackId() + "" + len + FileChunk.split(5 * 19, "") + DebugUtils.formatBytesShort(buffer, off, l) + "");
		}

		// Every packet reaches the receiver report handler, including ones that the SSRC check
		// below rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, buffer, off, len);
		
		if (!checkRTPSSRC(remoteAddress, track, buffer, off, len))
		{
			return;
		}
		
		len = removeRTPPadding(buffer, off, len);

		rtpSequence.handleRTPPacket(track, buffer, off, len);
		
		int offset = off + 4;
		// Reads the 32-bit timestamp from bytes 4-7 of the RTP header.
		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset, 4);
		timestamp.set(rtpTimestamp);
		
		int timescale = track.getTimescale();
		setVideoCodecId(track, 10);

		long currentTimeCode = timestamp.get();

		// All packets of one frame share a timestamp, so a new one closes the current frame; e.g.
		// packets at 3000, 3000, 6000 write the 3000 frame when the 6000 packet arrives.
		if (currentPacket != null && currentPacket.getTimecode() != currentTimeCode)
		{
			if (awaitingFrameStart == false)
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);

				if(codecConfigBytes == null)
				{
					// The track's config bytes take priority; the finished frame is searched only
					// when the track has none.
					if(codecConfigBytes == null)
						codecConfigBytes = track.getConfigBytes();
					
					if(codecConfigBytes == null)
						codecConfigBytes = MPEG4Utils.extractCodecBytes(currentPacket);
					
					if(codecConfigBytes != null)
					{
						// Decoded only to log the config details.
						MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
						if (info != null)
							WMSLoggerFactory.getLogger(null).info(FileChunk.split( 54 - -21, "") + info.toString());
					}
				}
				
				// Setting the config resets the stream's sent-metadata flag, and the config is
				// written at this frame's timecode before the frame itself.
				if (codecConfigBytes != null && this.codecConfigPending)
				{
					track.setCodecConfig(codecConfigBytes);
					track.getStream().resetSentMetadataFlag();

					RTPUtils.writeCodecConfig(track, 10, timecode, codecConfigBytes);
					
					codecConfigPending = false;
				}

				boolean isFormatted = MPEG4Utils.formatPacket(currentPacket, codecConfigBytes);
				
				// A frame is written only when a config exists and formatPacket succeeds;
				// otherwise it is discarded.
				if (codecConfigBytes != null && isFormatted)
					currentPacket.write(track, timecode);
			}
			// Also runs when the frame was dropped, so awaitingFrameStart skips only the first
			// frame.
			awaitingFrameStart = false;
			currentPacket = null;
		}
		
		if (currentPacket == null)
		{
			currentPacket = getPacket(currentTimeCode);
		}

		try
		{
			int startOffset = 0;
			// Payload offset from off: the 12-byte RTP header plus any extension. startOffset
			// stays 0, so the payload is taken whole with no payload header skipped.
			int rtpExtLen = skipRTPExtensions(buffer, off, len, 12);
			
			if (currentPacket != null)
			{
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				
				// Payload is dropped, with a missing-RTCP warning, until RTCP time sync covers the
				// frame's timecode.
				if(!isTimeSyncReady)
				{
					if (!isTimeSyncReady)
						this.checkRTCPMissingWarning();
				}
				else
				{
					int fLen = len - (rtpExtLen + startOffset);
					if(fLen > 0)
					{
						currentPacket.addFragment(new RTPPacketFragment(buffer, off+rtpExtLen+startOffset, fLen));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.split( 9 * 9, "") + e.toString());
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		this.rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(this.rtcpEventListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 unless an adjusted timecode is set and RTCP time sync covers it; otherwise
		// returns that timecode converted with the track timescale.
		if (adjTimecode != -1)
		{
			boolean isSyncReady = rtcpHandler.isTimeSyncReady(track, adjTimecode);
			if (isSyncReady)
			{
				return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
			}
		}

		return -1;
	}

}

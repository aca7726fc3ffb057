/*
 * Reassembles MP3 frames carried in RTP packets in the RFC 2250 MPEG audio payload format, and
 * writes each complete frame to the track. Each RTP packet goes through the receiver report
 * handler, the SSRC check, padding removal and sequence tracking. The 4-byte payload header then
 * decides whether the packet starts a frame or continues one. A start packet's MP3 header gives
 * the frame size, and continuation packets are appended only while sequence numbers stay
 * contiguous. A frame is written once its bytes reach that size and RTCP time sync is ready. RTCP
 * packets go to the shared RTCP handler, which also converts RTP timestamps into output timecodes.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Registered with the RTCP handler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no adjusted timecode is set, and getAdjTimecode then returns -1.
	 */
	private long adjTimecode = -1;
	/**
	 * Holds the 32-bit RTP timestamp of the latest packet; its get() value is used as the frame
	 * timecode.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Frame being assembled; created lazily by getPacket and cleared after each write, each
	 * discard and each new frame start.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * Sequence value of the previously handled packet, compared with the current one to detect a
	 * gap inside a frame.
	 */
	private long lastSequence = -1;
	/**
	 * True until a frame start arrives, and again after a gap; continuation packets are ignored
	 * while it is set.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * Total bytes expected for the current frame, header included; -1 when unknown, which blocks
	 * the write.
	 */
	private int frameSize = -1;

	public RTPDePacketizerRFC2250MP3()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(21 * 31, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.split(523 / 137, "")))
			{
				// After the sample type prefix matches, only static RTP payload type 14, the type
				// assigned to MPEG audio, is accepted.
				if (track.getRTPMapType() == 14)
					return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int off, int len)
	{
		if (debugLog)
		{
			// Logs at most the first 16 bytes of the packet.
			int l = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -52 - -12) + track.getTrackId() + "" + len + FileChunk.split(61 * 51, "") + DebugUtils.formatBytesShort(buffer, off, l) + "");
		}

		if (!checkRTCPSSRC(remoteAddress, track, buffer, off, len))
		{
			return;
		}

		rtcpHandler.handleRTCPPacket(remoteAddress, track, buffer, off, len);
	}

	private final RTPPacket getPacket(long timecode)
	{
		// The timecode is set only when the packet is created, so a frame keeps the timestamp of
		// its first fragment.
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(2);
			currentPacket.setFrameType(15);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int off, int len)
	{
		if (debugLog)
		{
			int l = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(51 - -57, "") + track.getTrackId() + "" + len + Base64.insert("", -17 - -50) + DebugUtils.formatBytesShort(buffer, off, l) + "");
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

		// Bytes 4-7 of the fixed RTP header hold the 32-bit timestamp.
		int offset = off + 4;
		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset, 4);

		timestamp.set(rtpTimestamp);

		int timescale = track.getTimescale();
		setAudioCodecId(track, 2);

		try
		{
			int startOffset = 0;
			// rtpExtLen is the payload offset from off: the 12-byte fixed header plus any header
			// extension.
			int rtpExtLen = skipRTPExtensions(buffer, off, len, 12);

			// The audio payload header is 4 bytes; its second 16-bit field is read into mbz, and
			// startOffset ends at 4 so that fragments start at the MP3 data.
			startOffset += (1 * 2);
			int mbz = BufferUtils.byteArrayToInt(buffer, off + rtpExtLen + startOffset, 2);
			startOffset += (1 * 2);

			RTPPacket rtpPacket = null;
			// A nonzero value marks a continuation of a frame begun in an earlier packet.
			if (mbz > 0)
			{
				if (!awaitingFrameStart)
				{
					// A gap, e.g. lastSequence 41 and this packet 43, means a fragment is missing,
					// so the frame is abandoned until the next frame start.
					if (rtpSequence.longValue() != lastSequence + 1)
					{
						awaitingFrameStart = true;
					}
					else
					{
						rtpPacket = getPacket(timestamp.get());
						rtpPacket.addFragment(new RTPPacketFragment(buffer, off + rtpExtLen + startOffset, len - (rtpExtLen + startOffset)));
					}
				}
			}
			else
			{
				// A frame start discards any partial frame; the first 4 payload bytes are the MP3
				// frame header.
				awaitingFrameStart = false;

				frameSize = -1;
				currentPacket = null;

				byte[] frameHeader = new byte[4];
				System.arraycopy(buffer, off + rtpExtLen + startOffset, frameHeader, 0, frameHeader.length);

				MP3HeaderData headerData = new MP3HeaderData();
				int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, frameHeader, headerData);
				// If no sync header is found, frameSize stays -1, so nothing is written until the
				// next frame start resets state.
				if (syncHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);

					frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
					// The first fragment begins at the MP3 header, so its 4 bytes are counted;
					// e.g. a calculated size of 413 gives 417, reached after fragments of 200, 200
					// and 17 bytes.
					frameSize += 4;

					rtpPacket = getPacket(timestamp.get());
					rtpPacket.addFragment(new RTPPacketFragment(buffer, off + rtpExtLen + startOffset, len - (rtpExtLen + startOffset)));
				}
			}

			if (rtpPacket != null && frameSize != -1)
			{
				// Without RTCP time sync the output timecode can't be converted, so the frame is
				// dropped and a missing-RTCP warning may be logged.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (!isTimeSyncReady)
				{
					currentPacket = null;
					frameSize = -1;
					if (!isTimeSyncReady)
						this.checkRTCPMissingWarning();
				}
				else
				{
					// A frame is written once its fragments hold at least frameSize bytes; a
					// single start packet can complete it alone.
					if (rtpPacket.getSize() >= frameSize)
					{
						// Uses the latest packet's timestamp, converted by the RTCP handler with
						// the track timescale.
						long writeTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
						if (debugLog)
							rtpPacket.setDebugLog(true);
						rtpPacket.write(track, writeTimecode);
						currentPacket = null;
						frameSize = -1;
					}
				}
			}

			// Reached only when no exception was thrown, so a packet that failed later shows up as
			// a sequence gap.
			lastSequence = rtpSequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 106 + 23) + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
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

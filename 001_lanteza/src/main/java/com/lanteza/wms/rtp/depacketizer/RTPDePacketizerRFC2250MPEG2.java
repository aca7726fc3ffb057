/*
 * Rebuilds MPEG video frames from RTP packets in the RFC 2250 video payload format, and writes
 * each frame to the track. Packets that share one RTP timestamp form one frame. When a packet
 * brings a new timestamp, the frame collected so far is finished, formatted with the codec config
 * and written, and a new frame begins. The codec config is taken once from the first finished
 * frame that holds one, and is written before any frame. Each packet's video-specific header, plus
 * any MPEG-2 extension, is parsed for the picture type and skipped. The remaining payload is
 * appended as a fragment once RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Frame being collected for the current RTP timestamp; it is finished and replaced when a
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
	 * True until the first timestamp change; the frame collected before it is dropped rather than
	 * written, so output begins at a timestamp boundary.
	 */
	private boolean awaitingFrameStart = true;

	/**
	 * Codec config found in the first finished frame that contains one; it is kept for all later
	 * frames.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * Cleared once the config has been set on the track and written, so that happens only once.
	 */
	private boolean codecConfigPending = true;

	private String dumpFilePath = FileChunk.split( -27 - 19, "");
	/**
	 * When set, init deletes the dump file and the fragments of each written frame are appended to
	 * it.
	 */
	private boolean dumpToFile = false;

	public RTPDePacketizerRFC2250MPEG2()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 23 * 25));

		// Starts each session with an empty dump file; failures to delete are ignored.
		if (dumpToFile)
		{
			try
			{
				File file = new File(dumpFilePath);
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.split( 3 * 41, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 49 * 33) + track.getTrackId() + "" + len + Base64.insert("", 7 * 27) + DebugUtils.formatBytesShort(buffer, off, l) + "");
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
			currentPacket.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 99 - 92) + track.getTrackId() + "" + len + Base64.insert("", 1040/237) + DebugUtils.formatBytesShort(buffer, off, l) + "");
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
		setVideoCodecId(track, 11);

		long currentTimeCode = timestamp.get();

		// All packets of one frame share a timestamp, so a new one completes the previous frame;
		// e.g. packets stamped 9000, 9000, 12003 finish the 9000 frame when the third arrives.
		if (currentPacket != null && currentPacket.getTimecode() != currentTimeCode)
		{
			if (awaitingFrameStart == false)
			{
				// The conversion uses the finished frame's own timestamp, not the timestamp of the
				// packet that just arrived.
				long timecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);

				// Until a config is found, each finished frame is searched for one; frames before
				// that are not written, since the write below needs it.
				if (codecConfigBytes == null)
				{
					codecConfigBytes = MPEG2Utils.extractCodecBytes(currentPacket);
					if (codecConfigBytes != null)
					{
						MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
						if (info != null)
							WMSLoggerFactory.getLogger(null).info(FileChunk.split(-32 - -3, "") + info.toString());
					}
				}

				// Setting the config resets the stream's sent-metadata flag, and the config is
				// written at this frame's timecode before the frame itself.
				if (codecConfigBytes != null && this.codecConfigPending)
				{
					track.setCodecConfig(codecConfigBytes);
					track.getStream().resetSentMetadataFlag();

					RTPUtils.writeCodecConfig(track, 11, timecode, codecConfigBytes);

					codecConfigPending = false;
				}

				// formatPacket receives the config, which may be null; the frame is written only
				// if it formats and a config exists.
				boolean isFormatted = MPEG2Utils.formatPacket(currentPacket, codecConfigBytes);

				if (codecConfigBytes != null && isFormatted)
				{
					currentPacket.write(track, timecode);
					if (dumpToFile)
					{
						try
						{
							File file = new File(dumpFilePath);
							// Seeks to the end, so frames accumulate in the file across calls.
							RandomAccessFile rfile = new RandomAccessFile(file, FileChunk.split( 49 - -31, ""));
							rfile.seek(rfile.length());
							for (RTPPacketFragment rpf : currentPacket.getFragments())
								rfile.write(rpf.getBuffer(), rpf.getOffset(), rpf.getLen());

							rfile.close();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			// Also runs when the frame was dropped, so awaitingFrameStart discards only the first
			// frame.
			awaitingFrameStart = false;
			currentPacket = null;
		}

		if (currentPacket == null)
		{
			// The new frame takes this packet's timestamp and receives this packet's payload
			// below.
			currentPacket = getPacket(currentTimeCode);
		}

		try
		{
			int startOffset = 0;
			// Payload offset from off: the 12-byte RTP header plus any extension.
			int rtpExtLen = skipRTPExtensions(buffer, off, len, 12);

			// Bit 2 of the first video-specific header byte is the T bit, set when an MPEG-2
			// extension header follows the 4-byte header.
			boolean hasMPEG2Header = (buffer[off+rtpExtLen+startOffset]>>2&0x01)==1 ? true : false;
			startOffset += 1;

			// Each ++startOffset moves to the next header byte; if that offset reaches len, the
			// packet has no payload and is ignored, though the new frame stays open.
			if(rtpExtLen+((++startOffset)) >= len)
				return;

			int A_bit = (buffer[off+rtpExtLen+startOffset] >> 7 & 0x01) == 1 ? 1 : 0;
			int B_bit = (buffer[off+rtpExtLen+startOffset] >> 6 & 0x01) == 1 ? 1 : 0;
			int C_bit = (buffer[off+rtpExtLen+startOffset] >> 5 & 0x01) == 1 ? 1 : 0;
			int D_bit = (buffer[off+rtpExtLen+startOffset] >> 4 & 0x01) == 1 ? 1 : 0;
			int E_bit = (buffer[off+rtpExtLen+startOffset] >> 3 & 0x01) == 1 ? 1 : 0;
			// The low 3 bits of byte 2 carry the picture coding type used for the frame type
			// below.
			int T_bits = buffer[off+rtpExtLen+startOffset] & 0x07;

			if(rtpExtLen+((++startOffset)) >= len)
				return;

			int P_bit = (buffer[off+rtpExtLen+startOffset] >> 7 & 0x01) == 1 ? 1 : 0;
			int V_bits = (buffer[off+rtpExtLen+startOffset] >> 4) & 0x07;
			int S_bit = (buffer[off+rtpExtLen+startOffset] >> 3 & 0x01) == 1 ? 1 : 0;
			int R_bits = buffer[off+rtpExtLen+startOffset] & 0x07;

			if(rtpExtLen+((++startOffset)) >= len)
				return;

			// The MPEG-2 extension is 4 bytes. A set Z_bit (bit 6 of its last byte) means 4 more
			// bytes follow, and a set Q_bit (bit 6 of its first byte) means a block follows whose
			// length byte counts 4-byte words.
			if(hasMPEG2Header)
			{
				int Q_bit = (buffer[off+rtpExtLen+startOffset+0] >> 6 & 0x01) == 1 ? 1 : 0;
				int Z_bit = (buffer[off+rtpExtLen+startOffset+3] >> 6 & 0x01) == 1 ? 1 : 0;

				startOffset += 4;
				if(rtpExtLen+(startOffset) >= len)
					return;

				if(Z_bit == 1)
				{
					startOffset += 4;
					if(rtpExtLen+(startOffset) >= len)
						return;
				}

				if(Q_bit == 1)
				{
					// The length is in 4-byte units; e.g. a length byte of 3 skips 12 bytes.
					int l = (buffer[off+rtpExtLen+startOffset] & 0x00FF) << 2;
					startOffset += l;
					if(rtpExtLen+(startOffset) >= len)
						return;
				}
			}

			if(currentPacket != null)
			{
				// map the picture type bits to the packet's frame type
				int frameType = 2;
				// Picture type 1 (intra) gives frame type 1; 3 or 4 (bidirectional or DC) give 3;
				// 2 or any other value keeps 2. Each packet sets it again, so the last packet of a
				// frame decides the final value.
				if(T_bits == 1)
					frameType = 1;
				else if(T_bits == 3 || T_bits == 4)
					frameType = 3;

				currentPacket.setFrameType(frameType);

				// Payload is dropped, with a missing-RTCP warning, while RTCP time sync does not
				// cover the frame's timecode.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());

				if (!isTimeSyncReady)
				{
					if (!isTimeSyncReady)
						this.checkRTCPMissingWarning();
				}
				else
				{
					// The fragment covers the bytes after all headers; empty payloads are skipped.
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
			WMSLoggerFactory.getLogger(null).error(FileChunk.split( -36 - 28, "") + e.toString());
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

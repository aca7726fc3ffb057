/*
 * Rebuilds video frames from RTP packets whose payload begins with a 4-byte header of flag bits,
 * optionally followed by a padded extension block and a padded time block, and hands each frame to
 * sendPacket when the RTP marker bit closes it. handleRTPPacket collects extension data, which may
 * span consecutive packets, in frameBuffer until its end bit; parsePayloadDescription then walks
 * that data and stores a nested entry as the track's codec config. Frame assembly keeps state
 * across calls in packet, lastSeqNum, syncTimecode and waitForFirstEnd, and drops or flushes the
 * frame in progress when sequence numbers jump. startup registers this object with the RTCP
 * handler that getAdjTimecode queries.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Updated by every accepted RTP packet; its longValue is compared with bufferSeq and
	 * lastSeqNum to detect gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled. Fragments accumulate here until the marker bit sends it, or a
	 * sequence gap flushes or drops it.
	 */
	private RTPPacket packet = null;
	/**
	 * Extension bytes collected so far for a description that spans packets; null when none is in
	 * progress.
	 */
	private byte[] frameBuffer = null;
	/**
	 * Sequence value of the last packet appended to frameBuffer, or -1 when none is in progress; a
	 * continuation is accepted only at exactly bufferSeq+1.
	 */
	private long bufferSeq = -1;
	private Object lock = new Object();
	/**
	 * Timecode of the last accepted packet, -1 until the first sync; getAdjTimecode converts this
	 * value.
	 */
	private long syncTimecode = -1;
	private long lastSeqNum = -1;
	/**
	 * While true, packets are discarded until one carries the marker bit; startup replaces the
	 * value with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	/**
	 * Counts packets discarded during sync-up; it is only logged and reset.
	 */
	private int frameCount = 0;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Receives each packet's 32-bit RTP timestamp; its get() value becomes the frame timecode.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	/**
	 * Latches to true once a config is stored or the track reports one, and is never cleared.
	 */
	private boolean codecConfigReceived = false;
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext,rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",38 - -26));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String typeStr = track.getSampleType();
			if (typeStr != null && typeStr.toLowerCase().startsWith(Base64.insert("",88-42)))
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offsetIn, int inLength)
	{
		if (debugLog)
		{
			// At most the first 16 bytes are dumped to the debug log.
			int realLength = Math.min(inLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(17*7, "") + track.getTrackId() + "" + inLength + Base64.insert("", 57*31) + DebugUtils.formatBytesShort(buffer, offsetIn, realLength) + "");
		}

		// RTCP from an unexpected SSRC is dropped before it reaches rtcpHandler.
		if (!checkRTCPSSRC(address, track, buffer, offsetIn, inLength))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buffer, offsetIn, inLength);
	}

	public void setCodecConfig(RTPTrack track, byte[] buffer, int startOffset, int length)
	{
		synchronized(lock)
		{
			// Copies the range so that later reuse of the packet buffer cannot alter the stored
			// config.
			byte[] codecConfig = new byte[length];
			System.arraycopy(buffer, startOffset, codecConfig, 0, length);
			
			track.setCodecConfig(codecConfig);
			codecConfigReceived = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once the track reports a config the flag latches, so later calls skip the query.
		if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();

		return codecConfigReceived;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Builds a log prefix from the stream name (fixed text when track is null) and the current
	 * time, formatted with the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
	    String streamName = "";
	    Date now = new Date();
	    FastDateFormat sdf = FastDateFormat.getInstance(Base64.insert("",993/154), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	    String strTime = sdf.format(now);

	    if (track == null)
	    {
	    	streamName = FileChunk.split(-42-6, "");
	    }
	    else
	    {
	    	streamName = track.getStream().getStreamName();
	    }

	    return streamName + FileChunk.split(13*59, "") + strTime + FileChunk.split(866/241, "");
	}
	
	public void parsePayloadDescription(RTPTrack track, byte[] descriptionA)
	{
		String headerType = "";
		// Arrays shorter than 4 bytes leave headerType empty, so the tag check below fails and
		// nothing is parsed.
		if (descriptionA.length >= 4)
			headerType = BufferUtils.byteArrayToString(descriptionA, 0, 4);
		
		
		if (!headerType.equals(Base64.insert("",223/62)))
		{
			return;
		}
		
		// Boxes start after an 8-byte header. Each box has a 2-byte size and a 2-byte type, and
		// size counts only the bytes after those 4; a box at 8 with size 100 puts the next at 112.
		int pos = 8;
		while(pos<descriptionA.length)
		{
			int boxSize = BufferUtils.byteArrayToInt(descriptionA, pos, 2);
			String boxtype = BufferUtils.byteArrayToString(descriptionA, pos+2, 2);

			try
			{
				if (boxtype.equals(FileChunk.split(-5-(-12), "")))
				{
					int atomOffset = pos + 4;
					// The atom at atomOffset has a 4-byte size and a 4-byte type; boxOffset is
					// where that atom ends and bounds the entry walk.
					int boxOffset = atomOffset + BufferUtils.byteArrayToInt(descriptionA, atomOffset, 4);

					String atomType = BufferUtils.byteArrayToString(descriptionA, atomOffset + 4, 4);
					if (atomType.equals(Base64.insert("",-58-57)))
					{
						int descOffset = atomOffset + 8;
						// The fixed fields sum to 8+4+4+4+4+2+2+4+4+4+2 = 42 bytes, so the name's
						// length byte sits at descOffset+42.
						int headerSize = 8;
						
						headerSize += 4;
						headerSize += 4;
						headerSize += 4;
						headerSize += 4;
						headerSize += 2;
						headerSize += 2;
						headerSize += 4;
						headerSize += 4;
						headerSize += 4;
						headerSize += 2;

						// length-prefixed name
						int boxNameLen = BufferUtils.byteArrayToInt(descriptionA, descOffset + headerSize, 1);
						String boxName = BufferUtils.byteArrayToString(descriptionA, descOffset + headerSize + 1, boxNameLen);
						// The name takes its length byte plus boxNameLen bytes, and 30 more fixed
						// bytes follow; with a 5-byte name the entries start at descOffset+42+6+30
						// = descOffset+78.
						headerSize += boxNameLen + 1;
						
						headerSize += 30;

						int entryPos = descOffset + headerSize;
					
						do
						{
							// Each entry's 4-byte size includes its 8-byte size-and-name header. A
							// zero or negative size ends the walk, since the position could not
							// advance.
							int entrySize = BufferUtils.byteArrayToInt(descriptionA, entryPos, 4);
							if (entrySize<=0)
								break;
							
							String entryName = BufferUtils.byteArrayToString(descriptionA, entryPos+4, 4);
							// The entry is used only if it lies wholly inside the array; its body,
							// without the 8-byte header, becomes the config, and each match calls
							// setCodecConfig again.
							if (entryName.equals(Base64.insert("",737/200)) && entrySize >= 8 && entrySize <= descriptionA.length - entryPos)
							{
								setCodecConfig(track, descriptionA, entryPos+8, entrySize-8);
							}
							entryPos += entrySize;
						}
						while(entryPos<boxOffset);
					}
				}

			}
			catch(Exception ex)
			{
				// An exception while reading one box is logged and the walk moves on to the next
				// box.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.split(63 - -41, "") + ex.toString());
				ex.printStackTrace();

			}
			
			pos += boxSize + 4;

			// Stops once no room is left past a further 4-byte box header.
			if (pos + 4 >= descriptionA.length)
				break;
		}
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offsetIn, int inLength)
	{
		if (debugLog)
		{
			int realLength = Math.min(inLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(112+35, "") + track.getTrackId() + "" + inLength + FileChunk.split(164/34, "") + DebugUtils.formatBytesShort(buffer, offsetIn, realLength) + "");
		}	
		
		// Runs before the SSRC check, so receiver reporting also sees packets that are then
		// rejected.
		receiverReportHandler.handleRTPPacket(address, track, buffer, offsetIn, inLength);

		if (!checkRTPSSRC(address, track, buffer, offsetIn, inLength))
			return;
		
		// dataLength excludes RTP padding; every later bound is measured against
		// offsetIn+dataLength.
		int dataLength = removeRTPPadding(buffer, offsetIn, inLength);

		RTPSequence sequence = this.sequence;
		
		sequence.handleRTPPacket(track, buffer, offsetIn, dataLength);
		
		// RTP timestamp, bytes 4 to 7 of the fixed header.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offsetIn + 4, 4);
		timecodeRollover.set(timestamp);
		
		setVideoCodecId(track, 7);

		try
		{
			// RTP marker bit, the top bit of the second header byte; it ends a frame.
			boolean closeBit = ((buffer[offsetIn+1] >> 7) & 0x1) == 1;

			// The 12 fixed header bytes plus any RTP header extension.
			int rtpheaderSize = skipRTPExtensions(buffer, offsetIn, dataLength, 12);
			
			// Offset past the RTP header; the 4-byte payload header comes first, so optional
			// blocks start at 4.
			int payloadIndex = 4;

	        int lengthSizeMinusOne = (buffer[offsetIn+rtpheaderSize+0] >> 2) & 0x03;
	        int keyFrame = ((buffer[offsetIn+rtpheaderSize+0] >> 1) & 0x01) == 1?1:0;
	        int extFlag = (buffer[offsetIn+rtpheaderSize+0] & 0x01) == 1?1:0;
	        int timeFlag = ((buffer[offsetIn+rtpheaderSize+1] >> 7) & 0x01) == 1?1:0;
	        int zeroFlag = ((buffer[offsetIn+rtpheaderSize+2] >> 7) & 0x01) == 1?1:0;

	        int payloadSize = 0;
			int packetSize = 0;
	        
			int payloadOffset = 0;

	        if (extFlag!=0)
	        {
	        	// Extension block: start and end bits in its first byte, a 16-bit length in bytes
	        	// 2 and 3.
	        	boolean startBit = ((buffer[offsetIn+rtpheaderSize+payloadIndex+0] >> 5) & 0x01) == 1;
	        	boolean endBit = ((buffer[offsetIn+rtpheaderSize+payloadIndex+0] >> 4) & 0x01) == 1;
	        	
	        	packetSize = ((buffer[offsetIn+rtpheaderSize+payloadIndex+2] & 0xFF) << 8) + (buffer[offsetIn+rtpheaderSize+payloadIndex+3] & 0xFF);
	        	
	        	// Rounds the length up to a multiple of 4. With packetSize 10, padA is 2, the
	        	// block takes 12 bytes and payloadSize is 8, excluding the 4-byte block header.
	        	int padA = 4 - packetSize % 4;
	        	if (padA == 4)
	        		padA = 0;
	        	
				payloadSize = (packetSize+padA) - 4;
				payloadOffset = offsetIn+rtpheaderSize+payloadIndex+4;
				// Keeps the copies below from reading past the packet when the declared length is
				// too large.
				boolean payloadInBounds = payloadSize >= 0 && payloadSize <= (offsetIn + dataLength) - payloadOffset;
				
				// Description data is gathered only until a codec config is known.
				if (!isCodecConfig(track) && payloadInBounds)
				{
					// A start bit begins a fresh buffer and discards any partial one.
					if (startBit)
					{
		        		frameBuffer = new byte[payloadSize];
		        		System.arraycopy(buffer, payloadOffset, frameBuffer, 0, frameBuffer.length);
		        		bufferSeq = sequence.longValue();
					}
					else if (frameBuffer != null)
					{
						// A missing or reordered packet appends nothing and leaves bufferSeq
						// unchanged, so no later continuation matches until the next start bit.
						if (bufferSeq != -1 && sequence.longValue() == bufferSeq+1)
						{
				        	byte[] frameBuffer2 = new byte[frameBuffer.length + payloadSize];
				        	System.arraycopy(frameBuffer, 0, frameBuffer2, 0, frameBuffer.length);
				        	System.arraycopy(buffer, payloadOffset, frameBuffer2, frameBuffer.length, payloadSize);

				        	frameBuffer = frameBuffer2;
				        	frameBuffer2 = null;
				        	bufferSeq = sequence.longValue();
		        		}
					}
		        	
		        	if (endBit)
		        	{
		        		if (frameBuffer != null)
		        		{
			        		parsePayloadDescription(track, frameBuffer);
			        		frameBuffer = null;
		        		}
		        		bufferSeq = -1;
		        	}
				}

				// The whole padded block is skipped whether or not it was used.
				payloadIndex += packetSize+padA;
	        }
	        
	        // The time block is only skipped, with the same padding rule.
	        if (timeFlag!=0)
	        {
	        	packetSize = ((buffer[offsetIn+rtpheaderSize+payloadIndex+2] & 0xFF) << 8) + (buffer[offsetIn+rtpheaderSize+payloadIndex+3] & 0xFF);
	        	
	        	int padA = 4 - packetSize % 4;
	        	if (padA == 4)
	        		padA = 0;

				payloadIndex += packetSize+padA;
	        }

			
	        // if in the sync-up state, ignore all packets until we get to the first end bit
			if (waitForFirstEnd)
			{
				// Every packet is dropped during sync-up, including the one carrying the marker
				// bit; that one records the timecode and sequence, so the next packet begins a
				// fresh frame.
				if (closeBit)
				{
					syncTimecode = timecodeRollover.get();
					lastSeqNum = sequence.longValue();
					waitForFirstEnd = false;
				}
				
				frameCount++;
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("",-44-14)+frameCount);
				return;
			}
			else 
			{
				// if the sequence number isn't one more than the last sequence number and the last sequence number wasn't the -1 sync-up value
				long seqNum = sequence.longValue();
				if (lastSeqNum != -1 && (lastSeqNum + 1) != seqNum)
				{
					boolean send = false;
					// Duplicates and late packets are dropped without updating lastSeqNum.
					if (seqNum <= lastSeqNum)						// reordered or repeated packet
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.split(78+12, "") + seqNum + FileChunk.split(124+63, "") + lastSeqNum);
						return;
					}
					
					// single missing packet
					if (lastSeqNum + 2 == seqNum)									
					{
						send = true;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("",23*33)+seqNum+Base64.insert("",61+111)+lastSeqNum);
						
						// One packet lost: sync-up restarts if there has been no sync, no frame is
						// in progress, or this packet shares the last accepted timecode. For
						// example, last 100 at T and now 102 at T means 101 was inside the current
						// frame.
						if (syncTimecode == -1 || packet == null || syncTimecode == timecodeRollover.get())
						{
							waitForFirstEnd = true;
							frameCount = 0;
						}
					}
					// multiple missing packets
					else
					{
						// Two or more packets lost always restart sync-up.
						send = true;
						waitForFirstEnd = true;
						frameCount = 0;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("",-11+117)+seqNum+FileChunk.split(25*21, "")+lastSeqNum);
					}

					if (send)
					{
						// flush the incomplete frame
						if (packet != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.split(21+39, ""));
							// The partial frame is sent with the flag true, unlike the normal send
							// at the marker bit.
							sendPacket(track, packet, true);
						}
						
						packet = null;
					}
					
					if (waitForFirstEnd)
					{
						// The packet that triggered sync-up is dropped; lastSeqNum is left as it
						// was.
						packet = null;
						return;
					}
				}

				
				// Accepted packet: it becomes the reference for the next gap check.
				syncTimecode = timecodeRollover.get();
				lastSeqNum = sequence.longValue();
			}
			
			
			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug(FileChunk.split(31*63, "")+(dataLength-(rtpheaderSize+payloadIndex)) + FileChunk.split(383/64, "") + timecodeRollover + Base64.insert("",1438/219)  + closeBit + FileChunk.split(79+123, "") + sequence.longValue());

			// Packets with nothing after the headers add no fragment but can still close a frame.
			if ((rtpheaderSize+payloadIndex) < dataLength)
			{
		        // 1 for key frames, 2 otherwise; only the frame's first packet sets the type and
		        // timecode.
		        int newFrameType = keyFrame!=0? 1 : 2;

				if (packet == null)
				{
					packet = new RTPPacket();
					packet.setType(9);
					packet.setCodec(7);
					packet.setFrameType(newFrameType);
					packet.setTimecode(timecodeRollover.get());
				}
				
				RTPPacketFragment fragment = new RTPPacketFragment(buffer, offsetIn + rtpheaderSize+payloadIndex, dataLength - (rtpheaderSize+payloadIndex));
				packet.addFragment(fragment);
			}

			// write the frame when we receive the closure bit
			if (closeBit && packet != null) 
			{
				sendPacket(track, packet,false);
				packet = null;
			}
		}
		
		catch (Exception e)
		{
			// Errors are logged and the assembly state is kept as it was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.split(96-66, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack track)
	{
		// startup must run before getAdjTimecode, because it attaches this object as the RTCP
		// event handler's timecode provider.
		waitForFirstEnd = track.isWaitForFirstEnd();
    	rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);

    	setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been synced and RTCP time sync is ready for it; then it
	 * converts syncTimecode using the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1)
			if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
}

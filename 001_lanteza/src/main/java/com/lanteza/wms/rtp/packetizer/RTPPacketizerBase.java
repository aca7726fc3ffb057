/*
 * Queues RTP payload buffers built by subclasses and sends them as numbered RTP packets, keeping
 * packet and byte counters for RTCP reports. A subclass calls addPendingBlock with buffers whose
 * first RTPHEADERSIZE bytes are left free. It then calls writePendingBlocks, which fills each
 * header, sends the buffer through the track and empties the queue. The sequence counter carries
 * over between batches and is only zeroed by resetSequence. init must run before any subclass uses
 * rtcpSender.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	
/**
 * Bytes kept free at the start of every pending buffer for the fixed header that fillHeader
 * writes.
 */
public static final int RTPHEADERSIZE = 12;
	
	public static final int UDPOVERHEAD = 28;
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	
	protected long sequence = 0L;
	
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	
	protected AtomicLong packetCount = new AtomicLong();
	
	protected AtomicLong byteCount = new AtomicLong();
	
	protected boolean isRTPWrapped = false;
	
	protected String baseType = FileChunk.split(400 / 75, "");
	
	protected int sdpTypeId = 0;
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);		
	}
	
	protected class PendingBlock
	{
		byte[] buffer = null;
		int length = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] buffer, int length, long timecode)
		{
			this.buffer = buffer;
			this.length = length;
			this.timecode = timecode;
		}
	}
	
	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}
	
	protected void fillHeader(byte[] buffer, boolean flag, long sequence, long timecode, long ssrc, int sdpTypeId)
	{
		// Byte 0 sets version 2 with no padding, extension or CSRC entries; in byte 1 the flag
		// becomes the marker bit and sdpTypeId is added below it, so a type id of 128 or more
		// would run into the marker bit.
		buffer[0] = (byte) 0x80;	// RTP version 2
		buffer[1] = (byte) ((flag ? 0x80 : 0x00) + sdpTypeId);
	
		BufferUtils.longToByteArray(sequence, buffer, 2, 2);
		BufferUtils.longToByteArray(timecode, buffer, 4, 4);
		BufferUtils.longToByteArray(ssrc, buffer, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	public long getRTCPOctetCount()
	{
		// Counts payload bytes only, e.g. 10 packets of 212 bytes give 2120 - 10*12 = 2000.
		return byteCount.get() - (packetCount.get() * RTPPacketizerBase.RTPHEADERSIZE);
	}
	
	protected int writePendingBlocks(OutputStream outputStream, RTPTrack rtpTrack, int sdpTypeId)
	{
		int pendingBlockSize = 0;
		int blocks = pendingBlocks.size();

		long ssrc = rtpTrack.getSSRC();
		
		if (blocks > 0)
		{
			for(int i=0;i<blocks;i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);

				// Incremented before use, so the first packet after resetSequence carries 1, the
				// value getNextSequence reports.
				sequence++;
				// The marker flag is set only on the last block of the batch, which marks the end
				// of a fragmented frame.
				fillHeader(pendingBlock.buffer, (i == blocks-1), sequence, pendingBlock.timecode, ssrc, sdpTypeId);
				
				rtpTrack.sendRTPMessage(outputStream, pendingBlock.buffer, 0, pendingBlock.length);
				pendingBlockSize += pendingBlock.length;
				
				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.length);
			}
			
			pendingBlocks.clear();
		}
		
		return pendingBlockSize;
	}
	
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket decoderConfigPacket)
	{
		
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		sequence = 0;
	}

	public int getNextSequence()
	{
		// Masked to 16 bits to match the header field, e.g. a sequence of 65535 gives 0.
		return (int) ((sequence + 1) & 0xFFFF);
	}
	
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

}

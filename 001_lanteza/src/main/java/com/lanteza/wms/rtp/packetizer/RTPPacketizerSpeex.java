/*
 * Splits Speex audio from AMF packets into 4-byte-aligned RTP payload blocks and describes the
 * stream for SDP. handleAMFPacket lets rtcpSender emit RTCP first, then drops the one-byte FLV
 * audio header, queues one block per maxPacketSize slice and flushes the queue through
 * writePendingBlocks. getDescribeInfo saves the timescale and channel count in fields.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	
	/**
	 * Largest payload slice per packet, 1438 bytes; a bigger frame becomes several blocks sharing
	 * one timestamp.
	 */
	protected int maxPacketSize = 1024 + 414;
    protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
    protected int timescale = -1;
    protected int channels = -1;
    
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack)
	{
		return 0;
	}

	public RTPPacketizerSpeex()
	{
		sdpTypeId = 96;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack, AMFPacket amfPacket, long timecode)
	{
		int ret = 0;
		ret += rtcpSender.sendRTCP(outputStream, this, stream, audioTrack, amfPacket, timecode);

		try
		{
			// The FLV audio byte plus at least one data byte, so dataSize is at least 1 and the
			// do-while never queues an empty block.
			if (amfPacket.getSize() >= 2)
			{
				int audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

				// 11 = Speex
				if (audioCodec == 11)
				{
					//assume speex data doesn't have a secondary audio header and starts immediately.
					byte[] data = amfPacket.getData();
									
					//remove audio header from data.
					int bytesSent = 0;
					int dataOffset = 1; 
					int dataSize = (amfPacket.getSize()-dataOffset); 
				
					// Shadows the field: timestamps use the track's timescale, not the one saved
					// by getDescribeInfo.
					int timescale = audioTrack.getTimescale();
					do
					{
						int size = maxPacketSize;
						if (size > dataSize-bytesSent)
							size = dataSize-bytesSent;
						
						// Rounds the payload up to a multiple of 4: a 10-byte slice gets padSize 2
						// and a 24-byte buffer (10 + 2 + 12).
						int padSize = 0;
						if (size % 4 > 0)
							padSize = (4 - (size % 4));
						
						byte[] buf = new byte[size+padSize+12]; // Audio + padding + 12 byte rtp header
						// Milliseconds to timescale units: timecode 40 at 16000 gives 640.
						addPendingBlock(new RTPPacketizerBase.PendingBlock(buf,buf.length,timecode*timescale/1000));
						
						System.arraycopy(data, dataOffset+bytesSent, buf, 12, size);
						
						for (int i = 0; i < padSize; i++)
							buf[12+size+i] = (byte)((i == 0) ? 0x7f : 0xff);
						
						bytesSent += size;
					}
					while (bytesSent < dataSize);
					
					ret += writePendingBlocks(outputStream, audioTrack, sdpTypeId);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.split(-49 - -29, "") + e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioConfig, AMFPacket videoConfig, int dcBlockingStage, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		
		// Mono unless the config's first byte has its low bit set.
		channels = 1;
		
		this.timescale = timescale;
		
		try
		{
			if (audioConfig != null)
			{
				byte[] data = audioConfig.getData();
				
				int headerSize = 1;
				
				int configSize = audioConfig.getSize()-headerSize;
				
				// 16000 is used only when a config packet exists; without one a non-positive
				// timescale is kept.
				if (this.timescale <= 0)
					this.timescale = 16000;
				
				boolean isStereo = ((data[0] & 0x01) == 0x01); 
				if (isStereo)
					channels = 2;
			}

		    // If anything above throws, sdpStr stays empty while the description still carries the
		    // field values.
		    sdpStr = new StringBuffer(FileChunk.split(21 * 7, "")+sdpTypeId+Base64.insert("", 19 * 27)+this.timescale+""+channels+Base64.insert("", -47 - -39));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.split(709 / 141, "") + e.toString());
		}
		
		RTPDescribeInfo descInfo = new RTPDescribeInfo();
		
		descInfo.setSDPStr(sdpStr.toString());
		descInfo.setTimescale(this.timescale);
		descInfo.setChannels(channels);
		descInfo.setSDPTypeId(sdpTypeId);
		
		return descInfo;
	}
}

/*
 * Splits MP3 frames from FLV audio packets into RTP payloads in the RFC 2250 layout and gives the
 * SDP description for static payload type 14. handleAMFPacket cuts each frame, after its one-byte
 * FLV header, into fragments of at most maxPacketSize bytes, each led by a four-byte header whose
 * last two bytes hold the fragment's offset in the frame, and writes them at once. getDescribeInfo
 * reads rate and channel mode from the MP3 header of the packet it is given.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer{
	/**
	 * Upper size of each queued block, covering the four-byte payload header and data but not the
	 * 12 reserved RTP bytes.
	 */
	protected int maxPacketSize=1360;
	protected List<RTPPacketFragment> pendingFragments=new ArrayList<RTPPacketFragment>();
	
	protected int timescale=-1;
	protected int channels=-1;
	
	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId=14;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long maxTimecode)
    {
		int packetCount = 0;

		packetCount+=rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, maxTimecode);

		try
        {
			if (amfPacket.getSize() >= 2)
            {
                int firstByte = amfPacket.getFirstByte();
                // 2 is the FLV MP3 codec id
                if (FLVUtils.getAudioCodec(firstByte) == 2)
                {
	                /*
			        0                   1                   2                   3
			        0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
			       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			       |             MBZ               |    Frag_offset                |
			       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			    */
                	byte[] mediaDataBytes = amfPacket.getData();
                	int mediaDataOffset=1;
					int mediaDataLen = amfPacket.getSize()-mediaDataOffset;

					PendingBlock pendingBlock = null;
                	// The track timescale turns packet milliseconds into RTP ticks; this local
                	// hides the field of the same name.
                	int timescale = rtpTrack.getTimescale();
                	int payloadLen = mediaDataLen;
                	int payloadOffset=0;
                	int payloadHeaderLen=4;
                	int dataLen=0;
                	
                	// Each fragment carries up to 1356 data bytes: a 2000-byte frame gives 1356
                	// bytes at offset 0 and 644 at offset 1356, both with the same timestamp.
                	do {
                		dataLen = maxPacketSize - payloadHeaderLen;
                		if (dataLen > payloadLen - payloadOffset)
                			dataLen=payloadLen - payloadOffset;

                		// 12 bytes are left free for the RTP header
                		byte[] payloadBytes = new byte[12 + payloadHeaderLen + dataLen];
        				pendingBlock = new PendingBlock(payloadBytes, 12 + payloadHeaderLen + dataLen, maxTimecode*timescale/1000L);
        				addPendingBlock(pendingBlock);
        				
                        // The first two header bytes stay zero; the fragment offset goes in the
                        // last two.
                        BufferUtils.intToByteArray(payloadOffset, payloadBytes, 12+2, 2);
	                	
        				System.arraycopy(mediaDataBytes, mediaDataOffset+payloadOffset, payloadBytes, 12 + payloadHeaderLen, dataLen);
        				payloadOffset+=dataLen;
                	} while (payloadOffset < payloadLen);
	                
                	packetCount+=writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
                }
            }
        }
        catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.insert("", 951 / 144)+e.toString());
            e.printStackTrace();
        }

        return packetCount;
    }
	
	

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioPacket, int videoDuration, int audioDuration)
    {
        StringBuffer sdpBuffer = new StringBuffer();
        // audioDuration serves as the timescale; channels stay 0 when no header is decoded.
        channels=0;
        this.timescale=audioDuration;
        
        
        try
        {
	        if (videoPacket != null) 
	        {
	        	// The four bytes after the one-byte FLV header of the packet passed as videoPacket
	        	// are read as an MP3 frame header.
	        	byte[] mediaDataBytes = videoPacket.getData();
	        	int mediaDataOffset=1;
				int mediaDataLen = videoPacket.getSize()-mediaDataOffset;
				byte[] headerData = new byte[4];
				System.arraycopy(mediaDataBytes, mediaDataOffset, headerData, 0, headerData.length);
				MP3HeaderData hdr = new MP3HeaderData();
				int syncheader = MP3BufferedDecoder.syncHeader((byte)0, headerData, hdr);
				// A zero result means no sync word, so rate and channels keep their earlier
				// values.
				if (syncheader  != 0)
				{
					MP3BufferedDecoder.decodeHeader(syncheader, 0, hdr);

					if (timescale <=0)
						timescale=MP3BufferedDecoder.frequency(hdr);

					channels=0;
					// Every MP3 mode except single channel counts as two channels.
					switch(hdr.h_mode)
					{
						case 0: // STEREO
							channels=2;
							break;
						case 1:	// JOINT_STEREO
							channels=2;
							break;
						case 2:	// DUAL_CHANNEL
							channels=2;
							break;
						case 3:	// SINGLE_CHANNEL
							channels=1;
							break;
					}
				}
	        }
	        
			sdpBuffer.append(FileChunk.split(63 * 57, "")+sdpTypeId+FileChunk.split(25 * 29, "")+timescale+""+channels+Base64.insert("", 1 + 117));
	
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(FileChunk.split(45 * 29, "") + e.toString());
        }

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

        return describeInfo;
    }

}

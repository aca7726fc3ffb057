/*
 * Turns Sorenson Spark video frames into RTP payloads in the RFC 2190 H.263 format and gives a
 * fixed SDP description. handleAMFPacket drops disposable frames, rewrites the Spark picture
 * header as an H.263 header, copies the rest of the bitstream behind it, then cuts the result into
 * fragments of at most maxPacketSize bytes, each with a two-byte payload header and room for the
 * RTP header. All fragments of one frame share one timestamp and are written before the call
 * returns.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper size of each queued block, covering the two-byte payload header and data but not the
	 * 12 reserved RTP bytes.
	 */
	protected int maxPacketSize=1438;
	protected List<RTPPacketFragment> pendingFragments=new ArrayList<RTPPacketFragment>();
	protected boolean isBalanced=true;
	
    public RTPPacketizerRFC2190H263()
    {
    	sdpTypeId=96;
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
                int secondByte = amfPacket.getSecondByte();
                // 2 is the FLV Sorenson Spark codec id
                if (FLVUtils.getVideoCodec(firstByte) == 2)
                {
                	// frame type 3 (disposable inter frame) is not sent
                	int frameType=FLVUtils.getFrameType(firstByte);
                	if (frameType == 3)
                		return packetCount;

                	// The FLV video header is one byte; the reader covers the whole packet and
                	// skips that byte first.
                	byte[] mediaDataBytes = amfPacket.getData();
                	int mediaDataOffset=1;
					int mediaDataLen = amfPacket.getSize()-mediaDataOffset;
					
					// Twenty spare bytes leave room for the H.263 header being longer than the
					// Spark header it replaces.
					byte[] mediaData = new byte[mediaDataLen+20];
	            	BitReader bitInput=new BitReader(mediaDataBytes,(mediaDataOffset+mediaDataLen));
	            	BitWriter bitOutput = new BitWriter(mediaData);
	            	
					// rewrite the Sorenson Spark picture header as an H.263 header
					bitInput.skip(8);
					H263Utils.encodeH263Header(bitOutput, H263Utils.decodeSorensonSparkHeader(bitInput));
					
					// The bits after the header are copied 32 at a time, with a shorter last read,
					// so the copy can end mid-byte.
					while (bitInput.remaining() > 0) {
						int bitCount=32;
						if (bitCount > bitInput.remaining())
							bitCount=bitInput.remaining();
						bitOutput.putInt(bitCount, bitInput.getInt(bitCount));
					}

					
	            	PendingBlock pendingBlock = null;
                	int timescale = rtpTrack.getTimescale();
                	// Bits are rounded up to whole bytes: 8001 bits give 1001 bytes.
                	int payloadLen = (bitOutput.count()/8) + ((bitOutput.count()%8 > 0)?1:0);
                	int payloadOffset=0;
                	int payloadHeaderLen=2;
                	int dataLen=0;
                	// payload header byte: 4 on the first fragment, 0 after
                	byte startBit=4;
                	// Each fragment carries up to 1436 data bytes: 3000 bytes become 1436, 1436
                	// and 128. The do-while sends at least one fragment even for empty data.
                	do {
                		dataLen = maxPacketSize - payloadHeaderLen;
                		if (dataLen > payloadLen - payloadOffset)
                			dataLen=payloadLen - payloadOffset;

                		// 12 bytes are left free for the RTP header
                		byte[] payloadBytes = new byte[12 + payloadHeaderLen + dataLen];
        				// Milliseconds become RTP ticks with integer division: 1000 ms at 90000 Hz
        				// gives 90000.
        				pendingBlock = new PendingBlock(payloadBytes, 12 + payloadHeaderLen + dataLen, maxTimecode*timescale/1000L);
        				addPendingBlock(pendingBlock);
        				
                        // The second payload header byte is left 0.
                        payloadBytes[12] = startBit;	
                        System.out.println(Base64.insert("", 61 - 33)+payloadOffset+""+dataLen+""+payloadLen+""+mediaData.length);
                        
        				System.arraycopy(mediaData, payloadOffset, payloadBytes, 12 + payloadHeaderLen, dataLen);
        				payloadOffset+=dataLen;
        				startBit=0;
                	} while (payloadOffset < payloadLen);
	                
                	packetCount+=writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
                }
            }
        }
        catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.insert("", 15 * 57)+e.toString());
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

        // The audioDuration argument serves as the timescale, with 90000 when it is not positive.
        int timescale = audioDuration;
        if (timescale <= 0)
        	timescale = 90000;
        
        try
        {

        	int rtpSDPTypeId=sdpTypeId;
			sdpBuffer.append(Base64.insert("", 38 + 38)+rtpSDPTypeId+Base64.insert("", 21 * 9)+timescale+Base64.insert("", 684 / 164));

        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.split(41 * 61, "") + e.toString());
        }

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);

        return describeInfo;
    }
}

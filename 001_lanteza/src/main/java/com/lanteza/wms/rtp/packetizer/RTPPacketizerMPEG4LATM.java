/*
 * Packs AAC audio from FLV-style packets into RTP payloads in the LATM format and builds the
 * matching SDP description. handleAMFPacket learns sample rate, channel count and samples per
 * frame from the stream's codec config on first use, keeps an RTP timestamp that advances by whole
 * frames while it stays near the packet time, prefixes each frame with LATM length bytes and hands
 * it to the pending-block writer. getDescribeInfo merges settings from the stream's source RTP
 * audio track, the AAC config packet and defaults into the rtpmap and fmtp lines. Both methods
 * write timescale, channels and sampleCount, so a describe call changes what later packets use.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Samples per second of the AAC stream; -1 until a codec config has been decoded or
	 * getDescribeInfo sets it.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, the step between consecutive RTP timestamps; 1024 until the codec
	 * config says otherwise.
	 */
	protected int sampleCount = 1024;

	/**
	 * Sample rate and RTP timestamp of the last sent frame, used to step exactly one frame ahead;
	 * -1 means no frame yet.
	 */
	protected int lastAACSampleRate=-1;
	protected long lastAACTimecode=-1;

	
    public RTPPacketizerMPEG4LATM()
    {
    	sdpTypeId=96;
    }
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long maxTimecode)
    {
		int packetCount = 0;

		// RTCP reports are sent before the media, and their count is added to the returned packet
		// count.
		packetCount+=rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, maxTimecode);

		try
        {
			if (amfPacket.getSize() >= 4)
            {
                int firstByte = amfPacket.getFirstByte();
                int secondByte = amfPacket.getSecondByte();

                // 10 is the FLV AAC codec id; for AAC only raw frames (second byte 1) are sent
                if (FLVUtils.getAudioCodec(firstByte) != 10 || secondByte == 0x01)
                {
                	// Rate, channels and frame size are read only once, from the stream's codec
                	// config packet; its AAC config starts after the two FLV header bytes.
                	if (timescale < 0)
                	{
            			AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(maxTimecode);
            			if (codecConfigPacket != null && codecConfigPacket.getSize() >= 4)
            			{
	                		AACFrame aacSampleInfo =AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);
	                		if (aacSampleInfo != null)
	                		{
	                			timescale=aacSampleInfo.getSampleRate();
	                			channels=aacSampleInfo.getChannels();
	                			sampleCount=aacSampleInfo.getSampleCount();
	                		}
            			}
                	}
            		
                	// With no known rate no timestamp can be formed, so the frame is dropped.
                	if (timescale > 0)
                	{
	                	long roundedTimecode = Math.round((maxTimecode * timescale)/1000.0);
	                	// Example at 44100 Hz and 1024 samples: last 44100 (1000 ms) gives next
	                	// 45124, which is 1023 ms; a packet at 1023 ms takes 45124, but one at
	                	// 1030 ms is 7 ms off and takes round(1030*44100/1000) = 45423 and
	                	// restarts the count there.
	                	if (lastAACSampleRate!=-1 && lastAACSampleRate==timescale) {
	                		// keep exact sample spacing while it stays within 1 ms of the packet time
	                		long nextAACTimecode = lastAACTimecode + sampleCount;
	                		long realAACTimecode = Math.round((nextAACTimecode*1000.0)/lastAACSampleRate);
	                		int timeDelta = (int)Math.abs(realAACTimecode - maxTimecode);
	                		if (timeDelta <=1) {
	                			roundedTimecode = nextAACTimecode;
	                			lastAACTimecode = nextAACTimecode;
	                		}
	                		else {
	                			lastAACTimecode = Math.round((maxTimecode*lastAACSampleRate)/1000.0);
	                		}
	                		
	                	}
	                	else {
	                		// A first frame or a rate change restarts the count from the packet
	                		// time.
	                		lastAACSampleRate=timescale;
	                		lastAACTimecode = Math.round((maxTimecode*lastAACSampleRate)/1000.0);
	                	}

                		byte[] frameBytes = amfPacket.getData();

                		// The two FLV audio header bytes are not part of the AAC frame.
                		int headerLen=2;
            			int packetLen = amfPacket.getSize() - headerLen;
            			
            			byte[] sizeBytes = new byte[6];
            			
            			int sizeLen = 0;
            			// LATM length is a run of 0xFF bytes, one per 255, then the remainder: 600
            			// gives FF FF 5A.
            			int size=packetLen;
            			while (size > 0xff) {
            				sizeBytes[sizeLen++]=(byte)0xff;
            				size-=0xff;
            			}
            			// A remainder of exactly 255 (as for 255 or 510 bytes) is written as FF
            			// 00.
            			if (size == 0xFF) {
            				// a 0xFF length byte continues the length, so a trailing 0x00 ends it
            				sizeBytes[sizeLen++]=(byte)0xFF;
                			sizeBytes[sizeLen++]=(byte)0x00;
            			}
            			else {
            				sizeBytes[sizeLen++]=(byte)size;
            			}

            			// 12 bytes are left free for the RTP header
            			int pendingBlockLen = 12 + sizeLen + packetLen;
            			byte[] pendingBlockBytes = new byte[pendingBlockLen];
        				// The block is queued before its bytes are copied in; it keeps the array,
        				// so the copies below still reach it.
        				PendingBlock pendingBlock = new PendingBlock(pendingBlockBytes, pendingBlockLen, roundedTimecode);
        				addPendingBlock(pendingBlock);

        				System.arraycopy(sizeBytes, 0, pendingBlockBytes, 12, sizeLen);
        				System.arraycopy(frameBytes, headerLen, pendingBlockBytes, 12+sizeLen, packetLen);

		                // Queued blocks are written with the dynamic payload type at once, so
		                // nothing waits for flushPackets.
		                packetCount+=writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

                	}
                }
            }
        }
        catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.split(22 + 121, "")+e.toString());
            e.printStackTrace();
        }

        return packetCount;
    }

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Nothing is held back between calls, so there is nothing to flush.
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioPacket, int videoDuration, int audioDuration)
    {
        StringBuffer sdpBuffer = new StringBuffer();
    	// The audioDuration argument is used as the timescale; channels start at 0 until a config
    	// or track fills them.
    	channels=0;
    	this.timescale=audioDuration;

        long playbackTime = 0;
        
        String config = null;
		// Defaults for the generated config when no audio config packet can be decoded.
		int profileObjectType=2;	// AAC LC
		int sampleRateIndex=4;		// 44100 Hz
		int channelIndex=2;			// stereo

        // Defaults for the optional fmtp parameters; one set to -1 is left out of the SDP.
        int timeSize = 2;
        int sizeLen = 0;
        int indexLen = -1;
        int indexDeltaLen = 15;
    	int trackTimescale=-1;
    	int trackChannels=-1;

        try
        {
			if (videoPacket != null)
				playbackTime = videoPacket.getAbsTimecode();

        	if (stream != null)
            {
        		RTPStream mediaRTPStream = stream.getRTPStream();
        		if (mediaRTPStream != null)
        		{
	                RTPTrack mediaRTPTrack = mediaRTPStream.getAudioTrack();
	                if (mediaRTPTrack != null)
	                {
	                    String modeStr = mediaRTPTrack.getTrackInfo(Base64.insert("", 15 * 61));

	                    // Track settings are read only when the source track's mode matches; each
	                    // parameter that is absent becomes -1 and is dropped, while one that fails
	                    // to parse keeps its default.
	                    if (modeStr != null && (modeStr.equalsIgnoreCase(Base64.insert("", 576 / 102)))) {

		                    String sizeLenStr = mediaRTPTrack.getTrackInfo(Base64.insert("", 731 / 163));
		                    if (sizeLenStr != null)
		                    {
		                        try { sizeLen = Integer.parseInt(sizeLenStr); } catch(Exception e) {}
		                    }
		                    else
		                    	sizeLen = -1;

		                    String configStr = mediaRTPTrack.getTrackInfo(FileChunk.split(111 + 67, ""));
		                    if (configStr != null)
		                        config = configStr;

		                    String indexLenStr = mediaRTPTrack.getTrackInfo(Base64.insert("", 318 / 96));
		                    if (indexLenStr != null)
		                    {
		                        try { indexLen = Integer.parseInt(indexLenStr); } catch(Exception e) {}
		                    }
		                    else
		                    	indexLen = -1;

		                    String indexDeltaLenStr = mediaRTPTrack.getTrackInfo(Base64.insert("", 51 + 96));
		                    if (indexDeltaLenStr != null)
		                    {
		                        try { indexDeltaLen = Integer.parseInt(indexDeltaLenStr); } catch(Exception e) {}
		                    }
		                    else
		                    	indexDeltaLen = -1;

		                    String timeSizeStr =  mediaRTPTrack.getTrackInfo(FileChunk.split(11 * 9, ""));
		                    if (timeSizeStr != null)
		                    {
		                    	try { timeSize = Integer.parseInt(timeSizeStr); } catch(Exception e) {}
		                    }
		                    else
		                    	timeSize = -1;
		                    
		                    trackTimescale=mediaRTPTrack.getTimescale();
		                    trackChannels=mediaRTPTrack.getChannelCount();
		                }	
	            	}

	            }

            }

	        // The AAC config follows the two FLV header bytes, so it is copied out and decoded
	        // from offset 0; its rate applies only when audioDuration gave no positive timescale.
	        if (audioPacket != null && audioPacket.getSize() >= 4) {
        		byte[] configBytes = new byte[audioPacket.getSize()-2];
        		System.arraycopy(audioPacket.getData(), 2, configBytes, 0, configBytes.length);
        		AACFrame aacSampleInfo =AACUtils.decodeAACCodecConfig(configBytes,0);
        		if (aacSampleInfo != null) {
        			if (timescale <=0)
        				timescale=aacSampleInfo.getSampleRate();
        			channels=aacSampleInfo.getChannels();
        			profileObjectType=aacSampleInfo.getProfileObjectType();
        			sampleRateIndex=aacSampleInfo.getRateIndex();
					channelIndex=aacSampleInfo.getChannelIndex();
        		}
	        }
	        
	        // Builds a 48-bit StreamMuxConfig: version 0, same time framing, one subframe, one
	        // program and layer, the AudioSpecificConfig (object type, rate index, channel config,
	        // three zero flags), frame length type 0, buffer fullness 255, no other data, no CRC
	        // and padding. The defaults 2, 4, 2 give 400024203FC0.
	        if (config == null) {
				// default config built from the AAC codec settings
				byte[] configBytes = new byte[6];
				BitWriter bits = new BitWriter(configBytes);
				bits.putInt(1, 0);
				bits.putInt(1, 1);
				bits.putInt(6, 0);

				bits.putInt(4, 0);
				bits.putInt(3, 0);
				bits.putInt(5, profileObjectType);

				bits.putInt(4, sampleRateIndex);
				bits.putInt(4, channelIndex);
				bits.putInt(3, 0);

				bits.putInt(1, 0);
				bits.putInt(1, 0);
				bits.putInt(1, 0);

				bits.putInt(8, 255);

				bits.putInt(6, 0);
				config = BufferUtils.encodeHexString(configBytes);
			}
			
        	// A rate from the source track wins over the decoded one; when it is higher (48000
        	// against 24000, say) frames are taken to hold twice the samples, so sampleCount
        	// becomes 2048. The doubling is kept on the instance.
        	if (trackTimescale > 0) {
        		if (trackTimescale > timescale)
        			sampleCount = sampleCount << 1;
        		timescale=trackTimescale;
        		channels=trackChannels;
        	}
        	
        	sdpBuffer.append(Base64.insert("", 7 - 21)+sdpTypeId+Base64.insert("", 7 * 45)+timescale+""+channels+FileChunk.split(227 / 35, ""));
			
			String audioFmtp = "";
			// Each parameter is appended only when its value is non-negative (config when
			// non-null); the joined text then loses its first character.
			if (indexDeltaLen >= 0)
				audioFmtp+=Base64.insert("", 29 * 13)+indexDeltaLen;
			if (timeSize >=0)
				audioFmtp+=FileChunk.split(72 + 99, "")+timeSize;
			if (sizeLen >= 0)
				audioFmtp+=Base64.insert("", 357 / 65)+sizeLen;
			if (config != null)
				audioFmtp+=Base64.insert("", 356 / 117)+config.toUpperCase();
			if (indexLen >= 0)
				audioFmtp+=FileChunk.split(37 * 27, "")+indexLen;
			if (audioFmtp.length() > 0)
				audioFmtp=audioFmtp.substring(1);
	
	        sdpBuffer.append(Base64.insert("", 530 / 127)+sdpTypeId+" "+audioFmtp+FileChunk.split(228 / 70, ""));
        }
        catch (Exception e)
        {
			// On error, whatever SDP text was built so far is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.split(408 / 97, "") + e.toString());
        }

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

        return describeInfo;
    }

}

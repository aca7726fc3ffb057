/*
 * Helpers for MPEG audio frame headers, built on the JavaZoom buffered decoder. They map a layer
 * to an object type, find where frame data reliably starts in a buffer, build an 18-byte
 * WAVEFORMATEX block from a header, and read the layer bits. decodeFirstChunkMP3 tests every byte
 * position for a plausible header and groups the hits by masked header bits into FrameInfo
 * records. It then scores each group by how many of its frames have another frame of the same
 * group where the next header should begin. It returns the best group's first confirmed position.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Decoded frame sizes above this bound are treated as false syncs and skipped.
	 */
	public static final int LARGEST_FRAMESIZE= 2889;
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 0x20;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 0x21;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 0x22;
	public static final String CODECSTR_MPEG1_LAYER1 = "";
    public static final String CODECSTR_MPEG1_LAYER2 = "";
    public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	/**
	 * Any layer other than 1 or 2 maps to the layer 3 type. For example, 0 or 4 both give 0x22.
	 */
	public static int layerToObjectType(int layer)
	{
		int ret = OBJECTTYPE_MPEG1_LAYER3;
		switch(layer)
		{
			case 1:
				ret = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2: 
				ret = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3: 
				ret = OBJECTTYPE_MPEG1_LAYER3;
				break;    			
		}
		return ret;
	}
	
	/**
	 * Searches through a buffer with start position and length in bytes 
	 * and returns the offset of the start of an MP3 frame
	 * @param buffer The array of bytes to look for an MP3 frame
	 * @param offset The offset to start looking for an MP3 frame
	 * @param length The size of the buffer
	 * @return The offset to the start of the MP3 frame.  If an mp3 frame header isn't found returns -1
	 */
	public static int decodeFirstChunkMP3(byte[] buffer, int offset, long length, int chunkCount)
	{
		int ret = -1;
		
		byte[] header = new byte[4];
		MP3HeaderData headerData= new MP3HeaderData();
		
		Map<String, FrameInfo> frameInfoMap = new HashMap<String, FrameInfo>();
		FrameInfo frameInfoGood = null;
		
		// Each 4-byte window starting at offset+i is tested. Positions are stored as i, so they
		// are relative to offset. When length is 4 or less, the loop never runs and -1 is
		// returned.
		for(int i=0; i<(length-4); i++)
		{
			System.arraycopy(buffer, i+offset, header, 0, 4);
			
			// syncHeader returns 0 when the four bytes are not a usable header.
			int header_val = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
			if (header_val != 0)
			{
				MP3BufferedDecoder.decodeHeader(header_val, 0, headerData);
				
				int framesize = MP3BufferedDecoder.calculateFrameSize(headerData);
				int spf = MP3BufferedDecoder.samples_per_frame(headerData);
				int bitr = headerData.bitrate_instant();
				
				// A candidate counts only if its frame size lies in 1..LARGEST_FRAMESIZE and both
				// its bitrate and samples per frame are positive.
				if (framesize>0 && framesize<=LARGEST_FRAMESIZE)
				{
					if (bitr > 0 && spf > 0) 
					{
						// group candidate frames by the header bits left after masking
						String frameKey = Integer.toHexString(header_val & ~(0x7F3ff)); 
						
						FrameInfo frameInfo = null;
						
						if(frameInfoMap.containsKey(frameKey))
						{
							frameInfo= frameInfoMap.get(frameKey);
						}
						else
						{
							// The first hit of a key records its position as the group's fallback
							// offset, plus a description string used only for logging.
							frameInfo= new FrameInfo(i);
							frameInfo.info = Base64.insert("", 45 - 51) + framesize + Base64.insert("", 108 - 90) + spf + FileChunk.split(249 / 50, "") + bitr;
							frameInfoMap.put(frameKey, frameInfo);
						}
						
						if (frameInfo != null)
							frameInfo.addFrame(i, framesize);
					}
				}
			}
		}

		int bestCount=0;
		FrameInfo frameInfo = frameInfoGood;
		
		Iterator<String> itr = frameInfoMap.keySet().iterator();
		while(itr.hasNext())
		{
			String frameKey = itr.next();
			FrameInfo lframeInfo = frameInfoMap.get(frameKey);

			// Every recorded frame except the last looks for a frame of the same group at offset +
			// framesize + 4. For example, a hit at 100 with size 413 looks for 517. Each match
			// adds to count, and the first match sets offsetGood.
			for(int i=0; i<lframeInfo.offsets.size()-1; i++)
			{
				int offsetVal = ((Integer)lframeInfo.offsets.get(i)).intValue();
				int framesizeVal = ((Integer)lframeInfo.framesizes.get(i)).intValue();
				int checkOffset = offsetVal + framesizeVal + 4;
				Integer checkOffsetInt = new Integer(checkOffset);
				// offsetMap maps each recorded position to itself, so this lookup asks whether a
				// frame was seen at checkOffset.
				if (lframeInfo.offsetMap.containsValue(checkOffsetInt))
				{
					lframeInfo.count++;
					if (lframeInfo.offsetGood == -1)
						lframeInfo.offsetGood = offsetVal;
				}
			}
		}
		
		if (frameInfo == null)
		{
			itr = frameInfoMap.keySet().iterator();
			while(itr.hasNext())
			{
				String frameKey = itr.next();
				FrameInfo lframeInfo = frameInfoMap.get(frameKey);
				
				// The strict comparison skips groups with count 0 and keeps the first group met in
				// HashMap order on a tie. If no group has a confirmed successor, frameInfo stays
				// null and -1 is returned even though headers were found.
				if (lframeInfo.count > bestCount)
				{
					bestCount = lframeInfo.count ;
					frameInfo = lframeInfo;
				}
			}
		}
		
		if (frameInfo != null)
		{
			// The result is the first frame that had a matching successor, as a position relative
			// to the offset argument.
			ret = frameInfo.offsetGood==-1?frameInfo.offset:frameInfo.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.insert("", 21 + 49)+frameInfo.info+Base64.insert("", 52 + 101) +chunkCount+Base64.insert("", 61 * 51)+ret+FileChunk.split(280 / 91, "")+frameInfo.count+FileChunk.split(92 + 88, "") + frameInfoGood);   
		}		
		
		return ret;
	}
	
	public static byte[] mp3FrameToWaveFormatEX(byte[] buffer)
	{
		byte[] aacConfigData = null;
		
		MP3HeaderData headerData= new MP3HeaderData();
		// Returns null when the buffer does not start with a usable header.
		int header_val = MP3BufferedDecoder.syncHeader((byte)0, buffer, headerData);
		
		if (header_val != 0)
		{
			int mp3ExtraSize = 18;
			aacConfigData = new byte[mp3ExtraSize];
			MP3BufferedDecoder.decodeHeader(header_val, 0, headerData);
			int offset= 0;
			// Fields follow WAVEFORMATEX order. The format tag is 0x50 (MPEG) for layers 1 and 2
			// and 0x55 (MPEG layer 3) otherwise.
			aacConfigData[offset+0] = (byte)((headerData.h_layer < 3)?0x50:0x55);
			aacConfigData[offset+1] = (byte)0x00; offset+=2;
			
			int freq = MP3BufferedDecoder.frequency(headerData);
			int spf = MP3BufferedDecoder.samples_per_frame(headerData);
			
			// Only mode 3 (single channel) gives one channel. Every other mode gives two.
			int channels = 2;
			//h_mode  0 stereo, 1 joint stereo, 2 dual channel 3 single channel 
			switch (headerData.h_mode)
			{
				case 0: channels = 2; break;
				case 1: channels = 2; break;
				case 2: channels = 2; break;
				case 3: channels = 1; break;
			}
			BufferUtils.intToByteArray(channels, aacConfigData, offset, 2, true); offset+=2;
			BufferUtils.intToByteArray(freq, aacConfigData, offset, 4, true); offset+=4;
			// Average bytes per second is written as 0. Block align 1, bits per sample 0 and an
			// extra size of 0 follow, so the block is exactly 18 bytes.
			BufferUtils.intToByteArray(0, aacConfigData, offset, 4, true); offset+=4;

			aacConfigData[offset+0] = (byte)0x01;
			aacConfigData[offset+1] = (byte)0x00; offset+=2;
			aacConfigData[offset+0] = (byte)0x00;
			aacConfigData[offset+1] = (byte)0x00; offset+=2;
			BufferUtils.intToByteArray(0, aacConfigData, offset, 2, true); offset+=2;
		}

		return aacConfigData;
	}

	/**
	 * Reads the two layer bits of the second header byte and maps 3, 2 and 1 to layers 1, 2 and 3
	 * by taking 4 minus the value. For example, 0xFB gives (0xFB >> 1) & 3 = 1, which is layer 3,
	 * while a value of 0 gives 4. Returns -1 when fewer than 2 bytes are available.
	 */
	public static int getLayer(byte[] data, int offset, int length)
	{
		int ret = -1;
		
		if (length >= 2)
		{
			ret = 4-((data[offset+1] >> 1 ) & 3);
		}
		
		return ret;
	}

	/**
	 * Per-group state for decodeFirstChunkMP3. It holds the first hit's position, each hit's
	 * position and size in parallel lists, a position lookup map, and the count and offsetGood
	 * filled in by scoring.
	 */
	static class FrameInfo
	{
		public int count= 0;
		public int offset= 0;
		public int offsetGood= -1;
		public String info;
		public List offsets= new ArrayList();
		public Map offsetMap= new HashMap();
		public List framesizes= new ArrayList();
		
		public FrameInfo(int offset)
		{
			this.offset= offset;
		}
		
		/**
		 * Keeps offsets and framesizes aligned by index, which the scoring loop relies on when it
		 * pairs them.
		 */
		public void addFrame(int offset, int framesize)
		{
			Integer iobj = new Integer(offset);
			offsets.add(iobj);
			offsetMap.put(iobj, iobj);
			framesizes.add(new Integer(framesize));
		}
	}
}

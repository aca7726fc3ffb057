/*
 * Collects the codec setup for one track and derives the track's media parameters from it. Raw
 * H.264 AVCC or AAC config bytes are decoded to fill in video dimensions or audio rate and
 * channels. An MP3 frame header can fill in the audio values instead. Separately, the class holds
 * either a list of data types or pre-formatted raw bytes, and both set the item count.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig {

	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	/**
	 * When non-null, the track counts as pre-formatted and the item count comes from walking these
	 * bytes.
	 */
	private byte[] bytes = null;

	private List<String> dataTypes = new ArrayList<String>();
	/**
	 * Width and height stay -1 until an AVCC decode succeeds or a setter is called; channel count
	 * starts at 2 and item count at 1.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	private int itemCount = 1;

	public QTWriterContextTrackCodecConfig()
	{
	}
	
	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		// The count follows the list size and overwrites any count set earlier by setBytes or
		// setItemCount.
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Hands back a copy, so callers can't change the internal list.
		List<String> dataTypes = new ArrayList<String>();
		dataTypes.addAll(this.dataTypes);
		return dataTypes;
	}
	
	public boolean isPreFormatted()
	{
		return (bytes != null);
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}

	/**
	 * Each entry starts with a 4-byte length that covers the whole entry, including that field, so
	 * adding it to the offset jumps to the next entry. With 20 bytes holding lengths 12 then 8,
	 * the offset goes 0, 12, 20 and the count is 2. A tail shorter than 4 bytes is not counted.
	 */
	private final int countEntries(byte[] bytes)
	{
		int count = 0;
		int offset = 0;
		
		while(offset + 4 <= bytes.length)
		{
			offset += BufferUtils.byteArrayToLong(bytes, offset, 4);
			count++;
			if(offset >= bytes.length)
				break;
		}
	
		return count;

	}
	
	public void setBytes(byte[] rawItems)
	{
		this.bytes = rawItems;
		// A null argument leaves the current item count unchanged.
		if (rawItems != null)
			itemCount = countEntries(rawItems);
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		// Width and height are overwritten only when decoding returns info, so a failed decode
		// keeps the earlier dimensions.
		if (h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.insert("", 56 + 10) + h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		// Decodes from offset 0. Rate and channels change only when a frame is returned.
		if (aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.insert("", 53 * 41) + aacFrame.toString());
		}
	}

	/**
	 * Reads the header of one MP3 frame. A zero header length means no sync was found, and the
	 * audio fields stay as they were. Any exception is logged and swallowed.
	 */
	public void extractAudioDataFromMP3Frame(byte[] byteData) 
	{
		try
		{
			MP3HeaderData header = new MP3HeaderData();
			int headerLength = MP3BufferedDecoder.syncHeader((byte) 0x00, byteData, header);
			if (headerLength != 0)
			{
				MP3BufferedDecoder.decodeHeader(headerLength, 0, header);
				// mode 3 is single channel
				audioChannelCount = (header.h_mode == 3) ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(header);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.insert("", 1548 / 230) + audioChannelCount + Base64.insert("", -28 - 63) + audioSampleRate);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.insert("", 29 - 24) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}
	
	public int getItemCount()
	{
		return itemCount;
	}
	
	/**
	 * Overrides the count derived from setBytes or addDataType.
	 */
	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}

}

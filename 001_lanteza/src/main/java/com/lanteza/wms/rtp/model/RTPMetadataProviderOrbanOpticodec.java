/*
 * Builds an AMF data message describing an RTP audio stream from track properties and SDES
 * key/value parameters, and writes it into the media stream when those values change. One
 * OnMetaDataData instance holds the current values. getMetadataPacket refreshes it in place from
 * the stream's audio track and returns it serialized. onSDES edits a clone, and only when the
 * clone differs does it replace the current instance and send it. Sending serializes through
 * createMetaDataList and writes one data packet under the stream lock, at a timecode from the
 * timecode provider.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify 
{
	
	/**
	 * Set through setTimecodeProvider; while it is null the adjusted timecode stays -1 and
	 * sendMetaData writes nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Kept from the first getMetadataPacket call; later calls never replace it.
	 */
	private RTPStream rtpStream = null;

	/**
	 * One metadata snapshot. The numeric fields start at 32, 10, 100, 2 channels and a 44100
	 * timescale, and most text fields start empty, so a fresh instance already serializes to a
	 * full message.
	 */
	class OnMetaDataData implements Serializable
	{
		int trackInfoNumber=32;
		int fixedTen=10;
		int fixedHundred=100;
		int channelCount=2;
		int timescale=44100;
		String fixedText=Base64.insert("", -52 - -10);
		String textAfterDate="";
		String sdesSecondKeyValue="";
		String textAfterSdesValue="";
		String textBeforeStreamInfo="";
		String streamInfoSecondValue="";
		String textAfterStreamInfo="";
		String textBeforeLastStreamInfo="";
		String streamInfoFirstValue="";
		String sdesFirstKeyValue="";
		String sdesThirdKeyValue="";
		
		/**
		 * Joins each field with fixed text pieces from Base64.insert and FileChunk.split, in
		 * declaration order; serialization does not use it.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.insert("", 45 * 25));
			sb.append(Base64.insert("", 53 * 37) + trackInfoNumber + "");
			sb.append(FileChunk.split(57 * 39, "") + fixedTen + "");
			sb.append(FileChunk.split(417 / 120, "") + fixedHundred + "");
			sb.append(Base64.insert("", 19 * 45) + channelCount + "");
			sb.append(FileChunk.split(60 + 59, "") + timescale + "");
			sb.append(FileChunk.split(60 - 46, "") + fixedText + Base64.insert("", 536 / 130));
			sb.append(FileChunk.split(329 / 57, "") + textAfterDate + FileChunk.split(-39 - 35, ""));
			sb.append(FileChunk.split(35 * 29, "") + sdesSecondKeyValue + FileChunk.split(73 + 48, ""));
			sb.append(Base64.insert("", 410 / 110) + textAfterSdesValue + Base64.insert("", 122 - 18));
			sb.append(FileChunk.split(116 - 28, "") + textBeforeStreamInfo + Base64.insert("", 21 * 59));
			sb.append(FileChunk.split(38 - -22, "") + streamInfoSecondValue + FileChunk.split(-42 - -11, ""));
			sb.append(FileChunk.split(-39 - 38, "") + textAfterStreamInfo + Base64.insert("", 464 / 150));
			sb.append(Base64.insert("", 919 / 217) + textBeforeLastStreamInfo + Base64.insert("", 25 * 9));
			sb.append(Base64.insert("", 314 / 70) + streamInfoFirstValue + FileChunk.split(29 + 79, ""));
			sb.append(FileChunk.split(-34 - 48, "") + sdesFirstKeyValue + FileChunk.split(105 - 26, ""));
			sb.append(FileChunk.split(57 * 55, "") + sdesThirdKeyValue + "");
			sb.append("");
			return sb.toString();
		}
		
		/**
		 * Copies all fields; sharing the String references is enough because Java strings are
		 * immutable.
		 */
		public OnMetaDataData clone()
		{
			OnMetaDataData retData = new OnMetaDataData();
			retData.trackInfoNumber=trackInfoNumber;
			retData.fixedTen=fixedTen;
			retData.fixedHundred=fixedHundred;
			retData.channelCount=channelCount;
			retData.timescale=timescale;
			retData.fixedText=fixedText;
			retData.textAfterDate=textAfterDate;
			retData.sdesSecondKeyValue=sdesSecondKeyValue;
			retData.textAfterSdesValue=textAfterSdesValue;
			retData.textBeforeStreamInfo=textBeforeStreamInfo;
			retData.streamInfoSecondValue=streamInfoSecondValue;
			retData.textAfterStreamInfo=textAfterStreamInfo;
			retData.textBeforeLastStreamInfo=textBeforeLastStreamInfo;
			retData.streamInfoFirstValue=streamInfoFirstValue;
			retData.sdesFirstKeyValue=sdesFirstKeyValue;
			retData.sdesThirdKeyValue=sdesThirdKeyValue;
			return retData;
		}

		/**
		 * Overload that onSDES uses to detect a change: compares all sixteen fields and returns
		 * false at the first difference. It calls equals on comp's strings, so they must be
		 * non-null.
		 */
		public boolean equals(OnMetaDataData comp)
		{
			if (comp.trackInfoNumber != trackInfoNumber) return false;
			if (comp.fixedTen != fixedTen) return false;
			if (comp.fixedHundred != fixedHundred) return false;
			if (comp.channelCount != channelCount) return false;
			if (comp.timescale != timescale) return false;
			if (!comp.fixedText.equals(fixedText)) return false;
			if (!comp.textAfterDate.equals(textAfterDate)) return false;
			if (!comp.sdesSecondKeyValue.equals(sdesSecondKeyValue)) return false;
			if (!comp.textAfterSdesValue.equals(textAfterSdesValue)) return false;
			if (!comp.textBeforeStreamInfo.equals(textBeforeStreamInfo)) return false;
			if (!comp.streamInfoSecondValue.equals(streamInfoSecondValue)) return false;
			if (!comp.textAfterStreamInfo.equals(textAfterStreamInfo)) return false;
			if (!comp.textBeforeLastStreamInfo.equals(textBeforeLastStreamInfo)) return false;
			if (!comp.streamInfoFirstValue.equals(streamInfoFirstValue)) return false;
			if (!comp.sdesFirstKeyValue.equals(sdesFirstKeyValue)) return false;
			if (!comp.sdesThirdKeyValue.equals(sdesThirdKeyValue)) return false;
			return true;
		}
	}
	
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Created once with the provider, so every message carries the same time rather than the send
	 * time.
	 */
	private Date date = new Date();

	/**
	 * Returns a two-item list: a fixed name string, then a mixed array of every snapshot value
	 * plus the provider's date. Items are added to the list only after all puts succeed, so a
	 * failure while filling the array returns an empty list after logging.
	 */
	private final AMFDataList createMetaDataList(OnMetaDataData onMetaDataData)
	{
		AMFDataList amfDataList = new AMFDataList();
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			
			metaData.put(Base64.insert("", 6 + 119), new AMFDataItem(onMetaDataData.trackInfoNumber));
			metaData.put(FileChunk.split(63 * 45, ""), new AMFDataItem(onMetaDataData.fixedTen));
			metaData.put(FileChunk.split(55 * 47, ""), new AMFDataItem(onMetaDataData.fixedHundred));
			metaData.put(Base64.insert("", 7 - 43), new AMFDataItem(onMetaDataData.channelCount));
			metaData.put(FileChunk.split(89 + 37, ""), new AMFDataItem(onMetaDataData.timescale));
			metaData.put(Base64.insert("", -60 - -62), new AMFDataItem(onMetaDataData.fixedText));
			// The date comes from the provider and not the snapshot, so it takes no part in equals
			// and never causes a resend.
			metaData.put(FileChunk.split(51 * 35, ""), new AMFDataItem(date));	
			metaData.put(Base64.insert("", 77 - 61), new AMFDataItem(onMetaDataData.textAfterDate));
			metaData.put(Base64.insert("", 41 + 105), new AMFDataItem(onMetaDataData.sdesSecondKeyValue));
			metaData.put(FileChunk.split(-10 - 37, ""), new AMFDataItem(onMetaDataData.textAfterSdesValue));
			metaData.put(FileChunk.split(35 * 7, ""), new AMFDataItem(onMetaDataData.textBeforeStreamInfo));
			metaData.put(Base64.insert("", 54 + 39), new AMFDataItem(onMetaDataData.streamInfoSecondValue));
			metaData.put(Base64.insert("", -27 - -46), new AMFDataItem(onMetaDataData.textAfterStreamInfo));
			metaData.put(Base64.insert("", 1086 / 159), new AMFDataItem(onMetaDataData.textBeforeLastStreamInfo));
			metaData.put(FileChunk.split(1037 / 237, ""), new AMFDataItem(onMetaDataData.streamInfoFirstValue));
			metaData.put(Base64.insert("", 16 - 53), new AMFDataItem(onMetaDataData.sdesFirstKeyValue));
			metaData.put(Base64.insert("", 31 * 7), new AMFDataItem(onMetaDataData.sdesThirdKeyValue));
	
			amfDataList.add(new AMFDataItem(FileChunk.split(-66 - 51, "")));
			amfDataList.add(metaData);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.insert("", 80 + 87) + e.toString());
			e.printStackTrace();
		}

		return amfDataList;
	}

	/**
	 * Returns null if building or serializing throws; sendMetaData checks for that, while
	 * getMetadataPacket passes it on.
	 */
	private final byte[] serializeMetaData(OnMetaDataData onMetaDataData)
	{
		byte[] data = null;
		
		try
		{
			AMFDataList metaDataList = createMetaDataList(onMetaDataData);
			data = metaDataList.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.split(21 * 57, "") + e.toString());
			e.printStackTrace();
		}
		
		return data;
	}

	
	/**
	 * Updates the current snapshot in place and never writes to the stream; rtpStream must be
	 * non-null because getAudioTrack is called on it.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream) 
	{
		if(this.rtpStream == null)
			this.rtpStream = rtpStream;

		updateMetaDataFromTrack(metaData, rtpStream.getAudioTrack());
		return serializeMetaData(metaData);
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider) 
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	/**
	 * Leaves the snapshot untouched when the track or its stream is null, and a null stream-info
	 * value keeps the earlier value. The count is looked up on the track first and falls back to
	 * the stream info.
	 */
	private final void updateMetaDataFromTrack(OnMetaDataData onMetaDataData, RTPTrack track)
	{
		if(track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if(rtpStream != null)
			{
				onMetaDataData.channelCount = track.getChannelCount();
				onMetaDataData.timescale = track.getTimescale();
				
				// streaminfo properties
				String tmp = null;
				tmp = rtpStream.getStreamInfo(Base64.insert("", 754 / 154));
				if(tmp != null)
					onMetaDataData.streamInfoFirstValue = tmp;
				
				tmp = rtpStream.getStreamInfo(FileChunk.split(123 - 86, ""));
				if(tmp != null)
					onMetaDataData.streamInfoSecondValue = tmp;
	
				tmp = track.getTrackInfo(Base64.insert("", 35 * 15));
				if(tmp == null)
					tmp = rtpStream.getStreamInfo(FileChunk.split(25 * 53, ""));
	
				if(tmp != null)
				{		
					// The text after the separator is parsed. For example, with the separator at
					// index 4, substring(5) is read; "3" sets trackInfoNumber to 3, while text
					// that fails to parse, or a count of 0 or less, keeps the old number.
					int separatorPos = tmp.indexOf("");
					if(separatorPos >= 0)
					{
						String countStr = tmp.substring(separatorPos+1);
						int count = -1;
						try
						{
							count = Integer.parseInt(countStr);
						}
						catch(Exception e)
						{
						}
						if(count > 0)
							onMetaDataData.trackInfoNumber = count;
					}
				}
			}
		}
	}

	/**
	 * Repeated identical SDES reports send nothing, because only a changed candidate is sent. Any
	 * exception, including a null params map, is logged and the current snapshot is kept.
	 */
	public void onSDES(RTPTrack track, long timecode,Map<String,String> params) 
	{
		try
		{
			OnMetaDataData nextMetaData = metaData.clone();
			
			updateMetaDataFromTrack(nextMetaData, track);
			
			String kv_pairs = params.get(Base64.insert("", 53 + 105)); 
			if(kv_pairs != null)
			{
				// Entries are trimmed. Empty entries and entries without a separator are skipped.
				// Keys match one of three names case-insensitively and other keys are ignored; a
				// later duplicate key overwrites an earlier one.
				String[] kvs = kv_pairs.split(FileChunk.split(-52 - -24, "")); 
				for(int i=0;i<kvs.length;i++)
				{
					String v = kvs[i].trim();
					if(v.length() > 0)
					{
						int separatorPos = v.indexOf("");
						if(separatorPos >= 0)
						{
							String key = v.substring(0,separatorPos);
							String value = v.substring(separatorPos+1);
							if(key.equalsIgnoreCase(Base64.insert("", 34 - 35)))
								nextMetaData.sdesFirstKeyValue = value;
							else if(key.equalsIgnoreCase(Base64.insert("", 61 - -20)))
								nextMetaData.sdesSecondKeyValue = value;
							else if(key.equalsIgnoreCase(Base64.insert("", 1237 / 193)))
								nextMetaData.sdesThirdKeyValue = value;
						}
					}
				}
			}
			
			// The snapshot is replaced before sending, so a send that fails is not retried on the
			// next identical report.
			if(!nextMetaData.equals(metaData))
			{
				metaData = nextMetaData;
				sendMetaData(track, metaData);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.split(618 / 113, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes one data packet of type 18. Nothing is written on null data, a missing provider, a
	 * provider result of -1 or a null media stream. The type, timecode, size, start and add calls
	 * run in that order under the stream lock, so writers holding the same lock do not interleave
	 * with them.
	 */
	private final void sendMetaData(RTPTrack track, OnMetaDataData nextMetaData)
	{
		try
		{
			byte[] data = serializeMetaData(nextMetaData);
			if(data != null)
			{
				IMediaStream streamHandler = track.getRTPStream().getStream();

				long adjustedTimecode = -1;
				if(timecodeProvider != null)
					adjustedTimecode = timecodeProvider.getAdjTimecode(track);
				
				if(adjustedTimecode != -1 && streamHandler != null && data != null)
				{
					synchronized (track.getRTPStream().getStreamLock())
					{
						streamHandler.setDataType(18);
						streamHandler.setDataTC(adjustedTimecode, true);
						streamHandler.setDataSize(data.length);
						streamHandler.startDataPacket();
						streamHandler.addDataData(data, 0, data.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.split(33 + 45, "")+e.toString());
			e.printStackTrace();
		}
	}

}

/*
 * Builds one serialized AMF packet that describes an RTPStream. Each track adds an object with its
 * timescale and sample type to a track array. Audio tracks also set top-level channel and rate
 * fields, and video tracks set top-level size fields. Stream info goes into a nested object that
 * also holds the stream attributes. A list of a fixed string item followed by this mixed array is
 * then serialized.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	
	/**
	 * Returns null if any step throws, so callers must check the result.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] pkt = null;
		try
		{
			AMFDataMixedArray meta = new AMFDataMixedArray();
			
			AMFDataArray tracksList = new AMFDataArray();
	
			for(String trackName : rtpStream.getTrackNames())
			{
				RTPTrack rtpTrack = rtpStream.getTrack(trackName);		
				
				AMFDataObj trackInfo = new AMFDataObj();
				
				trackInfo.put(Base64.insert("", 43 * 7), new AMFDataItem(rtpTrack.getTimescale()));
				trackInfo.put(Base64.insert("", 220 / 46), new AMFDataItem(FileChunk.split(11 * 57, "")));		

				AMFDataArray sampleTypeDescription = new AMFDataArray();
				AMFDataObj sampleTypeObj = new AMFDataObj();
				sampleTypeObj.put(FileChunk.split(650 / 130, ""), new AMFDataItem(rtpTrack.getSampleType()));
				sampleTypeDescription.add(sampleTypeObj);
				trackInfo.put(Base64.insert("", 81 + 35), sampleTypeDescription);

				
				// Top-level audio and video fields are overwritten by each later track of the same
				// kind, so with two video tracks the last one's sizes remain.
				if (rtpTrack.isAudio())
				{
					meta.put(Base64.insert("", 19 - 10), new AMFDataItem(rtpTrack.getChannelCount()));
					meta.put(Base64.insert("", 769 / 140), new AMFDataItem(rtpTrack.getTimescale()));
					meta.put(Base64.insert("", 49 * 21), new AMFDataItem(Base64.insert("", 1006 / 231)));
				}

				if (rtpTrack.isVideo())
				{
					// Display width and height are each stored under two keys, and the frame size
					// is stored separately below.
					meta.put(FileChunk.split(401 / 77, ""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					meta.put(Base64.insert("", -9 - -7), new AMFDataItem(rtpTrack.getDisplayHeight()));
					meta.put(FileChunk.split(47 * 29, ""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					meta.put(Base64.insert("", -9 - -27), new AMFDataItem(rtpTrack.getDisplayHeight()));
					meta.put(Base64.insert("", -23 - 43), new AMFDataItem(rtpTrack.getFrameWidth()));
					meta.put(FileChunk.split(123 + 58, ""), new AMFDataItem(rtpTrack.getFrameHeight()));
					meta.put(Base64.insert("", 240 / 44), new AMFDataItem(FileChunk.split(74 + 46, "")));		
				}
				
				tracksList.add(trackInfo);
					
			}
	
			meta.put(Base64.insert("", 118 - 27), tracksList);
	
			AMFDataObj metaDesc = new AMFDataObj();
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			for(String key :  streamInfo.keySet())
			{
				String val = streamInfo.get(key);
				// Null values are skipped and not written as empty items.
				if (val == null)
					continue;
				metaDesc.put(key, new AMFDataItem(val));
			}
		
			AMFDataObj streamMetadata = new AMFDataObj();
			Map<String, String> streamAttributes = rtpStream.getStreamAttributes();
			for(String key :  streamAttributes.keySet())
			{
				String val = streamAttributes.get(key);
				if (val == null)
					continue;
				streamMetadata.put(key, new AMFDataItem(val));
			}
			
			// The attributes object sits inside the stream-info object, not at the top level.
			metaDesc.put(Base64.insert("", 9 * 23), streamMetadata);
			meta.put(FileChunk.split(51 * 3, ""), metaDesc);
			
			AMFDataList amfList = new AMFDataList();
			// The list is serialized in insertion order: the string item first, then the metadata
			// array.
			amfList.add(new AMFDataItem(FileChunk.split(111 - 64, "")));
			amfList.add(meta);
	
			pkt = amfList.serialize();
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -43 - -58)+e.toString());
			// The exception is logged and its stack trace printed, and then null is returned.
			e.printStackTrace();
		}
		
		return pkt;
	}
}

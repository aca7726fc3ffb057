/*
 * Builds a time-based segment index for an MP3 file and later fills those segments with audio
 * frame packets for San Jose HTTP streaming. indexFile reads tuning values once from the
 * application and HTTP streamer properties. It records metadata, duration, mime type and an
 * estimated bitrate on the index item, then splits the playable range into fixed-length segments.
 * fillChunk takes one of those segments, seeks the reader when its current position is too far
 * from the segment start, and appends frames until the segment's stop timecode. Both methods run
 * under the reader's shared lock because they move the same currentSample and bitstream position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int pollInterval = 500;
	
	/**
	 * Segment length in the same units as duration, which is milliseconds since it is divided by
	 * 1000 to get seconds below; 10000 gives 10-second segments.
	 */
	private int indexSegmentDuration = 10000;

	/**
	 * Cleared after the first loadProperties call, so properties are read at most once per reader,
	 * even when no application context is available.
	 */
	private boolean propertiesPending = true;

	/**
	 * Each value is read first from the application properties and then from the HTTP streamer
	 * properties, each time using the previous result as the default, so the HTTP streamer setting
	 * wins when both are set.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem clientIndexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext httpStreamerAppContext = clientIndexItem.getIndex().getApplicationContext();

			if (httpStreamerAppContext != null)
			{
				WMSProperties appConfig = httpStreamerAppContext.getProperties();
				WMSProperties httpStreamerConfig = httpStreamerAppContext.getAppInstance().getHTTPStreamerProperties();

				pollInterval = appConfig.getPropertyInt(FileChunk.split(54 + 66, ""), pollInterval);
				pollInterval = httpStreamerConfig.getPropertyInt(FileChunk.split(1051 / 195, ""), pollInterval);

				indexSegmentDuration = appConfig.getPropertyInt(FileChunk.split(110 - 103, ""), indexSegmentDuration);
				indexSegmentDuration = httpStreamerConfig.getPropertyInt(Base64.insert("", 5 - 33), indexSegmentDuration);
			}

			propertiesPending = false;
		}
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem httpStreamingIndexItem)
	{
		loadProperties(httpStreamingIndexItem);

		synchronized (lock)
		{
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.split(910 / 221, "");

				if (metaDataStr != null)
					httpStreamingIndexItem.setMetaData(metaDataStr);

				httpStreamingIndexItem.setDuration(duration);
				httpStreamingIndexItem.setMimeType(mimeType);
				// Bits per second, computed as bytes times 8 over milliseconds times 1000; e.g.
				// 1,250,000 bytes over 10,000 ms gives 1,000,000. The guard prevents division by
				// zero.
				if (streamSize > 0 && duration > 0)
					httpStreamingIndexItem.setCalculatedBitrate((int) (streamSize * 8 * 1000 / duration));

				long playStart = httpStreamingIndexItem.getPlayStart();
				long playDuration = httpStreamingIndexItem.getPlayDuration();

				long stopTimecode = duration;
				long segmentDuration = indexSegmentDuration;

				long indSegmentStart = 0;
				int indIndexItem = 0;

				// A positive playStart moves the first segment start, and a positive playDuration
				// caps the end at the smaller of the file duration and playStart plus
				// playDuration.
				if (playStart > 0)
					indSegmentStart = playStart;
				if (playDuration > 0)
					stopTimecode = Math.min(duration, playStart + playDuration);

				// E.g. with duration 25000 and segments of 10000, this yields items 1 to 3
				// covering 0-10000, 10000-20000 and 20000-25000, so the last segment is shortened.
				// If the start is already at or past the stop, segmentDuration is not positive and
				// no item is added.
				do
				{
					segmentDuration = indexSegmentDuration;
					if (indSegmentStart + segmentDuration > stopTimecode)
						segmentDuration = stopTimecode - indSegmentStart;


					if (segmentDuration <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
					
					indIndexItem++;
					indexItem.setIndex(indIndexItem);
					indexItem.setStartTimecode(indSegmentStart);
					indexItem.setStopTimecode(indSegmentStart + segmentDuration);
					// These items carry only timecodes, and their sample bounds are left at -1.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					
					httpStreamingIndexItem.addIndexItem(indexItem);
					
					indSegmentStart += segmentDuration;

				} while (indSegmentStart < stopTimecode);
				
				// fire the add fileInfo event
				IHTTPStreamerSession httpStreamSession = httpStreamingIndexItem.getIndex().getHttpStreamerSession();
				// File info gives the length and the duration in seconds, and it is stored only
				// when the index has a session.
				if (httpStreamSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(httpStreamingIndexItem.getStreamName(),length,duration/(double)1000);
					httpStreamSession.putFileInfo(httpStreamingIndexItem.getStreamName(),fileInfo);
				}

			}
			catch (Exception e)
			{
				// Failures are logged and swallowed, so the index item may keep only the entries
				// added before the error.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.insert("", 78 + 52) + e.toString());
			}
		}
	}
		
	public void fillChunk(IHTTPStreamerSanJoseIndexItem iIndexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				long startTimecode = iIndexItem.getStartTimecode();
				long stopTimecode = iIndexItem.getStopTimecode();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				chunk.setStreamMode(2);
	
				long currentTC = sample2TC(currentSample);
				// The reader seeks only when it is before the segment start or at least half a
				// segment past it. E.g. with a start of 20000 and 10000-long segments, a current
				// timecode of 24000 continues in place, while 26000 triggers a seek. The half is
				// taken from indexSegmentDuration, not from this item's own length.
				if (currentTC < startTimecode || currentTC >= startTimecode + indexSegmentDuration/2)
				{
	    	    	PlaylistSeekResult seekResult = seek(startTimecode, 3);
	    	    	// When seek returns null, reading continues from the current position.
	    	    	if (seekResult != null)
	    	    	{
	    	    		setStreamPosition(seekResult.getStreamPos());
	    	    		currentTC = sample2TC(currentSample);
	    	    	}
				}
	    	    
				do
				{
					h = bitstream.readFrame(); // will return null at the end of
												// the stream
					if (h == null)
						break;
	
					// A non-positive frame size ends this chunk. The error is logged only once per
					// reader because bitrateErrorSent stays set.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 106 + 86) + bitstream.framesize + Base64.insert("", 14 - -44));
							bitrateErrorSent = true;
						}
	
						break;
					}
	
					if (bitstream.framesize + 5 > 0)
					{
						// The packet layout is one byte from packetHeader, then the sync header,
						// then the frame bytes, so its length is 1 plus the sync header length
						// plus the frame size.
						int packetlen = 1 + syncHeader.length + bitstream.framesize;
						byte[] packet = new byte[packetlen];
	
						int post = 0;
	
						h.getSyncHeader(syncHeader);
	
						packet[post++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, packet, post, syncHeader.length);
						post += syncHeader.length;
	
						System.arraycopy(bitstream.frame_bytes, 0, packet, post, bitstream.framesize);
						post += bitstream.framesize;
	
						// Each packet is wrapped as message type 8, the RTMP audio type, and
						// stamped with the timecode of the frame's first sample.
						chunk.addRTMPHeader(8, packet.length, currentTC);
						chunk.addBlock(packet, 0, packet.length);
						chunk.addRTMPFooter(packet.length);
					}
	
					bitstream.closeFrame();
	
					// Advancing by a frame's samples and recomputing the timecode ends the loop at
					// the first frame whose start reaches stopTimecode.
					currentSample+=samplesPerFrame;
					
					currentTC = sample2TC(currentSample);
				}
				while (currentTC < stopTimecode);
				
			}
			catch (Exception e)
			{
				// Errors are logged and printed, and the chunk keeps whatever frames were already
				// added.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.split(123 - 13, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}

/*
 * Plays a stored media file through a media reader, releasing packets no faster than wall-clock
 * time allows. The constructor splits the name into path and extension, then opens a reader chosen
 * by the lower-cased extension. Each play() call lets the reader write packets up to elapsed time
 * plus seekTimecode. play() forwards those packets with timecodes measured from the seek point
 * plus timeOffset. seek() moves the reader and resets that origin, and close() releases the
 * reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Publishing provider that feeds packets read by a media reader to a publisher in real time.
 */
public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String mediaPath = Base64.insert("", 59 - 22);
	private String mediaReaderType = Base64.insert("", -9 - 42);
	
	/**
	 * Added to each outgoing timecode after seekTimecode is subtracted.
	 */
	private long timeOffset = 0;
	private long playStartTime = -1;
	private Publisher publisher = null;
	/**
	 * Media timecode that the latest seek landed on. It is both the pacing origin and the value
	 * subtracted from packet timecodes.
	 */
	private long seekTimecode = 0;
	
	private IMediaReader mediaReader = null;
	
    private PlaylistCursor cursor = null;
    
	/**
	 * Scratch array handed to the reader on every writePackets call.
	 */
	private long[] playlistIndexes;
	
	private boolean debugEnabled = false;

	/**
	 * Limit, in milliseconds of media time past the seek point. Zero or less means no limit.
	 */
	private long duration = 0;
	
	private boolean metadataPending = true;

	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String filePathPlusExtension)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		try
		{
			// Element 0 is taken as the stream name and element 1 as the extension that selects
			// the reader type.
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(filePathPlusExtension, FileChunk.split(51 * 11, ""));
			String mediaPath = streamNameAndExt[0];
			String mediaExt = streamNameAndExt[1];

			boolean hasPath = (mediaPath.indexOf(FileChunk.split(-46 - -33, "")) >= 0);

			int lastSlashOffset = mediaPath.indexOf("");
			if (!hasPath && lastSlashOffset >= 0)
			{
				String extension = mediaPath.substring(lastSlashOffset + 1);
				mediaPath = mediaPath.substring(0, lastSlashOffset);
			}
			
			this.mediaPath = mediaPath;
			this.mediaReaderType = mediaExt;
			
			// Exceptions during setup are only logged, which can leave mediaReader, cursor and
			// playlistIndexes null.
			mediaReader = openMediaReader(publisher.getAppInstance());
			cursor = new PlaylistCursor();
			playlistIndexes = new long[8];
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", 656 / 120) + e.toString());
		}
	}

	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		// The factory looks up the reader by lower-cased extension among the virtual host's
		// configured readers.
		String readCacheKey = mediaReaderType.toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), readCacheKey);
		if (mediaReader != null)
		{
	        String streamPath = appInstance.getStreamStoragePath();
			// init runs before open, with the same storage path and media name.
			mediaReader.init(appInstance, publisher.getStream(), mediaReaderType, streamPath, mediaPath);
			mediaReader.open(streamPath, mediaPath);
		}
		return mediaReader;
	}
	

	@Override
	public boolean seek(long timecode)
	{
		// The single-argument form uses seek type 3.
		return seek(timecode, 3);
	}

	@Override
	public boolean seek(long timecode, int seekType)
	{
		boolean res = false;
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult result = mediaReader.seek(timecode, seekType);
			if (result != null)
			{
	    		long newTC = 0;
	    		
	    		switch(1)
	    		{
	    			case 1:
		                // With the constant selector, the first branch runs. It prefers the video
		                // stream position when it is valid, so playback resumes at the video
		                // timecode, and otherwise falls back to the general position and timecode.
		                boolean hasValidPos = (result.getVideoStreamPos() == null) ? false : result.getVideoStreamPos().isValid();
		                if (hasValidPos)
		                {
		                	newTC = result.getResultVideoTimecode();
		                	mediaReader.setStreamPosition(result.getVideoStreamPos());
		                }
		                else
		                {
		                	newTC = result.getResultTimecode();
		                	mediaReader.setStreamPosition(result.getStreamPos());
		                }
	    				break;
	    			case 3:
	    				newTC = result.getResultTimecode();
	                	mediaReader.setStreamPosition(result.getStreamPos());
	    				break;
	    			case 4:
	    				newTC = result.getResultTimecode();
	                	mediaReader.setStreamPosition(result.getStreamPos());
	    				break;
	    		}
	    		
	    		// play() subtracts this from packet timecodes and adds it to elapsed time.
	    		seekTimecode = newTC;
			}
		}
		return res;
	}
	
	@Override
	public boolean play(Publisher publisher)
	{
		boolean res = true;

		if (playStartTime == -1)
			playStartTime = System.currentTimeMillis();
		
		try
		{
			long curtime = System.currentTimeMillis();
			// Example: 2000 ms after play began, with seekTimecode 10000, the reader may write
			// packets up to timecode 12000.
			long timecode = (curtime - playStartTime) + seekTimecode;

			if (mediaReader.isOpen())
			{
				PlaylistWriteControl play = cursor.getWriteControl();
				PlaylistReaderWriteResults reply = cursor.getWriteResults();
				play.setMaxTC(timecode);

				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(packets, cursor, play, reply, playlistIndexes, null);

				// Playing continues until the reader reports it reached the end.
				res = !reply.isHitEnd();
				
				for(AMFPacket p : packets)
				{
					// Packets before the seek point are skipped. Example: absolute 10500, seek
					// 10000 and timeOffset 300 give tc 800.
					long relativeTimecode = p.getAbsTimecode() - seekTimecode;
					if (relativeTimecode < 0)
						continue;
					
			        long tc = relativeTimecode+timeOffset;

			        // Once a packet passes the duration limit, it and the remaining packets are
			        // not sent, and play reports false.
			        if (duration > 0 && relativeTimecode > duration)
			        {
			        	res = false;
			        	break;
			        }
			        
			        // Sent once, before the first forwarded packet. Each metadata buffer's backing
			        // array goes out whole as a data message.
			        if (metadataPending)
			        {
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metadataList = mediaReader.getMetadata();
								for (ByteBuffer metaData : metadataList)
								{
									byte[] data = metaData.array();
									if (data == null)
										continue;
									
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.insert("", 353 / 92)+tc);
									
									publisher.addDataData(data, data.length, tc);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.split(-43 - 61, "") + e.toString());
								e.printStackTrace();
							}
						}
			        	metadataPending = false;
			        }
			        
			        // 9 is sent as video, 8 as audio, and 15 or 18 as data. Other types are
			        // dropped.
			        switch(p.getType())
					{
					case 9:
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.insert("", 273 / 56) + (FLVUtils.isVideoKeyFrame(p)?"":"") + "" + tc);
						
						publisher.addVideoData(p.getData(), p.getSize(), tc);
	                	break;
					case 8:
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.split(117 - 2, "") + tc);
						publisher.addAudioData(p.getData(), p.getSize(), tc);
	                	break;
					case 18:
					case 15:
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.insert("", 61 * 53) + tc);

						publisher.addDataData(p.getData(), p.getSize(), tc);
	                	break;
					}
				}
					
			}
			else
			{
				res = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", 113 - 17) + e.toString());
			e.printStackTrace();
		}
			
		return res;
	}

	@Override
	public void close()
	{
		try
		{
			// The field is cleared even when the reader was already null.
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.split(33 - 26, "") + e.toString());
		}
	}

	@Override
	public long getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Moves the pacing origin, which changes how far ahead of playStartTime the reader may write.
	 */
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.playStartTime = realTimeStartTime;
	}
}

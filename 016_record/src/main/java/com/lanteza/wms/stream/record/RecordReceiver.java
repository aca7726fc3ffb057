/*
 * Collects the audio, video and data packets of a published stream, which may arrive in pieces,
 * and passes them in time slices to a MediaStreamRecordWriter that runs on a one-thread executor.
 * Each addXxxData method builds one whole packet in a per-track ByteBuffer. The matching
 * appendXxxChunk method then stores that packet with a time that is absolute for the first packet
 * and a delta for later ones. updateTimesAndFlush tracks the running end time of each track and,
 * once the sync point plus the slice length has been reached, hands the queued lists to the
 * writer. publish() sends what remains as the final batch, waits for the writer, shuts down the
 * executor and resets state; only the codec ids are guarded by a lock.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Lower bound of a slice length, in timecode units; updateTimesAndFlush uses the larger of
	 * this and the stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	
	/**
	 * Supplies the extension, the vhost's writer list, the buffer time, the data type and the
	 * output file.
	 */
	IMediaStream stream=null;
	/**
	 * Packet currently being assembled for each track; null between packets.
	 */
	private ByteBuffer audioBuffer=null;
	private ByteBuffer videoBuffer=null;
	private ByteBuffer dataBuffer=null;
	/**
	 * Each chunk list runs parallel to the times list of the same track: index i pairs a buffer
	 * with its stored time.
	 */
	private List audioChunks=new ArrayList();
	private List videoChunks=new ArrayList();
	private List dataChunks=new ArrayList();
	
	private List audioTimes=new ArrayList();
	private List videoTimes=new ArrayList();
	private List dataTimes=new ArrayList();
	
	/**
	 * Runs parallel to dataChunks and holds the stream data type taken when each packet was
	 * appended.
	 */
	private List dataTypes=new ArrayList();
	
	/**
	 * Absolute timecode of the previous packet on each track, or -1 before the first one.
	 */
	private long lastAudioTime=-1;
	private long lastVideoTime=-1;
	private long lastDataTime=-1;
	
	/**
	 * End times begin at the first stored time and then add each delta, so they track the latest
	 * absolute timecode; the first times stay -1 until a packet arrives.
	 */
	private long audioEndTime=-1;
	private long firstAudioTime=-1;
	private long videoEndTime=-1;
	private long dataEndTime=-1;
	private long firstVideoTime=-1;
	private long firstDataTime=-1;
	
	/**
	 * Counts packets since the last reset, not since the last flush.
	 */
	private int audioCount=0;
	private int videoCount=0;
	private int dataCount=0;
	
	/**
	 * syncTime is the start of the current slice (-1 until chosen) and moves forward one slice per
	 * flush; baseTime is the smallest first timecode, fixed at the first flush.
	 */
	private long syncTime=-1;
	private long baseTime=-1;
	private boolean firstFlush=true;
	
	/**
	 * Set per track once its first stored time has had timeOffset applied, so the shift happens
	 * only once.
	 */
	private boolean firstAudioAdjusted=false;
	private boolean firstVideoAdjusted=false;
	private boolean firstDataAdjusted=false;

	/**
	 * Offset returned by FLVUtils.adjustFirstPacketTCs at the first flush; duration is read from
	 * the writer at the end of publish().
	 */
	private long timeOffset = 0;
	private long duration = 0;

	
	private ThreadPoolExecutor executor=null;
	private MediaStreamRecordWriter recordWriter=null;
	private IMediaWriter mediaWriter=null;
	/**
	 * Cleared by publish(); while it is false, appended packets are dropped, and startPublishing
	 * resets state first.
	 */
	private boolean active=true;
	private boolean publishing=false;
	private boolean versionFile=false;
	private boolean waitForVideoKeyFrame=false;
	
	/**
	 * Guards videoCodecId and audioCodecId, which other threads may read through the getters.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

    /**
     * One worker thread with an unbounded queue, so queued writer runs never overlap; it is
     * created lazily and discarded by shutdownExecutor, so the next recording gets a new pool.
     */
    private final ThreadPoolExecutor getExecutor()
    {
    	if (executor == null)
    	{
    		executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    	}
		return executor;
    }    

    /**
     * shutdown() still lets queued work finish; the field is cleared even when shutdown throws.
     */
    private final void shutdownExecutor()
    {
    	if (executor != null)
    	{
    		try
    		{
    			executor.shutdown();
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", -33 - 6) + e.toString());
    		}
    	}
    	
    	executor = null;
    }    

    /**
     * Picks a writer from the vhost's registered writers by the stream's lower-cased extension and
     * copies the two flags in; changing the flags later does not reach a writer that already
     * exists.
     */
    private final IMediaWriter createMediaWriter(IMediaStream stream)
    {
    	IMediaWriter mWriter = null;
    	String ext = stream.getExt().toLowerCase();
    	mWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
    	
    	mWriter.setVersionFile(versionFile);
    	mWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
    	
    	return mWriter;
    }
    
	public void init()
	{
		active=true;
	}
	
	/**
	 * A prior publish() leaves active false, so leftover state is cleared before a new recording
	 * starts.
	 */
	public void startPublishing()
	{
		if (!active)
			resetRecord();
		
		active=true;
		publishing=true;
	}
	
	public void stopPublishing()
	{}
	
	/**
	 * Installs new lists instead of clearing the old ones, so lists already passed to
	 * recordWriter.add are left as they were. duration, the codec ids, the flags and any partial
	 * packet buffers are kept.
	 */
	public void resetRecord()
	{
		audioChunks=new ArrayList();
		videoChunks=new ArrayList();
		dataChunks=new ArrayList();
		
		audioTimes=new ArrayList();
		videoTimes=new ArrayList();
		dataTimes=new ArrayList();
		
		dataTypes=new ArrayList();
		
		lastAudioTime=-1;
		lastVideoTime=-1;
		lastDataTime=-1;
		
		audioEndTime=-1;
		firstAudioTime=-1;
		videoEndTime=-1;
		dataEndTime=-1;
		firstVideoTime=-1;
		firstDataTime=-1;
		
		audioCount=0;
		videoCount=0;
		dataCount=0;
		
		syncTime=-1;
		baseTime=-1;
		firstFlush=true;
		
		firstAudioAdjusted=false;
		firstVideoAdjusted=false;
		firstDataAdjusted=false;
		
		timeOffset = 0;

		mediaWriter=null;
		recordWriter=null;
	}
	
	/**
	 * Opens both writers lazily on the first packet; if createMediaWriter throws, mediaWriter
	 * stays null and the next call tries again.
	 */
	private final void openRecordWriter()
	{
		if (mediaWriter == null)
		{
			try
			{
				mediaWriter = createMediaWriter(stream);
				recordWriter=new MediaStreamRecordWriter(stream, mediaWriter);
				duration = 0;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 57 * 45) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * A buffer that is still present means the previous packet never reached its full length; it
	 * is dropped with a warning.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.split(-60 - 56, ""));
			videoBuffer = null;
		}
	}

	/**
	 * avcPacketLen is the full packet size and len is the size of this piece. The buffer is sized
	 * exactly on the first piece, and the packet is complete when position equals that size.
	 * Pieces that go past the size make put throw; this is logged, and the full buffer stays until
	 * startVideoPacket drops it.
	 */
	public void addVideoData(byte[] outBuf, int offset, int len, int avcPacketLen, long timecode)
	{
		openRecordWriter();

		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(avcPacketLen);

			videoBuffer.put(outBuf, offset, len);
			if (videoBuffer.position() == avcPacketLen)
			{
				if (avcPacketLen > 0)
				{
					// Low nibble of the first FLV video tag byte is the codec id; for example,
					// 0x17 gives 7.
					int videoCodecId = videoBuffer.get(0)&0x0F;
					synchronized (codecLock)
					{
						this.videoCodecId = videoCodecId;
					}
	   			}
					
				appendVideoChunk(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.split(112 + 101, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 23 * 25));
			dataBuffer = null;
		}
	}

	/**
	 * Builds a data packet the same way. When it is complete, the bytes are parsed as an AMF list.
	 * If the first two items are strings with one particular command and name, the third item's
	 * properties go to the media writer as metadata and the packet is not recorded. Any other
	 * packet, or one that fails to parse, is recorded as it is.
	 */
	public void addDataData(byte[] outBuf, int offset, int len, int avcPacketLen, long timecode)
	{
		openRecordWriter();

		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(avcPacketLen);

			dataBuffer.put(outBuf, offset, len);

			if (dataBuffer.position() == avcPacketLen)
			{
				boolean useRaw = true;
				try
				{
					// array() returns the whole backing array whatever the limit is; because the
					// buffer was allocated at exactly avcPacketLen, that is the whole packet.
					dataBuffer.flip();
					byte dataBytes[] = dataBuffer.array();
					if (dataBytes != null && dataBytes.length > 0)
					{
						int dbOffset = 0;
						// skip a leading zero byte
						if (dataBytes[0] == (byte) 0)
						{
							dbOffset++;
						}
						AMFDataList amfDataList = new AMFDataList(dataBytes, dbOffset, dataBytes.length - dbOffset);
						if (amfDataList.size() >= 3)
						{
							// AMF type 2: string
							if (amfDataList.get(0).getType() == 2 && amfDataList.get(1).getType() == 2)
							{
								String command = amfDataList.getString(0);
								String name = amfDataList.getString(1);
								if (command.equals(Base64.insert("", -77 + 94)) && name.equals(FileChunk.split(61 * 31, "")))
								{
									useRaw = false;
									AMFData amfData = amfDataList.get(2);
									// AMF type 3: object
									if ((amfData).getType() == 3)
									{
										AMFDataObj data = (AMFDataObj) amfData;
										List props = data.getKeys();
										for (Iterator iterProps = props.iterator(); iterProps.hasNext();)
										{
											String key = (String) iterProps.next();
											amfData = data.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, amfData);
										}
									}
									// AMF type 8: mixed array
									else if (amfDataList.get(2).getType() == 8)
									{
										AMFDataMixedArray data = (AMFDataMixedArray) amfDataList.get(2);
										List props = data.getKeys();
										for (Iterator iterProps = props.iterator(); iterProps.hasNext();)
										{
											String key = (String) iterProps.next();
											AMFData prop = data.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, prop);
										}
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.split(-21 - -43, "")+e.toString());
				}
				
				// useRaw is false only after the command and name matched, so metadata packets are
				// discarded here rather than queued.
				if(useRaw)
					appendDataChunk(timecode, stream.getDataType());
				else
					dataBuffer=null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", -21 - -19) + e.toString());
			e.printStackTrace();
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 9 * 31));
			audioBuffer = null;
		}
	}

	/**
	 * Same assembly as video, except that an empty piece is skipped before the put.
	 */
	public void addAudioData(byte[] outBuf, int offset, int len, int avcPacketLen, long timecode)
	{
		openRecordWriter();

		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(avcPacketLen);

			if(len>0)
				audioBuffer.put(outBuf, offset, len);

			if (audioBuffer.position() == avcPacketLen)
			{
				if(avcPacketLen>0)
				{
					// High nibble of the first FLV audio tag byte is the sound format; for
					// example, 0xAF gives 10.
					int audioCodecId=(audioBuffer.get(0)>>4)&0x0F;
					synchronized (codecLock)
					{
						this.audioCodecId = audioCodecId;
					}
				}
				
				appendAudioChunk(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.split(54 - 22, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Timecodes 1000, 1040 and 1080 are stored as 1000, 40 and 40. lastVideoTime advances even
	 * while inactive, and the buffer is always released so the next piece starts a new packet.
	 */
	private final void appendVideoChunk(long timecode)
	{
		boolean firstTime=(lastVideoTime==-1);
		long timeDelta=firstTime?0:timecode-lastVideoTime;
		long recordTime=firstTime?timecode:timeDelta;
		lastVideoTime=timecode;
		
		if (active)
		{
			// Rewound so the writer reads the packet from its start.
			videoBuffer.rewind();
			videoChunks.add(videoBuffer);
			videoTimes.add(new Long(recordTime));

			updateTimesAndFlush(-1,recordTime,-1);
		}

		videoBuffer=null;
	}

	/**
	 * Same delta scheme as video, with the stream data type saved alongside at the same index.
	 */
	private final void appendDataChunk(long timecode, int dataType)
	{
		boolean firstTime=(lastDataTime==-1);
		long timeDelta=firstTime?0:timecode-lastDataTime;
		long recordTime=firstTime?timecode:timeDelta;
		lastDataTime=timecode;
		
		if (active)
		{
			dataBuffer.rewind();
			dataChunks.add(dataBuffer);
			dataTimes.add(new Long(recordTime));
			dataTypes.add(new Integer(dataType));

			updateTimesAndFlush(-1,-1,recordTime);
		}

		dataBuffer=null;
	}

	/**
	 * Same delta scheme as video, for the audio track.
	 */
	private final void appendAudioChunk(long timecode)
	{
		boolean firstTime=(lastAudioTime==-1);
		long timeDelta=firstTime?0:timecode-lastAudioTime;
		long recordTime=firstTime?timecode:timeDelta;
		lastAudioTime=timecode;
		
		if (active)
		{
			audioBuffer.rewind();
			audioChunks.add(audioBuffer);
			audioTimes.add(new Long(recordTime));

			updateTimesAndFlush(recordTime,-1,-1);
		}

		audioBuffer=null;
	}

	/**
	 * Exactly one argument is non-negative and selects the track; the others are -1. A negative
	 * delta, from a timecode lower than the previous one, matches no branch, so the packet is
	 * queued but not counted.
	 */
	private final void updateTimesAndFlush(long audioTime, long videoTime, long dataTime)
	{
		openRecordWriter();

		// Buffer time 3000 gives 5000; buffer time 8000 gives 8000.
		int recordChunkTime= Math.max(RECORD_CHUNKTIME, stream.getBufferTime());

		if(audioTime>=0)
		{
			audioCount++;
			if(firstAudioTime==-1)
			{
				firstAudioTime=audioTime;
				audioEndTime=audioTime;
			}
			else
				audioEndTime+=audioTime;
		}
		else if(videoTime>=0)
		{
			videoCount++;
			if(firstVideoTime==-1)
			{
				firstVideoTime=videoTime;
				videoEndTime=videoTime;
			}
			else
				videoEndTime+=videoTime;
		}
		else if(dataTime>=0)
		{
			dataCount++;
			if(firstDataTime==-1)
			{
				firstDataTime=dataTime;
				dataEndTime=dataTime;
			}
			else
				dataEndTime+=dataTime;
		}
		
		// When all three tracks have data, the slice starts at the earliest first timecode.
		if(syncTime==-1 && audioCount>0 && videoCount>0 && dataCount>0)
			syncTime=Math.min(Math.min(firstAudioTime, firstVideoTime), firstDataTime);
		
		// Otherwise the first present track, in audio, video, data order, sets syncTime once its
		// span exceeds one slice; for example, first 1000 and end 6100 with slice 5000 gives
		// syncTime 1000.
		if(syncTime==-1)
		{
			if(audioCount>0)
			{
				if(audioEndTime>firstAudioTime+recordChunkTime)
					syncTime=firstAudioTime;
			}
			else if(videoCount>0)
			{
				if(videoEndTime>firstVideoTime+recordChunkTime)
					syncTime=firstVideoTime;
			}
			else if(dataCount>0)
			{
				if(dataEndTime>firstDataTime+recordChunkTime)
					syncTime=firstDataTime;
			}
		}
		
		if(publishing)
		{
			if(syncTime>=0)
			{
				// Only audio and video take part in the minimum, and a missing track counts as
				// Long.MAX_VALUE. With neither track present the test passes on every packet once
				// syncTime is set. Example: syncTime 1000, slice 5000, audio end 6020, video end
				// 6000 gives 6000 >= 6000, so a flush happens.
				long minEndTime=0;
				long endTime=audioCount>0?audioEndTime:Long.MAX_VALUE;
				long endTime2=videoCount>0?videoEndTime:Long.MAX_VALUE;
				long endTime3=dataCount>0?dataEndTime:Long.MAX_VALUE;
				minEndTime=Math.min(endTime, endTime2);
				
				if(minEndTime>=syncTime+recordChunkTime)
				{
					int audioChunksSize=audioTimes.size();
					int videoChunksSize=videoTimes.size();
					int dataChunksSize=dataTimes.size();
					
					// baseTime is the earliest first timecode among the tracks present. The flags
					// mark the tracks that already have packets, so the blocks below shift only a
					// track whose first packet arrives after this first flush.
					if (firstFlush)
					{
						long audioTcMin=audioCount > 0?firstAudioTime:Long.MAX_VALUE;
						long videoTcMin=videoCount > 0?firstVideoTime:Long.MAX_VALUE;
						long dataTcMin=dataCount > 0?firstDataTime:Long.MAX_VALUE;
						
						baseTime=Math.min(audioTcMin, Math.min(videoTcMin, dataTcMin));
						timeOffset=FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);

						firstAudioAdjusted=audioChunksSize>0;
						firstVideoAdjusted=videoChunksSize>0;
						firstDataAdjusted=dataChunksSize>0;
					}

					// shift the first packet time of each track by the offset once
					if(!firstAudioAdjusted)
					{
						if(audioChunksSize>0)
						{
							long t=((Long)audioTimes.get(0)).longValue();
							audioTimes.set(0, new Long(t-timeOffset));
							firstAudioAdjusted=true;
						}
					}
					
					if(!firstVideoAdjusted)
					{
						if(videoChunksSize>0)
						{
							long t=((Long)videoTimes.get(0)).longValue();
							videoTimes.set(0, new Long(t-timeOffset));
							firstVideoAdjusted=true;
						}
					}
					
					if(!firstDataAdjusted)
					{
						if(dataChunksSize>0)
						{
							long t=((Long)dataTimes.get(0)).longValue();
							dataTimes.set(0, new Long(t-timeOffset));
							firstDataAdjusted=true;
						}
					}
					
					// The current lists become this batch, and new lists take their place for
					// packets that come later.
					List prevAudioChunks=audioChunks;
					List prevVideoChunks=videoChunks;
					List prevDataChunks=dataChunks;
					
					List prevAudioTimes=audioTimes;
					List prevVideoTimes=videoTimes;
					List prevDataTimes=dataTimes;
					
					List prevDataTypes=dataTypes;
					
					audioChunks=new ArrayList();
					videoChunks=new ArrayList();
					dataChunks=new ArrayList();
					
					audioTimes=new ArrayList();
					videoTimes=new ArrayList();
					dataTimes=new ArrayList();
					
					dataTypes=new ArrayList();
					
					Long li = null;
					Long lv = null;
					Long ld = null;
					Integer type = null;
					
					// Keep the audio beyond the current chunk for the next flush
					ListIterator iterAudio=prevAudioTimes.listIterator(prevAudioTimes.size());
					ListIterator iterAudioChunks=prevAudioChunks.listIterator(prevAudioChunks.size());
					while (iterAudio.hasPrevious() && iterAudioChunks.hasPrevious())
					{
						lv=(Long)iterAudio.previous();
						ByteBuffer chunk = (ByteBuffer)iterAudioChunks.previous();

						// Compares baseTime plus the stored value with the boundary. With baseTime
						// 1000, syncTime 1000 and slice 5000, an entry is held back only if its
						// stored value is at least 5000. The first smaller value, counted from the
						// end, stops the walk, and everything before it stays in the batch in
						// order.
						if (baseTime+lv.longValue() < syncTime+recordChunkTime)
							break;

						audioTimes.add(0, lv);
						audioChunks.add(0, chunk);
						
						iterAudio.remove();
						iterAudioChunks.remove();
					}

					// Flush the video
					ListIterator iterVideo=prevVideoTimes.listIterator(prevVideoTimes.size());
					ListIterator iterVideoChunks=prevVideoChunks.listIterator(prevVideoChunks.size());
					while (iterVideo.hasPrevious() && iterVideoChunks.hasPrevious())
					{
						lv=(Long)iterVideo.previous();
						ByteBuffer chunk = (ByteBuffer)iterVideoChunks.previous();

						if (baseTime+lv.longValue() < syncTime+recordChunkTime)
							break;

						videoTimes.add(0, lv);
						videoChunks.add(0, chunk);

						iterVideo.remove();
						iterVideoChunks.remove();
					}
					
					// Flush the AMF
					ListIterator iterData=prevDataTimes.listIterator(prevDataTimes.size());
					ListIterator iterDataTypes=prevDataTypes.listIterator(prevDataTypes.size());
					ListIterator iterDataChunks=prevDataChunks.listIterator(prevDataChunks.size());
					while (iterData.hasPrevious() && iterDataChunks.hasPrevious() && iterDataTypes.hasPrevious())
					{
						ld=(Long)iterData.previous();
						type = (Integer)iterDataTypes.previous();
						ByteBuffer chunk = (ByteBuffer)iterDataChunks.previous();

						if (baseTime+ld.longValue() < syncTime+recordChunkTime)
							break;

						dataTimes.add(0, ld);
						dataTypes.add(0, type);
						dataChunks.add(0, chunk);

						iterData.remove();
						iterDataChunks.remove();
					}

					// Locked on recordWriter, which the executor thread also uses. The final
					// argument false marks this as a non-final batch. setRunning comes before
					// execute, so a later flush does not submit the task a second time.
					if (recordWriter != null)
					{
						synchronized(recordWriter)
						{
							recordWriter.add(prevAudioChunks, prevVideoChunks, prevDataChunks, prevAudioTimes, prevVideoTimes, prevDataTimes, prevDataTypes, firstFlush, false);
							
							if (!recordWriter.isRunning())
							{
								recordWriter.setRunning(true);
								getExecutor().execute(recordWriter);
							}
						}
					}
					
					firstFlush=false;
					// The next slice starts where this one ended, for example 1000 becomes 6000.
					syncTime=syncTime+recordChunkTime;
				}
			}
		}
	}

	/**
	 * Bytes the caller must still supply to complete the packet; for example, length 300 with 120
	 * buffered gives 180, and the whole length is returned when no packet has started.
	 */
	public int getAudioMissing(int avcPacketLen)
	{
		int missing=avcPacketLen;
		if(audioBuffer!=null)
			missing=avcPacketLen-audioBuffer.position();
		return missing;
	}
	
	public int getVideoMissing(int avcPacketLen)
	{
		int missing=avcPacketLen;
		if(videoBuffer!=null)
			missing=avcPacketLen-videoBuffer.position();
		return missing;
	}
	
	public int getDataMissing(int avcPacketLen)
	{
		int missing=avcPacketLen;
		if(dataBuffer!=null)
			missing=avcPacketLen-dataBuffer.position();
		return missing;
	}
	
	/**
	 * Final flush: everything still queued goes to the writer with the final flag true. The method
	 * then waits on recordWriter's monitor while the writer reports that it is running, and reads
	 * the duration. The finally block always marks the receiver inactive and resets it, even after
	 * an error.
	 */
	public void publish()
	{
		try
		{
			if(!active)																// make sure the stream was successfully
				return;																// initialized
				
			if(audioCount+videoCount+dataCount>0)									// make sure we have at least one chunk
			{
				
				openRecordWriter();
				
				if (recordWriter != null)
				{
					synchronized(recordWriter)
					{
						int audioChunksSize=audioTimes.size();
						int videoChunksSize=videoTimes.size();
						int dataChunksSize=dataTimes.size();
						
						// Reached with firstFlush still true only when no timed flush happened,
						// for example in a recording shorter than one slice.
						if (firstFlush && (audioChunksSize+videoChunksSize+dataChunksSize)>0)
						{
							long audioTcMin=audioCount > 0?firstAudioTime:Long.MAX_VALUE;
							long videoTcMin=videoCount > 0?firstVideoTime:Long.MAX_VALUE;
							long dataTcMin=dataCount > 0?firstDataTime:Long.MAX_VALUE;
							
							baseTime=Math.min(audioTcMin, Math.min(videoTcMin, dataTcMin));
							timeOffset=FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
							
							firstAudioAdjusted=audioChunksSize>0;
							firstVideoAdjusted=videoChunksSize>0;
							firstDataAdjusted=dataChunksSize>0;
						}

						if(!firstAudioAdjusted)
						{
							if(audioChunksSize>0)
							{
								long t=((Long)audioTimes.get(0)).longValue();
								audioTimes.set(0, new Long(t-timeOffset));
								firstAudioAdjusted=true;
							}
						}
						
						if(!firstVideoAdjusted)
						{
							if(videoChunksSize>0)
							{
								long t=((Long)videoTimes.get(0)).longValue();
								videoTimes.set(0, new Long(t-timeOffset));
								firstVideoAdjusted=true;
							}
						}
						
						if(!firstDataAdjusted)
						{
							if(dataChunksSize>0)
							{
								long t=((Long)dataTimes.get(0)).longValue();
								dataTimes.set(0, new Long(t-timeOffset));
								firstDataAdjusted=true;
							}
						}

						recordWriter.add(audioChunks, videoChunks, dataChunks, audioTimes, videoTimes, dataTimes, dataTypes, firstFlush, true);
						
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
					
					synchronized (recordWriter)
					{
						if (recordWriter.isRunning())
						{
							// wait() releases the monitor and returns only after another thread
							// calls notify on recordWriter.
							recordWriter.wait();
						}
					}
					
					shutdownExecutor();
					
					duration = recordWriter.getDuration();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.split(3 - -42, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			active=false;
			publishing=false;
			resetRecord();
		}
	}
	
	/**
	 * Keeps the value from the last publish(); it is reset to 0 only when a new writer is opened.
	 */
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	// NOTE: this specifies that all concurrent subscribers
	// will use the same log print values.
	public void updateLoggingValues()
	{
		// When a particular global log value is set and matches, this publishes the stream file's
		// path, its last path segment, its size (0 if the file is missing) and the duration in
		// seconds, so 12500 gives 12.5. Otherwise it sets two values to zero.
		String filelenAlreadySet = (String)WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 47 - 20));
		if(filelenAlreadySet!=null)
		{
			if(filelenAlreadySet.equals(FileChunk.split(-66 - -39, "")))
			{
				File file = stream.getStreamFileForRead();
				String filePath = file.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 23 * 39),filePath);
				String parts[] = filePath.split(FileChunk.split(8 + 44, ""));
				String file1 = "";
				// An empty split result, or an empty final segment, leaves the name value unset.
				if(parts.length>0)
					file1 = parts[parts.length-1];
				if(file1.length()>0)
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 45 * 33),file1);
				
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 45 * 25),Long.valueOf(file.exists()?file.length():0));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 9 * 61),Double.valueOf(duration/1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(13 - 14, ""),Long.valueOf(0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(591 / 118, ""),Double.valueOf(0.0));
			}
		}
	}
	
	/**
	 * Duration converted to seconds; 2500 gives 2.5.
	 */
	public double length()
	{
		return ((double)(duration))/1000.0;
	}
	
	/**
	 * Returns 0 when there is no stream file or it does not exist yet.
	 */
	public long size()
	{
		long size = 0;
		File streamFile = stream.getStreamFileForRead();
		if(streamFile != null)
			size = streamFile.exists()?streamFile.length():0;
		return size;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}
	
	/**
	 * Takes effect only for a media writer created after this call, in openRecordWriter.
	 */
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Like setVersionFile, this is copied into the writer only when the writer is created.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}


	/**
	 * Returns -1 until a complete video packet has been seen or a value has been set.
	 */
	public int getVideoCodecId()
	{
		int i = 0;
		synchronized (codecLock)
		{
			i=this.videoCodecId;
		}
		return i;
	}


	/**
	 * Returns -1 until a complete non-empty audio packet has been seen or a value has been set.
	 */
	public int getAudioCodecId()
	{
		int i = 0;
		synchronized (codecLock)
		{
			i=this.audioCodecId;
		}
		return i;
	}


	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}


	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
}

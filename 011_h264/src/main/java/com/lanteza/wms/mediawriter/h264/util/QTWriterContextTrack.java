/*
 * Collects one media track's samples: addPacket keeps each packet by reference and records its
 * size, sync flag, composition offset and duration into the six sample-table builders, while the
 * owning context decides when flush writes the buffered packets to the output as one chunk and
 * adds that chunk's file offset and sample-to-chunk row. A full flush closes the duration table
 * with the last sample delta and flushes every table builder. Durations are kept in the track's
 * own timescale and converted to or from the context's movie timescale on request. The append
 * counters shift sample and chunk numbers so new entries continue the numbering of data already in
 * the file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack 
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;
	
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;

	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	/**
	 * Refers to the caller's buffer without copying it, so those bytes must stay unchanged until
	 * the next flush writes them out.
	 */
	class PacketHolder
	{
		public byte buffer[] = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte buffer[], int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}
	
	private int width = -1;
	private int height = -1;
	private int trackType = TRACK_UNKNOWN;
	/**
	 * Types the switch below does not match keep this default.
	 */
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;
	/**
	 * The track's own clock, separate from the context's movie timescale; all sample times passed
	 * to addPacket are in this unit.
	 */
	private long timescale = 90000;
	private long chunkCount = 0;
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	private long sampleCount = 0;
	/**
	 * -1 until the first sample arrives.
	 */
	private long lastTimestamp = -1;
	private long flushedDuration = 0;
	/**
	 * Stays -1 until the third sample, since the first two samples do not compute a delta.
	 */
	private long lastSampleDelta = -1;
	private List<PacketHolder> packets = new ArrayList<PacketHolder>(); 
	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS cttsAtom = null;
	private QTWriterContextTrackSTCO stcoAtom = null;
	private QTWriterContextTrackSTSC stscAtom = null;
	private QTWriterContextTrackSTSS stssAtom = null;
	private QTWriterContextTrackSTSZ stszAtom = null;
	private QTWriterContextTrackSTTS sttsAtom = null;
	
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
			default:
				break;
		}
		
		// Each table builder keeps a back-reference to this track to reach the context's temp
		// file.
		cttsAtom = new QTWriterContextTrackCTTS(this);
		stcoAtom = new QTWriterContextTrackSTCO(this);
		stscAtom = new QTWriterContextTrackSTSC(this);
		stssAtom = new QTWriterContextTrackSTSS(this);
		stszAtom = new QTWriterContextTrackSTSZ(this);
		sttsAtom = new QTWriterContextTrackSTTS(this);
	}

	public int getCodecConfigCount()
	{
		// Sums the item counts of all configs, which can differ from the number of configs.
		int count = 0;
		
		for(QTWriterContextTrackCodecConfig conf : codecConfigs)
		{
			count += conf.getItemCount();
		}
		return count;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		// Returns a copy, so callers cannot change the track's own list.
		List<QTWriterContextTrackCodecConfig> list = new ArrayList<QTWriterContextTrackCodecConfig>();
		list.addAll(codecConfigs);
		return list;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsAtom;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoAtom;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscAtom;
	}
	
	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssAtom;
	}
	
	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszAtom;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsAtom;
	}
	
	public boolean isVideo()
	{
		return (trackType == TRACK_VIDEO);
	}
	
	public boolean isAudio()
	{
		return (trackType == TRACK_AUDIO);
	}

	public boolean isData()
	{
		return (trackType == TRACK_DATA);
	}

	public int getTrackType()
	{
		return trackType;
	}
	
	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}
	
	public QTWriterContext getContext()
	{
		return context;
	}
	
	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}

	public byte[] getOnTimeCoordInfoPacket(double lastValue)
	{
		byte[] arrayBytes = null;
		try
		{
			AMFDataObj infoObject = new AMFDataObj();
			// Builds an AMF list of a name string and an object holding lastValue, serialized with
			// argument 0; any exception is logged and null is returned.
			infoObject.put(Base64.insert("", 714 / 134), new AMFDataItem(lastValue));
			
			AMFDataList onTimeCoordInfoParams = new AMFDataList();
			onTimeCoordInfoParams.add(new AMFDataItem(FileChunk.split(95 + 48, "")));
			onTimeCoordInfoParams.add(infoObject);
			
			arrayBytes = onTimeCoordInfoParams.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.split(23 * 45, "")+this.context.getOutPath()+FileChunk.split(941 / 189, "")+e.toString());
		}
		
		return arrayBytes;
	}
	
	public void addPacket(RandomAccessFile fout, byte[] chunkBuffer, int chunkOffset, int chunkSize, boolean keyFrame, long videoTime)
	{
		addPacket(fout, chunkBuffer, chunkOffset, chunkSize, keyFrame, videoTime, 0);
	}

	public void addPacket(RandomAccessFile fout, byte[] chunkBuffer, int chunkOffset, int chunkSize, boolean keyFrame, long videoTime, long timeOffset)
	{
		// The packet is queued before the context is told, so a flush triggered by this very
		// packet writes it in that chunk.
		packets.add(new PacketHolder(chunkBuffer, chunkOffset, chunkSize));
		// Rescales to movie time, e.g. 44100 at a track timescale of 44100 and a movie timescale
		// of 90000 gives 90000.
		long movieTime = videoTime * context.getTimescale() / timescale;	// scale time to movie time
		context.addPacket(fout, chunkSize, movieTime);

		if (keyFrame)
			stssAtom.addSyncSample(this.appendSampleCount + sampleCount + 1);
		
		stszAtom.addSize(chunkSize);
		
		
		cttsAtom.addOffset(timeOffset);
		
		// A sample's duration is known only when the next one arrives: for times 0, 3000, 6000 the
		// first adds nothing, the second adds 3000 (its own time, measured from 0) and the third
		// adds the delta 3000.
		if (lastTimestamp != -1)
		{
			if (sampleCount == 1)
				sttsAtom.addDuration(videoTime);
			else
			{
				lastSampleDelta = videoTime - lastTimestamp;
				sttsAtom.addDuration(lastSampleDelta);
			}
		}
		lastTimestamp = videoTime;
		// Until a full flush adds the final delta, the duration ends at the start of the last
		// sample.
		flushedDuration = lastTimestamp;

		sampleCount++;
	}
	
	public void flush(RandomAccessFile fout, boolean fullFlush)
	{
    	int packetSize = packets.size();
		if (packetSize > 0)
		{
			long offset = 0;
			try
			{
				// If the position cannot be read, the chunk offset is recorded as 0.
				offset = fout.getFilePointer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.split(31 * 55, "")+this.context.getOutPath()+FileChunk.split(653 / 188, "")+e.toString());
			}
	    	
			stcoAtom.addOffset(offset);
			// Chunk numbers are 1-based after any appended chunks; the third argument is the
			// current number of codec configs.
			stscAtom.addChunk(this.appendChunkCount + chunkCount + 1, packetSize, codecConfigs.size());
	    	for(PacketHolder packet : packets)
	    	{
	    		try {
					// A failed write is logged and the loop goes on with the next packet, so the
					// chunk's table entries remain.
					fout.write(packet.buffer, packet.offset, packet.size);
				} 
	    		catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.split(71 - 40, "")+this.context.getOutPath()+Base64.insert("", 19 * 35)+e.toString());
				}
	    	}
	    	
	    	chunkCount++;
	    	packets.clear();
		}

		if (fullFlush)
		{
			// The last sample gets the previous delta as its duration and it is added to
			// flushedDuration; if no delta exists yet, it gets 0.
			if (lastSampleDelta != -1)
			{
				sttsAtom.addDuration(lastSampleDelta);
				flushedDuration += lastSampleDelta;
			}
			else
			{
				sttsAtom.addDuration(0);
			}

			cttsAtom.flush();
			stcoAtom.flush();
			stscAtom.flush();
			stssAtom.flush();
			stszAtom.flush();
			sttsAtom.flush();
		}
	}
	
	public long getDuration()
	{
		// Appended duration is in movie ticks and is rescaled to this track, e.g. 180000 at 90000
		// with a track timescale of 44100 gives 88200 plus flushedDuration.
		return context.getAppendDuration() * timescale / context.getTimescale() + flushedDuration; 
	}
	
	public long getDuration(long timescale)
	{
		// Rescales from this track's timescale, e.g. 88200 at 44100 becomes 180000 at 90000.
		return getDuration() * timescale / this.timescale; 
	}
	
	public long getTimescale()
	{
		return this.timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		// For example, 1500 ms at a timescale of 90000 gives 135000.
		return millis * this.timescale / 1000;
	}
	
	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}
	
	public int getSampleType()
	{
		return sampleType;
	}
	
	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}
	
	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}
	
	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}
	
	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}
	
	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}
	
	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}
	
	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getWidth()
	{
		// An explicitly set width wins; otherwise the first codec config with a non-negative width
		// is used, and 0 if none has one.
		int videoWidth = 0;
		if (width >= 0)
			videoWidth = width; 
		else
		{
			for(QTWriterContextTrackCodecConfig config : codecConfigs)
			{
				if (config.getVideoWidth() >= 0)
				{
					videoWidth = config.getVideoWidth();
					break;
				}
			}
		}
		return videoWidth;
	}

	public int getHeight()
	{
		// An explicitly set height wins; otherwise the loop takes the height of the first config
		// whose width test passes, and 0 if none does.
		int videoHeight = 0;
		if (height >= 0)
			videoHeight = height; 
		else
		{
			for(QTWriterContextTrackCodecConfig config : codecConfigs)
			{
				if (config.getVideoWidth() >= 0)
				{
					videoHeight = config.getVideoHeight();
					break;
				}
			}
		}
		return videoHeight;
	}
	
	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}
	
	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}
	
	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}
	
	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}
	
	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}
	
	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}
}

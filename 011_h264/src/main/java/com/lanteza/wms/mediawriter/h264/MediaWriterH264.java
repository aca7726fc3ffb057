/*
 * Records a stream's FLV-style audio, video and data packets into a QuickTime-style file that ends
 * with a moov atom, one batch per call. writePackets hands each batch to writePacketsInternal and
 * then clears the caller's lists. On a start batch the writer prepares the output: it loads an
 * existing file for append, or else versions or deletes it, and writes a new header. The first
 * non-empty packet of each kind configures a track in the shared QTWriterContext. Interleaved
 * packets then go to their tracks without their FLV header bytes, timed from the first recorded
 * packet. An end batch flushes the temp file, writes the moov atom, deletes the temp file and
 * notifies the application once.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream mediaStream = null;
    private MediaWriterItem mediaWriterItem = null;
    /**
     * Filled by putMetaData and replaced wholesale by setExtraMetadata.
     */
    private Map extraMetadata = new HashMap();
    /**
     * When true, an existing output file that is not appended to is versioned with
     * FileUtils.versionFile instead of deleted.
     */
    private boolean versionFile = false;
    /**
     * Each config flag stays true until a non-empty first packet of that kind has configured its
     * track, so an empty first packet defers configuration to a later batch.
     */
    private boolean audioConfigPending = true;
    private boolean videoConfigPending = true;
    private boolean dataConfigPending = true;
    /**
     * Each first flag forces the first written packet of its kind to timecode 0; firstDataPending
     * also triggers the one-off coordinate packet on the data track.
     */
    private boolean firstAudioPending = true;
    private boolean firstVideoPending = true;
    private boolean firstDataPending = true;
    private int audioCodecType = -1;
    private int videoCodecType = -1;
	/**
	 * Bytes of each FLV tag body skipped before the payload handed to the track: 1 by default, 2
	 * for AAC (flags plus packet type), 5 for H.264 (flags, packet type, 24-bit composition time).
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	private int unusedCounter = 1;
    private QTWriterContext context = new QTWriterContext();
    private QTWriterContextTrack audioTrack = null;
    private QTWriterContextTrack videoTrack = null;
    private QTWriterContextTrack dataTrack = null;
    /**
     * Passed to FLVUtils.interleavePackets on every batch so interleaving can continue across
     * calls.
     */
    private long[] interleaveState = new long[3];
    /**
     * True means the unsupported-codec warning has not been logged yet; each is logged at most
     * once per writer.
     */
    private boolean warnedAudioCodec = true;
    private boolean warnedVideoCodec = true;
    /**
     * With waitForVideoKeyFrame set, skipUntilKeyFrame holds back audio and non-key video until
     * keyFrameFound becomes true on the first video keyframe.
     */
    private boolean waitForVideoKeyFrame = false;
    private boolean skipUntilKeyFrame = false;
    private boolean keyFrameFound = false;
    /**
     * Absolute timecode of the first recorded packet; every later timecode is stored relative to
     * it.
     */
    private long startTimecode = 0;
    private boolean startTimecodeSet = false;
    private double unusedValue = 0.0;
    /**
     * Largest relative timecode written so far, in milliseconds.
     */
    private long duration = 0;
    private boolean loggingEnabled = false;
    /**
     * Duration reported by the context after loading an existing file for append; added to
     * cue-point timecodes so they line up after the old content.
     */
    private long appendDurationMillis = 0;
    
    private boolean recordData = true;
    private boolean recordOnMetaData = false;

    public MediaWriterH264()
    {
        if(loggingEnabled)
        {
            WMSLoggerFactory.getLogger(null).info(FileChunk.split(47 * 35, ""));
        }
    }
    
    public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
    {
        if(loggingEnabled)
        {
            WMSLoggerFactory.getLogger(null).info(FileChunk.split(-3 - -17, "")+getClientIdString()+Base64.insert("", 45 - 44)+mediaWriterItem);
        }
        this.mediaWriterItem = mediaWriterItem;
    }    

	public void setParent(IMediaStream stream) 
	{
		this.mediaStream = stream;
		if(loggingEnabled)
		{
		    WMSLoggerFactory.getLogger(null).info(FileChunk.split(39 * 39, "")+getClientIdString()+FileChunk.split(847 / 185, "")+stream);
		}
	}
	
	/**
	 * The caller's lists are cleared after writing, so they must not be reused for the same
	 * packets; params may be null.
	 */
	@SuppressWarnings("rawtypes")
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List params, boolean isStart, boolean isEnd)
	{
	    if(loggingEnabled)
	    {
            WMSLoggerFactory.getLogger(null).info(Base64.insert("", -17 - 46)+getClientIdString()+FileChunk.split(35 - -61, "")+isStart+FileChunk.split(400 / 59, "")+isStart);
	    }
		
		writePacketsInternal(audioPackets,videoPackets,dataPackets,audioTimecodes,videoTimecodes,dataTimecodes,params,isStart,isEnd);
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if(params != null)
			params.clear();
	}
	
    /**
     * Falls back to a fixed string when there is no stream or the stream has no client.
     */
    private final String getClientIdString()
    {
        String clientIdString = Base64.insert("", 53 * 39);
        if(mediaStream != null)
        {
            IClient client = mediaStream.getClient(); 
            if(client != null)
            {
                clientIdString = client.getClientId() + "";
            }
        }
        return clientIdString;
    }	
	
	/**
	 * Batches must arrive in order: isStart on the first call sets up the file, and isEnd on the
	 * last finalises it, because timing and track state carry over between calls in fields.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, 
									      List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List params, boolean isStart, boolean isEnd)
    {
		
		if(loggingEnabled)
		{
		    WMSLoggerFactory.getLogger(null).info(Base64.insert("", 46 - -55)+getClientIdString()+FileChunk.split(565 / 133, "")+isStart+Base64.insert("", 90 + 15)+isStart+Base64.insert("", 39 * 5)+mediaStream.isAppend());
		}
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.insert("", 51 * 29) + isStart + Base64.insert("", -7 - -19) + isEnd + FileChunk.split(7 * 37, "") + audioPackets.size() + Base64.insert("", -52 - -19) + videoPackets.size() + Base64.insert("", 66 + 7) + dataPackets.size());
		
		File outFile = mediaStream.getStreamFileForWrite();
		// The temp file sits next to the output, at its path plus a fixed suffix; it is handed to
		// the context as temporary output and removed at end.
		File tmpOutFile = new File(outFile.getAbsolutePath() + Base64.insert("", 26 + 116));

        // Stream properties are read once, on the first batch; missing properties keep the values
        // set through setRecordData and setRecordOnMetaData.
        if(propertiesPending)
        {
            IMediaStream ms = mediaStream;
            if(ms != null)
            {
                WMSProperties props = ms.getProperties();
                recordData = props.getPropertyBoolean(Base64.insert("", 27 - 44), recordData);
                recordOnMetaData = props.getPropertyBoolean(FileChunk.split(80 + 117, ""), recordOnMetaData);
            }
            propertiesPending = false;
        }
		
		// Appending ends up true only for a start batch whose stream is in append mode, whose
		// output already exists and whose existing file loads successfully.
		boolean appending = false;
		if (isStart)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.split(720 / 130, "")+outFile.getAbsolutePath()+Base64.insert("", 572 / 174)+tmpOutFile.getAbsolutePath());
			boolean archive = versionFile;
			appending = mediaStream.isAppend();
			
			// Re-armed on each start so each finished recording triggers exactly one notification.
			notifyWriteComplete = true;
			
			context.setOutPath(outFile.getAbsolutePath());
			// A leftover temp file is removed because the temp file is later opened and written
			// from its current length.
			if (tmpOutFile.exists())
			{
            if(loggingEnabled)
            {
                WMSLoggerFactory.getLogger(null).info(FileChunk.split(-49 - -10, "")+getClientIdString()+FileChunk.split(10 + 5, ""));
            }	    
				try
				{
					tmpOutFile.delete();
				}
				catch (Exception e)
				{
				}
			}
			if (outFile.exists())
			{
				if (appending)
				{
					RandomAccessFile writeRAF = null;
					RandomAccessFile tmpRAF = null;
					
					try
					{
						writeRAF = new WowzaRandomAccessFile(outFile, Base64.insert("", 7 * 29));
					}
					catch (Exception e)
					{
					}
					
					if (writeRAF != null)
					{
						try
						{
							tmpRAF = new WowzaRandomAccessFile(tmpOutFile, FileChunk.split(92 - 74, ""));
						}
						catch (Exception e)
						{
						}
						
						if (tmpRAF != null)
						{
							// loadForAppend reads the existing file into the context; on failure
							// the writer starts a fresh file and forces archive so the old content
							// is versioned rather than lost.
							boolean bResult = QTWriterUtils.loadForAppend(writeRAF, tmpRAF, context);
							if(!bResult)
							{
								appending = false;
								archive = true;
							}
							appendDurationMillis = context.getAppendDurationMillis();
						}
					}

					// Both files are closed here because the main write path reopens them below.
					if (tmpRAF != null)
					{
						try
						{
							tmpRAF.close();
						}
						catch (Exception e)
						{
						}
						tmpRAF = null;
					}					
					
					if (writeRAF != null)
					{
						try
						{
							writeRAF.close();
						}
						catch (Exception e)
						{
						}
						writeRAF = null;
					}					
				}
				
				// Without append, the old file is either versioned or deleted so the new header
				// starts an empty file.
				if (!appending)
				{
					if (archive)
					{
						FileUtils.versionFile(outFile);
					}
					else
					{
						try
						{
							outFile.delete();
						}
						catch (Exception e)
						{
						}						
					}
				}
				
			}
			else
				appending = false;
		}

		// The audio codec id is the high nibble of the first byte, e.g. 0xAF gives (0xAF>>4)&0x0F
		// = 0xA (AAC) and a header size of 2; AAC config is taken from the stream, MP3 config from
		// the packet's backing array.
		if (audioConfigPending && audioPackets.size()>0)
		{
			long audioFrameTimecode = audioTimecodes.get(0).longValue();
			ByteBuffer audioPacket = audioPackets.get(0);

			if(audioPacket.limit() > 0)
			{
				audioCodecType = (audioPacket.get(0) >> 4) & 0x0F;
				String audioCodecTypeString = MediaUtils.audioCodecTypeToString(audioCodecType);
				
                WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.insert("", 166 / 45)+audioFrameTimecode+FileChunk.split(-47 - -40, "")+Integer.toHexString(audioCodecType)+FileChunk.split(415 / 107, "")+audioCodecTypeString+Base64.insert("", 436 / 114)+audioHeaderSize);
				if(audioCodecType == 0xA)
				{
					audioHeaderSize = 2;
    				if(audioTrack == null)
    					audioTrack = context.getAudioTrack();
					QTWriterUtils.extractAACCodecInfoFromStream(mediaStream, audioTrack, audioFrameTimecode);
				}
				else if(audioCodecType == 0x002)
				{
					byte packetByte[] = audioPackets.get(0).array();
    				if(audioTrack == null)
    					audioTrack = context.getAudioTrack();
					QTWriterUtils.extractMP3CodecInfoFromPacket(packetByte, audioTrack);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.split(813 / 243, "")+audioCodecTypeString);
				}
				audioConfigPending = false;
			}
		}

		// The video codec id is the low nibble of the first byte, e.g. 0x17 gives 7 (H.264) and a
		// header size of 5; other codecs only log a warning and leave their packets unwritten
		// below.
		if (videoConfigPending && videoPackets.size()>0)
		{
			long videoFrameTimecode = videoTimecodes.get(0).longValue();
			ByteBuffer videoPacket = videoPackets.get(0);

			if(videoPacket.limit() > 0)
			{
				videoCodecType = videoPacket.get(0) & 0x0F;
				String videoCodecTypeString = MediaUtils.videoCodecTypeToString(videoCodecType);
                WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.split(92 + 32, "")+videoFrameTimecode+Base64.insert("", 898 / 191)+Integer.toHexString(videoCodecType)+FileChunk.split(1012 / 151, "")+videoCodecTypeString+FileChunk.split(107 + 126, "")+videoHeaderSize);
				if(videoCodecType == 7)
				{
					videoHeaderSize = 5;
    				if(videoTrack == null)
    					videoTrack = context.getVideoTrack();
					QTWriterUtils.extractH264CodecInfoFromStream(mediaStream, videoTrack, videoFrameTimecode);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.split(-36 - 7, "")+videoCodecTypeString);
				}
				videoConfigPending = false;
			}
		}

		// The data track is configured once with sample type 3 and a timescale of 1000, so
		// millisecond timecodes map one to one; it stays pending if the context returns no data
		// track.
		if (dataConfigPending && dataPackets.size()>0)
		{
			if(dataTrack == null)
				dataTrack = context.getDataTrack();
    		if(dataTrack != null)
    		{
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.addDataType(Base64.insert("", 277 / 76));
				codecConfig.addDataType(FileChunk.split(623 / 126, ""));
				dataTrack.addCodecConfig(codecConfig);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000L);
				dataConfigPending = false;
    		}
		}

		// Audio is held back only if this start batch carries video, so an audio-only stream is
		// not blocked waiting for a keyframe.
		if (isStart && waitForVideoKeyFrame)
		{
			skipUntilKeyFrame = videoPackets.size() > 0;
		}
				
		RandomAccessFile muxedRAF = null;
		RandomAccessFile tmpRAF = null;
		
		try
		{
			// Both files are written at their current end, which lets later batches continue where
			// the previous call stopped.
			muxedRAF = new WowzaRandomAccessFile(outFile, FileChunk.split(-21 - -49, ""));
			muxedRAF.seek(muxedRAF.length());
			
			tmpRAF = new WowzaRandomAccessFile(tmpOutFile, FileChunk.split(45 - 14, ""));
			tmpRAF.seek(tmpRAF.length());
			
			context.setTmpOut(tmpRAF);
			
			// A fresh header is written only when a new file was started; an appended file keeps
			// the header it already has.
			if (isStart && !appending)
				QTWriterUtils.writeNewFileHeader(muxedRAF, context);
			
			List<AMFPacket> tmpPackets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, params, interleaveState);
			for(int i=0; i<tmpPackets.size(); i++)
			{
				AMFPacket amfPacket = tmpPackets.get(i);
				// Negative values clamp to 0, e.g. start 5000 and an absolute timecode of 4990
				// gives -10, stored as 0.
				long timecode = amfPacket.getAbsTimecode()-startTimecode;
				if(timecode < 0)
					timecode = 0;
				
				int packetType = amfPacket.getType();
				
				// data packets (types 18 and 15) are skipped unless data recording allows them
				if((packetType == 18 || packetType == 15)
						&& (recordData == false || (recordOnMetaData == false && FLVUtils.isOnMetadataPacket(amfPacket))))
				{
					continue;
				}
					
				byte packet[] = amfPacket.getData();
				int packetSize = amfPacket.getSize();
				// Empty packets are dropped before any track sees them.
				if(packetSize <= 0)
					continue;
				
				int firstByte = amfPacket.getFirstByte();
				
				if (packetType == 18 || packetType == 15)
				{
					// The first recorded packet of any kind fixes the start, e.g. absolute 12000
					// becomes 0 and a later packet at 12040 becomes 40.
					if(!startTimecodeSet)
					{
						startTimecode = timecode;
						timecode = 0;
						startTimecodeSet = true;
					}					
					if(firstDataPending)
					{
						// A coordinate-info packet, if the track provides one, is written once at
						// time 0 before the first data packet.
						byte[] coordTil = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if(coordTil != null)
							dataTrack.addPacket(muxedRAF, coordTil, 0, coordTil.length, false, dataTrack.millisToTimecode(0));
						firstDataPending = false;
					}
					
					// Cue-point timecodes are rewritten to include the appended duration; a null
					// result keeps the original packet bytes.
					AMFPacket amfPacketOut = FLVUtils.updateOnCuePointTimecode(amfPacket,timecode+appendDurationMillis);
					if(amfPacketOut != null)
					{
						packet = amfPacketOut.getData();
						packetSize = amfPacketOut.getSize();
					}
					
					dataTrack.addPacket(muxedRAF, packet, 0, packetSize, false, dataTrack.millisToTimecode(timecode));
					if(timecode > duration)
						duration = timecode;
				}
				else if (packetType == 0x8)
				{
					int audioCodec = FLVUtils.getAudioCodec(firstByte);
					if(audioCodec == 0xA || audioCodec == 0x2)
					{
						// AAC packets whose second byte is not 1 are dropped, so sequence headers
						// never reach the track; AAC config came from the stream instead.
						if(packetSize >= 2)
						{
							int packetByte2 = amfPacket.getSecondByte();
							if(audioCodec == 0xA && packetByte2!=0x01)
								continue;
						}
						
						if(skipUntilKeyFrame)
							continue;
						
						if(!startTimecodeSet)
						{
							startTimecode = timecode;
							timecode = 0;
							startTimecodeSet = true;
						}
						if(firstAudioPending)
						{
							timecode = 0;
							firstAudioPending = false;
						}
						// The track receives only the payload, from offset audioHeaderSize with
						// the size reduced by the same amount.
						audioTrack.addPacket(muxedRAF, packet, audioHeaderSize, packetSize-audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
						if(timecode > duration)
							duration = timecode;
					}
					else
					{
						// Packets of other audio codecs are dropped; only the first triggers a
						// warning.
						if(warnedAudioCodec)
						{
							String audioCodecString = MediaUtils.audioCodecTypeToString(audioCodec);                   							
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.split(108 + 116, "")+audioCodecString);
							warnedAudioCodec = false;
						}
					}
				}
				else if (packetType == 0x9)
				{
					int videoCodec = FLVUtils.getVideoCodec(firstByte);
					if(videoCodec == 7)
					{
						if(packetSize >= 2)
						{
							int packetByte2 = amfPacket.getSecondByte();
							// Two-byte packets with the 0x50 bits set in the first byte and a
							// second byte of 0 or 1 are dropped, and so is any H.264 packet whose
							// second byte is not 1, so only coded frames are stored.
							if((packetSize == 2) && ((firstByte&0x50) == 0x50) && (packetByte2 == 0 || packetByte2 == 1))
								continue;
							if(videoCodec == 7 && packetByte2!=0x01)
								continue;
						}
						
						boolean isKeyFrame = (FLVUtils.getFrameType(firstByte)==1);
						// Until the first keyframe, non-key frames are dropped; the first keyframe
						// also releases the audio held back by skipUntilKeyFrame.
						if(waitForVideoKeyFrame && !keyFrameFound)
						{
							if(isKeyFrame)
							{
								keyFrameFound = true;
								skipUntilKeyFrame = false;
							}
							else
								continue;
						}
						
						if(!startTimecodeSet)
						{
							startTimecode = timecode;
							timecode = 0;
							startTimecodeSet = true;
						}
						if(firstVideoPending)
						{
							timecode = 0;
							firstVideoPending = false;
						}
						long timecodeOffset = 0;
						// The composition offset is converted as a difference of two converted
						// times so it rounds like the sample time, e.g. time 1000 with offset 80
						// gives millisToTimecode(1080) minus millisToTimecode(1000).
						if(videoCodec == 7 && packetSize > 5)
						{
							timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
							if(timecodeOffset != 0)
							{
								timecodeOffset = videoTrack.millisToTimecode(timecode+timecodeOffset)-videoTrack.millisToTimecode(timecode);
							}
						}
						videoTrack.addPacket(muxedRAF, packet, videoHeaderSize, packetSize-videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(timecode), timecodeOffset);
						if(timecode > duration)
							duration = timecode;
					}
					else
					{
						if(warnedVideoCodec)
						{
							String videoCodecString = MediaUtils.videoCodecTypeToString(videoCodec);                   							
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.split(683 / 107, "")+videoCodecString);
							warnedVideoCodec = false;
						}						
					}
				}
			}
			// flush must run before writeMOOVAtom so the temp output is written into the main file
			// before the index is built.
			if(isEnd)
			{
				QTWriterUtils.flush(muxedRAF, tmpRAF, context);
				QTWriterUtils.writeMOOVAtom(muxedRAF, context);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, and the files are still closed below; the
			// end-of-recording steps still run.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.insert("", -8 - 40)+outFile.getPath()+FileChunk.split(392 / 104, "")+e.toString());
			e.printStackTrace();
		}
		// Both files are closed after every batch, success or failure, so each call reopens them.
		if (muxedRAF != null)
		{
			try
			{
				muxedRAF.close();
			}
			catch (Exception e)
			{
				
			}
			muxedRAF = null;
		}
		
		if (tmpRAF != null)
		{
			try
			{
				tmpRAF.close();
			}
			catch (Exception e)
			{
				
			}
			tmpRAF = null;
		}
		
		// The temp file is removed and the application is notified only on the end batch, and at
		// most once per start.
		if (isEnd)
		{
			try
			{
				if (tmpOutFile.exists())
					tmpOutFile.delete();
			}
			catch (Exception e)
			{
				
			}
			if(mediaStream != null && notifyWriteComplete)
			{
				mediaStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(mediaStream, outFile);
				notifyWriteComplete = false;
			}
		}
    }
	
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}
	
	public boolean isVersionFile()
	{
	    if(loggingEnabled)
	    {
	        WMSLoggerFactory.getLogger(null).info(FileChunk.split(95 + 18, "")+getClientIdString()+"");
	    }
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
	    if(loggingEnabled)
	    {
	        WMSLoggerFactory.getLogger(null).info(FileChunk.split(8 + 76, "")+getClientIdString()+FileChunk.split(-38 + 90, "")+versionFile);
	    }
		this.versionFile = versionFile;
	}

	/**
	 * Adds or replaces one entry in extraMetadata.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key,  value);
	}
 
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Maximum relative timecode written so far, in milliseconds; it does not include
	 * appendDurationMillis.
	 */
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

	/**
	 * True from each start until the completion notification is sent.
	 */
	protected boolean notifyWriteComplete = true;
	/**
	 * True until the first batch has read the recording properties from the stream.
	 */
	private boolean propertiesPending = true;
	
}

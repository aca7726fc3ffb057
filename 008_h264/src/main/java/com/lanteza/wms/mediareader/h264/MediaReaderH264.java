/*
 * Streams an MP4/QuickTime-style file as FLV-style audio, video and data messages, either written
 * straight to an OutputStream as RTMP chunks or collected as AMFPacket objects. init creates two
 * random-access readers on the same media file; open parses the atom tree with one of them, builds
 * an H264Cursor over the selected video, audio and data tracks and serializes a metadata AMF list,
 * and seek computes key-frame-aligned sample positions for that cursor. Each write loop holds
 * lock, takes the cursor's current sample, fetches its bytes through getReadAheadPacket, which
 * prefetches batches of samples as H264ReadAheadRequest jobs on the virtual host's IO scheduler,
 * and emits a codec sequence header whenever the sample description changes. The cursor,
 * chunkHeaderValues and chunkWorkBuffer are shared across calls, so setMediaReaderItem must
 * precede init, init must precede open, and the write methods return 0 until open has produced a
 * container.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{
	/**
	 * Supplies the file extension in init, so it must be set through setMediaReaderItem before
	 * init is called.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;

	/**
	 * Monitor for open and for every per-sample step of the write loops; init replaces it with the
	 * stream object when one is given, so these loops serialize on the stream itself.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.split(36 - -8, "");
	/**
	 * init overwrites this with the lower-cased reader type, so the initializer value is not kept.
	 */
	protected String mediaReaderExt = FileChunk.split(-47 - -13, "");

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.insert("", 1308 / 187);

	protected QTMediaContainer container = null;
	/**
	 * Playback position over the three selected tracks; created by open, advanced by the write
	 * loops, and set to null by close, so users check container (or the cursor) first.
	 */
	protected H264Cursor cursor = null;

	/**
	 * A second cursor over the same tracks that runs ahead of cursor while batching samples for
	 * prefetch, so building a read-ahead request never moves the playback position; created on
	 * first use and kept across requests.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * Request whose buffered samples are currently being served; getReadAheadPacket replaces it as
	 * soon as a lookup misses it.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	/**
	 * Prefetched request covering the samples after currReadAhead; started once a served packet is
	 * flagged as past the trigger, and promoted to currReadAhead on the next miss.
	 */
	protected H264ReadAheadRequest nextReadAhead = null;

	protected boolean cacheReadAhead = false;
	/**
	 * Pool of finished requests that tiggerNextReadAhead reuses after clear(); it is only filled
	 * while cacheReadAhead is true.
	 */
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();

	/**
	 * Byte budget per read-ahead request: tiggerNextReadAhead keeps adding samples until their
	 * total exceeds it, so a request can overshoot by up to one sample.
	 */
	protected int readAheadSize = 65536;
	/**
	 * Handed to each request; packets that the request reports as past the trigger make
	 * getReadAheadPacket start the next prefetch early. With the default 65536 budget it is 32768.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * Passed to the parse context in open.
	 */
	protected int indexBufferSize = 16384;

	/** Display size mode. If true, use displaySize to set meta data size. If false, use frameSize to set meta data size. 
	 * True is the default value. */
	protected boolean useDisplaySize = true;
	
	
	/**
	 * Reader for sample payloads and for the metadata probe in readMetadata; getLength reports its
	 * length.
	 */
	protected IRandomAccessReader videoFileStream = null;

	/**
	 * Reader used to parse the atom tree; open closes it and sets it to null when the parse
	 * context holds no index references.
	 */
	protected IRandomAccessReader metaFileStream = null;

	/**
	 * Holds one ByteBuffer wrapping the serialized metadata list after readMetadata; null before
	 * open, after close, or when no container was parsed.
	 */
	protected List metaData = null;
	/**
	 * Milliseconds, -1 until readMetadata computes it; getDuration reparses the file while it
	 * stays negative.
	 */
	protected long duration = -1;
	protected long length = 0;

	/**
	 * Copied from the cursor in open; writePackets uses the video count to detect the final video
	 * sample, and close resets all three to -1.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Header scratch space for directOutput and directOutputBuf, grown by checkWorkBuffer to at
	 * least the chunk size before each write path runs.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-sample scratch shared by the write loops and directOutput: slot 0 holds the tag type, 1
	 * the payload size written back by directOutput, 2 the timecode in milliseconds, 3 the tag's
	 * first byte.
	 */
	protected int[] chunkHeaderValues = null;

	/**
	 * Set together by startPlayback; writeGeneratedKeyFrame consumes doSendEnhanceSeek so
	 * enhanced-seek commands go out once per playback start.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;

	/**
	 * Keeps repeated open failures from logging the same warning; cleared when both readers open
	 * successfully.
	 */
	protected boolean errorReported = false;

	/**
	 * First byte of each audio tag and the number of bytes directOutput prepends before audio
	 * payload; the constructor sets the AAC form and readMetadata switches to a one-byte header
	 * for ADTS-style audio.
	 */
	protected int audioType;
	protected int audioExtraSize;

	protected String randomAccessReaderClass = Base64.insert("", -7 - 53);
	protected IApplicationInstance appInstance = null;

	/**
	 * Compared against 7 in writePackets to decide whether a stream that refuses video still gets
	 * payload-less video messages; getFirstByte labels 7 as AVC.
	 */
	protected int videoCodec = 7;
	/**
	 * The list-based writePackets only builds audio configuration packets while this is 10;
	 * readMetadata sets it to 2 for ADTS-style audio.
	 */
	protected int audioCodec = 10;

	/**
	 * Forwarded to the parse context so open can skip parsing an unwanted track kind.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;

	/**
	 * Select which track of each kind open, readMetadata, the codec-config lookups and the
	 * read-ahead cursor use; a change takes effect on the next open.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;

	/**
	 * Charset name used by dataDataToAMF to decode text samples.
	 */
	protected String trackDataCharSet = FileChunk.split(95 - 8, "");

	/**
	 * Sample index of the data sample whose AMF content readMetadata merged into the metadata; all
	 * three write loops skip that sample so it is not sent twice, and -1 means none.
	 */
	protected long onMetadataSample = -1;
	/**
	 * Converter handed to new read-ahead requests for data-track samples; defaults to this
	 * reader's own dataDataToAMF.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;

	
	/**
	 * Sets AAC defaults: a 0xAF first byte and two prefix bytes per audio tag, matching the
	 * two-byte header sendAudioTrakData writes, plus the five-slot header scratch array.
	 */
	public MediaReaderH264()
	{
		audioType = 0xAF;
		audioExtraSize = 1 + 1;

		chunkHeaderValues = new int[5];
	}

	/**
	 * Overrides reader tuning from properties and should run before init, which uses the reader
	 * class. The trigger is recomputed from the new size before its own property is read, so an
	 * explicit trigger wins and otherwise it stays half the size, e.g. a size of 131072 gives a
	 * trigger of 65536.
	 */
	public void setProperties(WMSProperties properties)
	{
		readAheadSize = properties.getPropertyInt(Base64.insert("", 802 / 226), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(FileChunk.split(10 - 5, ""), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(Base64.insert("", 27 * 3), indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(FileChunk.split(24 + 92, ""), cacheReadAhead);
		randomAccessReaderClass = properties.getPropertyStr(FileChunk.split(12 + 24, ""), randomAccessReaderClass);
		useDisplaySize = properties.getPropertyBoolean(Base64.insert("", 450 / 127), useDisplaySize);
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 55 - 9) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.split(104 - 5, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 52 - 14) + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.split(-9 - -25, "") + randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Records the context and creates both readers with identical arguments, so parsing and
	 * payload reads each keep their own file position. Nothing is opened here; open does that.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String mediaBasePath, String mediaNameBase)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		lock = (stream == null ? lock : stream);

		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;

		basePath = mediaBasePath;
		mediaName = mediaNameBase;

		// Requires setMediaReaderItem to have been called first.
		mediaExtension = this.mediaReaderItem.getFileExtension();

		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
	
		appInstance.notifyMediaReaderInit(this, stream);

	}


	/**
	 * Opens both readers, parses the container, builds the playback cursor and metadata, and
	 * notifies the application instance at each stage; on any failure container stays null and
	 * isOpen reports false.
	 */
	public void open(String playName, String seekParam)
	{
		synchronized (lock)
		{
			// Reopening first runs close, which resets counters, drops the cursor and notifies the
			// application instance.
			if (metaFileStream.isOpen())
				close();
			
			// A failure here is logged once and leaves the readers closed, so the parse block
			// below is skipped.
			try
			{
				metaFileStream.open();
				videoFileStream.open();
				this.errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.split(37 - 41, "") + e.toString(), null, Base64.insert("", 3 + 69), "", 404, mediaName);
				
				this.errorReported = true;
			}
		
			
			// Parsing is only attempted when the metadata reader actually opened.
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					// Cached file size; close resets it to 0.
					this.length = metaFileStream.length();
					QTParseContext parseContext = new QTParseContext();
					parseContext.setClientId(stream.getClientId());
					parseContext.setIndexBufferSize(indexBufferSize);
					parseContext.setParseAudioTrack(openAudioTrack);
					parseContext.setParseVideoTrack(openVideoTrack);
					// Parses the whole file; a null result or an exception leaves container null,
					// which later methods treat as not open.
					container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), parseContext);
	
					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, stream);
						QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
						// One cursor yields samples from all three tracks, each tagged with its
						// type by getCurrentType; absent tracks are passed as null.
						cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, 2);
						if (cursor != null)
						{
							this.videoSampleCount = cursor.getVideoSampleCount();
							this.audioSampleCount = cursor.getAudioSampleCount();
							this.dataSampleCount = cursor.getDataSampleCount();
						}
		
						// readMetadata walks the cursor and restores its position, so it must run
						// after the cursor exists.
						readMetadata();
						appInstance.notifyMediaReaderExtractMetaData(this, stream);
		
						// When the parsed index holds no references back into the file, the
						// metadata reader is no longer needed and is closed; sample payloads then
						// come only from videoFileStream.
						if (parseContext.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
						
					}
					
		
					// A parse that returns no container is reported once and leaves isOpen false.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.split(49 * 37, ""), null, FileChunk.split(-21 - -61, ""), "", 500, mediaName);
		
						
						this.errorReported = true;
					}
				}
				catch (Exception e)
				{
					// Any parse failure is treated like an unreadable file: container is cleared
					// so the reader reports closed.
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.split(667 / 204, "") + e.toString(), null, FileChunk.split(116 - 90, ""), "", 404, mediaName);
					
					this.errorReported = true;
					container = null;
				}
			}
		}
	}

	public boolean isOpen()
	{
		return container != null;
	}

	/**
	 * Clears container first so isOpen turns false, then closes both readers and the cursor; a
	 * close failure is logged and the rest of the reset still happens before the application
	 * instance is notified.
	 */
	public void close()
	{
		container = null;
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();

			if (metaFileStream != null)
				metaFileStream.close();

			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.split(391 / 126, "") + e.toString());
		}

		metaData = null;

		duration = -1;

		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;

		// reset file size
		length = 0;
		onMetadataSample = -1;

		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the metadata as one serialized AMF list of a name string and a mixed array, stores it
	 * in metaData, sets duration and, for ADTS-style audio, switches the audio tag format. Values
	 * come from an embedded AMF data sample at time zero, from each trak's mdia and stbl atoms,
	 * and from the AVC configuration.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}

		metaData = new ArrayList();

		AMFDataMixedArray meta = new AMFDataMixedArray();

		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak trakVideo = moov.getVideoTrack(trackIndexVideo);
		QTAtomstbl stblVideo = trakVideo == null ? null : trakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak trakAudio = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl stblAudio = trakAudio == null ? null : trakAudio.getMdiaAtom().getMinfAtom().getStblAtom();

		// Only probed when there is a data track; the probe moves the playback cursor, so its
		// position is saved first and restored afterwards.
		if (cursor != null && cursor.getDataSampleCount() > 0)
		{
			IMediaReaderStreamPosition currentStreamPos = getStreamPosition();
			// Looks at no more than ten samples and stops at the first sample with a positive
			// time, so only samples stamped at time zero are considered.
			for (int i = 0; i < 10; i++)
			{
				int type = cursor.getCurrentType();
				if (cursor.getTimeMillis() > 0)
					break;
					// Only AMF0 (0x12) and 0x0F data samples are examined; audio and video samples
					// at time zero are stepped over.
					switch (type)
					{
						case 0x12:
						case 0x0F:
							{
								try
								{
									long fileLoc = cursor.getFileLoc();
									long size = cursor.getSize();
									
									// An empty sample or a short read abandons this sample and
									// moves on; parse errors are swallowed the same way.
									if (size <= 0)
										break;
									
									// The payload is read directly from videoFileStream rather
									// than through read-ahead, so that reader's file position
									// changes here.
									byte[] objBuffer = new byte[(int)size];
									videoFileStream.seek(fileLoc);
									if (videoFileStream.read(objBuffer, 0, (int)size) != size)
										break;
									
									AMFDataList amfOnMetaList = new AMFDataList(objBuffer);
									// At least two items are required; when the first item is a
									// string equal to the first name, it is removed so the check
									// below sees the next item at index 0.
									if (amfOnMetaList != null && amfOnMetaList.size() > 1)
									{
										// 2 = string
										if(amfOnMetaList.get(0).getType() == 2)
										{
											if (amfOnMetaList.getString(0).equals(Base64.insert("", -11 - -51)))
											{
												amfOnMetaList.remove(0);
											}
										}
										
										if (amfOnMetaList.size() > 1 && amfOnMetaList.get(0).getType() == 2)
										{
											// The second item must be an AMF object (type 3) or
											// mixed array (type 8); its keys are copied into meta,
											// where later puts in this method can overwrite them.
											if (amfOnMetaList.getString(0).equalsIgnoreCase(FileChunk.split(27 * 11, "")))
											{
												// 3 = object, 8 = mixed array
												int type1 = amfOnMetaList.get(1).getType();
												if (type1 == 3 || type1 == 8)
												{
													if (type1 == 3)
													{
														AMFDataObj objMetadata = (AMFDataObj)amfOnMetaList.get(1);
														List objKeys = objMetadata.getKeys();
														for (String objKey : (List<String>)objKeys)
														{
															meta.put(objKey, objMetadata.get(objKey));
														}
													}
													else if (type1 == 8)
													{
														AMFDataMixedArray objMetadata = (AMFDataMixedArray)amfOnMetaList.get(1);
														List objKeys = objMetadata.getKeys();
														for (String objKey : (List<String>)objKeys)
														{
															meta.put(objKey, objMetadata.get(objKey));
														}
													}
													
													// Recording the sample ends the probe and makes the
													// write loops skip this sample.
													this.onMetadataSample = cursor.getSample();
												}
											}
										}
									}
								}
								catch (Exception e)
								{
								}
							}
					}

				if (onMetadataSample >= 0)
					break;
				
				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
			// Restores the saved position so playback starts where it was before the probe.
			setStreamPosition(currentStreamPos);
		}

		// One entry per trak with its timescale, duration, a fixed string and the list of
		// sample-entry data types; null traks are skipped.
		AMFDataArray trakData = new AMFDataArray();
		int trackCount = moov.getTrakCount();
		for (int i = 0; i < trackCount; i++)
		{
			QTAtomtrak trak = moov.getTrak(i);
			if (trak == null)
				continue;

			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.insert("", 25 - 9), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
			obj.put(Base64.insert("", 7 - -30), new AMFDataItem(trak.getMdiaAtom().getDuration()));
			obj.put(FileChunk.split(-21 - 36, ""), new AMFDataItem(FileChunk.split(51 - -24, "")));
			AMFDataArray trakTypes = new AMFDataArray();
			for (Iterator<String> it = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes().iterator(); it.hasNext();)
			{
				AMFDataObj objType = new AMFDataObj();
				String type2 = it.next();
				objType.put(Base64.insert("", -34 - -47), new AMFDataItem(type2));
				trakTypes.add(objType);
			}
			obj.put(FileChunk.split(309 / 45, ""), trakTypes);
			trakData.add(obj);
		}
		meta.put(Base64.insert("", 43 * 29), trakData);

		if (stblAudio != null)
		{
			meta.put(FileChunk.split(-11 - 42, ""), new AMFDataItem(stblAudio.getAudioChannels()));
			meta.put(FileChunk.split(53 + 4, ""), new AMFDataItem(trakAudio.getMdiaAtom().getTimescale()));
		}

		if (stblVideo != null)
		{
			long trackTimescale = trakVideo.getMdiaAtom().getTimescale();
			double frameRate = 0.0;
			if (stblVideo.getTimeToSample() != null)
			{
				// Frame rate is the video timescale divided by the first time-to-sample entry's
				// second column (the sample delta), e.g. 90000 / 3000 = 30.0; without a
				// time-to-sample table it is 0.0.
				long timeToSample = (long) stblVideo.getTimeToSample().get(0, 1);
				frameRate = ((double) trackTimescale) / timeToSample;
			}
			meta.put(Base64.insert("", 16 - -11), new AMFDataItem(frameRate));
		}

		// A constant 2.0 entry, independent of the file.
		meta.put(FileChunk.split(697 / 113, ""), new AMFDataItem(2.0));

		if (stblVideo != null)
		{
			// Level and profile come from the default AVC configuration of the video sample table.
			AVCCData avccData = stblVideo.getAVCCData();
			if (avccData != null)
			{
				meta.put(Base64.insert("", 15 * 45), new AMFDataItem(avccData.getAvcLevel()));
				meta.put(Base64.insert("", 25 * 55), new AMFDataItem(avccData.getAvcProfile()));
			}
		}

		if (stblAudio != null)
		{
			// The first data type listed for each track becomes its codec entry.
			meta.put(Base64.insert("", 463 / 81), new AMFDataItem(stblAudio.getDataTypes().get(0)));
		}

		if (stblVideo != null)
		{
			meta.put(Base64.insert("", 63 + 44), new AMFDataItem(stblVideo.getDataTypes().get(0)));
		}

		if (stblVideo != null)
		{
			// Two keys take either the display or the frame dimensions depending on
			// useDisplaySize; the four keys below carry both pairs regardless.
			if(this.useDisplaySize)
			{
				meta.put(Base64.insert("", -25 - 33), new AMFDataItem(stblVideo.getDisplayWidth()));
				meta.put(FileChunk.split(23 - -8, ""), new AMFDataItem(stblVideo.getDisplayHeight()));
			}
			else
			{
				meta.put(FileChunk.split(7 * 5, ""), new AMFDataItem(stblVideo.getFrameWidth()));
				meta.put(Base64.insert("", 364 / 100), new AMFDataItem(stblVideo.getFrameHeight()));
			}
			
			meta.put(Base64.insert("", -2 - -5), new AMFDataItem(stblVideo.getFrameWidth()));
			meta.put(FileChunk.split(13 * 19, ""), new AMFDataItem(stblVideo.getFrameHeight()));
			meta.put(Base64.insert("", -61 - -4), new AMFDataItem(stblVideo.getDisplayWidth()));
			meta.put(FileChunk.split(389 / 73, ""), new AMFDataItem(stblVideo.getDisplayHeight()));
			// A positive frame rate from the sample table is added under its own key, separate
			// from the time-to-sample value above.
			double fps = stblVideo.getFrameRate();
			if (fps > 0)
			{
				meta.put(Base64.insert("", -38 - 19), new AMFDataItem(fps));
			}
		}

		// The moov offset plus 8 skips the 4-byte size and 4-byte type of the atom header.
		meta.put(Base64.insert("", -23 - -36), new AMFDataItem(container.getMoovAtom().getOffset() + 8));

		double measuredDuration = 0.0;

		if (trakAudio != null)
		{
			long trackTimescale = trakAudio.getMdiaAtom().getTimescale();
			long trackDuration = trakAudio.getMdiaAtom().getDuration();
			measuredDuration = (double) trackDuration / (double) trackTimescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.split(1109 / 245, "") + measuredDuration + "" + trackTimescale + "" + trackDuration);
		}

		double measuredDurationVideo = 0.0;

		if (trakVideo != null)
		{
			long trackTimescale = trakVideo.getMdiaAtom().getTimescale();
			long trackDuration = trakVideo.getMdiaAtom().getDuration();
			measuredDurationVideo = (double) trackDuration / (double) trackTimescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.split(19 * 47, "") + measuredDurationVideo + "" + trackTimescale + "" + trackDuration);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.split(41 * 45, "") + Math.max(measuredDuration, measuredDurationVideo));

		// Duration is the longer of the audio and video tracks, e.g. audio 441000 / 44100 = 10.0 s
		// and video 905000 / 90000 ≈ 10.056 s give 10.056 s and a duration of 10056 ms; an absent
		// track contributes 0.0.
		measuredDuration = Math.max(measuredDuration, measuredDurationVideo);
		duration = Math.round(measuredDuration * 1000.0);

		meta.put(Base64.insert("", 20 - 34), new AMFDataItem(measuredDuration));

		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(FileChunk.split(-35 - -17, "")));
		list.add(meta);

		// Serialized once here; the ByteBuffer wraps this array directly.
		byte[] data = list.serialize();
		metaData.add(ByteBuffer.wrap(data));

		boolean isAdts = false;

		// ADTS-style audio is assumed when the audio track lists the first type, or lists the
		// second type but has no AudioSpecificConfig for description 0; the audio tag then uses a
		// one-byte header with first byte 47, and audioCodec 2 stops the list writer from building
		// config packets.
		if (stblAudio != null)
		{
			List audioTypes = stblAudio.getDataTypes();
			byte[] audioSpecificConfig = getAudioCodecConfig(0);
			if (audioTypes.contains(FileChunk.split(442 / 79, "")) || (audioTypes.contains(FileChunk.split(38 + 65, "")) && audioSpecificConfig == null))
			{
				isAdts = true;
			}
		}

		if (isAdts)
		{
			audioType = 47;
			audioExtraSize = 1;
			audioCodec = 2;
		}
	}

	/**
	 * Returns the cached duration when readMetadata has set it; otherwise parses the file again
	 * with a temporary reader and returns the longer of the audio and video track durations in
	 * milliseconds, e.g. 10.0 s gives 10000. Any failure yields 0, the temporary reader is closed
	 * in either case, and the cached field is left unchanged.
	 */
	public long getDuration()
	{
		if (this.duration >= 0)
			return this.duration;


		double durationMax = 0.0;
		IRandomAccessReader fs = null;
		try
		{
			// A separate reader, so this works whether or not this reader is open and leaves the
			// playback readers' positions untouched.
			fs = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fs.open();
			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			QTMediaContainer container1 = QTUtils.parseQTMediaContainer(fs, fs.length(), parseContext);

			QTAtomtrak videoTrak = container1.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrak1 = container1.getMoovAtom().getAudioTrack(trackIndexAudio);

			double measuredDurationAudio = 0.0;

			if (audioTrak1 != null)
			{
				long trackTimescale = audioTrak1.getMdiaAtom().getTimescale();
				long trackDuration = audioTrak1.getMdiaAtom().getDuration();
				measuredDurationAudio = (double) trackDuration / (double) trackTimescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.split(1135 / 172, "") + measuredDurationAudio + "" + trackTimescale + "" + trackDuration);
			}

			double measuredDurationVideo = 0.0;

			if (videoTrak != null)
			{
				long trackTimescale = videoTrak.getMdiaAtom().getTimescale();
				long trackDuration = videoTrak.getMdiaAtom().getDuration();
				measuredDurationVideo = (double) trackDuration / (double) trackTimescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 732 / 235) + measuredDurationVideo + "" + trackTimescale + "" + trackDuration);
			}

			durationMax = Math.max(measuredDurationAudio, measuredDurationVideo);
		}
		catch(Exception e)
		{
			
		}
		
		if (fs != null)
		{
			try
			{
				fs.close();
			} catch(Exception e)
			{
			}
			fs = null;
		}

		return Math.round(durationMax * 1000.0);
	}

	/**
	 * Snapshot of the three track positions; the data sample is recorded as -1 when the data track
	 * is exhausted, and an empty position is returned when closed.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		
		return new H264StreamPosition(cursor.getAudioSample(),cursor.getVideoSample(),cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	/**
	 * Reverse of getStreamPosition: a negative audio or video sample leaves that track where it
	 * is, while a negative data sample parks the data track at its end, matching the -1
	 * getStreamPosition records. The position must be an H264StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		if (container == null)
			return;
		
		H264StreamPosition h264Streamposition = (H264StreamPosition)position;
		long audioPosition = h264Streamposition.getAudioSample();
		long videoPosition = h264Streamposition.getVideoSample();
		long dataPosition = h264Streamposition.getDataSample();
		
		if (audioPosition >= 0)
			cursor.setAudioSample(audioPosition);
		if (videoPosition >= 0)
			cursor.setVideoSample(videoPosition);
		if (dataPosition >= 0)
			cursor.setDataSample(dataPosition);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Length of the payload reader, or 0 when there is none.
	 */
	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return basePath;
	}

	/**
	 * Moves all three tracks back to sample 0; does nothing when closed.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative requests are clamped to 0 before seeking, e.g. -500 seeks to 0.
	 */
	public PlaylistSeekResult seek(long requestedTC,int seekMode)
	{
		if (requestedTC <= 0)
			requestedTC = 0;
		
		return internalSeek(requestedTC,seekMode);
	}

	/**
	 * Computes target samples for a requested time in milliseconds: one set for plain seeking and,
	 * when a key frame is found, a second set aligned to that key frame stored as the result's
	 * video stream position. The cursor's sample positions are not changed here; only end-of-track
	 * flags are cleared. Returns an unresolved result when closed.
	 */
	protected PlaylistSeekResult internalSeek(long requestedTC,int seekMode)
	{
		PlaylistSeekResult seekResult = new PlaylistSeekResult(requestedTC);

		if (container == null)
			return seekResult;
		
		long sampleAudio = -1;
		long sampleVideo = -1;
		long sampleVideoFound = -1;
		long sampleData = -1;

		if (cursor.containsAudio())
		{
			// Each track converts milliseconds to its own timescale before looking up the sample
			// at that timecode.
			long seekTcAudio = cursor.audioTimeMillisToTimecode(requestedTC);
			sampleAudio = cursor.audioTimecodeToSample(seekTcAudio);
		}

		if (cursor.containsData())
		{
			long seekTcData = cursor.dataTimeMillisToTimecode(requestedTC);
			sampleData = cursor.dataTimecodeToSample(seekTcData);

			// Advances at most ten samples to the first data sample at or after the requested
			// time, e.g. with samples at 4800 ms and 5200 ms and a request of 5000 ms it steps
			// once to the 5200 ms sample; if the next sample is not valid, no data position is
			// used.
			for (int i = 0; sampleData >= 0 && i < 10; i++)
			{
				// advance until the data sample is at or after the requested timecode
				long sampleTC1 = cursor.dataSampleToTimecode(sampleData);
				long sampleTime1 = cursor.dataTimecodeToTimeMillis(sampleTC1);
				if (sampleTime1 >= requestedTC)
					break;
				
				// try the next sample
				if (!cursor.getDataSampleValid(sampleData + 1))
				{
					// we didn't find a good sample
					sampleData = -1;
					break;
				}
				sampleData++;
			}
		}

		if (cursor.containsVideo())
		{
			long seekTcVideo = cursor.videoTimeMillisToTimecode(requestedTC);
			sampleVideo = cursor.videoTimecodeToSample(seekTcVideo);

			// Modes 1 to 3 go straight to videoFindKeySample; any other mode skips the key-frame
			// search, which leaves sampleVideoFound at -1 and produces the all -1 video stream
			// position below.
			switch(seekMode)
			{
				case 1:
					sampleVideoFound = cursor.videoFindKeySample(sampleVideo, 1);
					break;					
				case 2:
					sampleVideoFound = cursor.videoFindKeySample(sampleVideo, 2);
					break;					
				case 3:
					sampleVideoFound = cursor.videoFindKeySample(sampleVideo, 3);
					break;					
				default:
					break;
			}
		}

		if (sampleVideoFound >= 0)
		{
			// Audio and data targets are recomputed from the key frame's time, not the requested
			// time, so every track restarts together at the key frame.
			long sampleTCVideo1 = cursor.videoSampleToTimecode(sampleVideoFound);
			long sampleTimeVideo1 = cursor.videoTimecodeToTimeMillis(sampleTCVideo1);
			long audioSampleTC1 = cursor.audioTimeMillisToTimecode(sampleTimeVideo1);
			long audioSample1 = cursor.audioTimecodeToSample(audioSampleTC1);
			long dataTC1 = cursor.dataTimeMillisToTimecode(sampleTimeVideo1);
			long dataSample1 = cursor.dataTimecodeToSample(dataTC1);
			// Same ten-sample forward walk as above, measured against the key frame time.
			if (dataSample1 >=0)
			{
				for (int i = 0; i < 10; i++)
				{
					long sampleTCData1 = cursor.dataSampleToTimecode(dataSample1);
					long sampleTimeData1 = cursor.dataTimecodeToTimeMillis(sampleTCData1);
					if (sampleTimeData1 >= sampleTimeVideo1)
						break;
					
					if (cursor.getDataSampleValid(dataSample1+1))
						dataSample1++;
					else
					{
						dataSample1 = -1;
						break;
					}
				}
			}

			// if the audio sample starts before the video sample, step to the next audio sample

			long testAudioTC = cursor.audioSampleToTimecode(audioSample1);
			long testAudioTime = cursor.audioTimecodeToTimeMillis(testAudioTC);
			// An audio sample that starts before the key frame is replaced by the next one if it
			// is valid, e.g. a key frame at 4000 ms and audio at 3990 ms moves to the following
			// audio sample, say 4013 ms.
			if (testAudioTime < sampleTimeVideo1)
			{
				if (cursor.getAudioSampleValid(audioSample1+1))
				{
					audioSample1++;
					testAudioTC = cursor.audioSampleToTimecode(audioSample1);
					testAudioTime = cursor.audioTimecodeToTimeMillis(testAudioTC);
				}
			}

			seekResult.setVideoStreamPos(new H264StreamPosition(audioSample1, sampleVideoFound,dataSample1));
			if (sampleAudio >= 0)
			{
				// When an audio target was found, the reported video timecode is the earlier of
				// the adjusted audio time and the key frame time.
				seekResult.setResultVideoTimecode(Math.min(testAudioTime, sampleTimeVideo1));
			}
			else
			{
				seekResult.setResultVideoTimecode(sampleTimeVideo1);
			}

			cursor.resetVideoAtEnd();
		}
		else
		{
			// no video key frame found
			seekResult.setVideoStreamPos(new H264StreamPosition(-1,-1,-1));
		}

		// minTime is the earliest start among the audio and video targets for the requested time;
		// tracks with a target have their end flags cleared so they can play again after having
		// reached the end.
		long minTime = 0;
		if (sampleAudio >= 0 && sampleVideo >= 0)
		{
			long audioSampleTC1 = cursor.audioSampleToTimecode(sampleAudio);
			long audioSampleTime1 = cursor.audioTimecodeToTimeMillis(audioSampleTC1);
			long videoSampleTC1 = cursor.videoSampleToTimecode(sampleVideo);
			long videoSampleTime1 = cursor.videoTimecodeToTimeMillis(videoSampleTC1);
			minTime = Math.min(audioSampleTime1, videoSampleTime1);
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();

		}
		else if (sampleVideo >= 0)
		{
			long videoSampleTC1 = cursor.videoSampleToTimecode(sampleVideo);
			minTime = cursor.videoTimecodeToTimeMillis(videoSampleTC1);
			cursor.resetVideoAtEnd();
		}
		else if (sampleAudio >= 0)
		{
			long audioSampleTC1 = cursor.audioSampleToTimecode(sampleAudio);
			minTime = cursor.audioTimecodeToTimeMillis(audioSampleTC1);
			cursor.resetAudioAtEnd();
		}
		
		if (sampleData >= 0)
		{
			cursor.resetDataAtEnd();
		}

		// The plain per-track targets, not the key-frame-aligned ones, are stored as the main
		// result together with minTime.
		seekResult.setResults(new H264StreamPosition(sampleAudio, sampleVideo, sampleData), minTime, 8, 1);

		seekResult.setResultTimecode(minTime);
		seekResult.setSearchTimecode(requestedTC);

		return seekResult;
	}

	/**
	 * Grows the shared work buffer to at least chunkSize and never shrinks it, e.g. 128 then 4096
	 * reallocates, and a later 128 keeps the 4096-byte buffer.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean allocateBuffer = false;

		if (chunkWorkBuffer == null)
			allocateBuffer = true;
		else
		{
			if (chunkWorkBuffer.length < chunkSize)
			{
				allocateBuffer = true;
			}
		}

		if (allocateBuffer)
			chunkWorkBuffer = new byte[chunkSize];
	}

	/**
	 * Arms the one-shot flags; writeGeneratedKeyFrame clears doSendEnhanceSeek on its next call.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * True only when the stream has a client and testFlashVersion, given an empty version list,
	 * returns a non-negative value.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();

		if (client != null)
		{
			int v = client.testFlashVersion(new int[] { });

			if (v >= 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Prefers the sample description recorded in the read-ahead packet and falls back to the
	 * cursor. The lookup may wait for or start read-ahead I/O and leaves the matching request
	 * current, so the directOutput or getFramePacket call for the same sample finds it without
	 * another read.
	 */
	protected long getSampleDesc(H264Cursor cursor,long sample,int cursorType)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket packetReadAhead = getReadAheadPacket(cursorType, sample);
		if (packetReadAhead != null)
		{
			sampleDesc = packetReadAhead.getSampleDesc();
		}
		else
		{
			sampleDesc = cursor.getSampleDesc();
		}
		
		return sampleDesc;

	}

	/**
	 * Sends video frames from the playback cursor to rebuild the picture after a seek, skipping
	 * audio and data samples. The first frame carries seekTC plus the start offset as an absolute
	 * time if the playlist cursor asks for it; later frames carry a delta of 0. It stops after one
	 * video frame, or, when the seek target equals 4, once the video sample reaches the seek start
	 * position. Frames are bracketed by enhanced-seek start and end commands when the client
	 * supports them.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, PlaylistCursor cursor, PlaylistWriteControl pwc, PlaylistReaderWriteResults results, long[] totalsOut,
			FastPlaySettings fastPlaySettings,boolean zeroTimecode)
	{
		if (container == null)
			return 0;

		int totalSize = 0;

		int videoCount = 0;
		
		// Read and cleared up front so later calls send no enhanced-seek commands until
		// startPlayback arms the flag again.
		boolean doSendEnhanceSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;
		// Video sample of the seek start position, or -1 when none; with -1 the seek-target-4 stop
		// test passes after the first sample.
		long pos = cursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition)cursor.getSeekStartStreamPos()).getVideoSample();
		int seekStartPos = cursor.getSeekTarget();

		// The forced video timecode is consumed here so writePackets does not apply it again on
		// the next regular write.
		long seekTC = cursor.getForceVideoTC();
		cursor.setForceVideoTC(-1);

		boolean isEnhancedSeekCapable = isEnhancedSeekCapable(stream);

		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		boolean firstKeyFrame = true;

		// Reads go forward; fast play may have set another direction on the reader.
		this.videoFileStream.setDirecton(1);

		long sample = 0;
		while (true)
		{
			// The lock is taken per sample, so other work synchronized on the stream can run
			// between samples.
			synchronized(lock)
			{
				if (cursor.isBreakLoop())
					break;

				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				// Slot 1 is not set here; directOutput fills it from the read-ahead packet.
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				boolean sendAbsoluteTimecode = false;

				switch(chunkHeaderValues[0])
				{
					case 0x09:			// Video TagType
						// Video is skipped when the stream does not receive video, but the cursor
						// still advances past the sample.
						if (!stream.isReceiveVideo())
						{
							break;
						}
						
						// e.g. seekTC 12000 and a start offset of 500 give an absolute 12500 for
						// the first frame.
						sendAbsoluteTimecode = cursor.isSendAbsVideoTC();
						if (sendAbsoluteTimecode)
						{
							chunkHeaderValues[2] = (int)(seekTC + cursor.getStartTCOffset());
							cursor.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = 0;
						
						// The last video timecode becomes the seek time, so the next regular write
						// computes its delta from there.
						cursor.setLastVideoTC(seekTC);
						cursor.incVideoPacketCount();

						if (zeroTimecode)
							chunkHeaderValues[2] = 0;

						// The start command goes out just before the first frame; the matching end
						// command follows the loop.
						if (firstKeyFrame)
						{
							if (isEnhancedSeekCapable && doSendEnhanceSeek)
							{
								totalSize += writeEnhancedCmd(0x57, 0, chunkHeaderValues[2], sendAbsoluteTimecode, stream, outStream, videoParentAMFObj, totalsOut, chunkSize);
							}
							
							firstKeyFrame = false;
						}

						// check for avcc
						long videoSampleDesc = sampleDesc;
						// A sequence header goes out first when the sample description differs
						// from the cursor's and compareAndSetVideoCodecConfig returns false; once
						// sent, the frame follows with a zero delta because the header already
						// carried the timecode.
						if (videoSampleDesc != cursor.getVideoSampleDesc())
						{
							byte[] avccBytes = getVideoCodecConfig(videoSampleDesc);
							if (!cursor.compareAndSetVideoCodecConfig(avccBytes))
							{
								int sendSize = sendVideoTrakData(chunkHeaderValues[2],sendAbsoluteTimecode,stream,outStream,videoParentAMFObj,cursor,pwc,results,totalsOut,zeroTimecode,avccBytes);
								if (sendSize > 0)
								{
									sendAbsoluteTimecode = false;
									chunkHeaderValues[2] = 0;
								}
							}
							cursor.setVideoSampleDesc(videoSampleDesc);
						}

						// Payload comes from the read-ahead buffer; directOutput adds the
						// five-byte AVC prefix.
						int sendSize = directOutput(chunkHeaderValues,sample,sendAbsoluteTimecode, stream.getSrc(), outStream, videoParentAMFObj, chunkWorkBuffer, chunkSize, this.cursor,false);
						
						totalSize += sendSize;
						results.incVideoPackets();
						results.setLastTC(seekTC);
						totalsOut[2] += sendSize;
						totalsOut[3]++;

						videoCount++;
						break;

				}
				
				// The cursor advances past every sample, including skipped audio and data samples.
				this.cursor.moveNextSample();

				if (seekStartPos != 4)
				{
					if (videoCount > 0) // generate one keyframe only
						break; 
				}
				else
				{
					// check if we reached the seek start sample
					long streamSeek = this.cursor.getVideoSample();
					if (streamSeek >= pos) 
						break;
				}
			}
			
		} // while

		// Sends the end command only if the start command was sent, since both require a written
		// frame and the same two conditions.
		if (!firstKeyFrame && isEnhancedSeekCapable && doSendEnhanceSeek)
		{
			totalSize += writeEnhancedCmd(0x57, 1, 0, false, stream, outStream, videoParentAMFObj, totalsOut, chunkSize);
		}
		
		results.setTotalSize(totalSize);

		return totalSize;
	}

	/**
	 * Builds the first tag byte for the cursor's current sample: the audio type byte for audio, 0
	 * for data, and for video the frame type in the high nibble with codec 7, so key frames give
	 * 0x17 and other frames 0x27. Any other type gives 0.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		switch(cursor.getCurrentType())
		{
			case 0x08:			// Audio TagType
			{
				firstByte = (byte)audioType;
				break;
			}
			case 0x0F:			// Data TagType
			case 0x12:			// AMF0
			{
				firstByte = 0;
				break;
			}
			case 0x09:			// Video TagType
			{
				// 0x10          // 1=keyframe (for AVC, a seekable frame)                                .... ....
				// 0x20          // 2=inter frame (for AVC, a non-seekable frame)                         .... ....
				// 0x30          // 3=disposable inter frame (H.263 only)                                 .... ....
				// 0x40          // 4=generated keyframe (reserved for server use only)                   .... ....
				// 0x50          // 5=video info/command frame                                            .... ....
				// 0x01          // 1=JPEG (currently unused)                                             .... ....
				// 0x02          // 2=Sorenson H.263                                                      .... ....
				// 0x03          // 3=Screen video                                                        .... ....
				// 0x04          // 4=On2 VP6                                                             .... ....
				// 0x05          // 5=On2 VP6 with alpha channel                                          .... ....
				// 0x06          // 6=Screen video version 2                                              .... ....
				// 0x07;          // 7=AVC/h.264                                                          .... ....

				boolean keyframe = cursor.isKeyFrame();
				firstByte = (byte)(0x07 | ((keyframe ? 1 : 2) << 4));
				break;
			}
		}
		
		return firstByte;
	}

	/**
	 * Sends a two-byte video message holding the command and subcommand. On outputs that implement
	 * IFasterByteArrayWriteControl the message is wrapped in begin and end control calls, using
	 * mode 1 for subcommand 0 and mode 2 otherwise. Returns 0 without writing when the stream has
	 * no client; written bytes count toward the video totals in slots 2 and 3.
	 */
	protected int writeEnhancedCmd(int cmd, int subcmd, int timecode, boolean sendAbsoluteTimecode, IMediaStream stream, OutputStream outStream, AMFObj parentAMFObj, long[] totalsOut, int chunkSize)
	{
		int totalSize = 0;

		if (stream.getClient() == null)
			return 0;

		IFasterByteArrayWriteControl writeControl = outStream instanceof IFasterByteArrayWriteControl ? (IFasterByteArrayWriteControl)outStream : null;
		try
		{
			if (writeControl != null)
				writeControl.writeControl(stream.getSrc(), true, subcmd == 0 ? 1 : 2, null);

			int[] chunkHeader = new int[5];
			chunkHeader[2] = timecode;
			chunkHeader[0] = 0x09;

			byte[] bytes = new byte[2];
			bytes[0] = (byte)cmd;
			bytes[1] = (byte)(subcmd & 0xFF);
			chunkHeader[1] = 2;

			int sendSize = directOutputBuf(chunkHeader, sendAbsoluteTimecode, stream.getSrc(), outStream, parentAMFObj, chunkWorkBuffer, chunkSize, bytes);
			totalSize += sendSize;
			totalsOut[2] += sendSize;
			totalsOut[3]++;

			if (writeControl != null)
				writeControl.writeControl(stream.getSrc(), false, subcmd == 0 ? 1 : 2, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", -13 - 30) + e.toString());
		}

		return totalSize;
	}

	/**
	 * Only video produces output, a five-byte message written with the playlist cursor's chunk
	 * size and counted in the video totals; any other tag type returns 0.
	 */
	public int sendZeroLengthPacket(int cursorType, int timecode, boolean sendAbsoluteTimecode, IMediaStream stream, OutputStream outStream, AMFObj parentAMFObj, PlaylistCursor cursor, PlaylistWriteControl pwc, PlaylistReaderWriteResults results, long[] totalsOut, boolean zeroTimecode)
	{
		int totalSize = 0;

		switch(cursorType)
		{
			case 0x09:			// Video TagType
			{
				QTAtommoov moov = container.getMoovAtom();
				if (moov != null)
				{
					QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
					if (videoTrak != null)
					{
						QTAtommdia mdia = videoTrak.getMdiaAtom();
						if (mdia != null)
						{
							QTAtomminf minf = mdia.getMinfAtom();
							if (minf != null)
							{
								QTAtomstbl stbl = minf.getStblAtom();
								if (stbl != null)
								{
									long videoSampleDesc = cursor.getVideoSampleDesc();
									if (videoSampleDesc < 0)
										videoSampleDesc = 0;
									AVCCData avccData = stbl.getAVCCData((int)videoSampleDesc);
									if (avccData != null)
										avccData.getAvccBytes();
								}
							}
						}
					}
				}

				int chunkSize = cursor.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);

				byte[] bytes = new byte[5];
				int[] chunkHeader = new int[5];
				chunkHeader[2] = timecode;
				chunkHeader[0] = 0x09;

				// AVC key frame with an empty NAL unit payload
				bytes[0] = 0x17;
				bytes[1] = 1;
				bytes[2] = 0;
				bytes[3] = 0;
				bytes[4] = 0;
				chunkHeader[1] = 5;

				int sendSize = directOutputBuf(chunkHeader, sendAbsoluteTimecode, stream.getSrc(), outStream, parentAMFObj, chunkWorkBuffer, chunkSize, bytes);
				totalSize += sendSize;
				totalsOut[2] += sendSize;
				totalsOut[3]++;
				break;
			}
			default:
				break;
		}

		return totalSize;
	}

	/**
	 * Walks moov, trak, mdia, minf and stbl for the selected video track and returns the AVC
	 * configuration bytes for the given sample description index, or null when any level or the
	 * configuration is missing. Requires container to be non-null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] avccBytes = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
			if (videoTrak != null)
			{
				QTAtommdia mdia = videoTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							AVCCData avccData = stbl.getAVCCData((int)sampleDesc);
							if (avccData != null)
								avccBytes = avccData.getAvccBytes();
						}
					}
				}
			}
		}

		return avccBytes;
	}
	
	/**
	 * Sends an AVC sequence header: five header bytes then the configuration, so a 40-byte
	 * configuration gives a 45-byte message. isSeek becomes the absolute-timecode flag, forcing a
	 * full chunk header. A null configuration writes nothing and returns 0, which callers take as
	 * a sign to keep their own absolute timecode for the frame.
	 */
	public int sendVideoTrakData(int timecode,boolean isSeek,IMediaStream stream, OutputStream outStream  ,AMFObj videoParentAMFObj, PlaylistCursor cursor, PlaylistWriteControl pwc, PlaylistReaderWriteResults results, long[] totalsOut,boolean zeroTimecode,byte[] avccBytes)
	{
		int totalSize = 0;
		boolean sendEnd = false;

		int chunkSize = cursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);

		byte[] bytes = new byte[5 + (avccBytes == null ? 0 : avccBytes.length)];

		int[] chunkHeader = new int[5];
		chunkHeader[2] = timecode;

		int sendSize;
		int cursorType = 0x09; // video
		chunkHeader[0] = cursorType;
		if (avccBytes != null)
		{
			bytes[0] = (byte)0x17; // 1 = key frame, 7 = AVC
			bytes[1] = 0; // AVC sequence header
			bytes[2] = 0;
			bytes[3] = 0;
			bytes[4] = 0;
			System.arraycopy(avccBytes, 0, bytes, 5, avccBytes.length);
			chunkHeader[1] = avccBytes.length + 5;

			boolean resyncSeek = isSeek;
			int LOOPCOUNT = 1;
			if (sendEnd)
			{
				LOOPCOUNT = 2;
			}
			for (int i = 0; i < LOOPCOUNT; i++)
			{
				sendSize = directOutputBuf(chunkHeader,resyncSeek, stream.getSrc(), outStream, videoParentAMFObj, chunkWorkBuffer, chunkSize, bytes);

				totalSize += sendSize;
				totalsOut[2] += sendSize;
				totalsOut[3]++;
			}

		}

		return totalSize;
	}

	/**
	 * Same walk on the selected audio track, returning the esds AudioSpecificConfig bytes for the
	 * description index, or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] audioSpecificConfig = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
			if (audioTrak != null)
			{
				QTAtommdia mdia = audioTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							ESDSData esdsData = stbl.getESDSData((int)sampleDesc);
							if (esdsData != null)
								audioSpecificConfig = esdsData.specData;
						}
					}
				}
			}
		}

		return audioSpecificConfig;
	}

	/**
	 * Sends an AAC sequence header: 0xAF, packet type 0 and the AudioSpecificConfig, so a 2-byte
	 * config gives a 4-byte message counted in the audio totals, slots 0 and 1. A null config
	 * writes nothing and returns 0.
	 */
	public int sendAudioTrakData(int timecode,boolean isSeek,IMediaStream stream, OutputStream outStream,AMFObj audioParentAMFObj, PlaylistCursor cursor, PlaylistWriteControl pwc, PlaylistReaderWriteResults results, long[] totalsOut,boolean zeroTimecode,byte[] audioSpecificConfig)
	{
		int totalSize = 0;

		if (audioSpecificConfig != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();

			checkWorkBuffer(chunkSize);

			int chunkHeader[] = new int[5];
			chunkHeader[2] = timecode;
			chunkHeader[0] = 0x08;

			byte[] bytes = new byte[2 + audioSpecificConfig.length];
			bytes[0] = (byte) 0xAF; // AAC
			bytes[1] = 0; // AAC sequence header
			System.arraycopy(audioSpecificConfig, 0, bytes, 2, audioSpecificConfig.length);
			chunkHeader[1] = audioSpecificConfig.length + 2;

			int sendSize = directOutputBuf(chunkHeader,isSeek, stream.getSrc(), outStream, audioParentAMFObj, chunkWorkBuffer, chunkSize, bytes);

			totalSize += sendSize;
			totalsOut[0] += sendSize;
			totalsOut[1]++;
		}

		return totalSize;
	}
	
	/**
	 * Chooses the writer: no fast-play settings or a negative direction use the regular forward
	 * writer, any other direction goes to writePacketsFastPlay. Returns 0 when closed.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, PlaylistCursor cursor, PlaylistWriteControl pwc, PlaylistReaderWriteResults results, long[] totalsOut,
			FastPlaySettings fastPlaySettings,boolean zeroTimecode)
	{
		if (container == null)
			return 0;

		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
			{
				return writePackets(stream,outStream, audioParentAMFObj, videoParentAMFObj, dataParentAMFObj, cursor, pwc, results, totalsOut, zeroTimecode);
			}
			return writePacketsFastPlay(stream,outStream, audioParentAMFObj, videoParentAMFObj, dataParentAMFObj, cursor, pwc, results, totalsOut, fastPlaySettings, zeroTimecode);
		}

		return writePackets(stream,outStream, audioParentAMFObj, videoParentAMFObj, dataParentAMFObj, cursor, pwc, results, totalsOut, zeroTimecode);
	}
	
	/**
	 * Writes samples from the playback cursor as RTMP chunks until the playlist's maximum
	 * timecode, or, when that is 0, until one video frame or more than 20 samples have been
	 * processed. Timecodes are deltas from the last timecode of the same kind, except the first
	 * message after a seek, which is absolute with the start offset added. Slots 0–1, 2–3 and 4–5
	 * of totalsOut accumulate audio, video and data bytes and counts; 6–7 count rejected video
	 * frames.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream,AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, PlaylistCursor cursor, PlaylistWriteControl pwc, PlaylistReaderWriteResults results, long[] totalsOut,boolean zeroTimecode)
	{
		int totalSize = 0;

		boolean foundVideo = false;
		int samplesProcessed = 0;

		long maxTC = pwc.getMaxTC();

		this.videoFileStream.setDirecton(1);

		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		while (true)
		{
			synchronized(lock)
			{
				if (cursor.isBreakLoop())
					break;

				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				this.chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				this.chunkHeaderValues[0] = this.cursor.getCurrentType();
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);
				long sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, sample, this.chunkHeaderValues[0]);

				boolean sendAbsoluteTimecode = false;
				// The cursor's millisecond time, read back as an unsigned 32-bit value for
				// comparison with maxTC.
				long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;
				// A sample at or past maxTC is left unsent and the cursor is not advanced, so the
				// next call starts with it.
				if (maxTC > 0 && timecode >= maxTC)
				{
					break;
				}

				switch(this.chunkHeaderValues[0])
				{
					// Unwanted or filtered audio is dropped, not deferred: the cursor still moves
					// past it and the last audio timecode is not updated.
					case 0x08:			// Audio TagType
						
						if (!stream.isReceiveAudio())
						{
							break;
						}
						if (pwc.isSkipAudio())
						{
							break;
						}
						if (pwc.isAudioFilter())
						{
							break;
						}
						
						sendAbsoluteTimecode = cursor.isSendAbsAudioTC();
						if (cursor.isSendAbsAudioTC())
						{
							chunkHeaderValues[2] += cursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							cursor.setSendAbsAudioTC(false);
						}
						else
						{
							// e.g. last audio at 1000 ms and this sample at 1023 ms gives a delta
							// of 23; a sample at 990 ms gives -10 after the cast and is dropped
							// below.
							chunkHeaderValues[2] = (int) ((timecode - cursor.getLastAudioTC()) & 0xFFFFFFFFL);
						}

						if (chunkHeaderValues[2] < 0)
							break;

						if (zeroTimecode)
							chunkHeaderValues[2] = 0;

						// A sequence header precedes the sample when its description differs from
						// the cursor's and compareAndSetAudioCodecConfig returns false; if it went
						// out, the sample itself follows with a zero delta.
						long audioSampleDesc = sampleDesc;

						if (audioSampleDesc != cursor.getAudioSampleDesc())
						{
							byte[] audioSpecificConfig = getAudioCodecConfig(audioSampleDesc);
							if (!cursor.compareAndSetAudioCodecConfig(audioSpecificConfig))
							{
								int sendSize = sendAudioTrakData(chunkHeaderValues[2],sendAbsoluteTimecode,stream,outStream,audioParentAMFObj,cursor,pwc,results,totalsOut,zeroTimecode,audioSpecificConfig);
								if (sendSize > 0)
								{
									sendAbsoluteTimecode = false;
									chunkHeaderValues[2] = 0;
								}
							}
							cursor.setAudioSampleDesc(audioSampleDesc);
						}

						// Updated only for audio that is sent, so the next delta spans any dropped
						// samples.
						cursor.setLastAudioTC(timecode);
						cursor.incAudioPacketCount();

						int sendSize = directOutput(chunkHeaderValues,sample,sendAbsoluteTimecode, stream.getSrc(), outStream, audioParentAMFObj, chunkWorkBuffer, chunkSize, this.cursor,false);

						totalSize += sendSize;
						results.incAudioPackets();
						totalsOut[0] += sendSize;
						totalsOut[1]++;
						
						break;
						
					case 0x09:			// Video TagType
						
						// Video is skipped entirely only when the stream refuses video and the
						// codec is not 7; with codec 7 the frame continues and is sent without
						// payload below.
						if (!stream.isReceiveVideo() && videoCodec != 7)
						{
							break;
						}
						
						// After a seek, video frames are dropped until a key frame (FLV frame type
						// 1) arrives.
						if (cursor.isWaitForKeyFrame())
						{
							int flvFrameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
							if (flvFrameType != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}

						sendAbsoluteTimecode = cursor.isSendAbsVideoTC();
						if (cursor.isSendAbsVideoTC())
						{
							// A forced timecode from a seek replaces the sample's own time, e.g.
							// forced 12000 with offset 500 gives 12500, and becomes the base for
							// later deltas.
							long absSeekTC = cursor.getForceVideoTC();
							if (absSeekTC >= 0)
							{
								chunkHeaderValues[2] = (int)(absSeekTC + cursor.getStartTCOffset());
								timecode = absSeekTC;
							}
							else
								chunkHeaderValues[2] += cursor.getStartTCOffset();
							
							if (chunkHeaderValues[2] < 0)
								break;
							
							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) ((timecode - cursor.getLastVideoTC()) & 0xFFFFFFFFL);
						}
						
						// testVideoFrame decides from the first byte whether this frame is sent;
						// frames it rejects and frames with a negative delta are not sent, and
						// only rejected ones are counted in slots 6 and 7.
						boolean sendPacket = pwc.testVideoFrame(chunkHeaderValues[3]);
						if (chunkHeaderValues[2] >= 0 && sendPacket)
						{
							if (zeroTimecode)
								chunkHeaderValues[2] = 0;

							long videoSampleDesc = sampleDesc;
							if (videoSampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] avccBytes = getVideoCodecConfig(videoSampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(avccBytes))
								{
									int sendSize1 = sendVideoTrakData(chunkHeaderValues[2],sendAbsoluteTimecode,stream,outStream,videoParentAMFObj,cursor,pwc,results,totalsOut,zeroTimecode,avccBytes);
									if (sendSize1 > 0)
									{
										sendAbsoluteTimecode = false;
										chunkHeaderValues[2] = 0;
									}
									totalSize += sendSize1;
								}
								cursor.setVideoSampleDesc(videoSampleDesc);
							}

							cursor.setLastVideoTC(timecode);
							cursor.incVideoPacketCount();

							// When video is refused but the codec is 7, the message still goes out
							// with its prefix bytes only, so the video chunk stream keeps
							// receiving timecodes without payload.
							boolean dropVideo = false;
							if (stream != null && !stream.isReceiveVideo() && videoCodec == 7)
								dropVideo = true;
							
							sendSize = directOutput(chunkHeaderValues,sample,sendAbsoluteTimecode, stream.getSrc(), outStream, videoParentAMFObj, chunkWorkBuffer, chunkSize, this.cursor,dropVideo);

							totalSize += sendSize;
							results.incVideoPackets();

							// the last video sample is followed by an empty video packet
							if (videoSampleCount > 0 && sample == videoSampleCount-1)
							{
								// The trailing message reuses the frame's header values but skips
								// the payload, so it carries only the five-byte AVC prefix; its
								// size is added to totalSize.
								totalSize += directOutput(chunkHeaderValues,sample,sendAbsoluteTimecode, stream.getSrc(), outStream, videoParentAMFObj, chunkWorkBuffer, chunkSize, this.cursor,true);
								results.incVideoPackets();
							}

							foundVideo = true;
							totalsOut[2] += sendSize;
							totalsOut[3]++;
						}
						else
						{
							if (!sendPacket)
							{
								totalsOut[6] += chunkHeaderValues[1];
								totalsOut[7]++;
							}
						}
						break;
						
					case 0x12:			// MetaData TagType
					case 0x0F:			// Data TagType
						
						// Skips the data sample already merged into the metadata by readMetadata.
						if (this.onMetadataSample >= 0 && sample == this.onMetadataSample)
						{
							break;
						}

						// Same absolute-then-delta scheme as audio, tracked separately for data.
						sendAbsoluteTimecode = cursor.isSendAbsBroadcastTC();
						if (cursor.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] += cursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							
							cursor.setSendAbsBroadcastTC(false);
						}
						else
							chunkHeaderValues[2] = (int) ((timecode - cursor.getLastBroadcastTC()) & 0xFFFFFFFFL);

						cursor.setLastBroadcastTC(timecode);
						cursor.incDataPacketCount();

						if (zeroTimecode)
							chunkHeaderValues[2] = 0;

						sendSize = directOutput(chunkHeaderValues,sample,sendAbsoluteTimecode, stream.getSrc(), outStream, dataParentAMFObj, chunkWorkBuffer, chunkSize, this.cursor,false);

						totalSize += sendSize;
						totalsOut[4] += sendSize;
						totalsOut[5]++;
						
						break;
				}
				
				results.setLastTC(timecode);
				samplesProcessed++;

				this.cursor.moveNextSample();

				// With no maximum timecode this call is a short burst ending after the first video
				// frame sent or after 21 samples; otherwise it ends on the first sample whose
				// timecode reached maxTC.
				if (maxTC == 0)
				{
					if (foundVideo || samplesProcessed > 20)
						break;
				}
				else
				{
					if (timecode >= maxTC)
						break;
				}
			}
		} // while

		results.setTotalSize(totalSize);

		return totalSize;
	}

	
	/**
	 * Trick-play writer: audio is skipped, video frames after the first absolute one are sent only
	 * when they are key frames, with timecodes scaled by the multiplier, and data samples go out
	 * with absolute adjusted timecodes. The cursor moves backward for a negative direction, and
	 * the loop stops once a frame has been sent and either maxTC is 0 or the adjusted timecode
	 * reached maxTC.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, PlaylistCursor cursor, PlaylistWriteControl pwc, PlaylistReaderWriteResults results, long[] totalsOut,
			FastPlaySettings fastPlaySettings,boolean zeroTimecode)
	{
		int totalSize = 0;

		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		long startTC = fastPlaySettings.getStartTC();

		this.videoFileStream.setDirecton(direction);

		// Reverse play disables both frame flags up front; forward play sets them per frame below.
		if (direction < 0)
		{
			cursor.setVideoCanDFrame(false);
			cursor.setVideoCanPFrame(false);
		}

		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		boolean foundVideo = false;
		long maxTC = pwc.getMaxTC();

		long sample = 0;
		while (true)
		{
			synchronized(lock)
			{
				if (cursor.isBreakLoop())
					break;

				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				boolean sendAbsoluteTimecode1 = false;
				long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;
				if (maxTC > 0 && timecode >= maxTC)
				{
					break;
				}

				switch(chunkHeaderValues[0])
				{
					case 0x09:			// Video TagType

						int flvFrameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						
						if (cursor.isWaitForKeyFrame())
						{
							if (flvFrameType != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}

						boolean send = true;
						boolean sendAbsoluteTimecode = cursor.isSendAbsVideoTC();
						if (sendAbsoluteTimecode)
						{
							long absSeekTC = cursor.getForceVideoTC();
							if (absSeekTC >= 0)
							{
								chunkHeaderValues[2] = (int)(absSeekTC + cursor.getStartTCOffset());
								timecode = absSeekTC;
							}
							else
								chunkHeaderValues[2] += cursor.getStartTCOffset();

							if (chunkHeaderValues[2] < 0)
								break;
							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
							cursor.setLastVideoFastTC(timecode);
						}
						else
						{
							// e.g. startTC 10000 and multiplier 4: the absolute frame at 10000
							// sets the fast base to 10000; a key frame at 14000 gives round(4000 /
							// 4) = 1000 minus 0 already elapsed, so delta 1000 and base 11000; a
							// key frame at 18000 gives 2000 − 1000 = delta 1000. Math.abs makes
							// the same arithmetic work when playing backward.
							long lastTimecode = cursor.getLastVideoFastTC() - startTC;
							long newDelay1 = Math.round(Math.abs(startTC - timecode) / multiplier);
							long timecodeDiff = newDelay1 - lastTimecode;

							// only key frames are sent
							send = false;
							if (flvFrameType == 1)
							{
								send = true;
							}

							if (send)
							{
								chunkHeaderValues[2] = (int)(timecodeDiff & 0xFFFFFFFFL);
								cursor.incLastVideoFastTC(timecodeDiff);
							}
						}

						if (send)
						{
							if (zeroTimecode)
								chunkHeaderValues[2] = 0;

							long videoSampleDesc = sampleDesc;
							if (videoSampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] avccBytes = getVideoCodecConfig(videoSampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(avccBytes))
								{
									int sendSize = sendVideoTrakData(chunkHeaderValues[2],sendAbsoluteTimecode,stream,outputStream,videoParentAMFObj,cursor,pwc,results,totalsOut,zeroTimecode,avccBytes);
									if (sendSize > 0)
									{
										sendAbsoluteTimecode = false;
										chunkHeaderValues[2] = 0;
									}
								}
								cursor.setVideoSampleDesc(videoSampleDesc);
							}

							cursor.setLastVideoTC(timecode);
							cursor.incVideoPacketCount();

							int dataSize = directOutput(chunkHeaderValues,sample,sendAbsoluteTimecode, stream.getSrc(), outputStream, videoParentAMFObj, chunkWorkBuffer, chunkSize, this.cursor,false);

							totalSize += dataSize;
							foundVideo = true;
							totalsOut[2] += dataSize;
							totalsOut[3]++;

							results.incVideoPackets();

							// Forward play records whether P frames and, on key frames, D frames
							// may follow, based on whether this frame was sent.
							if (direction > 0)
							{
								cursor.setVideoCanPFrame(true);
								if (flvFrameType == 1)
								{
									cursor.setVideoCanDFrame(true);
								}
							}
						}
						else
						{
							if (direction > 0)
							{
								cursor.setVideoCanPFrame(false);
								if (flvFrameType == 1)
								{
									cursor.setVideoCanDFrame(false);
								}
							}
						}
						break;
						
					case 0x12:			// MetaData TagType
					case 0x0F:			// Data TagType

						if (this.onMetadataSample >= 0 && sample == this.onMetadataSample)
						{
							break;
						}
					
						// Data messages are sent with absolute timecodes, the sample time plus the
						// start offset passed through calcTCAdj; a negative sum drops the sample.
						sendAbsoluteTimecode1 = true;
						long abTC = (chunkHeaderValues[2] & 0xFFFFFFFFL) + cursor.getStartTCOffset();
						if (abTC < 0)
						{
							break;
						}
						chunkHeaderValues[2] = (int)(cursor.calcTCAdj(abTC) & 0xFFFFFFFFL);
							
						if (zeroTimecode)
							chunkHeaderValues[2] = 0;

						int sendSize = directOutput(chunkHeaderValues,sample,sendAbsoluteTimecode1, stream.getSrc(), outputStream, dataParentAMFObj, chunkWorkBuffer, chunkSize, this.cursor,false);

						totalSize += sendSize;
						cursor.setLastBroadcastTC(timecode);
						cursor.incDataPacketCount();
						totalsOut[4] += sendSize;
						totalsOut[5]++;
						
						break;
				}
				
				results.setLastTC(timecode);

				// Reverse play steps the cursor backward instead of forward.
				if (direction < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();

				// The loop does not end on audio or data alone; it needs a video frame sent first,
				// a break request, or the end of the tracks.
				if (foundVideo)
				{
					if (maxTC == 0 || cursor.calcTCAdj(timecode) >= maxTC)
					{
						break;
					}
				}
			}
		} // while

		results.setTotalSize(totalSize);

		return totalSize;
	}


	/**
	 * Writes one message as RTMP chunks: a chunk header derived from chunkHeaderValues and
	 * parentAMFObj, the FLV-style prefix bytes, then the sample payload from the read-ahead buffer
	 * split into chunkSize pieces with continuation headers. It writes the payload size back into
	 * chunkHeaderValues[1], records size, type, source and timecode on parentAMFObj, and returns
	 * the bytes written; errors are logged and the partial total returned.
	 */
	protected int directOutput(int[] chunkHeaderValues,long sample,boolean sendAbsoluteTimecode,int src, OutputStream outputStream, AMFObj parentAMFObj, byte[] buff, int chunkSize, H264Cursor cursor, boolean skipDataSend)
	{
		int totalSize = 0;

		try
		{
			long timecode = ((long) chunkHeaderValues[2] & 0xFFFFFFFFL);
			int dataSize = chunkHeaderValues[1];
			int cursorType = chunkHeaderValues[0];

			// Prefix bytes written before the payload: audioExtraSize for audio, 5 for video
			// (first byte, packet type and a 24-bit composition offset), none for data.
			int extraSize = 0;
			if (cursorType == 0x08)
				extraSize = audioExtraSize;
			else if (cursorType == 0x09)
				extraSize = 5;

			H264ReadAheadPacket packetReadAhead = null;
			byte[] fileBuffer = null;
			int fileBufferOffset = 0;
			int fileBufferSize = 0;

			// Without a read-ahead packet there is no payload, and the message holds only the
			// prefix.
			packetReadAhead = getReadAheadPacket(cursorType, sample);
			
			if (packetReadAhead != null)
			{
				fileBuffer = packetReadAhead.getBuffer();
				fileBufferOffset = packetReadAhead.getBufferOffet();
				fileBufferSize = (int)packetReadAhead.getSize();
				
				// a data packet whose first byte is 0 is sent as type 0x0F
				if (fileBufferSize > 0 && (cursorType == 0x12 || cursorType == 0x0F) && fileBuffer[fileBufferOffset] == 0)
				{
					cursorType = 0x0F;
				}
			}

			// Used for the trailing empty video message: only the prefix is sent.
			if (skipDataSend)
			{
				fileBufferSize = 0;
			}

			// The message length covers prefix plus payload, e.g. a 1000-byte video sample becomes
			// 1005.
			dataSize = fileBufferSize;
			chunkHeaderValues[1] = dataSize;

			dataSize += extraSize;

			// Header layout in buff: byte 0 basic header, 1–3 timestamp, 4–6 length, 7 type, 8–11
			// the stream source in little-endian order.
			int chunkHeaderSize = 1;

			int chunkId = parentAMFObj.getId();
			// A new chunk stream, an absolute timecode or a different source forces the 12-byte
			// header that includes the source; otherwise it is 8 bytes, since length, type and
			// timestamp are written every time.
			boolean newHeader = parentAMFObj.isNew() | sendAbsoluteTimecode;
			parentAMFObj.setNew(false);

			buff[0] = (byte) (chunkId & 0xFF);

			if (newHeader || parentAMFObj.getSrc() != src)
			{
				buff[8] = (byte) (src & 0xFF);
				buff[9] = (byte) ((src >> 8) & 0xFF);
				buff[10] = (byte) ((src >> 16) & 0xFF);
				buff[11] = (byte) ((src >> 24) & 0xFF);
				parentAMFObj.setSrc(src);
				chunkHeaderSize += 4;
				newHeader = true;
			}

			// size and type are always sent
			buff[4] = (byte) ((dataSize >> 16) & 0xFF);
			buff[5] = (byte) ((dataSize >> 8) & 0xFF);
			buff[6] = (byte) (dataSize & 0xFF);
			buff[7] = (byte) cursorType;
			parentAMFObj.setSize(dataSize);
			parentAMFObj.setType(cursorType);
			chunkHeaderSize += 4;

			boolean extendedTimecode = false;
			// Timestamps of 0xFFFFFF or more put 0xFFFFFF in the 3-byte field and the full value
			// in a 4-byte extended field after the header and after each continuation header.
			if (timecode >= 0x0FFFFFF)
			{
				buff[1] = (byte) 0xFF;
				buff[2] = (byte) 0xFF;
				buff[3] = (byte) 0xFF;
				extendedTimecode = true;
			}
			else
			{
				buff[1] = (byte) (0xFF & (timecode >> 16));
				buff[2] = (byte) (0xFF & (timecode >> 8));
				buff[3] = (byte) (0xFF & timecode);
			}
			parentAMFObj.setTimecode(timecode);
			chunkHeaderSize += 3;

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String infoStr = Base64.insert("", 327 / 55) + chunkHeaderSize;
				if (chunkHeaderSize <= 4)
					WMSLoggerFactory.getLogger(null).error(infoStr);
				else
					WMSLoggerFactory.getLogger(null).info(infoStr);
			}

			// output chunk first and type first byte
			if (chunkId >= 64)
			{
				// large chunks require a different encoding
				int baseChunk = chunkId - 64;
				// Chunk streams 64 and up use a two-byte basic header, or three bytes above 319,
				// holding the id minus 64 low byte first; e.g. id 100 gives 36 in one byte, id 400
				// gives 336 as 0x50 then 0x01. The header size picks the top two bits as in the
				// one-byte case below.
				int bcSize = baseChunk > 255 ? 3 : 2;
				byte[] chunkBuff = new byte[bcSize];

				switch (chunkHeaderSize)
				{
					case 1:
						chunkBuff[0] = (byte) (0xC0 + (bcSize - 2));
						break;
					case 4:
						chunkBuff[0] = (byte) (0x80 + (bcSize - 2));
						break;
					case 8:
						chunkBuff[0] = (byte) (0x40 + (bcSize - 2));
						break;
					case 12:
						chunkBuff[0] = (byte) (0x00 + (bcSize - 2));
						break;
				}

				chunkBuff[1] = (byte) (0xFF & baseChunk);
				if (bcSize == 3)
				{
					chunkBuff[2] = (byte) (0xFF & (baseChunk >> 8));
				}

				// send init chunk 64-319+ encoded
				outputStream.write(chunkBuff, 0, bcSize);
				// send packet header
				outputStream.write(buff, 1, chunkHeaderSize - 1);
				totalSize += chunkHeaderSize + 1;
			}
			else
			{
				// output first byte
				switch (chunkHeaderSize)
				{
					// Header sizes 12, 8, 4 and 1 map to format bits 00, 01, 10 and 11; this
					// method only produces 8 or 12.
					case 1:
						buff[0] |= 0xC0;
						break;

					case 4:
						buff[0] |= 0x80;
						break;

					case 8:
						buff[0] |= 0x40;
						break;

					case 12:
						break;
				}

				outputStream.write(buff, 0, chunkHeaderSize);
				totalSize += chunkHeaderSize;
			}

			if (extendedTimecode)
			{
				buff[0] = (byte) (0xFF & (timecode >> 24));
				buff[1] = (byte) (0xFF & (timecode >> 16));
				buff[2] = (byte) (0xFF & (timecode >> 8));
				buff[3] = (byte) (0xFF & timecode);

				outputStream.write(buff, 0, 4);
				totalSize += 4;
			}

			boolean first = true;
			int bytesSent = 0;
			if (dataSize > 0)
			{
				byte[] currentBuffer = fileBuffer;
				
				int currentBufferOffset = fileBufferOffset;

				do
				{
					// Every chunk after the first starts with a format-3 basic header, 0xC0 with
					// the chunk stream id, carrying no timestamp, length or type.
					if (bytesSent > 0)
					{
						// large chunks require a different encoding
						if (chunkId >= 64)
						{
							int baseChunk = chunkId - 64;
							int bcSize = baseChunk > 255 ? 3 : 2;
							buff[0] = (byte) (0xC0 + (bcSize - 2));
							buff[1] = (byte) (0xFF & baseChunk);
							if (bcSize == 3)
							{
								buff[2] = (byte) (0xFF & (baseChunk >> 8));
							}
							outputStream.write(buff, 0, bcSize);
							totalSize += bcSize;
						}
						else
						{
							buff[0] = (byte) (0xFF & chunkId | 0xC0);
							outputStream.write(buff, 0, 1);
							totalSize++;
						}

						if (extendedTimecode)
						{
							buff[0] = (byte) (0xFF & (timecode >> 24));
							buff[1] = (byte) (0xFF & (timecode >> 16));
							buff[2] = (byte) (0xFF & (timecode >> 8));
							buff[3] = (byte) (0xFF & timecode);
							outputStream.write(buff, 0, 4);
							totalSize += 4;
						}
					}

					// e.g. 1005 bytes with a chunk size of 128 go out as seven chunks of 128 and a
					// final one of 109.
					int bytesToSend = chunkSize;
					if (bytesToSend > dataSize - bytesSent)
					{
						bytesToSend = dataSize - bytesSent;
					}

					try
					{
						if (extraSize > 0)
						{
							// The prefix goes into the first chunk only and uses extraSize of its
							// bytes, so the first chunk carries chunkSize minus extraSize payload
							// bytes.
							if (first)
							{
								buff[0] = getFirstByte(cursor);
								buff[1] = 1; // packet type: frame data
								// composition time offset
								if (extraSize >= 5)
								{
									if (cursor.getCurrentType() == 0x09)
									{
										// The composition time offset from the cursor as 24-bit
										// big-endian, e.g. 80 ms gives 00 00 50.
										int ctsM = cursor.getCTTSMillis();
										buff[2] = (byte) ((ctsM >> 16) & 0xff);
										buff[3] = (byte) ((ctsM >> 8) & 0xff);
										buff[4] = (byte) (ctsM & 0xff);
									}
								}
								outputStream.write(buff, 0, extraSize);
							}
						}

						if (currentBuffer != null)
						{
							int bufferBytes = first ? bytesToSend - extraSize : bytesToSend;
							outputStream.write(currentBuffer, currentBufferOffset, bufferBytes);
							currentBufferOffset += bufferBytes;
						}

						first = false;
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", 756 / 176) + e.toString());
						e.printStackTrace();
					}

					totalSize += bytesToSend;
					bytesSent += bytesToSend;
				} while (bytesSent != dataSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", -52 - -29) + e.toString());
			e.printStackTrace();
		}

		return totalSize;
	}

	/**
	 * Same chunk writer as directOutput for a message already built in memory: the caller supplies
	 * the full body, including any prefix bytes, with its length in chunkHeaderValues[1], and each
	 * piece is taken from data at the running offset.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues,boolean sendAbsoluteTimecode,int src, OutputStream outputStream, AMFObj parentAMFObj, byte[] buff, int chunkSize, byte[] data)
	{
		int totalSize = 0;

		try
		{
			long timecode = ((long) chunkHeaderValues[2] & 0xFFFFFFFFL);
			int dataSize = chunkHeaderValues[1];
			int cursorType = chunkHeaderValues[0];

			int chunkHeaderSize = 1;

			int chunkId = parentAMFObj.getId();
			boolean newHeader = parentAMFObj.isNew() | sendAbsoluteTimecode;
			parentAMFObj.setNew(false);

			buff[0] = (byte) (chunkId & 0xFF);

			if (newHeader || parentAMFObj.getSrc() != src)
			{
				buff[8] = (byte) (src & 0xFF);
				buff[9] = (byte) ((src >> 8) & 0xFF);
				buff[10] = (byte) ((src >> 16) & 0xFF);
				buff[11] = (byte) ((src >> 24) & 0xFF);
				parentAMFObj.setSrc(src);
				chunkHeaderSize += 4;
				newHeader = true;
			}

			// size and type are always sent
			buff[4] = (byte) ((dataSize >> 16) & 0xFF);
			buff[5] = (byte) ((dataSize >> 8) & 0xFF);
			buff[6] = (byte) (dataSize & 0xFF);
			buff[7] = (byte) cursorType;
			parentAMFObj.setSize(dataSize);
			parentAMFObj.setType(cursorType);
			chunkHeaderSize += 4;

			boolean extendedTimecode = false;
			if (timecode >= 0x0FFFFFF)
			{
				buff[1] = (byte) 0xFF;
				buff[2] = (byte) 0xFF;
				buff[3] = (byte) 0xFF;
				extendedTimecode = true;
			}
			else
			{
				buff[1] = (byte) (0xFF & (timecode >> 16));
				buff[2] = (byte) (0xFF & (timecode >> 8));
				buff[3] = (byte) (0xFF & timecode);
			}
			parentAMFObj.setTimecode(timecode);
			chunkHeaderSize += 3;

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String infoStr = Base64.insert("", -61 - 17) + chunkHeaderSize;
				if (chunkHeaderSize <= 4)
					WMSLoggerFactory.getLogger(null).error(infoStr);
				else
					WMSLoggerFactory.getLogger(null).info(infoStr);
			}

			// output chunk first and type first byte
			if (chunkId >= 64)
			{
				// large chunks require a different encoding
				int baseChunk = chunkId - 64;
				int bcSize = baseChunk > 255 ? 3 : 2;
				byte[] chunkBuff = new byte[bcSize];

				switch (chunkHeaderSize)
				{
					case 1:
						chunkBuff[0] = (byte) (0xC0 + (bcSize - 2));
						break;
					case 4:
						chunkBuff[0] = (byte) (0x80 + (bcSize - 2));
						break;
					case 8:
						chunkBuff[0] = (byte) (0x40 + (bcSize - 2));
						break;
					case 12:
						chunkBuff[0] = (byte) (0x00 + (bcSize - 2));
						break;
				}

				chunkBuff[1] = (byte) (0xFF & baseChunk);
				if (bcSize == 3)
				{
					chunkBuff[2] = (byte) (0xFF & (baseChunk >> 8));
				}

				// send init chunk 64-319+ encoded
				outputStream.write(chunkBuff, 0, bcSize);
				// send packet header
				outputStream.write(buff, 1, chunkHeaderSize - 1);
				totalSize += chunkHeaderSize + 1;
			}
			else
			{
				// output first byte
				switch (chunkHeaderSize)
				{
					case 1:
						buff[0] |= 0xC0;
						break;

					case 4:
						buff[0] |= 0x80;
						break;

					case 8:
						buff[0] |= 0x40;
						break;

					case 12:
						break;
				}

				outputStream.write(buff, 0, chunkHeaderSize);
				totalSize += chunkHeaderSize;
			}

			if (extendedTimecode)
			{
				buff[0] = (byte) (0xFF & (timecode >> 24));
				buff[1] = (byte) (0xFF & (timecode >> 16));
				buff[2] = (byte) (0xFF & (timecode >> 8));
				buff[3] = (byte) (0xFF & timecode);

				outputStream.write(buff, 0, 4);
				totalSize += 4;
			}

			// Splits the body exactly as directOutput does, e.g. a 45-byte sequence header with a
			// chunk size of 128 goes out in one chunk.
			int bytesSent = 0;
			if (dataSize > 0)
			{
				do
				{
					if (bytesSent > 0)
					{
						// large chunks require a different encoding
						if (chunkId >= 64)
						{
							int baseChunk = chunkId - 64;
							int bcSize = baseChunk > 255 ? 3 : 2;
							buff[0] = (byte) (0xC0 + (bcSize - 2));
							buff[1] = (byte) (0xFF & baseChunk);
							if (bcSize == 3)
							{
								buff[2] = (byte) (0xFF & (baseChunk >> 8));
							}
							outputStream.write(buff, 0, bcSize);
							totalSize += bcSize;
						}
						else
						{
							buff[0] = (byte) (0xFF & chunkId | 0xC0);
							outputStream.write(buff, 0, 1);
							totalSize++;
						}

						if (extendedTimecode)
						{
							buff[0] = (byte) (0xFF & (timecode >> 24));
							buff[1] = (byte) (0xFF & (timecode >> 16));
							buff[2] = (byte) (0xFF & (timecode >> 8));
							buff[3] = (byte) (0xFF & timecode);
							outputStream.write(buff, 0, 4);
							totalSize += 4;
						}
					}

					int bytesToSend = chunkSize;
					if (bytesToSend > dataSize - bytesSent)
					{
						bytesToSend = dataSize - bytesSent;
					}

					try
					{
						outputStream.write(data, bytesSent, bytesToSend);
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", 61 + 112) + e.toString());
					}

					totalSize += bytesToSend;
					bytesSent += bytesToSend;
				} while (bytesSent != dataSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", 531 / 100) + e.toString());
			e.printStackTrace();
		}

		return totalSize;
		
	}
	
	
	/**
	 * Walks every sample with a separate cursor, logging those whose size is zero or negative or
	 * at least maxPacketSize, then logs a count; the playback cursor is untouched. Requires an
	 * open container.
	 */
	public void debugPackets(int maxPacketSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		
		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);

		H264Cursor cursor1 = new H264Cursor(videoTrak, audioTrak, dataTrak, 1);
		
		int sample = 0;
		while (true)
		{
			int size = (int)cursor1.getSize();
			cursor1.getTimeMillis();

			if (size <= 0 || size >= maxPacketSize)
			{
				logger.info(Base64.insert("", -22 - 3) + size + "" + maxPacketSize);
			}
				
			cursor1.moveNextSample();
			if (cursor1.isAtEnd())
				break;
			
			
			sample++;
			
		}
		
		logger.info(FileChunk.split(206 / 63, "") + sample);
	}

	// Cache read ahead

	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest curReadAhead)
	{
		// Builds the next read-ahead request: the read-ahead cursor starts where the given request
		// ended, or at the playback cursor when none is given, and records each sample's type,
		// index, file location, size and description until the total passes readAheadSize or the
		// tracks end; e.g. with 65536 and samples of 30000, 30000 and 10000 bytes, all three are
		// included (70000). The request goes to the virtual host's IO scheduler and is returned,
		// or null when the read-ahead cursor is already at the end.
		H264ReadAheadRequest readAheadRequest = null;

		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);

		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrak, audioTrak,dataTrak);

		if (curReadAhead != null)
			cursorReadAhead.setCurrentPosition(curReadAhead.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

		if (!cursorReadAhead.isAtEnd())
		{
			long totalSize = 0;

			// Pooled requests are cleared and reused; only new ones receive the data track and
			// converter, pooled ones keep what they already had.
			if (readAheadCache.size() > 0)
			{
				readAheadRequest = readAheadCache.remove(0);
				readAheadRequest.clear();
			}
			else
			{
				readAheadRequest = new H264ReadAheadRequest();
				readAheadRequest.setDataTrack(dataTrak);
				readAheadRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
			}

			readAheadRequest.setFileStream(videoFileStream);
			readAheadRequest.setReadAheadTrigger(readAheadTrigger);
			while (true)
			{
				long size = cursorReadAhead.getSize();
				int cursorType = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();

				readAheadRequest.addPacket(cursorType, sample, cursorReadAhead.getFileLoc(), size, sampleDesc);

				totalSize += size;

				cursorReadAhead.moveNextSample();
				if (totalSize > readAheadSize || cursorReadAhead.isAtEnd())
				{
					break;
				}
			}

			if (readAheadRequest != null)
			{
				// Saves where the batch ended so the following request can continue from there.
				readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
				if (stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(readAheadRequest);
			}
		}
		return readAheadRequest;
	}

	/**
	 * Finds the buffered packet for a sample in three steps: the current request, then the
	 * prefetched next request, then a fresh request starting at the playback cursor. Each
	 * candidate is waited on until its read completes; a request that misses is pooled when
	 * caching is on and then dropped. Once a hit is past the trigger and nothing is prefetched,
	 * the following batch is started. Returns null when even a fresh request has no such sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int cursorType, long sample)
	{
		H264ReadAheadPacket packet = null;

		// check current read ahead... 
		if (currReadAhead != null)
		{
			currReadAhead.waitForComplete();

			packet = currReadAhead.getReadAheadPacket(cursorType, sample);

			if (packet == null)
			{
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
		}

		// check next read ahead
		if (packet == null)
		{
			currReadAhead = nextReadAhead;
			nextReadAhead = null;
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();

				packet = currReadAhead.getReadAheadPacket(cursorType, sample);

				if (packet == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
		}

		// get a new read ahead
		if (packet == null)
		{
			currReadAhead = tiggerNextReadAhead(null);
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();

				packet = currReadAhead.getReadAheadPacket(cursorType, sample);
				
				if (packet == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
		}

		// start the next read ahead once the trigger point is passed
		if (packet != null && nextReadAhead == null && packet.isAfterTrigger)
			nextReadAhead = tiggerNextReadAhead(currReadAhead);

		return packet;
	}

	/**
	 * Variant that fills a list of AMFPacket objects instead of writing chunks; each packet
	 * carries the sample's original timecode as its absolute timecode, so no delta or start-offset
	 * arithmetic happens here. Codec configuration packets are added when the sample description
	 * changes. With maxTC 0 it stops after the first video packet added or once more than 20
	 * packets were added.
	 */
	public int writePackets(List<AMFPacket> list, PlaylistCursor cursor, PlaylistWriteControl pwc, PlaylistReaderWriteResults results, long[] totalsOut, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;

		boolean foundVideo = false;
		int packetsSent = 0;

		long maxTC = pwc.getMaxTC();

		this.videoFileStream.setDirecton(1);

		while (true)
		{
			synchronized(lock)
			{
				if (cursor.isBreakLoop())
					break;

				// Returns without output once close has dropped the cursor.
				if (this.cursor == null)
				{
					break;
				}

				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				long sample = this.cursor.getSample();
				long sampleNumber = sample;
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);
				
				long timecodeOriginal = ((long) chunkHeaderValues[2] & 0xFFFFFFFFL);
				if (maxTC > 0 && timecodeOriginal >= maxTC)
				{
					break;
				}
				
				switch(chunkHeaderValues[0])
				{
					case 0x08:			// Audio TagType
						
						if (!stream.isReceiveAudio())
						{
							break;
						}
						if (pwc.isSkipAudio())
						{
							break;
						}
						if (pwc.isAudioFilter())
						{
							break;
						}
						
						cursor.setLastAudioTC(timecodeOriginal);
						cursor.incAudioPacketCount();

						long audioSampleDesc = sampleDesc;
						// Audio config packets are built only while audioCodec is 10, and the
						// description is recorded only when a packet was built.
						if (audioCodec == 10 && audioSampleDesc != cursor.getAudioSampleDesc())
						{
							byte[] audioSpecificConfig = getAudioCodecConfig(audioSampleDesc);
							if (!cursor.compareAndSetAudioCodecConfig(audioSpecificConfig))
							{
								AMFPacket dataPacket = buildAudioConfigPacket(chunkHeaderValues[2], audioSpecificConfig);
								if (dataPacket != null)
								{
									dataPacket.setAbsTimecode(timecodeOriginal);
									list.add(dataPacket);
									packetsSent++;
									totalSize += dataPacket.getSize();
				
									totalsOut[0] += dataPacket.getSize();
									totalsOut[1]++;
									cursor.setAudioSampleDesc(audioSampleDesc);
								}
							}
						}

						AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sampleNumber);
						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(timecodeOriginal);
							list.add(amfPacket);
							packetsSent++;
							totalSize += amfPacket.getSize();
							results.incAudioPackets();
							foundVideo = false;

							totalsOut[0] += amfPacket.getSize();
							totalsOut[1]++;
						}
						
						break;
						
					case 0x09:			// Video TagType
						
						if (!stream.isReceiveVideo())
						{
							break;
						}
						
						if (cursor.isWaitForKeyFrame())
						{
							int flvFrameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
							if (flvFrameType != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}
					
						boolean sendPacket1 = pwc.testVideoFrame(chunkHeaderValues[3]);

						if (sendPacket1)
						{
							long videoSampleDesc = sampleDesc;
							if (videoSampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] avccBytes = getVideoCodecConfig(videoSampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(avccBytes))
								{
									AMFPacket dataPacket = buildVideoTrakPacket(chunkHeaderValues[2], avccBytes);
									if (dataPacket != null)
									{
										dataPacket.setAbsTimecode(timecodeOriginal);
										list.add(dataPacket);
										packetsSent++;
										totalSize += dataPacket.getSize();
										results.incVideoPackets();
				
										totalsOut[2] += dataPacket.getSize();
										totalsOut[3]++;
										cursor.setVideoSampleDesc(videoSampleDesc);
									}


								}
							}

							cursor.setLastVideoTC(timecodeOriginal);
							cursor.incVideoPacketCount();

							amfPacket = getFramePacket(chunkHeaderValues, sampleNumber);
							if (amfPacket != null)
							{
								amfPacket.setAbsTimecode(timecodeOriginal);
								list.add(amfPacket);
								packetsSent++;
								totalSize += amfPacket.getSize();
								results.incVideoPackets();

								totalsOut[2] += amfPacket.getSize();
								totalsOut[3]++;
								foundVideo = true;
							}
						}
						else
						{
							if (!sendPacket1)
							{
								totalsOut[6] += chunkHeaderValues[1];
								totalsOut[7]++;
							}
						}
						break;
						
					case 0x12:			// MetaData TagType
					case 0x0F:			// Data TagType
						if (this.onMetadataSample >= 0 && sample == this.onMetadataSample)
						{
							break;
						}
						cursor.incDataPacketCount();
							
						amfPacket = getFramePacket(chunkHeaderValues, sampleNumber);
						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(timecodeOriginal);
							list.add(amfPacket);
							packetsSent++;
							totalSize += amfPacket.getSize();
							results.incDataPackets();
							foundVideo = false;

							totalsOut[4] += amfPacket.getSize();
							totalsOut[5]++;
						}
						
						break;
				}
				
				results.setLastTC(timecodeOriginal);

				this.cursor.moveNextSample();

				if (maxTC == 0)
				{
					if (foundVideo || packetsSent > 20)
						break;
				}
				else
				{
					if (timecodeOriginal >= maxTC)
						break;
				}
			}
		} // while

		results.setTotalSize(totalSize);

		return totalSize;
	}

	/**
	 * Same body as sendVideoTrakData: 0x17, packet type 0, a zero composition offset, then the AVC
	 * configuration copied at offset 5; a null configuration gives null.
	 */
	private final AMFPacket buildVideoTrakPacket(int timecode, byte[] avccBytes)
	{
		AMFPacket dataPacket = null;
		if (avccBytes != null)
		{
			dataPacket = new AMFPacket(0x09, 0, 5 + avccBytes.length);
			byte[] dataBuffer = dataPacket.getData();
			dataBuffer[0] = (byte) 0x17; // 1 = key frame, 7 = AVC
			dataBuffer[1] = 0; // AVC sequence header
			dataBuffer[2] = 0;
			dataBuffer[3] = 0;
			dataBuffer[4] = 0;
			dataPacket.addDataEx(avccBytes,0, 5, avccBytes.length);
		}

		return dataPacket;
	}

	/**
	 * Same body as sendAudioTrakData: 0xAF, packet type 0, then the AudioSpecificConfig from
	 * offset 2; null when there is none.
	 */
	private final AMFPacket buildAudioConfigPacket(int timecode, byte[] audioSpecificConfig)
	{
		AMFPacket amfPacket = null;
		if (audioSpecificConfig != null)
		{
			amfPacket = new AMFPacket(0x08, 0, 2 + audioSpecificConfig.length);
			byte[] dstBuffer2 = amfPacket.getData();
			dstBuffer2[0] = (byte) 0xAF; // AAC
			dstBuffer2[1] = 0; // AAC sequence header
			amfPacket.addDataEx(audioSpecificConfig,0, 2, audioSpecificConfig.length);
		}
		return amfPacket;
	}

	/**
	 * Builds a packet for one sample from its read-ahead buffer: a prefix of 5 bytes for video,
	 * audioExtraSize for audio and none for data, then the payload, e.g. a 1000-byte video sample
	 * yields 1005 bytes. The first byte comes from the chunkHeaderValues field rather than the
	 * argument, and the composition offset from the playback cursor. Returns null when the sample
	 * has no buffered payload or on error.
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long sample)
	{
		AMFPacket amfPacket = null;
		try
		{
			int cursorType = chunkHeaderValues[0];
			int dataSize = 0;

			H264ReadAheadPacket packetReadAhead = getReadAheadPacket(cursorType, sample);
			if (packetReadAhead != null)
			{
				dataSize = (int)packetReadAhead.getSize();
			}

			if (dataSize > 0)
			{
				int sizeHeader = 5;
				if (cursorType == 0x08)
					sizeHeader = audioExtraSize;
				else if (cursorType == 0x12 || cursorType == 0x0F)
					sizeHeader = 0;
					
				dataSize += sizeHeader;

				amfPacket = new AMFPacket(chunkHeaderValues[0], 0, dataSize);

				byte[] dstBuffer = amfPacket.getData();

				dstBuffer[0] = (byte) this.chunkHeaderValues[3];

				if (sizeHeader > 1)
				{
					dstBuffer[1] = 1; // packet type: frame data
				}
						
				// composition time offset
				if (sizeHeader == 5)
				{
					int ctsM = cursor.getCTTSMillis();
					dstBuffer[2] = (byte) ((ctsM >> 16) & 0xff);
					dstBuffer[3] = (byte) ((ctsM >> 8) & 0xff);
					dstBuffer[4] = (byte) (ctsM & 0xff);
				}

				byte[] fileBuffer = null;
				int fileBufferOffset = 0;

				if (packetReadAhead != null)
				{
					fileBuffer = packetReadAhead.getBuffer();
					fileBufferOffset = packetReadAhead.boffset;
				}

				amfPacket.addDataEx(fileBuffer,fileBufferOffset, sizeHeader, dataSize - sizeHeader);

			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", 3 + 109) + e.toString());
			e.printStackTrace();
		}

		return amfPacket;
	}



	public int getTrackIndexVideo()
	{
		return this.trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return this.trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Track counts are 0 while closed.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getVideoTrackCount();
		return trackCount;
	}

	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getAudioTrackCount();
		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getDataTrackCount();
		return trackCount;
	}

	/**
	 * Languages are empty while closed.
	 */
	public String getTrackLanguageAudio(int trackIndex)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return language;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return language;
	}

	
	/**
	 * tkhd track id of the nth track whose minf is of the data kind; -1 when closed or when no
	 * such track exists.
	 */
	public long getTrackDataTrackId(int trackNum)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackNum);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int trackNum)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackNum);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	/**
	 * Looks up the nth trak of the given minf kind; null when closed or missing.
	 */
	public QTAtomtrak getTrackDataAtom(int trackNum)
	{
		QTAtomtrak atom = null;
		if (container != null)
			atom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackNum);
		return atom;
		}

	public QTAtomtrak getTrackAudioAtom(int trackNum)
	{
		QTAtomtrak atom = null;
		if (container != null)
			atom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackNum);
		return atom;
	}

	public QTAtomtrak getTrackVideoAtom(int trackNum)
	{
		QTAtomtrak atom = null;
		if (container != null)
			atom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackNum);
		return atom;
	}

	public long getTrackVideoTrackId(int trackNum)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackNum);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	/**
	 * Width and height come from the tkhd atom of the nth video trak, -1 when closed or missing.
	 */
	public long getTrackVideoWidth(int trackNum)
	{
		long trackVideoWidth = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackNum);
			if (trak != null)
				trackVideoWidth = trak.getTkhdAtom().getTrackWidth();
		}
		return trackVideoWidth;
	}


	public long getTrackVideoHeight(int trackNum)
	{
		long trackVideoHeight = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackNum);
			if (trak != null)
				trackVideoHeight = trak.getTkhdAtom().getTrackHeight();
		}
		return trackVideoHeight;
	}


	
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Converts a data-track sample into a serialized AMF list when the track's data type is 2: a
	 * name string and an object holding an empty item, the selected data track's id, the trak's
	 * language and, if present, the text. The text is a 2-byte length followed by that many bytes
	 * decoded with trackDataCharSet; e.g. a 7-byte sample with length 5 yields the five bytes as
	 * text, while length 9 leaves the text out. Other tracks return null, and an unsupported
	 * charset yields empty text.
	 */
	public byte[] dataDataToAMF(QTAtomtrak trak, byte[] dataBuffer, int dataOffset, int dataSize)
	{
		AMFDataList amfDataList = null;

		QTAtomstbl stblAtom = trak == null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stblAtom != null && stblAtom.getDataTrackType() == 2)
		{
			amfDataList = new AMFDataList();

			AMFDataObj amfDataObj = new AMFDataObj();
			amfDataList.add(new AMFDataItem(FileChunk.split(83 - 80, "")));
			amfDataList.add(amfDataObj);

			String trackLanguage = trak.getLanguageStr();

			amfDataObj.put(Base64.insert("", 115 - 77), new AMFDataItem(""));
			// The id comes from trackIndexData, not from the trak argument.
			amfDataObj.put(FileChunk.split(349 / 83, ""), new AMFDataItem(getTrackDataTrackId(trackIndexData)));
			amfDataObj.put(FileChunk.split(11 * 17, ""), new AMFDataItem(trackLanguage));

			int sampleOffset = dataOffset;
			int sampleSize = dataSize;
			if (sampleSize >= 2)
			{
				// 2 byte text length followed by the text
				int textSize = BufferUtils.byteArrayToInt(dataBuffer, sampleOffset, 2);
				sampleOffset += 2;
				sampleSize -= 2;
				// A zero length or one longer than the remaining bytes omits the text entry.
				if (textSize > 0 && textSize <= sampleSize)
				{
					String text = "";
					try
					{
						text = new String(dataBuffer, sampleOffset, textSize, this.trackDataCharSet);
					}
					catch (Exception e)
					{
					}
					amfDataObj.put(FileChunk.split(123 + 46, ""), new AMFDataItem(text));
				}
			}
		}

		byte[] outData = null;
		if (amfDataList != null)
		{
			outData = amfDataList.serialize(0);
		}

		return outData;
	}

}

/*
 * Records a live stream into DVR storage by gathering packets into per-chunk audio, video and data
 * holders. Incoming packets go to a DvrPacketHandler, which init configures from application
 * properties and which gets this recorder as its chunk writer. startChunk creates any missing
 * pending holders, addToChunk fills them by packet type and sets their start timecodes, and
 * endChunk works out each track's duration, corrects implausible ones and passes the holders to
 * the DVR manager before clearing them. The three pending holders are shared state, guarded by the
 * base-class lock in resetStream, sendOnMetadata and endChunk. Packets and metadata are dropped
 * while the license holder is null or invalid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

/**
 * Acts both as the stream-facing recorder and as the IDvrPacketWriter that receives chunk
 * boundaries and packet holders.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	/**
	 * Static switch for the verbose logs in sendOnMetadata and startChunk; no code here sets it to
	 * true.
	 */
	private static boolean debugLogging = false;

	private static final Class<LiveStreamDvrRecorder> LOG_CLASS = LiveStreamDvrRecorder.class;
	/**
	 * Caps how many successful chunk stores endChunk logs; 0 means every store is logged.
	 */
	private int logLimit = 10;
	/**
	 * Settings from this group through packetSortTime are copied into the packet handler by
	 * configurePacketHandler, so changing them after init has no effect until the handler is
	 * configured again.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	/**
	 * Upper bound on a track's computed chunk duration in endChunk; a larger value triggers
	 * correctDuration.
	 */
	private int maxChunkGap = 60000;
	/**
	 * Largest allowed gap between the audio end timecode and the video end value in endChunk
	 * before either track's duration is recomputed.
	 */
	private int timecodeTolerance = 500;
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketsLimit = 200;

	private int packetSortTime = 0;

	/**
	 * Replaced by a fresh instance on every internalResetStream, so no field should keep a
	 * reference to an older handler.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	/**
	 * Counts logged successful stores, compared against logLimit.
	 */
	private int logCount = 0;

	/**
	 * Defaults to this recorder, so the handler's chunk output is written through the
	 * IDvrPacketWriter methods below.
	 */
	private IDvrPacketWriter chunkWriter = this;
		
	// media holders for pending packets
	protected DvrPacketHolder pendingVideoPackets = null;
	/**
	 * Holders exist only between startChunk and endChunk; endChunk and resetStream set all three
	 * back to null.
	 */
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Makes endChunk log the codec summary only once, for the first chunk ever ended.
	 */
	private boolean firstChunk = true;
	
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	/**
	 * The same value is read from two properties in turn, so the second property wins when both
	 * are set.
	 */
	private boolean chunkBreakOnPTS = true;
	
	public LiveStreamDvrRecorder() throws LicensingException
	{
	}
	
	@Override
	public void init(String appName, String streamName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		// The base init runs first; each property read below falls back to the field's current
		// value, so defaults apply when a property is absent.
		super.init(appName, streamName, appInstance, recorderItem);
		
		// initialize with properties
		WMSProperties props = getProperties();
		logLimit = props.getPropertyInt(Base64.insert("", 25 * 41), logLimit);
		
		packetSortTime = props.getPropertyInt(Base64.insert("", 99 + 80), packetSortTime);
		
		chunkDurationMinimum = props.getPropertyInt(FileChunk.split(43 + 103, ""), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(FileChunk.split(1475 / 254, ""), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(FileChunk.split(-17 - -8, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(Base64.insert("", 41 * 59), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.split(19 + 122, ""), maxSaveHolderSize);
		maxChunkGap = props.getPropertyInt(FileChunk.split(37 * 23, ""), maxChunkGap);
		
		timecodeTolerance = props.getPropertyInt(FileChunk.split(485 / 94, ""), timecodeTolerance);
		
		
		canRecordAudio = props.getPropertyBoolean(Base64.insert("", 1343 / 227), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(FileChunk.split(57 * 23, ""), canRecordVideo);
		canRecordData = props.getPropertyBoolean(Base64.insert("", 736 / 191), canRecordData);

		// Logs an error when neither audio nor video may be recorded but carries on configuring.
		if (!canRecordAudio && !canRecordVideo)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.insert("", 19 + 29), getContextStr()));
		}
		
		debugRawPackets = props.getPropertyBoolean(Base64.insert("", 90 + 33), debugRawPackets);
		debugRawPacketsLimit = props.getPropertyInt(FileChunk.split(5 * 15, ""), debugRawPacketsLimit);
		
		debugTossedHolders = props.getPropertyBoolean(FileChunk.split(37 * 23, ""), debugTossedHolders);
		
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.insert("", 1090 / 245), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.insert("", 889 / 173), chunkBreakOnPTS);
		
		audioGroupCount = props.getPropertyInt(Base64.insert("", 55 - 28), audioGroupCount);
				
		// Must come after every property read, because it copies the settled values into the
		// handler.
		configurePacketHandler();

		WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);
		// The sort-time line is logged only when sorting is enabled, that is when packetSortTime
		// is above 0.
		if (packetSortTime > 0)
			logger.info(FileChunk.split(100 - 21, "") + getContextStr() + Base64.insert("", 74 + 94) + packetSortTime + FileChunk.split(39 * 21, ""));
		logger.info(FileChunk.split(1466 / 253, "") + getContextStr() + FileChunk.split(55 * 11, "") + chunkTargetDuration + Base64.insert("", 43 * 41));
		logger.info(FileChunk.split(-52 - 28, "") + getContextStr() + Base64.insert("", 27 - 20) + waitForCodecTime + Base64.insert("", 43 * 13));
		logger.info(Base64.insert("", 567 / 84) + getContextStr() + FileChunk.split(-55 - -41, "") + canRecordAudio());
		logger.info(Base64.insert("", 45 * 27) + getContextStr() + FileChunk.split(55 * 5, "") + canRecordVideo());
	}
	
	/**
	 * Pushes every tuning value, the recording capabilities and the debug flags into
	 * packetHandler; called from init and again after a reset replaces the handler.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketsLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.insert("", -59 - 53) + stream.getContextStr() + "");

		// The handler is started on the given stream, while the base class is started on its own
		// stream field.
		packetHandler.startStream(stream);
		
		startStream(super.stream);
	}
	
	/**
	 * Builds a new handler so no buffered packets or timing from the previous stream survive, then
	 * reconfigures it, since a new handler carries none of the settings.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.split(71 + 85, "") + stream.getContextStr() + "");

		// make sure packetHandler is clear
		packetHandler = new DvrPacketHandler();
		configurePacketHandler();
		
		resetStream();
	}
	
	/**
	 * Drops the pending holders under the lock, so an unfinished chunk is discarded rather than
	 * stored, and asks the DVR manager to reset if one exists.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}
	
	/**
	 * Packets are ignored without any log while the license is missing or invalid; otherwise the
	 * activity time is refreshed and the packet goes to the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		touch(System.currentTimeMillis());

		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Stores stream metadata with both its elapsed time and the current wall-clock time, starting
	 * the recording first when it is not running and the startup policy allows it.
	 */
	public void sendOnMetadata(long elapsedTime, AMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		long utcMS = System.currentTimeMillis();
		touch(utcMS);
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.insert("", 59 * 43) + elapsedTime + FileChunk.split(126 - 78, "") + amfPacket);
		
		// A null packet still counts as activity, because touch has already run.
		if (amfPacket == null)
			return;
		
		synchronized(lock)
		{
			if (dvrManager != null)
			{
				if(!isRecording() && shouldStartRecordingOnStartup())
					startRecording();

				if (isRecording())
					dvrManager.storeOnMetadata(elapsedTime, utcMS, amfPacket);
			}
		}
	}

	/**
	 * Creates only the holders that are missing, so holders left from a chunk that was never ended
	 * keep their packets. Audio uses type 8, video type 9 and data type 18; only the data holder
	 * gets its start timecode here, from videoPTS.
	 */
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long videoPTS, long pcr)
	{
		long utcTime = System.currentTimeMillis();

		if (debugLogging)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.split(-32 - -26, "") + videoPTS + FileChunk.split(33 - -14, "") + super.recordingStreamName + Base64.insert("", 114 + 11) + chunkIndex + Base64.insert("", 209 / 40) + videoCodec + Base64.insert("", 20 - -44) + audioCodec);
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTime);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
		
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTime);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTime);
			pendingDataPackets.setType(18);
			pendingDataPackets.setPacketTimecode(videoPTS);
		}
	}
	
	/**
	 * Logs the codec details of the first chunk and warns about codec settings outside the
	 * expected set; a codec of -1 means that track has no holder.
	 */
	private final void logChunkInfo(DvrPacketHolder pendingAudioPackets, DvrPacketHolder pendingVideoPackets)
	{
		int acodec = -1, vcodec = -1;
		MediaCodecInfoAudio ainfo = null;
		MediaCodecInfoVideo vinfo = null;

		if (pendingAudioPackets != null)
		{
			acodec = pendingAudioPackets.getCodec();
			ainfo = (MediaCodecInfoAudio)pendingAudioPackets.getCodecInfo();
		}

		if (pendingVideoPackets != null)
		{
			vcodec = pendingVideoPackets.getCodec();
			vinfo = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);

		String prefix1 = Base64.insert("", 22 - 62) + getContextStr() + "";
		String prefix2 = "";
		String prefix3 = "";
		String astring = vinfo == null ? "" : FileChunk.split(55 * 51, "") + vinfo.toString();
		String vstring = ainfo == null ? "" : Base64.insert("", 19 + 65) + ainfo.toString();

		String videoProfile = null, audioProfile = null;
		String codecVerbose;
		String codecString;
		// With no video holder the video line is a fixed message and the extra info string is
		// cleared.
		if (vcodec == -1)
		{
			codecVerbose = prefix1 + FileChunk.split(-13 - 38, "");
			astring = "";
		}
		else
		{
			// A profile and level string is built only for codec 7 with codec info present;
			// otherwise the numeric codec is logged.
			if (vcodec == 7 && vinfo != null)
				videoProfile = Base64.insert("", 337 / 63) + vinfo.getVideoProfile() + "" + vinfo.getVideoLevel();
			codecVerbose = prefix1 + "" + (videoProfile == null ? FileChunk.split(103 + 20, "") + vcodec : videoProfile) + "";
		}
		
		if (acodec == -1)
		{
			codecString = prefix1 + FileChunk.split(51 * 61, "");
			vstring = "";
		}
		else
		{
			if (ainfo != null)
			{
				if (acodec == 10)
					audioProfile = FileChunk.split(125 + 16, "") + ainfo.getAudioObjectType();
				else if (acodec == 2)
					audioProfile = FileChunk.split(1333 / 192, "") + ainfo.getAudioObjectType();
			}

			codecString = prefix1 + "" + (audioProfile == null ? Base64.insert("", 13 + 48) + acodec : audioProfile) + "";
		}

		if (vcodec == 7)
			logger.info(codecVerbose + Base64.insert("", 123 - 96) + astring);
		else
			logger.info(codecVerbose);

		if (acodec == 10)
			logger.info(codecString + Base64.insert("", 273 / 49) + vstring);
		else if (acodec == 2)
			logger.info(codecString + FileChunk.split(40 - -50, "") + vstring);
		else
			logger.info(codecString);

		// AAC with more than 2 channels or above 48 kHz
		if (acodec == 10 && ainfo != null && (ainfo.getAudioChannels() > 2 || ainfo.getAudioSampleFrequency() > 48000))
			logger.warn(codecString + FileChunk.split(82 + 31, "") + vstring);

		// H.264 other than Baseline (66) or above level 3.0
		if (vcodec == 7 && vinfo != null && (vinfo.getVideoProfile() != 66 || vinfo.getVideoLevel() > 30))
			logger.warn(codecVerbose + FileChunk.split(1184 / 208, "") + astring);
		
		if (vcodec != -1 && vcodec != 7)
			logger.warn(codecVerbose + FileChunk.split(49 * 11, "") + astring);

		if (acodec != -1 && acodec != 10 && acodec != 2)
			logger.warn(codecString + FileChunk.split(35 * 5, "") + vstring);
		
		// Only one of the two "missing track" warnings can fire, and the audio one takes
		// precedence.
		if (acodec == -1)
			logger.warn(codecString + Base64.insert("", 621 / 127));
		else if (vcodec == -1)
			logger.warn(codecVerbose + Base64.insert("", 1002 / 192));
	}
	
	/**
	 * chunkDuration is subtracted from a holder's first timecode, so it acts as the chunk's end
	 * timecode: video starting at 4000 with chunkDuration 6000 gives 2000. The audio end comes
	 * from the audio holder's own timecodes instead.
	 */
	public void endChunk(long chunkDuration, long videoPTS)
	{
		if(firstChunk)
		{
			logChunkInfo(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}
		
		long audioPTS = -1L;
		audioPTS = getEndTimecode(videoPTS, pendingAudioPackets);

		synchronized(lock)
		{
			DvrPacketHolder audioHolder = null;
			int audioHolderDuration = -1;
			DvrPacketHolder videoHolder = null;
			int videoHolderDuration = -1;
			DvrPacketHolder dataHolder = null;
			int dataHolderDuration = -1;
			
			// A track counts only when its holder exists and has at least one packet; empty tracks
			// are passed to storeChunks as null with duration -1.
			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			
			if (dvrManager != null)
			{
				boolean corrected = false;
				if (hasVideo)
				{
					videoHolder = pendingVideoPackets;
					videoHolderDuration = (int) (chunkDuration - pendingVideoPackets.getPacketTimecode());
					corrected = false;
					
					// Video duration is recomputed when the end value is negative, the duration is
					// not positive, or it exceeds maxChunkGap. It is also recomputed when audio
					// has no usable end or the ends drift too far apart: audioPTS 6600 against
					// chunkDuration 6000 differs by 600, over the default tolerance of 500.
					if (chunkDuration < 0 || videoHolderDuration <= 0)
					{
						corrected = true;
					}
					else if (videoHolderDuration > maxChunkGap)
						corrected = true;
					else
					{
						if (hasAudio && (audioPTS < 0))
							corrected = true;
						else if (hasAudio && Math.abs(audioPTS - chunkDuration) > timecodeTolerance)
							corrected = true;
					}
					if (corrected)
						videoHolderDuration = correctDuration(pendingVideoPackets, videoHolderDuration);
				}
				
				if (hasAudio)
				{
					audioHolder = pendingAudioPackets;
					audioHolderDuration = (int) (audioPTS - pendingAudioPackets.getPacketTimecode());
					corrected = false;
					// The same checks as for video, mirrored: audio is corrected when its own end
					// is unusable or when video is present and disagrees.
					if (audioPTS < 0 || audioHolderDuration <= 0)
					{
						corrected = true;
					}
					else if (audioHolderDuration > maxChunkGap)
						corrected = true;
					else
					{
						if (hasVideo && chunkDuration < 0)
							corrected = true;
						else if (hasVideo && Math.abs(audioPTS - chunkDuration) > timecodeTolerance)
							corrected = true;
					}
					if (corrected)
						audioHolderDuration = correctDuration(pendingAudioPackets, audioHolderDuration);
				}

				if (hasData)
				{
					dataHolder = pendingDataPackets;
					// Data duration is taken as given and never corrected.
					dataHolderDuration = (int) (chunkDuration - pendingDataPackets.getPacketTimecode());
				}

				// Holders are only stored while recording; a negative return from storeChunks is
				// logged as a failure with the packet counts and durations.
				if(isRecording())
				{
					long ret = dvrManager.storeChunks(videoHolderDuration, videoHolder, audioHolderDuration, audioHolder, dataHolderDuration, dataHolder);
					if (ret < 0)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.insert("", -27 - 53), 
								FileChunk.split(23 * 7, ""), getContextStr(), audioHolder == null ? 0 : audioHolder.getPacketCount(), videoHolder == null ? 0 : videoHolder.getPacketCount(), dataHolder == null ? 0 : dataHolder.getPacketCount(), audioHolderDuration, videoHolderDuration, dataHolderDuration));
					}
					else if (logLimit == 0 || logCount <= logLimit)
					{
						logCount++;
						WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.split(12 - -46, ""), 
								Base64.insert("", -12 - -51), getContextStr(), ret,  audioHolder == null ? 0 : audioHolder.getPacketCount(), videoHolder == null ? 0 : videoHolder.getPacketCount(), dataHolder == null ? 0 : dataHolder.getPacketCount(), audioHolderDuration, videoHolderDuration, dataHolderDuration));
					}
				}
			}
			// Cleared whether or not anything was stored, so the next startChunk always begins
			// with fresh holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}
	
	/**
	 * Scales the holder's summed packet duration by count/(count-1): 30 packets totalling 1000
	 * give 1000*30/29 = 1034.48, rounded to 1034. If that differs from the computed duration by
	 * more than 50 it is returned with a warning; otherwise the plain summed duration, here 1000,
	 * is used.
	 */
	private final int correctDuration(DvrPacketHolder pendingPackets, int chunkDuration)
	{
		int frameCount = pendingPackets.getPacketCount();
		int packetDuration = pendingPackets.getDuration();
		double durationMS = packetDuration * 1000.0 * frameCount / ((frameCount - 1) * 1000.0);
		int correctedDuration = (int) Math.round(durationMS);
		if (Math.abs(chunkDuration - correctedDuration) > 50)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.split(421 / 83, ""), FileChunk.split(817 / 152, ""), getContextStr(), chunkDuration, correctedDuration));
		}
		else
		{
			correctedDuration = packetDuration;
		}
		return correctedDuration;
	}

	/*
	 * Adds a packet holder to the pending holder matching its type (audio, video or data)
	 */
	public void addToChunk(DvrPacketHolder holder)
	{
		// The millisecond timecode and the raw timecode are compared at 90 raw ticks per
		// millisecond.
		long timecode = holder.getPacketTimecode();
		long rawTimecode = holder.getPacketTimecode90();
		long correctedPTS = -1;

		if (holder.getType() == 8)
		{						
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());

			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(holder.getCodec());
			
			// The first holder with a non-zero timecode fixes the pending holder's start; later
			// holders do not move it.
			if (pendingAudioPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingAudioPackets.setPacketTimecode(timecode);
			
			if (pendingAudioPackets.getPacketTimecode90() == -1 && rawTimecode != 0)
			{
				pendingAudioPackets.setPacketTimecode90(rawTimecode);
				
				// When the two timecodes disagree by more than one millisecond, the raw value is
				// converted back: timecode 1000 with raw 90180 gives 90000 against 90180, a gap of
				// 180, so corrected is 1002. That is within 3 of 1000 and is applied; a larger gap
				// discards the correction.
				if (Math.abs(timecode*90L - rawTimecode) > 90)
				{
					correctedPTS = Math.round(rawTimecode / 90.0);
					if (Math.abs(timecode - correctedPTS) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(correctedPTS);
						holder.setPacketTimecode(correctedPTS);
					}
					else
						correctedPTS = -1;
				}
			}

			appendPacketHolder(holder, pendingAudioPackets);

			// Applied again after appending, so the start timecode stays at the corrected value
			// whatever the append did.
			if (correctedPTS != -1)
				pendingAudioPackets.setPacketTimecode(correctedPTS);
		}
		
		else if (holder.getType() == 9)
		{						
			if (pendingVideoPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingVideoPackets.setPacketTimecode(timecode);
			
			if (pendingVideoPackets.getPacketTimecode90() == -1 && rawTimecode != 0)
				pendingVideoPackets.setPacketTimecode90(rawTimecode);
			
			// Codec-config video holders only update the codec info and codec; they are never
			// added as packets.
			if (holder.isCodecConfig())
			{
            	IMediaCodecInfo cinfo = holder.getCodecInfo();	
                pendingVideoPackets.setCodecInfo(cinfo);
            	
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(holder.getCodec());
			}
            else
            {
    			appendPacketHolder(holder, pendingVideoPackets);
            }
		}
		
		else if (holder.getType() == 18)
		{
			if (pendingDataPackets.getPacketTimecode90() == -1 && rawTimecode != 0)
				pendingDataPackets.setPacketTimecode90(rawTimecode);

			appendPacketHolder(holder, pendingDataPackets);
		}
	}

	/**
	 * A group holder is flattened, so only its inner holders are added; a group with no holder
	 * list adds nothing.
	 */
	private final void appendPacketHolder(DvrPacketHolder holder, DvrPacketHolder pendingPackets)
	{
		if (!holder.isGroup())
		{
			pendingPackets.addHolder(holder);
		}
		else
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			if (holders != null)
			{
				for (DvrPacketHolder h : holders)
						pendingPackets.addHolder(h);
			}
		}
	}
	
	/*
	 * Stores codec info on the pending holder of the current chunk
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio cinfo)
	{
		// Codec info arriving outside a chunk is not kept, since there is no pending holder to
		// receive it.
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
		{
			pendingAudioPackets.setCodecInfo(cinfo);
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo cinfo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
		{
			pendingVideoPackets.setCodecInfo(cinfo);
		}
	}
	
	/**
	 * For a single holder the end is its start plus its duration; for a group the end is estimated
	 * from its members. The passed value is returned only for a group without a holder list.
	 */
	private final long getEndTimecode(long endTimecode, DvrPacketHolder holder)
	{
		if (!holder.isGroup())
		{
			return holder.getPacketTimecode() + holder.getDuration();
		}
		else
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			if (holders != null)
			{
				return getEndTimecodeBreakdown(holders);
			}
		}
		return endTimecode;
	}

	
	private final long getEndTimecodeBreakdown(List<DvrPacketHolder> holders)
	{
		long duration = 0;
		long endTimecode = -1;
		int len = holders.size();
		for (DvrPacketHolder h : holders)
		{
			duration += h.getDuration();
			endTimecode = h.getPacketTimecode();
		}

		// Holders at 0, 23 and 46 with 23 each give a total of 69 over 3, so the result is 46 + 23
		// = 69.
		return endTimecode + (duration / len); // last timecode plus average duration
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}

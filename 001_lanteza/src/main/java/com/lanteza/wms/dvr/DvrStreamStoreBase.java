/*
 * Abstract base for a per-stream DVR store. It records audio, video, data and onMetadata packets
 * as chunk artifacts, maps incoming packet timecodes onto a continuous DVR timeline, and serves
 * chunks back when asked. init() must run first: it loads properties, lets the subclass set up
 * storage and purging, creates the cache, converter, chunker and manifest, and seeds the
 * DvrTimeMapper from the manifest's latest channel time. storeChunks checks each batch, re-anchors
 * the time mapping on gaps, writes each channel through createChunkArtifact and hands the new
 * manifest entries to the stream manager after releasing the lock. Reads try the memory cache,
 * then the subclass store, then repeater origins.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore {
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	/**
	 * Largest allowed gap in milliseconds between channel timecodes in one batch. An audio/video
	 * gap above it rejects the batch, while a data gap above it only logs a warning.
	 */
	protected int allowableAVPacketDelta = 2000; // 2 seconds
	/**
	 * Upper bound in milliseconds on one audio or video chunk's duration; longer chunks make
	 * storeChunks reject the whole batch.
	 */
	protected int allowableMaximumChunkDuration = 2 * 60 * 1000; // 2 minutes
	
	/**
	 * Detail logging of rejected batches is off unless a property enables it; the counter stops
	 * logging once it reaches the maximum, and a maximum of 0 means no limit.
	 */
	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;

	
	/**
	 * Same scheme as the invalid-batch logging, but for accepted batches, logged at INFO instead
	 * of WARN.
	 */
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;

	/**
	 * When a timecode differs from the expected next timecode by more than this many milliseconds,
	 * storeChunks re-anchors the time mapper.
	 */
	protected int packetDeltaToTriggerTimeReset = 200; // 200 millisecond delta to trigger a time reset
	/**
	 * Checked only after the reset threshold is exceeded, so a manager notification needs the gap
	 * to pass both thresholds.
	 */
	protected int packetDeltaToNotify = 200; // 200 millisecond delta to notify of a time reset
	
	/**
	 * Stays null unless a delegate class is configured; when set, it adjusts only the video UTC
	 * time of each batch.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
	
	/**
	 * Filled from the manager's properties in initProperties and read for every tunable below.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;
	/**
	 * Window handed to DvrArtifactChunker when init creates it, after initProperties has replaced
	 * this default.
	 */
	protected int chunkGroupingSeconds = 600; 	// 10 minutes
	/**
	 * Overwritten in initProperties, which init runs before initChunkCaching reads this value.
	 */
	protected String chunkMemoryCacheClass = FileChunk.split(58 - 38, "");
	protected String purgeControlClass = Base64.insert("", 666 / 152);
	protected IDvrPurgeController purgeController;
	
	/**
	 * Created in init; it turns a DVR time into the chunk group path used by createChunkArtifact.
	 */
	protected DvrArtifactChunker chunker;


	/**
	 * Set by the subclass in initializeStorageSystem and used to create containers, delete old
	 * artifacts and read sizes.
	 */
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;
	
	/**
	 * Recording flags. The start, pause, resume and stop methods change them and then publish a
	 * snapshot to the manager.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;

	protected String contextString = StringUtils.EMPTY;


	/**
	 * Guarded by its own monitor rather than the store lock; notifications iterate over a copy.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	
	/**
	 * Timecode each channel's next batch is expected to start at, i.e. the previous timecode plus
	 * its duration; -1 means none seen yet, which forces a time-map reset.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
	
	/**
	 * Maps packet timecodes to DVR time. It stays null until init finishes, which resetTimeMap
	 * checks for.
	 */
	private DvrTimeMapper timeMapper;
	
	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;
	
	/**
	 * Base URL for the repeater fallback in retrieveChunkFromRepeater, taken from the DVR context
	 * or else the application instance.
	 */
	protected String repeaterChunkOriginUrl;
	/**
	 * Makes the repeater failure warning appear at most once for the life of this store.
	 */
	private boolean repeaterWarningLogged = false;
	protected IDvrPacketConverter packetConverter;

	/**
	 * Only stores the manager and stream name; the store is unusable until init() runs.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName) {
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}
	
	@Override
	public void init() {
		// Setup holds the store lock so storing and reading can't see a half-built store. The
		// order matters: initProperties sets the cache class and grouping window before
		// initChunkCaching and the chunker read them, and createManifest must come before
		// getNextDvrTimeFromManifest, which would otherwise return 0.
		synchronized(this) {
			// The context string prefixes every log line of this store; it is the manager's
			// context followed by the stream name.
			this.contextString = dvrManager.getContextStr() + StringUtils.EMPTY + streamName;
			trackEvent(Base64.insert("", 57 * 35));
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
			createManifest();
			long nextDvrTime = getNextDvrTimeFromManifest();
			this.timeMapper = new DvrTimeMapper(nextDvrTime);
		}
	}
	
	protected abstract void initializeStorageSystem();
	
	protected abstract void initPurgeController();
	
	/**
	 * Default converter that turns packet holders into DvrChunk objects; subclasses may override
	 * this to supply another.
	 */
	protected void initPacketConverter() {
		this.packetConverter = new DvrPacketConverter();
	}
	
	protected void initChunkCaching() {
		// The factory receives the configured class name, which is the empty string when no
		// property set it.
		chunkCache = DvrMemoryCacheFactory.createInstance(this, this.chunkMemoryCacheClass);
	}
	
	protected void initProperties() {
		// Copies the manager's properties and then reads each tunable, falling back to defaults
		// equal to the field initializers.
		DvrApplicationContext context = getApplicationContext();
		
		// Without a manager the property map stays as it is and every tunable keeps its default.
		if (dvrManager != null)
			properties.putAll(dvrManager.getProperties());
		
		chunkGroupingSeconds = properties.getPropertyInt(FileChunk.split(152 / 32, ""), 600);
		allowableAVPacketDelta = properties.getPropertyInt(FileChunk.split(1144 / 192, ""), 2000);
		allowableMaximumChunkDuration = properties.getPropertyInt(FileChunk.split(23 * 17, ""), 120000);
		
		packetDeltaToTriggerTimeReset = properties.getPropertyInt(FileChunk.split(54 - -34, ""), 200);
		packetDeltaToNotify = properties.getPropertyInt(FileChunk.split(24 - 16, ""), 200);
		
		this.maxInvalidChunksLogged = properties.getPropertyInt(Base64.insert("", 43 * 25), 10);
		this.logInvalidChunkDetails = properties.getPropertyBoolean(Base64.insert("", 1166 / 238), this.logInvalidChunkDetails);
		
		this.maxValidChunksLogged = properties.getPropertyInt(FileChunk.split(43 * 19, ""), 10);
		this.logValidChunkDetails = properties.getPropertyBoolean(FileChunk.split(294 / 58, ""), this.logValidChunkDetails);
		
		
		// The DVR context's repeater origin wins; the application instance's repeater origin is
		// used only when the context value is null or empty.
		repeaterChunkOriginUrl = context.getRepeaterChunkOriginUrl();
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals("")) {
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		} 
		
		// Both class names default to empty when the property is missing.
		chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.split(456 / 121, ""), "");
		manifestPersisterClass = properties.getPropertyStr(Base64.insert("", 506 / 164), "");
		
		String utcDelegateClass = properties.getPropertyStr(Base64.insert("", 59 * 39), "");
		// The UTC delegate is built only when a class name is configured; otherwise video UTC
		// times pass through storeChunks unchanged.
		if (!StringUtils.isEmpty(utcDelegateClass)) {
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);		
		logger.info(String.format(Base64.insert("", 51 - 16), Base64.insert("", 107 + 112), getContextStr(), repeaterChunkOriginUrl));
		// The per-setting message list is built only when INFO logging is on.
		if (logger.isInfoEnabled()) {
			List<String> logMsgs = new ArrayList<String>();
			logMsgs.add(String.format(FileChunk.split(108 - 27, ""), Base64.insert("", 95 - 59), chunkGroupingSeconds));
			logMsgs.add(String.format(FileChunk.split(-5 + 61, ""), FileChunk.split(23 * 21, ""), allowableAVPacketDelta));
			logMsgs.add(String.format(Base64.insert("", 60 + 124), Base64.insert("", 867 / 240), packetDeltaToTriggerTimeReset));
			logMsgs.add(String.format(FileChunk.split(33 * 19, ""), FileChunk.split(278 / 62, ""), packetDeltaToNotify));

			logger.info(String.format(FileChunk.split(561 / 129, ""), Base64.insert("", 464 / 134)
			,getContextStr(), logMsgs));
		}
	}
	
	/**
	 * With no application instance it returns a context built from null, so initProperties still
	 * has an object to query for the repeater URL.
	 */
	private final DvrApplicationContext getApplicationContext() {
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null) {
			return new DvrApplicationContext(null);
		} 
		else 
			return appInstance.getDvrApplicationContext();
	}
	
	@Override
	public void shutdown() {
	}
	
	/**
	 * Returns the later of the audio (type 8) and video (type 9) channel DVR times, so new content
	 * continues after whatever either channel last recorded. Example: audio 120000 and video
	 * 119980 give 120000. With no manifest or no such channels the result is 0. The data channel
	 * is not consulted.
	 */
	protected long getNextDvrTimeFromManifest() {
		long dvrAudioTime = 0;
		long dvrVideoTime = 0;
		long dvrTime = 0;
		
		if (manifest != null) {
			DvrChannelManifest audioManifest = manifest.getManifestChannel(8);
			if (audioManifest != null) {
				dvrAudioTime = audioManifest.getDvrTime();
			}
			
			DvrChannelManifest videoManifest = manifest.getManifestChannel(9);
			if (videoManifest != null) {
				dvrVideoTime = videoManifest.getDvrTime();
			}
			
		}
		dvrTime = dvrVideoTime;
		if (dvrAudioTime > dvrVideoTime) {
			dvrTime = dvrAudioTime;
		}
		
		return dvrTime;
	}

	@Override
	public abstract void createManifest();
	
	protected String normalizeStreamName(String streamName) {
		// replaceAll treats the configured pattern as a regular expression and removes every match
		// from the name.
		return streamName.replaceAll(Base64.insert("", 1 - -36), "");
	}

	@Override
	public boolean hasVideo() {
		// These four queries delegate to the manifest and answer false before createManifest has
		// set one.
		if (manifest != null) {
			return this.manifest.hasVideo();
		} 
		return false;
	}

	@Override
	public boolean hasAudio() {
		if (manifest != null) {
			return this.manifest.hasAudio();
		} 
		return false;
	}
	
	@Override
	public boolean hasData() {
		if (manifest != null) {
			return this.manifest.hasData();
		} 
		return false;
	}
	
	@Override
	public boolean hasOnMetadata() {
		if (manifest != null) {
			return this.manifest.hasOnMetadata();
		} 
		return false;
	}
	
	@Override
	public boolean canRecord() {
		return canRecord;
	}

	@Override
	public void setCanRecord(boolean canRecord) {
		// Changing the flag is refused with a warning while recording, so canRecord can't be
		// turned off under an active recording. The manifest is refreshed so it reflects the new
		// flag.
		if (!isRecording()) {
			this.canRecord = canRecord;
			manifest.refreshManifest();
		} 
		else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 434 / 110), Base64.insert("", 99 + 79), getContextStr()));
		}
		trackEvent(FileChunk.split(63 * 31, ""));
	}


	@Override
	public boolean canPlay() {
		return canPlay;
	}

	@Override
	public void setCanPlay(boolean canPlay) {
		// Unlike setCanRecord, this applies at any time and always refreshes the manifest.
		this.canPlay = canPlay;
		manifest.refreshManifest();
		trackEvent(Base64.insert("", 1406 / 211));
	}

	@Override
	public boolean hasEncryption() {
		return hasEncryption;
	}

	@Override
	public void setHasEncryption(boolean hasEncryption) {
		// Refreshes the manifest so the new encryption flag reaches it at once.
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();
		trackEvent(Base64.insert("", 25 * 31));
	}

	@Override
	public boolean isRecordingPaused() {
		return isRecordingPaused;
	}

	@Override
	public boolean isRecording() {
		return isRecording;
	}
	
	@Override
	public boolean isLive() {
		return isLive;
	}

	@Override
	public boolean startRecording() {
		// Succeeds only when canRecord is set and no recording is running. It marks the stream
		// both recording and live, publishes the state and returns true; otherwise it warns and
		// returns false. The pause flag is left as it is.
		boolean success = false;
		if (this.canRecord()) {
			if (!isRecording()) {
				isRecording = true;
				isLive = true;
				publishState();
				success = true;
			} else {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(806 / 143, ""), FileChunk.split(49 * 37, ""), getContextStr()));
			}
		} else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 95 - 74), Base64.insert("", 51 + 124), getContextStr()));
		}
		trackEvent(FileChunk.split(971 / 168, ""));
		return success;
	}
	
	private final void publishState() {
		// Snapshot of the five flags, sent to the manager under this stream's name after every
		// state change.
		DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, isLive, canRecord, canPlay);
		this.dvrManager.stateChange(this.streamName, state);
	}

	@Override
	public boolean pauseRecording(){
		boolean success = false;
		// Pausing re-seeds the time mapper's next DVR time from the manifest after publishing the
		// new state. The recording flag is not checked, only whether a pause is already in effect.
		if (!isRecordingPaused()) {
			
			isRecordingPaused = true;
			publishState();
			resetTimeMap();
			success = true;
		} else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(49 - 5, ""), FileChunk.split(4 - -1, ""), getContextStr()));
		}
		trackEvent(FileChunk.split(14 + 56, ""));
		return success;

	}

	@Override
	public boolean resumeRecording(){
		boolean success = false;
		// Only clears the pause flag. Continuity after the pause comes from storeChunks noticing
		// the timecode jump against the expected next timecode and re-anchoring.
		if (isRecordingPaused()) {
			isRecordingPaused = false;
			publishState();
			success = true;
		} else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(15 + 99, ""), Base64.insert("", 6 + 59), getContextStr()));
		}
		trackEvent(Base64.insert("", 7 * 51));
		return success;
	}

	@Override
	public boolean stopRecording(){
		boolean success = false;

		// Clears pause, recording and live together so a later startRecording begins unpaused. The
		// expected-next timecodes are left untouched.
		if (isRecording()) {
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			publishState();
			success = true;
		} else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 63 - 26), FileChunk.split(58 - 22, ""), getContextStr()));
		}
		trackEvent(Base64.insert("", 75 - 30));
		return success;
	}
	
	@Override
	public void start() {
	}

	@Override
	public void reset() {
		// Takes the store lock because storeChunks reads and updates the time mapper under the
		// same lock.
		synchronized(this) {
			resetTimeMap();
		}
	}

	@Override
	public long storeChunks(
			int videoDuration, DvrPacketHolder videoPacketHolder,
			int audioDuration, DvrPacketHolder audioPacketHolder,
			int dataDuration, DvrPacketHolder dataPacketHolder) {
		
		// Returns the manifest chunk index shared by every channel of this batch, or -1 when not
		// recording, when the batch fails validation, or when a channel maps to a negative DVR
		// time. New entries are gathered locally and passed to the manager only after the lock is
		// released.
		long storeResult = -1;
		long dvrTime = 0;
		
		
		// The recording gate is checked before taking the lock; a batch arriving while stopped or
		// paused is logged and dropped.
		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(-61 - 6, ""), Base64.insert("", -32 - 56), getContextStr(), (videoPacketHolder != null ? videoPacketHolder.getPacketTimecode() : -1), videoDuration));		
			trackEvent(Base64.insert("", 40 - -54));
			return storeResult;
		}
		
		ArrayList<DvrManifestEntry> newEntries = new ArrayList<DvrManifestEntry>();
		long highestStartTimecode = -1;

		long packetTime = 0;
		TimeMapRecord newTimeRecord = null;
		boolean notifyOfTimeReset = false;
		
		// One lock covers validation, time mapping, artifact writes and the purge time update, so
		// the mapper, the expected timecodes and the manifest index change together for each
		// batch.
		synchronized (this) {
			int nextChunkIndex = -1;
			boolean invalidChunk = false;
			boolean resetTimeMapper = false;
			
			boolean hasAudio = false;
			boolean hasVideo = false;
			boolean hasData = false;
			
			long audioPacketTimecode = 0;
			long videoPacketTimecode = 0;
			long dataPacketTimecode = 0;
			
			long audioPacketUTC = 0;
			long videoPacketUTC = 0;
			long dataPacketUTC = 0;

			
			if (audioPacketHolder != null) {
				hasAudio = true;
				audioPacketTimecode = audioPacketHolder.getPacketTimecode();
				audioPacketUTC = audioPacketHolder.getUtcTimecode();
			} 
			
			if (videoPacketHolder != null) {
				hasVideo = true;
				videoPacketTimecode = videoPacketHolder.getPacketTimecode();
				videoPacketUTC = videoPacketHolder.getUtcTimecode();
				
				// Only video UTC goes through the delegate, together with the first AMF packet
				// found in the holder tree.
				if (this.utcDelegate != null) {
					videoPacketUTC = utcDelegate.determineUtcTime(videoPacketUTC, findAmfPacket(videoPacketHolder));
				}
			} 
			
			if (dataPacketHolder != null) {
				hasData = true;
				dataPacketTimecode = dataPacketHolder.getPacketTimecode();
				dataPacketUTC = dataPacketHolder.getUtcTimecode();
			} 
			
			// Log ingestion errors
			if (hasVideo && videoDuration <= 0) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(19 * 15, ""), FileChunk.split(19 * 7, ""), getContextStr(), videoDuration));
				invalidChunk = true;
			}
			
			if (hasAudio && audioDuration <= 0) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(521 / 95, ""), Base64.insert("", 101 - 44), getContextStr(), audioDuration));
				invalidChunk = true;
			}
			
			if (hasVideo && videoDuration > allowableMaximumChunkDuration) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 53 * 59), FileChunk.split(47 * 39, ""), getContextStr(), videoDuration, allowableMaximumChunkDuration));
				invalidChunk = true;
			}
			
			if (hasAudio && audioDuration > allowableMaximumChunkDuration) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1136 / 186), Base64.insert("", 38 + 72), getContextStr(), audioDuration, allowableMaximumChunkDuration));
				invalidChunk = true;
			}

			// check for excessive A/V packet delta
			if (hasAudio && hasVideo) {
				// Example: audio 10000 and video 12500 give a delta of 2500, which exceeds the
				// 2000 default and rejects the batch.
				long packetDelta = Math.abs(audioPacketTimecode - videoPacketTimecode);
				if (packetDelta > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 33 * 59), Base64.insert("", 5 - 41), getContextStr(), packetDelta, allowableAVPacketDelta, audioPacketTimecode, videoPacketTimecode));
					invalidChunk = true;
				}
			}
			
			if (invalidChunk) {
				// The counter increases only when a batch is actually logged; a maximum of 0
				// removes the cap.
				if (logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0)) {
					numInvalidChunksLogged++;
					logChunk(Level.WARN, Base64.insert("", 47 * 51), videoDuration, videoPacketHolder, audioDuration, audioPacketHolder, dataDuration, dataPacketHolder);
				}
				// Rejected before the expected timecodes or the time mapper change, so the next
				// batch is still compared with the last accepted one.
				return storeResult;
			} 
			
			if (logValidChunkDetails && (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0)) {
				numValidChunksLogged++;
				logChunk(Level.INFO, Base64.insert("", 108 - 50), videoDuration, videoPacketHolder, audioDuration, audioPacketHolder, dataDuration, dataPacketHolder);
			}
			
			// scrub the data timecode to match the video or audio timecode.
			if (hasVideo && hasData) {
				long packetDelta = Math.abs(videoPacketTimecode - dataPacketTimecode);
				if (packetDelta > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 178 / 38), Base64.insert("", 6 - 26), getContextStr(), allowableAVPacketDelta, videoPacketTimecode, dataPacketTimecode));
				}
				dataPacketTimecode = videoPacketTimecode;
			} else if (hasAudio && hasData) {
				long packetDelta = Math.abs(audioPacketTimecode - dataPacketTimecode);
				if (packetDelta > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(576 / 137, ""), Base64.insert("", -46 - -27), getContextStr(), allowableAVPacketDelta, audioPacketTimecode, dataPacketTimecode));
				}
				dataPacketTimecode = audioPacketTimecode;
			}
			
			
			// A reset is forced on the first batch of a channel. After that, a gap above the reset
			// threshold re-anchors. Example: expected 10000, arriving 10350, delta 350 > 200
			// resets and, with the default 200 notify threshold, also notifies; a notify threshold
			// of 500 would reset silently.
			if (hasVideo) {
				if (vNextExpectedPacketTime == -1) {
					resetTimeMapper = true;
					notifyOfTimeReset = true;
				} else {
					long packetDelta = Math.abs(vNextExpectedPacketTime - videoPacketTimecode);
					if (packetDelta > packetDeltaToTriggerTimeReset) {
						resetTimeMapper = true;
						if (packetDelta > packetDeltaToNotify) {
							notifyOfTimeReset = true;
						}
					}
				}
				
			}
			
			if (hasAudio) {
				if (aNextExpectedPacketTime == -1) {
					resetTimeMapper = true;
					notifyOfTimeReset = true;
				} else {
					long packetDelta = Math.abs(aNextExpectedPacketTime - audioPacketTimecode);
					if (packetDelta > packetDeltaToTriggerTimeReset) {
						resetTimeMapper = true;
						if (packetDelta > packetDeltaToNotify) {
							notifyOfTimeReset = true;
						}
					}
				}
				
			}

			
			// Determine the next chunk index
			nextChunkIndex = manifest.getNextChunkIndex();
			// The index is read before any entry is added, so the time map entry and every channel
			// chunk in this batch share it.
			storeResult = nextChunkIndex;
			
			if (resetTimeMapper) {
				// On a reset, the earliest incoming timecode is anchored at the manifest's latest
				// DVR time, so the timeline continues from what is already recorded.
				long dvrTimeFromManifest = getNextDvrTimeFromManifest();
				// Use the earliest timestamp available
				boolean useAudio = false;
				long mappedUTC = 0;
				if (hasAudio && hasVideo) {
					// Audio anchors the mapping only when strictly earlier than video; equal
					// timecodes pick video.
					if (audioPacketTimecode < videoPacketTimecode) {
						useAudio = true;
					}
				} else if (hasAudio) {
					useAudio = true;
				} else if (hasVideo) {
					useAudio = false;
				} 
				
				// The old mapping is saved for the log line and for notifyTimeReset after the
				// lock.
				packetTime = timeMapper.getPacketTime();
				dvrTime = timeMapper.getDvrTime();
				
				long incomingPacketTime = 0;
				// UTC comes from the video holder when present. When audio anchors, it is shifted
				// by the audio-video difference to match the audio timecode. Example: video UTC
				// 1000000 at timecode 5000 and audio at 4960 give vaDelta -40 and mapped UTC
				// 999960.
				mappedUTC = hasVideo ? videoPacketUTC : audioPacketUTC;
				if(useAudio) {
					incomingPacketTime = audioPacketTimecode;
					if (hasAudio && hasVideo) {
						long vaDelta = audioPacketTimecode - videoPacketTimecode;
						mappedUTC += vaDelta;
					}
				}
				else
					incomingPacketTime = videoPacketTimecode;
				
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(53 - -58, ""), Base64.insert("", 37 * 21), getContextStr(), dvrTime, packetTime, dvrTimeFromManifest, incomingPacketTime, DebugUtils.formatUtcTime(mappedUTC)));
				timeMapper.setMapping(dvrTimeFromManifest, incomingPacketTime);
				newTimeRecord = new TimeMapRecord(dvrTimeFromManifest, incomingPacketTime, mappedUTC);
				
				// The mapping is also written as a manifest time map entry under the batch's chunk
				// index.
				DvrManifestEntry newTimeEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), nextChunkIndex, dvrTimeFromManifest, incomingPacketTime, mappedUTC, newTimeRecord);
				newEntries.add(newTimeEntry);
			}
			
			long dvrVideoTime = -1;
			long dvrAudioTime = -1;
			long dvrDataTime = -1;

			// Get the expected start time for each packet holder
			if (hasVideo) {
				// The expected next video timecode advances before the negative check, so it moves
				// on even when this batch then returns -1.
				dvrVideoTime = timeMapper.getDvrTime(videoPacketTimecode);
				vNextExpectedPacketTime = videoPacketTimecode + videoDuration;
				
				// A negative DVR time means the timecode maps before the mapper's anchor.
				// Returning here skips addManifestEntries, so any time map entry already gathered
				// is dropped while the mapper keeps its new setting.
				if (dvrVideoTime < 0) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(7 * 21, ""), FileChunk.split(102 + 9, ""), getContextStr(), dvrVideoTime));
					return -1; 	// can't store an invalid packet
				}
			} 
			
			if (hasAudio) {
				// Same handling for audio: the expected next timecode advances first, then a
				// negative mapping aborts the batch.
				aNextExpectedPacketTime = audioPacketTimecode + audioDuration;
				dvrAudioTime = timeMapper.getDvrTime(audioPacketTimecode);
				if (dvrAudioTime < 0) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 40 - -37), FileChunk.split(120 + 116, ""), getContextStr(), dvrAudioTime));
					return -1; 	// can't store an invalid packet
				}
			} 
			
			if (hasData) {
				// The data time uses the scrubbed timecode, so it normally equals the video or
				// audio DVR time.
				dvrDataTime = timeMapper.getDvrTime(dataPacketTimecode);
				if (dvrDataTime < 0) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(23 - -17, ""), FileChunk.split(1545 / 225, ""), getContextStr(), dvrDataTime));
					return -1; 	// can't store an invalid packet
				}
			} 

			MediaCodecInfoVideo newVideoCodecInfo = null;
			MediaCodecInfoAudio newAudioCodecInfo = null;
			
			// A codec entry is written when no existing entry covers this DVR time or the incoming
			// codec info differs from it. Holders without matching codec info leave the flag
			// alone.
			boolean hasCodecChanges = false;
			// Store the video packet.
			if(hasVideo) {

				IMediaCodecInfo codecInfo = videoPacketHolder.getCodecInfo();
				if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo) {
					newVideoCodecInfo = (MediaCodecInfoVideo)codecInfo;
					DvrManifestCodecEntry codecEntry = this.manifest.getCodecEntryForTime(dvrVideoTime);
					if (codecEntry == null) {
						hasCodecChanges = true;
					} else if (codecEntry instanceof DvrManifestCodecEntry) {
						MediaCodecInfoVideo existingVideoCodecInfo = codecEntry.getVideoCodec();
						if (!newVideoCodecInfo.equals(existingVideoCodecInfo)) {
							hasCodecChanges = true;
						}
					}
				}
				
				// A null entry, from an empty holder or a converter failure, just adds nothing;
				// otherwise its start timecode feeds the purge controller's current time.
				DvrManifestEntry newEntry = storeVideoChunk(nextChunkIndex, dvrVideoTime, videoPacketTimecode, videoPacketUTC, videoDuration, videoPacketHolder);
				if (newEntry != null) {
					newEntries.add(newEntry);
					highestStartTimecode = maxStartTimecode(highestStartTimecode, newEntry );
				}
			}
			

			// Store the audio packet.
			if(hasAudio) {

				
				IMediaCodecInfo codecInfo = audioPacketHolder.getCodecInfo();
				if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio) {
					newAudioCodecInfo = (MediaCodecInfoAudio)codecInfo;
					DvrManifestCodecEntry codecEntry = this.manifest.getCodecEntryForTime(dvrAudioTime);
					if (codecEntry == null) {
						hasCodecChanges = true;
					} else if (codecEntry instanceof DvrManifestCodecEntry) {
						MediaCodecInfoAudio existingAudioCodecInfo = codecEntry.getAudioCodec();
						if (!newAudioCodecInfo.equals(existingAudioCodecInfo)) {
							hasCodecChanges = true;
						}
					}
				}

				
				// Audio chunks share the same chunk index as the video chunk of the batch.
				DvrManifestEntry newEntry = storeAudioChunk(nextChunkIndex, dvrAudioTime, audioPacketTimecode, audioPacketUTC, audioDuration, audioPacketHolder);
				if (newEntry != null) {
					newEntries.add(newEntry);
					highestStartTimecode = maxStartTimecode(highestStartTimecode, newEntry);
				}
			} 

			// Add codec info for both channels
			if (hasCodecChanges) {
				// The codec entry starts at the earliest channel's DVR time, timecode and UTC. It
				// carries both codecs, with null for a channel that gave no codec info.
				long codecTime = dvrVideoTime;
				long codecTimecode = videoPacketTimecode;
				long packetUTC = videoPacketUTC;
				
				
				if (hasAudio && hasVideo) {
					codecTime = Math.min(dvrAudioTime, dvrVideoTime);
					codecTimecode = Math.min(audioPacketTimecode, videoPacketTimecode);
					packetUTC = Math.min(audioPacketUTC, videoPacketUTC);
				} else if (hasAudio) {
					codecTime = dvrAudioTime;
					codecTimecode = audioPacketTimecode;
					packetUTC = audioPacketUTC;
				}
				
				DvrManifestEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecTime, codecTimecode, packetUTC, newAudioCodecInfo, newVideoCodecInfo);
				if (codecEntry != null) {
					newEntries.add(codecEntry);
				}
			}
			
			// Store the data packet.
			if(hasData) {
				// Data borrows the video duration, or else the audio duration, when positive,
				// matching the timecode scrub above.
				int dataDurationToUse = dataDuration;
				if (hasVideo && videoDuration > 0) {
					dataDurationToUse = videoDuration;
				} else if (hasAudio && audioDuration > 0) {
					dataDurationToUse = audioDuration;
				}
				DvrManifestEntry newEntry = storeDataChunk(nextChunkIndex, dvrDataTime, dataPacketTimecode, dataPacketUTC, dataDurationToUse, dataPacketHolder);
				if (newEntry != null) {
					newEntries.add(newEntry);
					highestStartTimecode = maxStartTimecode(highestStartTimecode, newEntry );
				}
			} 
			
			// Stays -1 when no chunk entry was stored, which changeCurrentTime ignores whenever
			// the purge controller's time is above -1.
			this.changeCurrentTime(highestStartTimecode);
		}
		
		// Handed to the manager after the lock is released, so the manager's work doesn't run
		// while this store is locked.
		dvrManager.addManifestEntries(streamName, newEntries);
		
		if (notifyOfTimeReset) {
			// Passes the mapping in force before the reset together with the new time record.
			dvrManager.notifyTimeReset(this, dvrTime, packetTime, newTimeRecord);
		}
		
		return storeResult;
	}
	
	/**
	 * Searches depth first and returns the packet of the first leaf that has one, or null for an
	 * empty group.
	 */
	private final AMFPacket findAmfPacket(DvrPacketHolder packetHolder) {
		AMFPacket amfPacket = null;
		if (packetHolder.isGroup()) {
			List<DvrPacketHolder> childHolders = packetHolder.getHolders();
			if (childHolders != null && !childHolders.isEmpty()) {
				for (DvrPacketHolder childHolder : childHolders) {
					amfPacket = findAmfPacket(childHolder);
					if (amfPacket != null) {
						break;
					}
				}
			}
		} else {
			amfPacket = packetHolder.getPacket();
		}
		return amfPacket;
	}
	
	protected void logChunk(Level logLevel, String mode,
			int videoDuration, DvrPacketHolder videoPacketHolder, 
			int audioDuration, DvrPacketHolder audioPacketHolder,
			int dataDuration, DvrPacketHolder dataPacketHolder) {
		
		// Logs the three durations, then each present channel's timecode, UTC and holder dump, all
		// at the caller's level and tagged with the caller's mode.
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		String contextStr = String.format(FileChunk.split(11 * 51, ""), getContextStr(), mode);
		logger.log(logLevel, String.format(FileChunk.split(45 * 57, ""), contextStr, videoDuration, audioDuration, dataDuration ));
		
		if (videoPacketHolder != null)
		{	
			logger.log(logLevel, String.format(Base64.insert("", 3 * 3), contextStr, videoPacketHolder.getPacketTimecode(), videoPacketHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, logLevel, contextStr, videoPacketHolder);
		}
		
		if (audioPacketHolder != null) {
			logger.log(logLevel, String.format(FileChunk.split(1021 / 189, ""), contextStr, audioPacketHolder.getPacketTimecode(), audioPacketHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, logLevel, contextStr, audioPacketHolder);
		}
		
		if (dataPacketHolder != null) {
			logger.log(logLevel, String.format(Base64.insert("", 55 * 37), contextStr, dataPacketHolder.getPacketTimecode(), dataPacketHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, logLevel, contextStr, dataPacketHolder);
		}
	}
	
	
	@Override
	public boolean storeOnMetadata(long abstTimecode, long utcTimecode, AMFPacket onMetadataPacket) {
		// Unlike storeChunks, a missing packet is rejected before the recording gate.
		if (null == onMetadataPacket) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(31 * 59, ""), FileChunk.split(37 * 27, ""), getContextStr(), abstTimecode));
			return false;
		} 

		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 63 * 17), Base64.insert("", 110 + 81), getContextStr(), onMetadataPacket.getAbsTimecode()));
			trackEvent(Base64.insert("", 6 - -56));
			return false;
		}
		
		DvrChunk newChunk = null;

		
		// The onMetadata item takes the manifest's current video channel DVR time rather than
		// going through the time mapper.
		long dvrTime = manifest.getDvrTime(9);
		if (dvrTime < 0) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 834 / 133), FileChunk.split(433 / 89, ""), getContextStr(), dvrTime));
			return false; 	// can't store an invalid packet
		}
			
		if (packetConverter != null) {
			newChunk = packetConverter.createDvrOnMetadataChunk(dvrTime, abstTimecode, onMetadataPacket);
		}
		
		if (newChunk == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 63 * 33), FileChunk.split(311 / 45, ""), getContextStr(), abstTimecode));
			return false; 
		}

		// Its entry goes to the manager at once inside addOnMetadataChunk instead of being
		// batched.
		addOnMetadataChunk(dvrTime, abstTimecode, utcTimecode, newChunk, onMetadataPacket);
		return true;
		
	}

	protected DvrManifestEntry storeAudioChunk(int chunkIndex, 
			long dvrTime, long timecode, long utcTime, int duration, 
			DvrPacketHolder packetHolder)
	{
		DvrManifestChunkEntry manifestEntry = null;
		DvrChunk newChunk = null;
		
		FileChunk.split(87 + 55, "");
		
		// Returns null for a missing or empty holder or a failed conversion; otherwise it writes
		// the artifact through addChunk and copies the holder's encryptions onto the entry.
		if (packetHolder == null || packetHolder.getPacketCount() <= 0) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(47 * 25, ""), Base64.insert("", 21 * 27), FileChunk.split(29 + 54, ""), getContextStr(), duration));
			return null;
		}
		
			
		if (packetConverter != null) {
			newChunk = packetConverter.createDvrAudioChunk(dvrTime, chunkIndex, duration, packetHolder);
		}
		
		if (newChunk == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(457 / 95, ""), FileChunk.split(15 * 11, ""), FileChunk.split(125 - 14, ""), getContextStr(), dvrTime, duration));
			return null;
		}
		
		manifestEntry = addChunk(packetHolder.getType(), dvrTime, timecode, utcTime, duration, chunkIndex, newChunk);	
		manifestEntry.setEncryptions(packetHolder.getEncryptions());
		return manifestEntry;
	}

	protected DvrManifestEntry storeVideoChunk(int chunkIndex, 
			long dvrTime, long timecode, long utcTime, int duration,
			DvrPacketHolder packetHolder)
	{
		DvrManifestChunkEntry manifestEntry = null;
		DvrChunk newChunk = null;
		
		Base64.insert("", 31 * 13);
		
		// Same steps as storeAudioChunk, for the video channel.
		if (packetHolder == null || packetHolder.getPacketCount() <= 0) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(-55 - 46, ""), FileChunk.split(1149 / 229, ""), Base64.insert("", 15 * 33), getContextStr(), duration));
			return null;
		}
			
		if (packetConverter != null) {
			newChunk = packetConverter.createDvrVideoChunk(dvrTime, chunkIndex, duration, packetHolder);
		}
		
		if (newChunk == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 31 + 80), Base64.insert("", 51 * 27), Base64.insert("", 75 + 22), getContextStr(), dvrTime, duration));
			return null;
		}
		
		manifestEntry = addChunk(packetHolder.getType(), dvrTime, timecode, utcTime, duration, chunkIndex, newChunk);
		manifestEntry.setEncryptions(packetHolder.getEncryptions());
		
		return manifestEntry;
	}
	
	protected DvrManifestEntry storeDataChunk(int chunkIndex, 
			long dvrTime, long timecode, long utcTime, int duration,
			DvrPacketHolder packetHolder)
	{
		
		DvrManifestEntry manifestEntry = null;
		DvrChunk newChunk = null;
		
		Base64.insert("", 41 - 10);
		
		// Like the audio and video paths, but it also rejects a negative duration and copies no
		// encryptions.
		if (packetHolder == null || packetHolder.getPacketCount() <= 0) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 632 / 112), FileChunk.split(13 * 63, ""), FileChunk.split(27 * 35, ""), getContextStr(), duration));
			return null;
		}
			
		if (duration < 0) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(2 - -56, ""), Base64.insert("", 331 / 91), FileChunk.split(113 - 16, ""), getContextStr(), duration));
			return null;
		}
		
		if (packetConverter != null) {
			newChunk = packetConverter.createDvrDataChunk(dvrTime, chunkIndex, duration, packetHolder);
		}
		
		if (newChunk == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(57 * 43, ""), Base64.insert("", 47 - -1), FileChunk.split(33 * 61, ""), getContextStr(), dvrTime, duration));
			return null;
		}
		
		manifestEntry = addChunk(packetHolder.getType(), dvrTime, timecode, utcTime, duration, chunkIndex, newChunk);	
		
		return manifestEntry;
	}
	
	protected DvrManifestChunkEntry addChunk(int type, long startTime, long timecode, long utcTime, 
			int duration, int chunkIndex, DvrChunk chunk)
	{
		// Listeners hear about the add before the artifact is written and after it is cached. The
		// entry spans startTime to startTime plus duration, e.g. 60000 and 2000 give an end of
		// 62000.
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact artifact = createChunkArtifact(type, startTime, chunk);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, chunkIndex, startTime, startTime + duration, timecode, utcTime, artifact);
		
		// Caching at once lets reads of the newest chunk skip the subclass store.
		if (null != chunkCache) {
			chunkCache.addToCache(entry, chunk);
		}
		
		notifyPostChunkAdded(this);
		return entry;

	}
	
	protected void addOnMetadataChunk(long dvrTime, long timecode, long utcTime, DvrChunk newChunk, AMFPacket amfPacket) {
		notifyPreChunkAdded(this);
		
		// Type 0 selects the onMetadata file name format; the entry takes the manifest's next
		// metadata index and keeps the packet's raw data.
		DvrChunkArtifact artifact = createChunkArtifact(0, dvrTime, newChunk);
		int onMetadataIndex = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(onMetadataIndex, dvrTime, timecode, utcTime, artifact, amfPacket.getData());
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(entry);
		dvrManager.addManifestEntries(this.streamName, entries);
		
		notifyPostChunkAdded(this);
	}
	
	protected DvrChunkArtifact createChunkArtifact(int type, long groupingFactorTimeMs, DvrChunk newChunk) {
		
		// The group path comes from the chunker for this DVR time; a missing container is created,
		// and if that fails no artifact is returned.
		String chunkGroupPath = chunker.determineChunkGroupIdentifier(groupingFactorTimeMs);

		if (!fileSystem.exists(chunkGroupPath)) {
			if (!fileSystem.createContainer(chunkGroupPath)) {
				String msg = String.format(Base64.insert("", 5 * 61), FileChunk.split(851 / 230, ""), getContextStr(), chunkGroupPath);
				WMSLoggerFactory.getLogger(logClass).error(msg);
				return null;	// we can't store the requested chunk artifact without a valid chunk group
			}
		}
		
		String chunkFileName = buildChunkFileName(type, groupingFactorTimeMs, newChunk);
		String chunkArtifactPath = chunkGroupPath + IDvrFileSystem.separator + chunkFileName;
		// A file already at the path is deleted first; a failed delete only warns, and the write
		// is still attempted.
		if (fileSystem.exists(chunkArtifactPath)) {
			if (!fileSystem.delete(chunkArtifactPath)) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(349 / 108, ""), getContextStr(), chunkArtifactPath));
				// we can still try to persist the requested chunk artifact
			}
		}
		
		try {
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), chunkArtifactPath, newChunk);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 43 * 37), FileChunk.split(25 * 21, ""), getContextStr(), chunkArtifactPath), e);
			chunkArtifactPath = null;
		}

		
		// The size is read after writing and narrowed to int for the artifact.
		long chunkFileSize = fileSystem.getSize(chunkArtifactPath);
		return new DvrChunkArtifact(chunkGroupPath, chunkFileName, (int)chunkFileSize);
	}

		
	
	private final String buildChunkFileName(int type, long timecode, DvrChunk chunk) {
		
		// Splits the millisecond value into hours, minutes, seconds and milliseconds. Example:
		// 3723456 gives 1, 2, 3 and 456.
		long hours = timecode / (60 * 60 * 1000);
		long remainderMs = timecode % (60 * 60 * 1000);
		
		long minutes = remainderMs / (60 * 1000) ;
		remainderMs = remainderMs % (60 * 1000);
		
		long seconds = remainderMs / 1000;
		remainderMs = remainderMs % 1000;
	
		String nameFormat = FileChunk.split(33 * 53, "");
		// Types 0, 8, 9 and 18 each pick their own format; any other type keeps the default
		// format.
		switch(type) {
			case 0:  // onMetadata
				nameFormat = FileChunk.split(747 / 116, "");
				break;
				
			case 8:  // audio
				nameFormat = FileChunk.split(66 + 96, "");
				break;
				
			case 9:	 // video
				nameFormat = Base64.insert("", 78 + 104);
				break;
				
			case 18:  // data
				nameFormat = Base64.insert("", 50 - 29);
				break;
				
		}
		return String.format(nameFormat, hours, minutes, seconds, remainderMs);
	}
	
	@Override
	public DvrChunk getDvrChunkAtTime(int type, long packetTime)
	{
		DvrChunk result = null;

		// Lookup and retrieval run under the store lock; an entry that isn't a chunk entry yields
		// null.
		synchronized(this) {
			DvrManifestEntry manifestEntry = manifest.getRecordedEntryByTimeKey(type, packetTime);
			
			if (manifestEntry != null && (manifestEntry instanceof DvrManifestChunkEntry)) {
				result = retrieveChunk((DvrManifestChunkEntry)manifestEntry);
			} 
		}
		return result;
	}
	
	@Override
	public DvrChunk getDvrChunkByIndex(int type, int index) {
		DvrChunk result = null;

		synchronized(this) {
			// Same as getDvrChunkAtTime but the entry is found by manifest index.
			DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(type, index);
			
			if (manifestEntry != null && (manifestEntry instanceof DvrManifestChunkEntry)) {
				result = retrieveChunk((DvrManifestChunkEntry)manifestEntry);
			}
		}
		
		return result;
	}
	
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry targetEntry)
	{
		DvrChunk result = null;

		// Tries the memory cache, then the subclass store, then the repeater, stopping at the
		// first hit. Every hit, even a cache hit, is put into the memory cache again.
		if (targetEntry != null) {
			DvrChunk retrievedChunk = retrieveChunkFromMemoryCache(targetEntry);
			if (retrievedChunk != null) {
				result = retrievedChunk;
			} 
			
			if (result == null) {
				retrievedChunk = retrieveChunkFromDvrStore(targetEntry);
				if (retrievedChunk != null) {
					result = retrievedChunk;
				} 
			}
			
			if (result == null) {
				retrievedChunk = retrieveChunkFromRepeater(targetEntry);
				if (retrievedChunk != null) {
					result = retrievedChunk;
				} 
			}
			
			if (result !=null) {
				addChunkToCache(targetEntry, result);
			}
		}

		return result;
	}

	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry targetEntry) {
		DvrChunk result = null;
		// Without a configured cache this always misses.
		if (chunkCache != null) {
			result = chunkCache.retrieveRawChunk(targetEntry);
		}
		
		return result;
	}

	protected void addChunkToCache(DvrManifestChunkEntry entry, DvrChunk chunk) {
		if (entry != null && chunk != null) {
			addChunkToMemoryCache(entry, chunk);
		}
	}
	
	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk) {
		if (entry != null && chunk != null && chunkCache != null) {
			chunkCache.addToCache(entry, chunk);
		}
	}
	
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry targetEntry);
	
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry targetEntry) {
		DvrChunk result = null;
		
		// Tries each origin host in order and returns the first non-empty response; only the first
		// block of the response is used.
		String repeaterOriginURL = repeaterChunkOriginUrl;
			
		LiveMediaStreamURL[] hosts = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterOriginURL, dvrManager.getApplicationInstance() ,streamName);
		if (hosts != null && hosts.length != 0) {

			for (LiveMediaStreamURL host : hosts) {
				// The request names the host's application, the stream and the entry's type and
				// index.
				String requestUrl = String.format(Base64.insert("", 43 + 123), host.getApplication(), streamName, targetEntry.type, targetEntry.index);
				HTTPDvrRawChunkReader rawChunkReader = new HTTPDvrRawChunkReader();
				rawChunkReader.init(String.format(FileChunk.split(5 + 37, ""), host.getDomain(), host.getPort()), requestUrl);
				byte[] chunkData = rawChunkReader.read();
				if (chunkData != null && chunkData.length > 0) {
					DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
					chunksHolder.deserialize(chunkData);
					DvrRawChunkBlock chunkBlock = chunksHolder.getBlockList().get(0);
					result = chunkBlock.getChunk();
				}
				
				if (result != null) {
					return result;
				}
			}
			
			// Once per store, it logs that no host answered and then lists each host tried.
			if (null == result && !repeaterWarningLogged) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(556 / 155, ""), Base64.insert("", 15 * 47), getContextStr()));
				for (LiveMediaStreamURL host : hosts) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -61 - 19), Base64.insert("", 113 + 70), getContextStr(), host.toString().replace(Base64.insert("", 253 / 42) ,"")));
				}
				repeaterWarningLogged = true;
			}
		} else {
		    // No repeater hosts at all also warns only once per store.
		    if(! repeaterWarningLogged) {
		    	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(-25 - -27, ""), Base64.insert("", 8 + 33), getContextStr()));
		    	repeaterWarningLogged = true;
		    }

		}
		return result;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int manifestIndex) {
		DvrManifestEntry entry = null;
		
		// Reads the manifest without taking the store lock and logs a miss at DEBUG level.
		entry = manifest.getRecordedEntryByIndex(type, manifestIndex);
		if (entry == null) {
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.split(25 * 63, ""), Base64.insert("", 721 / 205), getContextStr(), type, manifestIndex ));
		}
		
		return entry;
	}
	
	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit) {
		List<DvrManifestEntry> entries = null;
		// Both list queries hold the store lock so they don't interleave with a batch being
		// stored.
		synchronized(this) {
			entries = manifest.getLiveEntriesWithLimit(type, startTime, limit);
		}
		return entries;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit) {
		List<DvrManifestEntry> entries = null;
		synchronized(this) {
			entries = manifest.getRecordedEntriesWithLimit(type, startTime, limit);
		}
		return entries;
	}

	protected void resetTimeMap() {
		// A no-op before init creates the mapper; otherwise the mapper's next DVR time is
		// re-seeded from the manifest.
		if (null == timeMapper) {
			return;
		}
		
		long dvrTimeFromManifest = getNextDvrTimeFromManifest();
		
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1427 / 252), FileChunk.split(1368 / 240, ""), getContextStr(), dvrTimeFromManifest));
		this.timeMapper.resetNextDvrTime(dvrTimeFromManifest);
	}

	@Override
	public long  getClosestStartTime(int type, long time) {
		return manifest.getClosestStartTime(type, time);
	}
	
	private final long maxStartTimecode(long startTimecode, DvrManifestEntry newEntry) {
		// Returns the larger of the running value and the entry's start timecode; a null entry
		// leaves it unchanged.
		if (newEntry != null) {
			long newStartTimecode = newEntry.getStartTimecode();
			if (newStartTimecode > startTimecode) {
				return newStartTimecode;
			}
		}
		
		return startTimecode;
	}
	
	protected void changeCurrentTime(long newDvrTime) {
		if (purgeController != null) {
			// The purge controller's time only moves forward; an earlier value is logged and
			// ignored.
			if (newDvrTime < purgeController.getCurrentTime()) {
				String msg = String.format(Base64.insert("", 35 * 37), FileChunk.split(63 * 59, ""), getContextStr(), purgeController.getCurrentTime(), newDvrTime);
				WMSLoggerFactory.getLogger(logClass).warn(msg);
				return;
			} 
			purgeController.setCurrentDvrTime(newDvrTime);
		}
		
	}
	
	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup) {
		// An empty or null group returns at once with no listener calls. Pre-purge listeners run
		// before the lock and post-purge listeners after it, receiving the purged entries, or null
		// when there is no manifest.
		if (rangeGroup == null || rangeGroup.isEmpty()) {
			return;
		}
		
		notifyPreChunksPurged(this, rangeGroup);

		List<DvrManifestEntry> purgedEntries = null;
    	synchronized(this) {
    		if (manifest != null) {
    			
    			Collection<DvrManifestEntry> purgeCollection = new ArrayList<DvrManifestEntry>();
    			for (DvrManifestEntryRange range : rangeGroup.ranges) {
    				purgeCollection.addAll(manifest.getRecordedEntriesInRange(range));
    			}
    			
    			// The manifest drops the entries, and the subclass then removes their stored
    			// artifacts while the lock is still held.
    			purgedEntries = manifest.purgeEntries(rangeGroup);
    			removeArtifacts(purgedEntries);
    		}
    	}

		notifyPostChunksPurged(this, rangeGroup, purgedEntries);
	}
	
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener listener){
		// Listener changes lock only the list, so they don't wait on a store operation in
		// progress.
		synchronized(dvrChunkListeners) {
			this.dvrChunkListeners.add(listener);
		}
	}
	
	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener listener){
		synchronized(dvrChunkListeners) {
			this.dvrChunkListeners.remove(listener);
		}
	}
	
	final void notifyPreChunkAdded(IDvrStreamStore store) {
		// Iterating over a copy lets a listener add or remove listeners during its callback
		// without holding the list lock.
		ArrayList<IDvrStoreChunkListener> list = copyChunkListeners();
		for (IDvrStoreChunkListener listener : list) {
			 listener.preChunkAdded(this);
		}
	}
	
	final void notifyPostChunkAdded(IDvrStreamStore store) {
		ArrayList<IDvrStoreChunkListener> list = copyChunkListeners();
		for (IDvrStoreChunkListener listener : list) {
			 listener.postChunkAdded(this);
		}
	}
	
	final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgeRanges) {
		ArrayList<IDvrStoreChunkListener> list = copyChunkListeners();
		for (IDvrStoreChunkListener listener : list) {
			 listener.preChunksPurged(this, purgeRanges);
		}
	}
	
	final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgeRanges, List<DvrManifestEntry> purgedChunks) {
		ArrayList<IDvrStoreChunkListener> list = copyChunkListeners();
		for (IDvrStoreChunkListener listener : list) {
			 listener.postChunksPurged(this, purgeRanges, purgedChunks);
		}
	}
	
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners() {
		ArrayList<IDvrStoreChunkListener>copy = null;
		
		synchronized(dvrChunkListeners) {
			// Copied under the list monitor so the snapshot matches a single state of the list.
			copy = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		
		return copy;
	}
	

	@Override
	public String getStreamName() {
		return this.streamName;
	}
	
	@Override
	public String getContextStr() {
		return this.contextString;
	}
	
	@Override
	public DvrTimeMapper getTimeMapper() {
		return this.timeMapper;
	}
	
	@Override
	public IDvrPurgeController getPurgeController() {
		return this.purgeController;
	}
	
	@Override
	public IDvrChunker getChunker() {
		return this.chunker;
	}
	
	@Override
	public IDvrFileSystem getFileSystem() {
		return this.fileSystem;
	}
	
	@Override
	public WMSProperties getProperties() {
		return this.properties;
	}
	
	@Override
	public IApplicationInstance getAppInstance() {
		return this.dvrManager.getApplicationInstance();
	}

	@Override
	public IDvrManifest getManifest() {
		return this.manifest;
	}

	@Override
	public IDvrStreamManager getDvrManager() {
		return this.dvrManager;
	}

	@Override
	public void addManifestEntries(List<DvrManifestEntry> entries) {
		// Passes entries straight to the manifest without taking the store lock.
		manifest.addToManifest(entries);
	}

	private final void trackEvent(String eventName) {
	}

	@Override
	public String toString() {
		// Includes the play, record and encryption flags, the recording state, the stream name and
		// the properties.
		return String.format(FileChunk.split(48 + 118, ""), Base64.insert("", 53 * 7), canPlay, canRecord, hasEncryption, isRecording, isRecordingPaused, streamName, properties);
	}

}

/*
 * Turns a live stream's packets into numbered chunks, keeps the newest ones in memory and renders
 * playlist text that lists them. Packets enter through internalHandlePacket and go to a
 * CupertinoPacketHandler, which calls back through chunkWriter (this object unless replaced) with
 * startChunk, addToChunk and endChunk. addToChunk converts packets with CupertinoTSPacketizer,
 * sortTS orders audio and video by timecode, and encryptTS holds each holder back by one call
 * before appendTo the open chunk. endChunkTS stores the chunk, trims old ones and rebuilds the
 * playlist. When audioOnly is set, a parallel audio path builds separate chunks and a separate
 * playlist. Each step also appends a CupertinoRepeaterHolder with a rising sequence, read through
 * getRepeaterItems.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as its own default ICupertinoChunkWriter. Three locks split the shared state: chunkLock
 * guards the chunk maps, repeater list and bitrate calculators. playlistLock guards the published
 * playlist strings. encLock guards encInfo and the two encryptors. Each chunk-building method is
 * expected to run from one packet-handling thread, because the pending holders, queues and current
 * chunks are touched without a lock.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream modes passed to startChunk. With STREAMMODE_TS, startChunk writes a header from
	 * tsPacketizer.getTSHeader. With STREAMMODE_MP3 or STREAMMODE_AAC, it writes an audio ID3 tag
	 * header instead. addToChunk also picks its MP3, AAC or generic conversion from the same
	 * value.
	 */
	public static final int STREAMMODE_TS  = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * Defaults for the instance fields below; init may replace each one from properties.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	/**
	 * Target chunk length in timecode units. Chunk durations are timecode differences compared
	 * against this value, and the playlist code turns them to seconds with
	 * millisToSecondsDuration.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	
	/**
	 * Resolves the chunk duration target without an instance, through a chain of four lookups.
	 * Each lookup is given the value found so far as its fallback: first the per-stream packetizer
	 * definition, then the application packetizer properties, then a second stream key, then a
	 * second application key. The stream-level steps are skipped when the vhost has no definition
	 * for streamName, so only the application properties and the default of 10000 apply.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties props = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamProps = null;
		LiveStreamPacketizerItem streamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (streamPacketizerItem != null)
			streamProps = streamPacketizerItem.getProperties();
		
		int _chunkDurationTarget = CHUNKDURATIONTARGET;
		if (streamProps != null)
			_chunkDurationTarget = streamProps.getPropertyInt(Base64.insert("", 31 * 59), _chunkDurationTarget);
		
		_chunkDurationTarget = props.getPropertyInt(Base64.insert("", 54 + 117), _chunkDurationTarget);
		if (streamProps != null)
			_chunkDurationTarget = streamProps.getPropertyInt(FileChunk.split(76 + 47, ""), _chunkDurationTarget);
		_chunkDurationTarget = props.getPropertyInt(FileChunk.split(124 + 59, ""), _chunkDurationTarget);
		
		return _chunkDurationTarget;
	}

	/**
	 * Upper bound on entries kept in each of videoChunks and audioChunks; the trim methods drop
	 * the lowest indexes beyond it.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	/**
	 * Chunk-end log lines are written only for chunk indexes up to this value, or for every chunk
	 * when it is 0.
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * Number of newest stored chunks listed in each playlist.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * How many chunk ids back from the newest stored chunk repeater holders are kept by
	 * trimVideoChunks.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264Baseline = false;
	private boolean audioOnly = false;
	/**
	 * AAC profile handed to tsPacketizer; -1 leaves it unset, and a value of 0 or more is also
	 * logged by name in init.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * This setting and the three that follow are only forwarded to the packet handler by
	 * configurePacketHandler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;

	/**
	 * Base of the key URL built in init; it is used only when modEncryptionEnabled is false.
	 */
	private String  encKeyUrlBase = null;
	private boolean modEncryptionEnabled = false;
	/**
	 * Configured key used to convert between the encryption key and the repeater key bytes, in
	 * both directions.
	 */
	private String  encRepeaterKey = null;	
	
	private boolean playlistUseChunkName = true;
	private boolean debugChunkSizes = false;
	private String titleStr = "";
	private boolean cacheable = false;
	
	/**
	 * Guards videoChunks, audioChunks, repeaterHolders and the two bitrate calculators.
	 */
	private Object chunkLock = new Object();

	/**
	 * Finished chunks keyed by chunk index, so firstKey is always the oldest stored chunk.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented once per startChunk and used as the new chunk's index, so indexes start at 1.
	 */
	private int chunkCount = 0;
	/**
	 * Counts chunks closed by endChunkTS; the audio path does not change it.
	 */
	private int endedChunkCount = 0;

	/**
	 * Published video playlist text, replaced as a whole by buildVideoPlaylist under playlistLock.
	 */
	String playlistStr = FileChunk.split(53 * 7, "");
	String codecsStr = null;
	String resolutionStr = null;

	/**
	 * Published audio-only playlist text, replaced as a whole by buildAudioPlaylist under
	 * playlistLock.
	 */
	String playlistAudioStr = FileChunk.split(738 / 134, "");
	String codecsAudioStr = null;
	
	private Object playlistLock = new Object();
	
	/**
	 * Set on the first startChunkTS or startChunkAudioTS call that passes appendRepeater true, so
	 * the encryption key is taken from repeater bytes at most once.
	 */
	private boolean repeaterKeyApplied = false;

	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	/**
	 * Sequence for the next repeater holder. It is bumped once per holder added, so the list stays
	 * contiguous, which the index arithmetic in getRepeaterItems depends on.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
	
	/**
	 * Settings of the chunk now being built. A value of -1 for either codec makes sortTS skip
	 * interleaving.
	 */
	private int chunkStreamMode = -1;
	private int chunkAudioCodec = -1;
	private int chunkVideoCodec = -1;
	
	/**
	 * Chunks being filled; each is null outside a startChunk/endChunk pair and after a reset.
	 */
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	/**
	 * Codec info of the last stored chunk, compared in endChunkTS and endChunkAudioTS to flag a
	 * codec change.
	 */
	private MediaCodecInfoVideo prevVideoCodecInfo = null;
	private MediaCodecInfoAudio prevAudioCodecInfo = null;
	private MediaCodecInfoAudio prevAudioOnlyCodecInfo = null;

	private Object encLock = new Object();
	/**
	 * Current encryption settings. It stays null when no key source supplies one; chunks are then
	 * written without encryption.
	 */
	private CupertinoEncInfo encInfo = null;
	private CupertinoEncryptor videoEncryptor = null;
	private CupertinoEncryptor audioEncryptor = null;
	/**
	 * One-holder delay used by encryptTS and encryptAudioTS, so each holder is only processed once
	 * it is known whether it is the last of its chunk.
	 */
	private CupertinoTSHolder pendingVideoTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	/**
	 * Audio and video holders waiting in sortTS until the other kind catches up in timecode.
	 */
	private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSQueue = new ArrayList<CupertinoTSHolder>();
	
	private BitrateCalculator videoBitrateCalculator = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalculator = new BitrateCalculator();
	
	/**
	 * Frames serialized at the start (header) and end (footer) of every main chunk. Their sizes
	 * are also added to getCalculatedBitrate.
	 */
	private ID3Frames headerID3Frames = new ID3Frames();
	private ID3Frames footerID3Frames = new ID3Frames();

	/**
	 * The audio-only counterparts of the frames above, used only when audioOnly is set.
	 */
	private ID3Frames headerAudioID3Frames = new ID3Frames();
	private ID3Frames footerAudioID3Frames = new ID3Frames();
	
	/**
	 * Passed to the packet handler in configurePacketHandler, so chunk callbacks can be routed to
	 * another writer.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

	/**
	 * Largest chunk duration seen across rebuilds, reported by the playlist. It is reset to
	 * chunkDurationTarget when unset or more than five times the target.
	 */
	private long targetDuration = -1;
	private long audioTargetDuration = -1;
	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	
	/**
	 * Derives repeater key bytes from the current key bytes and the configured encRepeaterKey and
	 * stores them on encInfo. Callers must make sure encInfo is non-null before calling when
	 * encRepeaterKey is set. refreshEncInfo calls it while already holding encLock, which Java
	 * allows because the lock is re-entrant.
	 */
	private final void applyRepeaterKey()
	{
		synchronized(encLock)
		{
			byte[] encRepeaterBytes = null;
			if (encRepeaterKey != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), encRepeaterKey);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	/**
	 * Closes and drops both encryptors. Called at the end of every chunk and on reset, so an
	 * encryptor never spans two chunks.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;

			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}

	/**
	 * Creates fresh encryptors for a chunk, seeded with its chunk number. Without a valid encInfo,
	 * it creates none, and encryptTS then passes blocks through unchanged. The audio encryptor
	 * exists only in audioOnly mode.
	 */
	private final void initEncryptors(long chunkCount)
	{
		synchronized(encLock)
		{
			if (encInfo == null || !encInfo.isValid())
				return;

			videoEncryptor = new CupertinoEncryptor();
			videoEncryptor.init(encInfo, (int)chunkCount);

			if (audioOnly)
			{
				audioEncryptor = new CupertinoEncryptor();
				audioEncryptor.init(encInfo, (int)chunkCount);
			}
		}
	}

	/**
	 * Lets an application module update the encryption settings before each chunk. The module
	 * receives a copy, or a fresh object when none exists yet, and is called outside encLock. The
	 * result replaces encInfo only when it is valid and differs from the current one, and only
	 * then are the repeater bytes recomputed.
	 */
	private final void refreshEncInfo(long chunkCount)
	{
		if (!modEncryptionEnabled)
			return;
		
		CupertinoEncInfo _encInfo = null;
		synchronized(encLock)
		{
			if (encInfo == null)
				_encInfo = new CupertinoEncInfo();
			else
				_encInfo = encInfo.clone();
		}
		
		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, _encInfo, chunkCount, 3);
		if (!_encInfo.isValid())
			return;
			
		synchronized(encLock)
		{
			if (_encInfo.equals(encInfo))
				return;
			
			encInfo = _encInfo;
			applyRepeaterKey();
		}
	}
	
	/**
	 * Copies the current settings and chunkWriter into packetHandler. The handler keeps only these
	 * copies, so this must run after every new handler is created and after the settings are read.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);	
	}
		
    /**
     * Reads settings, configures the helpers and resolves the encryption settings. Most settings
     * are read twice under two keys, and each read gets the previous value as its fallback. The
     * second key, or the application/streamer properties where used, takes precedence when
     * present. Encryption comes from the first source that applies: a module callback when
     * modEncryptionEnabled is set, else a vhost key when encKeyUrlBase is set, else
     * LiveStreamPacketizerCupertinoUtils.getEncInfo.
     */
    @Override
	public void init(String streamName, String name, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerDef)
    {
		super.init(streamName, name, appInstance, packetizerDef);

		httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(Base64.insert("", 13 * 49),true);
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties streamerProps = appInstance.getHTTPStreamerProperties();
		// titleStr is appended to every playlist entry line.
		titleStr = props.getPropertyStr(Base64.insert("", 804 / 115),titleStr);
		// Four lookups: two packetizer keys, then two application keys, so an application property
		// overrides the packetizer ones.
		playlistUseChunkName = props.getPropertyBoolean(Base64.insert("", 39 * 41),playlistUseChunkName);
		playlistUseChunkName = props.getPropertyBoolean(FileChunk.split(1278 / 238, ""),playlistUseChunkName);
		playlistUseChunkName = appProps.getPropertyBoolean(Base64.insert("", 58 - -64),playlistUseChunkName);
		playlistUseChunkName = appProps.getPropertyBoolean(Base64.insert("", 746 / 120),playlistUseChunkName);

		maxChunkCount = props.getPropertyInt(Base64.insert("", -40 - -61),maxChunkCount);
		maxChunkCount = props.getPropertyInt(FileChunk.split(47 * 31, ""),maxChunkCount);
		
		maxChunkLogCount = props.getPropertyInt(Base64.insert("", 754 / 251),maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.insert("", 61 * 57),maxChunkLogCount);

		playlistChunkCount = props.getPropertyInt(FileChunk.split(-50 - 52, ""),playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.insert("", 1470 / 220),playlistChunkCount);

		repeaterChunkCount = props.getPropertyInt(Base64.insert("", 585 / 89),repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.insert("", -64 - 30),repeaterChunkCount);

		chunkDurationTarget = props.getPropertyInt(FileChunk.split(387 / 116, ""),chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.split(45 * 33, ""),chunkDurationTarget);

		chunkDurationTolerance = props.getPropertyInt(FileChunk.split(9 * 49, ""),chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.split(1131 / 243, ""),chunkDurationTolerance);
	
		waitForCodecTime = props.getPropertyInt(Base64.insert("", 36 - 59),waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.split(57 * 43, ""),waitForCodecTime);
		
		maxSaveHolderSize = props.getPropertyInt(FileChunk.split(5 * 13, ""),maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.insert("", 848 / 132),maxSaveHolderSize);
	
		maxChunkKeyCount = props.getPropertyInt(FileChunk.split(9 * 57, ""),maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.insert("", 127 - 70),maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(Base64.insert("", 567 / 158),chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.split(1475 / 244, ""),chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(FileChunk.split(45 * 23, ""),packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.split(13 * 51, ""),packetSortTime);
		
		forceH264Baseline = props.getPropertyBoolean(Base64.insert("", 288 / 79),forceH264Baseline);
		forceH264Baseline = props.getPropertyBoolean(Base64.insert("", 13 * 29),forceH264Baseline);

		// Streamer-level properties are read last, so they override the packetizer value for
		// forceH264Baseline.
		forceH264Baseline = streamerProps.getPropertyBoolean(Base64.insert("", -61 - 7),forceH264Baseline);
		forceH264Baseline = streamerProps.getPropertyBoolean(Base64.insert("", -1 - -24),forceH264Baseline);
	
		// The streamer property read second overrides the packetizer value.
		audioOnly = props.getPropertyBoolean(Base64.insert("", 8 - 15),audioOnly);
		audioOnly = streamerProps.getPropertyBoolean(FileChunk.split(-20 - 45, ""),audioOnly);
	
		forceAACProfile = props.getPropertyInt(Base64.insert("", 864 / 163),forceAACProfile);
		forceAACProfile = props.getPropertyInt(Base64.insert("", 22 - 16),forceAACProfile);

		debugAACTimecodes = props.getPropertyBoolean(Base64.insert("", 561 / 91),debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.split(351 / 101, ""),debugAACTimecodes);
	
		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.split(67 + 54, ""),debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.split(3 * 41, ""),debugMP3Timecodes);

		debugChunkSizes = props.getPropertyBoolean(FileChunk.split(63 * 37, ""),debugChunkSizes);
	
		cacheable = props.getPropertyBoolean(Base64.insert("", 698 / 164),cacheable);
		cacheable = props.getPropertyBoolean(Base64.insert("", -33 - 12),cacheable);
		
		audioGroupCount = props.getPropertyInt(FileChunk.split(16 + 13, ""),audioGroupCount);
		audioGroupCount = props.getPropertyInt(Base64.insert("", 591 / 188),audioGroupCount);
		
		encKeyUrlBase = props.getPropertyStr(Base64.insert("", 1028 / 184),encKeyUrlBase);
		encKeyUrlBase = appProps.getPropertyStr(FileChunk.split(51 + 44, ""),encKeyUrlBase);
		
		modEncryptionEnabled = props.getPropertyBoolean(Base64.insert("", 41 - -60),modEncryptionEnabled);
		modEncryptionEnabled = appProps.getPropertyBoolean(FileChunk.split(59 * 3, ""),modEncryptionEnabled);
		
		encRepeaterKey = props.getPropertyStr(FileChunk.split(27 * 11, ""),encRepeaterKey);
		encRepeaterKey = appProps.getPropertyStr(FileChunk.split(472 / 131, ""),encRepeaterKey);

		// Must follow all property reads, since the handler keeps copies of the values.
		configurePacketHandler();
			
		tsPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		tsPacketizer.setForceAACProfile(forceAACProfile);

		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(-15 - -54, "")+contextStr+FileChunk.split(-45 - 39, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 44 - -25)+contextStr+FileChunk.split(-2 + 6, "")+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(79 - 51, "")+contextStr+FileChunk.split(321 / 64, "")+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(52 + 65, "")+contextStr+Base64.insert("", 99 + 100)+playlistChunkCount);

		if (forceH264Baseline)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(654 / 216, "")+contextStr+FileChunk.split(-24 - 39, ""));

		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 15 * 9)+contextStr+FileChunk.split(345 / 69, "")+AACUtils.profileObjectTypeToString(forceAACProfile));
		
		// A module supplies the key. An invalid result leaves encInfo null, so chunks are not
		// encrypted.
		if (modEncryptionEnabled)
		{
			CupertinoEncInfo _encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, _encInfo, -1, 1);
			
			if (_encInfo.isValid())
			{
				synchronized(encLock)
				{
					encInfo = _encInfo;
				}
			}
		}
		else if (encKeyUrlBase != null)
		{
			// Key bytes come from the vhost streamer context. The key URL is built from the
			// configured base, the application name, the instance name and the URL-encoded stream
			// name. encInfo then stores the hex form of the key, the raw bytes and that URL,
			// marked internal.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String _encKeyUrl = encKeyUrlBase;
				if (!_encKeyUrl.endsWith(""))
					_encKeyUrl += "";
				_encKeyUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + FileChunk.split(36 - -57, "");
	
				synchronized(encLock)
				{
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, _encKeyUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo _encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (_encInfo != null)
			{
				synchronized(encLock)
				{
					encInfo = _encInfo;	
				}
			}
		}

		// Takes the reference under encLock, then works on the local copy so the logging below
		// does not hold the lock.
		CupertinoEncInfo _encInfo = null;
		synchronized(encLock)
		{
			_encInfo = encInfo;
		}
		
		if (_encInfo != null)
		{
			// Computes repeater bytes now, so the first chunk already carries them.
			applyRepeaterKey();
			
			if (_encInfo.getEncKey() != null)
			{
				// Logs only the part of the key from character 28 onward.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(65 + 88, "")+contextStr+FileChunk.split(60 - 37, "")+_encInfo.getEncKey().substring(28));
			}
			if (_encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(20 - -35, "")+contextStr+Base64.insert("", 45 - 24)+_encInfo.getEncUrl());
			}
		}
    }
	
    /**
     * Returns the shared object itself, not a copy. startChunkTS may later change its key fields
     * in place.
     */
    public CupertinoEncInfo getEncryptionInfo()
    {
    	synchronized(encLock)
    	{
    		return encInfo;
    	}
    }
    
	/**
	 * Passes the stream start straight to the packet handler; no chunk state changes here.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Drops the handler together with everything it has buffered, configures a new one and clears
	 * this object's chunk state. The order matters: the new handler has to be configured before
	 * packets arrive again.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.split(22 + 92, "")+stream.getContextStr()+"");

		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		
		resetStream();
	}
	
	/**
	 * Clears every per-chunk buffer, queue and codec history, closes the encryptors and empties
	 * both chunk maps. The video playlist is then rebuilt from the empty map and is left with its
	 * empty-form text. The cleared chunks are gone, so getChunkByFilename returns null for them
	 * afterwards.
	 */
	public void resetStream()
	{
		videoChunk = null;
		audioChunk = null;
		pendingVideoTS = null;
		pendingAudioTS = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		
		prevVideoCodecInfo = null;
		prevAudioCodecInfo = null;
		prevAudioOnlyCodecInfo = null;
		
		closeEncryptors();

		synchronized(chunkLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			buildVideoPlaylist();
		}
		
		synchronized(chunkLock)
		{
			// A sequence-only repeater holder is appended unless the newest holder already has
			// repeater type 4.
			boolean mustCreateRepeater = true;
			int len = repeaterHolders.size();
			if (len > 0 && repeaterHolders.get(len-1).getRepeaterType() == 4)
				mustCreateRepeater = false;
			
			if (mustCreateRepeater)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterHolders.add(holder);
			}
		}
	}
	
	/**
	 * Records activity time before handing the packet on; the handler may call back into
	 * startChunk, addToChunk or endChunk during this call.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket muxPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, muxPacket);
	}
	
	/**
	 * Opens a chunk in a fixed order. It bumps the count, records the modes and refreshes
	 * encryption info, possibly through a module call. It snapshots the key URL and repeater bytes
	 * under encLock, opens the chunk(s) and creates encryptors. Only then are header blocks
	 * written through sortTS, so the headers come first in the chunk and pass through the new
	 * encryptors.
	 */
	public void startChunk(int streamMode, int audioCodec, int videoCodec, long timecode)
	{
		chunkCount++;
		
		this.chunkStreamMode = streamMode;
		this.chunkAudioCodec = audioCodec;
		this.chunkVideoCodec = videoCodec;
		
		refreshEncInfo(chunkCount);
		
		// Stays empty when there is no encInfo, and the chunk records the empty string as its key
		// URL.
		String encUrl = "";
		byte[] encRepeaterKey = null;
		synchronized(encLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterKey = encInfo.getEncRepeaterBytes();
			}
		}

		startChunkTS(chunkCount, false, streamMode, audioCodec, videoCodec, timecode, encUrl, encRepeaterKey);
		if (audioOnly)
		{
			// A video codec id of 2 selects STREAMMODE_MP3 for the audio-only chunk; any other id
			// selects STREAMMODE_AAC.
			int audioOnlyCodec = chunkVideoCodec==2?STREAMMODE_MP3:STREAMMODE_AAC;
			startChunkAudioTS(chunkCount, false, audioOnlyCodec, audioCodec, videoCodec, timecode, encUrl, encRepeaterKey);
		}
		
		initEncryptors(chunkCount);
		
		if (streamMode == STREAMMODE_TS)
		{
			// Holder type 18 is not queued by sortTS, so this header goes straight to encryptTS
			// ahead of any media. The second time value is the timecode times 90; for example,
			// 2000 becomes 180000.
			byte[] tsPAT = tsPacketizer.getTSHeader(7, chunkVideoCodec);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsPAT, 0, tsPAT.length, timecode, timecode*90L);
			sortTS(tsHolder, false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			byte[] audioID3TagHeaderBytes = tsPacketizer.getAudioID3TagHeader(timecode*90L);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, audioID3TagHeaderBytes, 0, audioID3TagHeaderBytes.length, timecode, timecode*90L);
			sortTS(tsHolder, false);
		}
		
		// Serialized again at every chunk start, so edits to headerID3Frames apply from the next
		// chunk on.
		if (!headerID3Frames.isEmpty())
		{
			byte[] id3HeaderFrameTxt = headerID3Frames.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3HeaderFrameTxt, 0, id3HeaderFrameTxt.length, timecode, timecode*90L);
			sortTS(tsHolder, false);
		}

		// The audio-only chunk gets its own ID3 tag header and header frames through sortAudioTS,
		// which does not interleave.
		if (audioOnly)
		{
			byte[] audioID3TagHeaderBytes = tsPacketizer.getAudioID3TagHeader(timecode*90L);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, audioID3TagHeaderBytes, 0, audioID3TagHeaderBytes.length, timecode, timecode*90L);
			sortAudioTS(tsHolder, false);

			if (!headerAudioID3Frames.isEmpty())
			{
				byte[] id3HeaderFrameTxt = headerAudioID3Frames.serialize(true, true, 0);
				tsHolder = new CupertinoTSHolder(18, -1, id3HeaderFrameTxt, 0, id3HeaderFrameTxt.length, timecode, timecode*90L);
				sortAudioTS(tsHolder, false);
			}
		}
	
	}

	/**
	 * Closes the chunk: footer frames first, then both flushes with sendAll, and only then the end
	 * methods. Without the flush, the last holders would still sit in the queues or in the pending
	 * slot when the chunk is stored. Encryptors close last, after the final blocks have been
	 * encrypted.
	 */
	public void endChunk(long timecode)
	{
		if (!footerID3Frames.isEmpty())
		{
			byte[] id3FooterFrameTxt = footerID3Frames.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3FooterFrameTxt, 0, id3FooterFrameTxt.length, timecode, timecode*90L);
			sortTS(tsHolder, false);
		}
		if (audioOnly && !footerAudioID3Frames.isEmpty())
		{
			byte[] id3FooterFrameTxt = footerAudioID3Frames.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3FooterFrameTxt, 0, id3FooterFrameTxt.length, timecode, timecode*90L);
			sortAudioTS(tsHolder, false);
		}
		
		sortTS(null, true);
		sortAudioTS(null, true);
		endChunkTS(timecode);
		
		if (audioOnly)
			endChunkAudioTS(timecode);

		closeEncryptors();

	}

	/**
	 * Does no reordering: the audio-only stream has a single kind of media, so holders go straight
	 * to the one-step delay, and sendAll pushes out the pending one with the last-block flag.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean sendAll)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		
		if (sendAll)
			encryptAudioTS(null);
	}

	/**
	 * Interleaves audio (type 8) and video (type 9) holders by timecode before they reach
	 * encryptTS; any other type goes straight through. Without sendAll, it emits only while both
	 * queues are non-empty, so each holder sent is the earliest of the two heads. With sendAll, an
	 * empty queue counts as Long.MAX_VALUE, so the other queue drains fully.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean sendAll)
	{
		// With either codec unset, there is nothing to interleave, so holders pass straight
		// through.
		if (chunkAudioCodec == -1 || chunkVideoCodec == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
			if (sendAll)
				encryptTS(null);
			return;
		}
		
		if (tsHolder != null)
		{
			switch (tsHolder.getType())
			{
				case 8:
				{
					audioTSQueue.add(tsHolder);
					break;
				}
				case 9:
				{
					videoTSQueue.add(tsHolder);
					break;
				}
				default:
					encryptTS(tsHolder);
					break;
			}
		}

		// interleave queued audio and video packets by timecode
		boolean tsQueue;
		
		if (sendAll)
			tsQueue = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
		else
			tsQueue = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			
		// Equal timecodes go to audio first. For example, audio at 100 and 200 with video at 150
		// sends audio 100, then video 150, then stops with audio 200 still waiting until more
		// video arrives.
		while (tsQueue)
		{
			long audioTimecode = audioTSQueue.size() > 0 ? audioTSQueue.get(0).getTimecode() : Long.MAX_VALUE;
			long videoTimecode = videoTSQueue.size() > 0 ? videoTSQueue.get(0).getTimecode() : Long.MAX_VALUE;
		
			if (videoTimecode < audioTimecode)
				encryptTS(videoTSQueue.remove(0));
			else
				encryptTS(audioTSQueue.remove(0));
			
			if (sendAll)
				tsQueue = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
			else
				tsQueue = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
		}
		
		// Flushes the last held-back holder once both queues are empty.
		if (sendAll)
			encryptTS(null);
	}

	/**
	 * Keeps one holder pending. When the next holder or null arrives, the pending one is encrypted
	 * and appended, and the new one takes its place. Passing null both flushes and tells
	 * encryptChunk that the block is the chunk's last. If encryptChunk returns null, the block
	 * keeps its plain bytes. Otherwise the encrypted bytes replace it, starting at offset 0.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (pendingVideoTS != null)
		{
			synchronized(encLock)
			{
				if (videoEncryptor != null)
				{
					byte[] encryptedTS = null;
					byte[] block = pendingVideoTS.getBlock();
					int offset = pendingVideoTS.getOffset();
					int len = pendingVideoTS.getLen();
					encryptedTS = videoEncryptor.encryptChunk(block, offset, len, tsHolder==null);
					if (encryptedTS != null)
					{
						pendingVideoTS.setBlock(encryptedTS);
						pendingVideoTS.setOffset(0);
						pendingVideoTS.setLen(encryptedTS.length);
					}
				}
			}
		
			addToChunkTS(pendingVideoTS);
			pendingVideoTS = null;
		}
		
		pendingVideoTS = tsHolder;
	}
	
	/**
	 * Same one-step delay and last-block rule as encryptTS, for the audio-only chunk and its own
	 * encryptor.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (pendingAudioTS != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null)
				{
					byte[] encryptedTS = null;
					byte[] block = pendingAudioTS.getBlock();
					int offset = pendingAudioTS.getOffset();
					int len = pendingAudioTS.getLen();
					encryptedTS = audioEncryptor.encryptChunk(block, offset, len, tsHolder==null);
					if (encryptedTS != null)
					{
						pendingAudioTS.setBlock(encryptedTS);
						pendingAudioTS.setOffset(0);
						pendingAudioTS.setLen(encryptedTS.length);
					}
				}
			}
		
			addToChunkAudioTS(pendingAudioTS);	
			pendingAudioTS = null;
		}
		
		pendingAudioTS = tsHolder;
	}
	
	/**
	 * Converts one handler holder into at most one main holder and one audio-only holder, then
	 * sorts them. Audio (type 8) is converted according to chunkStreamMode. Video (type 9)
	 * codec-config packets only feed the packetizer and produce no output. Data (types 18 and 15)
	 * produce output only when a data handler fills in at least one ID3 frame.
	 */
	public void addToChunk(CupertinoPacketHolder holder)
	{
		CupertinoTSHolder vTSHolder = null;
		CupertinoTSHolder aTSHolder = null;
		
		if (holder.getType() == 8)
		{
			byte[] tsBody = null;
			if (chunkStreamMode == STREAMMODE_MP3)
				tsBody = tsPacketizer.audioPacketsToMP3(holder.getHolders());
			else if (chunkStreamMode == STREAMMODE_AAC)
				tsBody = tsPacketizer.audioPacketsToAAC(holder.getHolders());
			else
				tsBody = tsPacketizer.audioPacketsToTS(holder.getHolders());
			
			if (tsBody != null)
			{
				vTSHolder = new CupertinoTSHolder(8, holder.getCodec(), tsBody, 0, tsBody.length, holder.getTimecode(), holder.getTimecode90());
				vTSHolder.setDataLen(holder.getDataLen());
			}
			
			// The audio-only conversion follows the holder's own codec: 2 gives MP3, 10 gives AAC,
			// and any other codec adds nothing to the audio-only chunk.
			if (audioOnly)
			{
				tsBody = null;
				if (holder.getCodec() == 2)
					tsBody = tsPacketizer.audioPacketsToMP3(holder.getHolders());
				else if (holder.getCodec() == 10)
					tsBody = tsPacketizer.audioPacketsToAAC(holder.getHolders());
				
				if (tsBody != null)
				{
					aTSHolder = new CupertinoTSHolder(8, holder.getCodec(), tsBody, 0, tsBody.length, holder.getTimecode(), holder.getTimecode90());
					aTSHolder.setDataLen(holder.getDataLen());
				}
			}
			
		}
		else if (holder.getType() == 9)
		{
			if (holder.isCodecConfig())
				tsPacketizer.videoCodecConfigIngest(holder.getPacket());
			else
			{
				byte[] tsBody = tsPacketizer.videoPacketToTS(holder);
				if (tsBody != null)
				{
					vTSHolder = new CupertinoTSHolder(9, holder.getCodec(), tsBody, 0, tsBody.length, holder.getTimecode(), holder.getTimecode90());
					vTSHolder.setDataLen(holder.getDataLen());
					vTSHolder.setKey(holder.isKey());
				}
			}
		}
		else if (holder.getType() == 18 || holder.getType() == 15)
		{
			ID3Frames id3Frames = null;
			
			// Read once into a local, so a concurrent setDataHandler call cannot change the
			// handler between the null check and its use.
			IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
			if (dataHandler != null)
			{
				id3Frames = new ID3Frames();
				dataHandler.onFillChunkDataPacket(holder, holder.getPacket(), id3Frames);
				if (id3Frames.getSize() <= 0)
					id3Frames = null;
			}
			
			if (id3Frames != null)
			{
				byte[] tsBody = null;
				if (chunkStreamMode == STREAMMODE_MP3)
					tsBody = tsPacketizer.dataPacketsToMP3(id3Frames);
				else if (chunkStreamMode == STREAMMODE_AAC)
					tsBody = tsPacketizer.dataPacketsToAAC(id3Frames);
				else
					tsBody = tsPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90());
				
				if (tsBody != null)
				{
					vTSHolder = new CupertinoTSHolder(18, holder.getCodec(), tsBody, 0, tsBody.length, holder.getTimecode(), holder.getTimecode90());
					vTSHolder.setDataLen(holder.getDataLen());
				}
				
				if (audioOnly)
					{
					tsBody = null;
					if (holder.getCodec() == 2)
						tsBody = tsPacketizer.dataPacketsToMP3(id3Frames);
					else if (holder.getCodec() == 10)
						tsBody = tsPacketizer.dataPacketsToAAC(id3Frames);
					
					if (tsBody != null)
					{
						aTSHolder = new CupertinoTSHolder(18, holder.getCodec(), tsBody, 0, tsBody.length, holder.getTimecode(), holder.getTimecode90());
						aTSHolder.setDataLen(holder.getDataLen());
					}
				}

			}
		}
		
		// The main holder is sorted before the audio-only one.
		if (vTSHolder != null)
			sortTS(vTSHolder, false);
		if (aTSHolder != null)
			sortAudioTS(aTSHolder, false);
	}

	/**
	 * Attaches the new audio codec info to whichever chunks are open and records it as a type 6
	 * repeater holder. The sequence is bumped outside chunkLock, so this relies on running on the
	 * same thread as the other writers.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
    	touch(System.currentTimeMillis());
    	
    	if (audioChunk != null)
    		audioChunk.setCodecInfoAudio(codecInfoAudio);
    	
    	if (videoChunk != null)
    		videoChunk.setCodecInfoAudio(codecInfoAudio);
 
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(6);
		holder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}
	}
	
    /**
     * The video counterpart of setCodecInfoAudio; it records a type 5 repeater holder.
     */
    public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
    	touch(System.currentTimeMillis());
    	
    	if (audioChunk != null)
    		audioChunk.setCodecInfoVideo(codecInfoVideo);
    	
    	if (videoChunk != null)
    		videoChunk.setCodecInfoVideo(codecInfoVideo);
 
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(5);
		holder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}
	}

	/**
	 * Opens the audio-only chunk and records a type 11 repeater holder. When appendRepeater is
	 * true, the first such call converts the given repeater bytes back into key bytes with the
	 * configured key and writes them into encInfo in place. repeaterKeyApplied is set even if the
	 * conversion is skipped or fails, so no later call tries again. startChunk passes false here.
	 */
	public void startChunkAudioTS(int chunkCount, boolean appendRepeater, int streamMode, int audioCodec, int videoCodec, long timecode, String encUrl, byte[] encRepeaterKey)
	{	
		touch(System.currentTimeMillis());
		
		if (appendRepeater && !repeaterKeyApplied)
		{
			synchronized(encLock)
			{
				if (encRepeaterKey != null && this.encRepeaterKey != null && encInfo != null)
				{
				    byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterKey, this.encRepeaterKey);
				    if (encKeyBytes != null)
				    {
				    	encInfo.setEncKeyBytes(encKeyBytes);
				    	encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
				    	encInfo.setEncRepeaterBytes(encRepeaterKey);
				    }
				}
			}
			repeaterKeyApplied = true;
		}
		
		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkCount);
		audioChunk.setStartTimecode(timecode);
		audioChunk.setCacheable(cacheable);
		audioChunk.setEncUrl(encUrl);
		audioChunk.setEncRepeaterBytes(encRepeaterKey);
		audioChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, chunkCount, streamMode, audioCodec, videoCodec, encUrl, timecode, encRepeaterKey);
		holder.setRepeaterType(11);
		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}

	}
	
	/**
	 * Opens the main chunk; it works like startChunkAudioTS but leaves the repeater holder at the
	 * type its constructor gives.
	 */
	public void startChunkTS(int chunkCount, boolean appendRepeater, int streamMode, int audioCodec, int videoCodec, long timecode, String encUrl, byte[] encRepeaterKey)
	{	
		touch(System.currentTimeMillis());
		
		if (appendRepeater && !repeaterKeyApplied)
		{
			synchronized(encLock)
			{
				if (encRepeaterKey != null && this.encRepeaterKey != null && encInfo != null)
				{
				    byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterKey, this.encRepeaterKey);
				    if (encKeyBytes != null)
				    {
				    	encInfo.setEncKeyBytes(encKeyBytes);
				    	encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
				    	encInfo.setEncRepeaterBytes(encRepeaterKey);
				    }
				}
			}
			repeaterKeyApplied = true;
		}
		
		videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkCount);
		videoChunk.setStartTimecode(timecode);
		videoChunk.setCacheable(cacheable);
		videoChunk.setEncUrl(encUrl);
		videoChunk.setEncRepeaterBytes(encRepeaterKey);
		videoChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, chunkCount, streamMode, audioCodec, videoCodec, encUrl, timecode, encRepeaterKey);
		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}

	}
		
	/**
	 * Closes the audio-only chunk in three separate try blocks, so a failure in logging or
	 * repeater bookkeeping does not stop the chunk from being stored. The end is recorded as a
	 * type 12 repeater holder.
	 */
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());
				
		try
		{
		
			if (audioChunk != null)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), timecode);
				holder.setRepeaterType(12);
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterHolders.add(holder);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(55 - 49, "")+getContextStr()+Base64.insert("", 63 * 31)+e.toString());
		}
		
		long chunkDuration = 0;
		
		try
		{
			if (audioChunk != null)
			{
				// For example, a chunk started at 30000 and ended at 40020 gets a duration of
				// 10020.
				chunkDuration = timecode - audioChunk.getStartTimecode();
			
				boolean hasCodecChanged = false;
				
				// The first stored chunk is never flagged, because there is no earlier codec info
				// to compare with; a null on either side also counts as no change.
				if (prevAudioOnlyCodecInfo != null && audioChunk.getCodecInfoAudio() != null)
				{
					if (!prevAudioOnlyCodecInfo.equals(audioChunk.getCodecInfoAudio()))
						hasCodecChanged = true;
				}
				
				prevAudioOnlyCodecInfo = audioChunk.getCodecInfoAudio();
				audioChunk.setNewCodecInfo(hasCodecChanged);
				audioChunk.setDuration(chunkDuration);

				if (maxChunkLogCount == 0 || audioChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 874 / 236)+getContextStr()+FileChunk.split(690 / 172, "")+audioChunk.getChunkIndex()+FileChunk.split(59 * 53, "")+audioChunk.getAudioCount()+Base64.insert("", 13 * 35)+chunkDuration);

				if (debugChunkSizes)
				{
					long dataSize = audioChunk.getDataSize();
					long blockSize = 0;
					for(LiveStreamingCupertinoBlock block : audioChunk.getBlockList())
						blockSize += block.getLen();
					// Percentage of block bytes beyond the payload, to two decimals. For example,
					// 1100 block bytes over 1000 data bytes gives 100*10000/1000 = 1000, which
					// divided by 100.0 gives 10.0.
					double alignSize = (blockSize - dataSize)*10000L/dataSize/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 942 / 167)+getContextStr()+Base64.insert("", -2 - 13)+audioChunk.getChunkIndex()+Base64.insert("", 935 / 157)+blockSize+""+dataSize+Base64.insert("", 791 / 204)+alignSize+"");
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(21 * 51, "")+getContextStr()+Base64.insert("", 1011 / 242)+e.toString());
		}
		
		try
		{
			// Falls back to the running count when no chunk is open, so trimming still uses a
			// sensible newest index.
			int currentChunkCount = chunkCount;
			
			synchronized(chunkLock)
			{
				if (audioChunk != null)
				{
					audioBitrateCalculator.addChunk(audioChunk.getSize(), chunkDuration);
					
					audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
					currentChunkCount = audioChunk.getChunkIndex();
				}
			
				// Stores, trims and rebuilds within one chunkLock block, so readers never see a
				// map that is over its limit or out of step with the playlist.
				trimAudioChunks(currentChunkCount);
				buildAudioPlaylist();
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(4 + 73, "")+getContextStr()+FileChunk.split(143 / 40, "")+e.toString());
		}
		
		// Cleared even after a failure, so the next startChunkAudioTS begins fresh.
		audioChunk = null;
	}

	/**
	 * Closes the main chunk in the same three guarded steps as endChunkAudioTS. The codec change
	 * flag here compares both the audio and the video codec info with the previous stored chunk.
	 * The flag later makes buildVideoPlaylist add an extra line before that chunk's entry.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		try
		{
			if (videoChunk != null)
			{
				CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterHolders.add(holder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 39 * 45)+getContextStr()+FileChunk.split(57 + 67, "")+e.toString());
		}
		
		long chunkDuration = 0;
		
		try
		{
			if (videoChunk != null)
			{
				chunkDuration = timecode - videoChunk.getStartTimecode();
				
				boolean hasCodecChanged = false;
				
				if (prevAudioCodecInfo != null && videoChunk.getCodecInfoAudio() != null)
				{
					if (!prevAudioCodecInfo.equals(videoChunk.getCodecInfoAudio()))
						hasCodecChanged = true;
				}
					
				if (prevVideoCodecInfo != null && videoChunk.getCodecInfoVideo() != null)
				{
					if (!prevVideoCodecInfo.equals(videoChunk.getCodecInfoVideo()))
						hasCodecChanged = true;
				}
				
				prevAudioCodecInfo = videoChunk.getCodecInfoAudio();
				prevVideoCodecInfo = videoChunk.getCodecInfoVideo();
				
				videoChunk.setNewCodecInfo(hasCodecChanged);
				videoChunk.setDuration(chunkDuration);

				if (maxChunkLogCount == 0 || videoChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(1220 / 253, "")+getContextStr()+Base64.insert("", 47 * 55)+videoChunk.getChunkIndex()+Base64.insert("", 505 / 76)+videoChunk.getAudioCount()+""+videoChunk.getVideoCount()+""+videoChunk.getVideoKeyCount()+FileChunk.split(61 * 11, "")+chunkDuration);

				if (debugChunkSizes)
				{
					long dataSize = videoChunk.getDataSize();
					long blockSize = 0;
					for(LiveStreamingCupertinoBlock block : videoChunk.getBlockList())
						blockSize += block.getLen();
					double alignSize = (blockSize - dataSize)*10000L/dataSize/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(11 * 19, "")+getContextStr()+Base64.insert("", -11 - 24)+videoChunk.getChunkIndex()+FileChunk.split(-26 - 61, "")+blockSize+""+dataSize+Base64.insert("", 33 - -49)+alignSize+"");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 36 - 45)+getContextStr()+FileChunk.split(44 - -12, "")+e.toString());
		}
		
		try
		{
			int currentChunkCount = chunkCount;
			
			synchronized(chunkLock)
			{
				if (videoChunk != null)
				{
					videoBitrateCalculator.addChunk(videoChunk.getSize(), chunkDuration);
					
					videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
					currentChunkCount = videoChunk.getChunkIndex();
				}
				
				// The video path is also the one that trims repeater holders.
				trimVideoChunks(currentChunkCount);
				buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(50 - 10, "")+getContextStr()+Base64.insert("", -5 - 48)+e.toString());
		}

		// Counted even when no chunk was open.
		endedChunkCount++;
		videoChunk = null;
		
		return;
	}

	/**
	 * Records the audio holder as a type 13 repeater holder, then appends its bytes to the
	 * audio-only chunk. The holder's data length is counted apart from its block length, so
	 * debugChunkSizes can compare payload with written bytes.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
		holder.setRepeaterType(13);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}
		
		if (audioChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			switch(tsHolder.getType())
			{
				// Only types 8 and 9 change the counters; header and data holders only add bytes.
				case 8:
					audioChunk.incAudioCount();
					break;
				case 9:
					audioChunk.incVideoCount();
					if (tsHolder.isKey())
						audioChunk.incVideoKeyCount();
					break;
			}

			
			audioChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			audioChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	

	/**
	 * Records the holder for repeaters and appends its bytes to the main chunk, counting audio,
	 * video and key-frame holders along the way.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(holder);
		}
		
		if (videoChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			
			switch(tsHolder.getType())
			{
				case 8:
					videoChunk.incAudioCount();
					break;
				case 9:
					videoChunk.incVideoCount();
					if (tsHolder.isKey())
						videoChunk.incVideoKeyCount();
					break;
			}

			
			videoChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			videoChunk.incDataSize(tsHolder.getDataLen());
		}
	}	

	/**
	 * Returns the newest repeater sequence, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long repeatSequence = -1;
		
		synchronized(chunkLock)
		{
			int len = repeaterHolders.size();
			if (len > 0)
				repeatSequence = repeaterHolders.get(len-1).getSequence();
		}

		return repeatSequence;
	}
	
	/**
	 * Appends repeater holders to the caller's list, starting at the requested sequence. A
	 * negative sequence copies all of them. Otherwise the index is the requested sequence minus
	 * the first one held; for example, first 40 and request 45 start at index 5. A request older
	 * than the first held gives a negative index and adds nothing, and a request past the newest
	 * also adds nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> _repeaterHolders, long repeatSequence)
	{
		synchronized(chunkLock)
		{
			if (repeatSequence < 0)
				_repeaterHolders.addAll(repeaterHolders);
			else
			{
				int len = repeaterHolders.size();
				if (len > 0)
				{
					int startIndex = (int)(repeatSequence - repeaterHolders.get(0).getSequence());
					if (startIndex >= 0)
					{
						for(int i = startIndex;i < len;i++)
							_repeaterHolders.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Removes the lowest chunk indexes until at most maxChunkCount remain; for example, with 10
	 * allowed and 11 stored, one chunk goes. The argument is not used here.
	 */
	private final void trimAudioChunks(int currentChunkCount)
	{
		while(audioChunks.size() > maxChunkCount)
		{
        	audioChunks.remove(audioChunks.firstKey());
		}
	}
	
	private final void trimVideoChunks(int currentChunkCount)
	{
		while(videoChunks.size() > maxChunkCount)
		{
        	videoChunks.remove(videoChunks.firstKey());
		}
		
		// Drops repeater holders from the front while their chunk id is below currentChunkCount
		// minus repeaterChunkCount. For example, current 20 and a count of 3 remove ids below 17.
		// It stops at the first holder kept, which relies on the list being in chunk order.
		int len = repeaterHolders.size();
		while (len > 0)
		{
			if (repeaterHolders.get(0).getChunkId() < currentChunkCount-repeaterChunkCount)
			{
				repeaterHolders.remove(0);
				len--;
			}
			else
				break;
		}
	}
	
	/**
	 * Maps a requested filename to a stored main chunk. It returns null when the name gives no
	 * valid index, when the chunk has been trimmed or cleared, or when parsing throws, which is
	 * logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String fpath)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fpath);
			if (chunkIndex >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = videoChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(89 - 57, "")+e.toString());
		}
		return chunk;
	}

	/**
	 * Same lookup as getChunkByFilename, against the audio-only chunks.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String fpath)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fpath);
			if (chunkIndex >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = audioChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 2 + 105)+e.toString());
		}
		return chunk;
	}
	
	/**
	 * Exposes the lock so callers can read several playlist values as one consistent set.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	public String getPlaylistStr()
	{
		synchronized(playlistLock)
		{
			return playlistStr;
		}
	}

	public String getCodecsStr()
	{
		synchronized(playlistLock)
		{
			return codecsStr;
		}
	}
	
	public String getResolutionStr()
	{
		synchronized(playlistLock)
		{
			return resolutionStr;
		}
	}

	public String getPlaylistAudioStr()
	{
		synchronized(playlistLock)
		{
			return playlistAudioStr;
		}
	}
	
	public String getCodecsAudioStr()
	{
		synchronized(playlistLock)
		{
			return codecsAudioStr;
		}
	}

	/**
	 * True when the published video playlist still equals its fixed empty-form text.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean isEmpty = false;
		synchronized(playlistLock)
		{
			isEmpty = playlistStr.equals(Base64.insert("", 19 - -6));
		}
		return isEmpty;
	}
	/**
	 * The audio-only counterpart of isEmptyPlaylist.
	 */
	public boolean isEmptyAudioPlaylist()
	{
		boolean isEmpty = false;
		synchronized(playlistLock)
		{
			isEmpty = playlistAudioStr.equals(FileChunk.split(59 + 124, ""));
		}
		return isEmpty;
	}
	
	/**
	 * Rebuilds the audio-only playlist from audioChunks while the caller holds chunkLock. The text
	 * is built in a local buffer and published under playlistLock in one assignment, so readers
	 * never see half of it. With no chunks, the text set before the try block is published. If an
	 * exception occurs, whatever is already in the buffer is published.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer playlistBuffer = new StringBuffer();
		playlistBuffer.append(Base64.insert("", 57 * 25));
		String _codecs = null;
		
		try
		{
			int len = audioChunks.size();
			if (len > 0)
			{
				// Lists only the newest playlistChunkCount chunks; for example, 10 stored and 3
				// listed gives positions 7 to 9.
				int startIndex = len - playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;
				
				// The version defaults to 2 unless the streamer context is of the type that
				// supplies its own value.
				int extXVersion = 2;
				if (httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				
				playlistBuffer.setLength(0);
				// Chunks are looked up as the first index plus a position, which assumes the
				// stored indexes are consecutive.
				int firstChunkIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk firstChunk = audioChunks.get(new Integer(firstChunkIndex+startIndex));
				
				playlistBuffer.append(Base64.insert("", -21 - -16));
				
				if (extXVersion > 0)
					playlistBuffer.append(Base64.insert("", 789 / 212).replace("", extXVersion+"")+"\n");
				
				// keep the target duration within five times the configured chunk duration
				if (audioTargetDuration < 0 || audioTargetDuration > 5*chunkDurationTarget)
					audioTargetDuration = chunkDurationTarget;
				
				// Raises the target duration to the longest listed chunk; it never falls except
				// through the reset rule above.
				for(int i = startIndex;i < len;i++)
				{
					LiveStreamPacketizerCupertinoChunk audioChunk = audioChunks.get(new Integer(firstChunkIndex+i));										
					if (audioChunk.getDuration() > audioTargetDuration)
						audioTargetDuration = audioChunk.getDuration();
				}
				
				playlistBuffer.append(FileChunk.split(1283 / 189, "")+(cacheable ? Base64.insert("", -29 - 35) : Base64.insert("", 40 - 14))+"\n");
				playlistBuffer.append(Base64.insert("", 442 / 89)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(audioTargetDuration)+"\n");
				playlistBuffer.append(Base64.insert("", 102 + 32)+firstChunk.getChunkIndex()+"\n");
				
				String encUrl = "";
				
				for(int i = startIndex;i < len;i++)
				{
					LiveStreamPacketizerCupertinoChunk audioChunk = audioChunks.get(new Integer(firstChunkIndex+i));
					
					// Taken from the first listed chunk that gives a non-null value.
					if (_codecs == null)
						_codecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioChunk.getCodecInfoAudio());
					
					String _encUrl = audioChunk.getEncUrl();
					if (_encUrl != null && _encUrl.length() > 0)
					{
						// A key line is written only when the key URL differs from the previous
						// listed chunk's, so a run of chunks with one key shares a single line.
						if (!encUrl.equalsIgnoreCase(_encUrl))
						{
							String encKeyStr = FileChunk.split(1079 / 214, "").replace("", FileChunk.split(-22 - 53, ""));
							
							String _val = "";
							if (_encUrl.indexOf("") >= 0)
								_val = "";
							
							encKeyStr = encKeyStr.replace(Base64.insert("", 450 / 81),_encUrl+_val+Base64.insert("", 55 + 124));

							playlistBuffer.append(encKeyStr+"\n");
							
							encUrl = _encUrl;
						}
					}
					
					String filenameTag = playlistUseChunkName ? FileChunk.split(-58 - 12, "") : FileChunk.split(81 - 9, "");
					
					// Each entry gives the chunk duration in seconds followed by titleStr, then a
					// filename line built from the chunk index and the stream mode's file
					// extension.
					playlistBuffer.append(Base64.insert("", 41 * 15)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(audioChunk.getDuration())+""+titleStr+"\n");
					playlistBuffer.append(filenameTag.replace(FileChunk.split(-5 - 56, ""),"".replace(Base64.insert("", 837 / 187),audioChunk.getChunkIndex()+"")).replace(Base64.insert("", 21 * 17),LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(audioChunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 5 - -24)+e.toString());
			e.printStackTrace();
		}
		
		synchronized(playlistLock)
		{
			codecsAudioStr = _codecs;
			playlistAudioStr = playlistBuffer.toString();
		}
	}

	/**
	 * Rebuilds the main playlist from videoChunks under the same rules as buildAudioPlaylist. It
	 * also collects video codecs and resolution from the listed chunks. It adds a line before each
	 * chunk whose codec info changed. It publishes the playlist, the codecs and the resolution
	 * together under playlistLock.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer playlistBuffer = new StringBuffer();
		playlistBuffer.append(FileChunk.split(51 * 41, ""));
		
		String _codecs = null;
		String _codecsVideo = null;
		String _resolution = null;
		
		try
		{
			int len = videoChunks.size();
			if (len > 0)
			{
				int startIndex = len - playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;
				
				int extXVersion = 2;
				if (httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				
				playlistBuffer.setLength(0);
				int firstChunkIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk firstChunk = videoChunks.get(new Integer(firstChunkIndex+startIndex));
				
				playlistBuffer.append(Base64.insert("", 3 * 47));
				
				if (extXVersion > 0)
					playlistBuffer.append(FileChunk.split(19 - 55, "").replace("", extXVersion+"")+"\n");
				
				// keep the target duration within five times the configured chunk duration
				if (targetDuration < 0 || targetDuration > 5*chunkDurationTarget)
					targetDuration = chunkDurationTarget;
				
				for(int i = startIndex;i < len;i++)
				{
					LiveStreamPacketizerCupertinoChunk videoChunk = videoChunks.get(new Integer(firstChunkIndex+i));										
					if (videoChunk.getDuration() > targetDuration)
						targetDuration = videoChunk.getDuration();
				}
				
				playlistBuffer.append(FileChunk.split(45 - -42, "")+(cacheable ? FileChunk.split(1012 / 165, "") : Base64.insert("\f\f", 52 - -14))+"\n");
				playlistBuffer.append(FileChunk.split(118 - 41, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(targetDuration)+"\n");
				playlistBuffer.append(FileChunk.split(33 - -3, "")+firstChunk.getChunkIndex()+"\n");
				
				String encUrl = "";

				for(int i = startIndex;i < len;i++)
				{
					LiveStreamPacketizerCupertinoChunk videoChunk = videoChunks.get(new Integer(firstChunkIndex+i));
					if (_codecs == null)
						_codecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(videoChunk.getCodecInfoAudio());
					
					if (_codecsVideo == null)
						_codecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoChunk.getCodecInfoVideo(), forceH264Baseline);
					
					if (_resolution == null)
						_resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoChunk.getCodecInfoVideo());

					String _encUrl = videoChunk.getEncUrl();
					if (_encUrl != null && _encUrl.length() > 0)
					{
						if (!encUrl.equalsIgnoreCase(_encUrl))
						{
							String encKeyStr = FileChunk.split(115 + 29, "").replace("", FileChunk.split(465 / 74, ""));
							
							String _val = "";
							if (_encUrl.indexOf("") >= 0)
								_val = "";
							
							encKeyStr = encKeyStr.replace(FileChunk.split(25 * 55, ""),_encUrl+_val+Base64.insert("", 750 / 189));

							playlistBuffer.append(encKeyStr+"\n");
							
							encUrl = _encUrl;
						}
					}

					String filenameTag = playlistUseChunkName ? Base64.insert("", 69 + 93) : FileChunk.split(47 * 25, "");
					
					// isNewCodecInfo was set by endChunkTS when the audio or video codec differed
					// from the previous chunk.
					if (videoChunk.isNewCodecInfo())
						playlistBuffer.append(Base64.insert("", 80 - 45));
					
					playlistBuffer.append(Base64.insert("", 31 * 15)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(videoChunk.getDuration())+""+titleStr+"\n");
					playlistBuffer.append(filenameTag.replace(Base64.insert("", 23 - 4),"".replace(Base64.insert("", 63 - 50),videoChunk.getChunkIndex()+"")).replace(FileChunk.split(126 - 8, ""),LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(videoChunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(208 / 36, "")+e.toString());
			e.printStackTrace();
		}
		
		synchronized(playlistLock)
		{
			// Combines video and audio codec strings with a separator when both exist; otherwise
			// it uses whichever one exists, or null.
			if (_codecsVideo != null && _codecs != null)
				codecsStr = _codecsVideo + Base64.insert("", 31 * 5) + _codecs;
			else if (_codecsVideo != null)
				codecsStr = _codecsVideo;
			else if (_codecs != null)
				codecsStr = _codecs;
			else
				codecsStr = null;
			
			resolutionStr = _resolution;
			
			this.playlistStr = playlistBuffer.toString();
		}

	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String val)
	{
		titleStr = val;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return audioOnly;
	}
	
	class FlushResults
	{
	}
	
	/**
	 * Adds the ID3 header and footer sizes, spread over the target chunk duration, to the measured
	 * rate. For example, 200 header bytes with a target of 10000 add 8*200*1000/10000 = 160. With
	 * a target of 0, the measured rate is returned unchanged.
	 */
	public long getCalculatedBitrate()
	{
		synchronized(chunkLock)
		{
			long calculatedBitrate = videoBitrateCalculator.getBitrate();
			if (chunkDurationTarget > 0)
				calculatedBitrate += (8L*headerID3Frames.getSize()*1000L/chunkDurationTarget) + (8L*footerID3Frames.getSize()*1000L/chunkDurationTarget); 
			return calculatedBitrate;
		}
	}
	
	/**
	 * The audio-only counterpart of getCalculatedBitrate, using the audio frames and calculator.
	 */
	public long getCalculatedAudioBitrate()
	{
		synchronized(chunkLock)
		{
			long calculatedAudioBitrate = audioBitrateCalculator.getBitrate();
			if (chunkDurationTarget > 0)
				calculatedAudioBitrate += (8L*headerAudioID3Frames.getSize()*1000L/chunkDurationTarget) + (8L*footerAudioID3Frames.getSize()*1000L/chunkDurationTarget); 
			return calculatedAudioBitrate;
		}
	}
	
	// averages the bitrate over the last three chunks
	class BitrateCalculator
	{
		long bitrate = -1;
		int count = 0;
		long sumSize = 0;
		long sumDuration = 0;
		
		int chunkSizes[] = new int[3];
		long chunkDurations[] = new long[3];
		
		/**
		 * Keeps running sums over a three-slot ring. For example, three chunks of 1,000,000 bytes
		 * lasting 10000 each give 8*3,000,000*1000/30000 = 800,000. The rate is -1 before the
		 * first chunk and 1 while the summed duration is 0 or less.
		 */
		public void addChunk(int size, long duration)
		{
			// Once the ring is full, the slot about to be overwritten is taken out of the sums
			// first.
			if (count >= chunkSizes.length)
			{
				sumSize-=chunkSizes[count%chunkSizes.length];
				sumDuration-=chunkDurations[count%chunkSizes.length];
			}
			
			sumSize+=size;
			sumDuration += duration;
			
			chunkSizes[count%chunkSizes.length] = size;
			chunkDurations[count%chunkSizes.length] = duration;
			
			if (sumDuration > 0)
				bitrate = (8L*sumSize*1000L/sumDuration);
			else
				bitrate = 1;
			
			count++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}

	/**
	 * Returns the live object; changes apply at the next chunk start and to the bitrate figure at
	 * once.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return headerID3Frames;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return footerID3Frames;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return headerAudioID3Frames;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return footerAudioID3Frames;
	}
	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}
	
	/**
	 * The packet handler only picks up the writer in configurePacketHandler, so a change takes
	 * effect after the next init or stream reset.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
    {
		this.chunkWriter = chunkWriter;
    }
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	/**
	 * Read once per data packet in addToChunk; null makes data packets produce no output.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
}

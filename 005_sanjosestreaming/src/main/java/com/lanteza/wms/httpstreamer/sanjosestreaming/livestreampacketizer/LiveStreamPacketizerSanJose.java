package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter {
	private int maxChunks = 10;
	private int minPlaylistChunks = 1;

	private int logChunkLimit = 10;
	private int playlistChunkCount = 4;
	private int repeaterRetainChunks = 4;
	private int chunkDuration = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private int packetSortTime = 0;
	
	private boolean debugLog = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	
	private String encUrlPrefix = null;
	private String repeaterKeyStr = null;
	private boolean liveEnabled = true;
	private boolean logDataOverhead = false;
	private String titleStr = null;
	private boolean cacheable = false;
	
	private Object lock = new Object();
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	private int chunkCounter = 0;
	private String playlistStr = "";
	private String playlistFragmentStr = "";

	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	private boolean useFullAbst = true;
	private int abstBootstrapVersion = -1;

	private SanJoseEncInfo encInfo = null;
	private boolean encKeyApplied = false;

	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	private long repeaterSequence = 0L;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();

	// Counters for details about the contents of the current chunk
	private int chunkStreamType = -1;
	private int chunkAudioTrack = -1;
	private int chunkVideoTrack = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	private SanJoseTSHolder pendingTS = null;
	private SanJoseEncryptor encryptor = null;

	// For video and audio sorting
	private List<SanJoseTSHolder> audioTSQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSQueue = new ArrayList<SanJoseTSHolder>();

	private String streamName = null;
	private int playlistSequence = 0;

	// debug
	private int maxRepeaterSize = 0;

	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	private int bitRate = 0;

	public LiveStreamPacketizerSanJose() {
	}

	@Override
	public void init(String streamName, String filePath, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerThread) {
		super.init(streamName, filePath, appInstance, packetizerThread);
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();

		// save the stream name
		this.streamName = streamName;
		
		// Any title name to use as a name in the manifest; use the streamName if not supplied
		titleStr = props.getPropertyStr(FileChunk.split(-43 - 53, ""), titleStr);
		if (titleStr==null)
			titleStr=streamName;
		
		// Basic user configurable options
		liveEnabled = props.getPropertyBoolean(Base64.insert("", 21 * 63), liveEnabled);
		liveEnabled = props.getPropertyBoolean(FileChunk.split(14 - -43, ""), liveEnabled);
		liveEnabled = appProps.getPropertyBoolean(Base64.insert("", 20 + 12), liveEnabled);
		liveEnabled = appProps.getPropertyBoolean(Base64.insert("", 31 * 7), liveEnabled);
		useFullAbst = appProps.getPropertyBoolean(Base64.insert("", 825 / 178), useFullAbst);
		
		maxChunks = props.getPropertyInt(FileChunk.split(59 * 13, ""), maxChunks);
		maxChunks = props.getPropertyInt(FileChunk.split(-48 - 42, ""), maxChunks);
		minPlaylistChunks = props.getPropertyInt(FileChunk.split(-48 - -64, ""), minPlaylistChunks);
		minPlaylistChunks = props.getPropertyInt(FileChunk.split(91 - 31, ""), minPlaylistChunks);
		logChunkLimit = props.getPropertyInt(Base64.insert("", 28 + 59), logChunkLimit);
		logChunkLimit = props.getPropertyInt(Base64.insert("", 59 * 59), logChunkLimit);
		playlistChunkCount = props.getPropertyInt(FileChunk.split(11 * 59, ""), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.insert("", -48 - 49), playlistChunkCount);
		repeaterRetainChunks = props.getPropertyInt(FileChunk.split(47 * 27, ""), repeaterRetainChunks);
		repeaterRetainChunks = props.getPropertyInt(Base64.insert("", 55 * 55), repeaterRetainChunks);
		chunkDuration = props.getPropertyInt(Base64.insert("", 33 * 51), chunkDuration);
		chunkDuration = props.getPropertyInt(Base64.insert("", 462 / 127), chunkDuration);
		chunkDurationTolerance = props.getPropertyInt(Base64.insert("", 18 - -27), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.split(57 * 53, ""), chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt(Base64.insert("", 11 * 9), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.split(19 * 21, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.split(765 / 186, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.split(202 / 56, ""), maxSaveHolderSize);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.split(-58 - 8, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.split(11 * 23, ""), maxChunkKeyCount);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.insert("", 35 * 31), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.split(35 * 63, ""), chunkBreakOnPTS);
		packetSortTime = props.getPropertyInt(Base64.insert("", -40 - 24), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.insert("", 29 * 31), packetSortTime);
		debugLog = props.getPropertyBoolean(Base64.insert("", 95 + 45), debugLog);
		debugLog = props.getPropertyBoolean(FileChunk.split(-48 - -47, ""), debugLog);
		debugAACTimecodes = props.getPropertyBoolean(Base64.insert("", 19 - 11), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.split(924 / 174, ""), debugAACTimecodes);
		logDataOverhead = props.getPropertyBoolean(FileChunk.split(1666 / 241, ""), logDataOverhead);
		cacheable = props.getPropertyBoolean(FileChunk.split(802 / 218, ""), cacheable);
		cacheable = props.getPropertyBoolean(FileChunk.split(13 * 19, ""), cacheable);
					
		// Get the prefix for encoded URLs 
		encUrlPrefix = props.getPropertyStr(Base64.insert("", 88 - 35), encUrlPrefix);
		encUrlPrefix = appProps.getPropertyStr(Base64.insert("", 1014 / 162), encUrlPrefix);
		
		// Get the repeater encryption key value
		repeaterKeyStr = props.getPropertyStr(Base64.insert("", 48 - 54), repeaterKeyStr);
		repeaterKeyStr = appProps.getPropertyStr(FileChunk.split(866 / 165, ""), repeaterKeyStr);
		
		// Configure the packet handler for our settings
		configurePacketHandler();

		// Log the configuration
		String ctxStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(13 * 27, "") + ctxStr + Base64.insert("", 30 + 86) + chunkDuration);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 94 - 35) + ctxStr + Base64.insert("", 777 / 233) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 57 * 21) + ctxStr + Base64.insert("", -20 - -46) + playlistChunkCount);
		
		if (debugLog) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(49 * 19, "") + ctxStr + FileChunk.split(102 + 98, ""));
		}

		if (encUrlPrefix != null) {
			// Get the encryption key
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKeyBytes != null) {
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
				String urlPrefix = encUrlPrefix;
				if (!urlPrefix.endsWith(""))
					urlPrefix += "";
				String encUrl = urlPrefix +
				appInstance.getApplication().getName() + "" +
				appInstance.getName() + "" +
				streamName + FileChunk.split(55 - -63, "");
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes),encKeyBytes, encUrl);
				encInfo.setInternal(true);
			}
		}
		else {
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance,streamName);
		}

		if (encInfo != null) {
			// Generate the repeater key
			byte[] encRepeaterBytes = null;
			if (repeaterKeyStr!=null)
				encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
			
			// Log the encryption key
			if (encInfo.getEncKey() != null) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(-53 - 60, "") + ctxStr + FileChunk.split(61 + 65, "") + encInfo.getEncKey().substring(28));	// Only the tail of the key
			}
			// Log the encryption url
			if (encInfo.getEncUrl() != null) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(7 + 32, "") + ctxStr + FileChunk.split(9 * 25, "") + encInfo.getEncUrl());
			}
		}
		return;
	}
	
	// Internal method to setup the packet handler
	private final void configurePacketHandler() {
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDuration);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	// Get the encryption key bytes
	public byte[] getEncryptionKeyBytes() {
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	// Get the encryption url 
	public String getEncryptionURL() {
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	// Get the entire encryption info 
	public SanJoseEncInfo getEncryptionInfo() {
		return encInfo;
	}
	
	/*
	 * ISanJoseChunkWriter interface
	 */
	
	// Start the packet sort handler
	public void internalStartStream(IMediaStream stream) {
		packetHandler.startStream(stream);
	}
	
	// Reset the stream
	public void internalResetStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.split(51 + 56, "") + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
	// Reset internal data during a stream reset
	public void resetStream() {
		// Initialize the current chunk reference
		currentChunk = null;
		pendingTS = null;
		
		// Initialize the audio/video TS buffer
		audioTSQueue.clear();
		videoTSQueue.clear();
		
		// No current encryptor
		if (encryptor != null) {
			encryptor.close();
		}
		encryptor = null;		
		
		// Clear the working vars and generate the last playlist
		synchronized(lock) {
			chunkMap.clear();
			updatePlaylist();
		}
		
		// Store a repeater resync item if necessary
		SanJoseRepeaterHolder resetRepeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized(lock) {
			boolean doIt = true;
			int repItemCount = repeaterHolders.size();
			if (repItemCount>0) {
				if (repeaterHolders.get(repItemCount-1).getRepeaterType()==resetRepeaterHolder.getRepeaterType()) {
					doIt = false;
				}
			}
			if (doIt) {
				repeaterSequence++;
				repeaterHolders.add(resetRepeaterHolder);
			}
		}
	}
	
	// Accept packets notifications from the packet sort handler
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet) {
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	// Callback to notify when metadata is encountered by the packet sort handler
	public void setMetaData(SanJosePacketHolder holder) {
		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
		if (block != null) {
			setMetaData(new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode()));
		}
	}

	// Set the metadata object for this stream
	public void setMetaData(SanJoseTSHolder holder) {
		touch(System.currentTimeMillis());
		
		// Save the metadata in the current chunk
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(holder);
		
		// Also set the repeat item
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence,0,holder);
		repeaterHolder.setRepeaterType(7);
		repeaterSequence++;
		synchronized(lock) {
			repeaterHolders.add(repeaterHolder);
		}
	}
		
	// Audio codec info handler
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		touch(System.currentTimeMillis());

		// Set the codec parameters for the latest chunk
		if (currentChunk != null) {
			currentChunk.setCodecInfoAudio(codecInfoAudio);
		}

		// Also set the repeat item
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		synchronized(lock) {
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	// Video codec info handler
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		touch(System.currentTimeMillis());

		// Set the codec parameters for the latest chunk
		if (currentChunk != null) {
			currentChunk.setCodecInfoVideo(codecInfoVideo);
		}

		// Also set the repeat item
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		synchronized(lock) {
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	// Internal debug routine to dump the repeater
	public void debugDumpRepeater() {
		System.out.println(FileChunk.split(-39 - 5, ""));
		int lastRepeaterType = -1;
		for(SanJoseRepeaterHolder h:repeaterHolders) {
			if (h.getRepeaterType()==lastRepeaterType)
				continue;
			lastRepeaterType = h.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}
	
	// Handle the start of a chunk
	public void startChunk(int streamType, int audioTrack, int videoTrack, long timecode) {
		chunkCounter++;
		chunkStreamType = streamType;
		chunkAudioTrack = audioTrack;
		chunkVideoTrack = videoTrack;
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null) {
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		startChunkTS(chunkCounter, false, streamType, audioTrack, videoTrack, timecode,encUrl,encRepeaterBytes);
		if (encInfo != null && encInfo.getEncKeyBytes() != null) {
			encryptor = new SanJoseEncryptor();
			encryptor.init(encInfo, chunkCounter);
		}
		
		// Insert a dummy entry to be replaced with the actual chunk size at the end.
		byte[] dummy = new byte[4+4];
		byte[] streamlen = Base64.insert("", 27 * 61).getBytes();
		System.arraycopy(streamlen,0,dummy,4,4);
		sortTS(new SanJoseTSHolder(18, -1, dummy, 0, dummy.length, timecode), false);
	}
	
	// End the current chunk
	public void endChunk(long timecode) {
		sortTS(null,true);	// flush out anything left in the sort buffer
		
		// Get the first offset of the chunk and update with the chunk length.
		if (currentChunk.getBlockList().size()>0) {
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(),block.getBuffer(),block.getOffset(),4);
		}
		
		endChunkTS(timecode);
		if (encryptor != null)
			encryptor.close();
		encryptor = null;		
	}
	
	// Sort and store TS packets
	public void sortTS(SanJoseTSHolder tsHolder, boolean removeAll) {
		if (chunkAudioTrack != -1 && chunkVideoTrack != -1) {
			if (tsHolder != null) {
				switch(tsHolder.getType()) {
					case 8:
						audioTSQueue.add(tsHolder);
						break;
					case 9:
						videoTSQueue.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}
			
			// Sort-of compare two queues for timecodes to send out the next one
			boolean doIt = false;
			if (removeAll)
				doIt = audioTSQueue.size()>0 || videoTSQueue.size()>0 ? true : false;
			else
				doIt = audioTSQueue.size()>0 && videoTSQueue.size()>0 ? true : false;
			
			while(doIt) {
				long timecode1 = audioTSQueue.size()>0 ? audioTSQueue.get(0).getTimecode() : Long.MAX_VALUE;
				long timecode2 = videoTSQueue.size()>0 ? videoTSQueue.get(0).getTimecode() : Long.MAX_VALUE;
				if (timecode2 < timecode1)
					encryptTS(videoTSQueue.remove(0));
				else
					encryptTS(audioTSQueue.remove(0));
				if (removeAll)
					doIt = audioTSQueue.size()>0 || videoTSQueue.size()>0 ? true : false;
				else
					doIt = audioTSQueue.size()>0 && videoTSQueue.size()>0 ? true : false;
			}
		}
		else {
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		
		if (removeAll)
			encryptTS(null);
	}
	
	// Encrypt TS data
	public void encryptTS(SanJoseTSHolder tsHolder) {
		if (pendingTS != null) {
			if (encryptor != null) {
				byte[] block = pendingTS.getBlock();
				int offset = pendingTS.getOffset();
				int len = pendingTS.getLen();
				byte[] encBlock = encryptor.encryptChunk(block, offset, len, tsHolder == null ? true : false);
				if (encBlock != null) {
					pendingTS.setBlock(encBlock);
					pendingTS.setOffset(0);
					pendingTS.setLen(encBlock.length);
				}
			}
			addToChunkTS(pendingTS);
			pendingTS = null;
		}
		pendingTS = tsHolder;
	}
	
	/* Internal method to convert the holders to RTMP and then to TS for storage */
	public void addToChunk(SanJosePacketHolder packet) {
		byte[] block = null;
		if (packet.getType() == 8) {
			if (!(packet.isCodecConfig())) {
				byte[] packetBlock = SanJoseUtilities.holderToRTMPBlock(packet);
				if (packetBlock != null) {
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packet.getType(), packet.getCodec(), packetBlock, 0, packetBlock.length, packet.getTimecode());
					tsHolder.setDataLen(packet.getDataLen());
					sortTS(tsHolder,false);
				}
			}
		}
		else if (packet.getType() == 9) {
			if (!(packet.isCodecConfig())) {
				byte[] packetBlock = SanJoseUtilities.holderToRTMPBlock(packet);
				if (packetBlock != null) {
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packet.getType(), packet.getCodec(), packetBlock, 0, packetBlock.length, packet.getTimecode());
					tsHolder.setDataLen(packet.getDataLen());
					if (packet.getType()==9)
						tsHolder.setKey(packet.isKey());
					sortTS(tsHolder,false);
				}
			}
		}
		else {
			byte[] packetBlock = SanJoseUtilities.holderToRTMPBlock(packet);
			if (packetBlock != null) {
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packet.getType(), packet.getCodec(), packetBlock, 0, packetBlock.length, packet.getTimecode());
				tsHolder.setDataLen(packet.getDataLen());
				sortTS(tsHolder,false);
			}
		}
	}
	
	// Handle the start of a chunk
	public void startChunkTS(int chunkIndex, boolean headerBreak, int streamType, int audioTrack, int videoTrack, long timecode, String encUrl, byte[] encRepeaterBytes) {
		touch(System.currentTimeMillis());

		// Set the encryption info once from the repeater key
		if (headerBreak && !encKeyApplied) {
			// Set the encoded url and key
			if (encRepeaterBytes != null && repeaterKeyStr != null && encInfo != null) {
				byte[] encryptionKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
				if (encryptionKeyBytes != null) {
					encInfo.setEncKeyBytes(encryptionKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encryptionKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}

			encKeyApplied = true;
		}

		// Initialize the current chunk reference
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamType);
		
		// Build the repeater holder
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence,chunkIndex,streamType,audioTrack, videoTrack,encUrl,timecode,encRepeaterBytes);
		
		repeaterSequence++;
		synchronized(lock) {
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	// End the current chunk
	public void endChunkTS(long timecode) {
		touch(System.currentTimeMillis());

		// Add the repeater holder
		if (currentChunk!=null) {
			try {
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence,currentChunk.getChunkIndex(),timecode);
				repeaterSequence++;
				synchronized(lock) {
					repeaterHolders.add(repeaterHolder);
				}
			}
			catch(Exception se) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 17 + 54) + getContextStr() + FileChunk.split(31 - -41, "") + se.toString());
			}
		}
				
		/*
		 * Log the new chunk
		 */
		
		// If a current chunk was established ...
		long duration = 0;
		if (currentChunk!=null) {
			try {
				duration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
				if (logChunkLimit==0 || currentChunk.getChunkIndex()<=logChunkLimit)  {
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(1493 / 226, "") +
						getContextStr() +
						FileChunk.split(879 / 151, "") + currentChunk.getChunkIndex() +
						FileChunk.split(63 - -8, "") + currentChunk.getAudioCount() +
						"" + currentChunk.getVideoCount()+
						"" + currentChunk.getVideoKeyCount() +
						FileChunk.split(-5 + 28, "") + duration);
				}
			
				// Report on data overhead if enabled
				if (logDataOverhead) {
					long tsChunkLen = 0L;
					long dataLen = currentChunk.getDataSize();
				
					List<LiveStreamingSanJoseBlock> blocks = currentChunk.getBlockList();
					for(int i=0;i<blocks.size();i++) {
						tsChunkLen += blocks.get(i).getLen();
					}
					long diffLen = tsChunkLen - dataLen;
					double overallChunkOverhead = (diffLen*10000L/dataLen)/100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(959 / 176, "") +
						getContextStr() +
						FileChunk.split(115 - 3, "") + currentChunk.getChunkIndex() +
						FileChunk.split(-59 - -57, "") + tsChunkLen + "" + dataLen + FileChunk.split(91 - 76, "") + overallChunkOverhead + "");
				}
			}
			catch(Exception cle) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(33 - 38, "") + getContextStr() + FileChunk.split(51 - -7, "") + cle.toString());
			}
		}
		
		// Apply and cleanup
		try {
			int chunkIndex = chunkCounter;

			// Accept the new chunk into the fray
			synchronized(lock) {
				if (currentChunk!=null) {
					chunkMap.put(currentChunk.getChunkIndex(),currentChunk);
					chunkIndex = currentChunk.getChunkIndex();
				}
				trimChunks(chunkIndex);
				updatePlaylist();
			}
		}
		catch(Exception acl) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", -20 - -62) + getContextStr() + Base64.insert("", 67 - 21) + acl.toString());
		}
		
		currentChunk = null;
	}
	
	// Add one holder to the chunk
	public void addToChunkTS(SanJoseTSHolder tsHolder) {
		touch(System.currentTimeMillis());

		// Add the repeater holder
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence,currentChunk.getChunkIndex(),tsHolder);
		repeaterSequence++;
		synchronized(lock) {
			repeaterHolders.add(repeaterHolder);
		}

		// Add this holder to the current chunk and update counters/stats
		if (currentChunk!=null) {
			byte[] block = tsHolder.getBlock();
			switch(tsHolder.getType()) {
				case 8:
					currentChunk.incAudioCount();
					break;
				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())			
						currentChunk.incVideoKeyCount();
					break;
			}
			currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	// Get the last holder sequence ID
	public long getRepeaterLastSeqence() {
		long lastSeq = -1L;
		synchronized(lock) {
			int repItemCount = repeaterHolders.size();
			if (repItemCount>0)
				lastSeq = repeaterHolders.get(repItemCount-1).getSequence();
		}
		return lastSeq;
	}
	
	// Get the requested set of repeater items
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> outputList, long prevRepeaterSeq) {
		synchronized(lock) {
			if (prevRepeaterSeq<0L) {
				outputList.addAll(repeaterHolders);
			}
			else {
				int repItemCount = repeaterHolders.size();
				if (repItemCount>0) {
					int repItemIndex = (int)(prevRepeaterSeq - repeaterHolders.get(0).getSequence());
					if (repItemIndex>=0) {
						for(int i=repItemIndex;i<repItemCount;i++) {
							outputList.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}
	
	// Trim chunks/playlist for maximum number of chunks
	private final void trimChunks(int chunkIndex) {
		// Remove old entries in the map
		while(chunkMap.size() > maxChunks) {
			int oldChunkIndex = chunkMap.firstKey();
			chunkMap.remove(oldChunkIndex);
		}
		
		int repItemCount = repeaterHolders.size();
		while(repItemCount>0) {
			if (repeaterHolders.get(0).getChunkId() < chunkIndex-repeaterRetainChunks) {
				repeaterHolders.remove(0);
				repItemCount--;
			}
			else
				break;
		}

		if (repeaterHolders.size() > maxRepeaterSize) 
			maxRepeaterSize = repeaterHolders.size();
		
	}

	// Return the chunk given a chunk filename
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkFilename) {
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try {
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(chunkFilename);
			if (chunkIndex>=0) {
				synchronized (lock) {
					chunk = chunkMap.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(63 * 35, "") + e.toString());
		}
		return chunk;
	}
	
	// Get the current chunk range [first,last]
	public long[] getChunkRange() {
		long[] range = new long[2];
		try {
			synchronized(lock) {
				range[0] = chunkMap.firstKey();
				range[1] = chunkMap.lastKey();
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 45 * 13) + e.toString());
		}
		return range;
	}
	
	// Return the chunk given a chunk index
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex) {
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try {
			if (chunkIndex>=0L) {
				synchronized (lock) {
					chunk = chunkMap.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(591 / 148, "") + e.toString());
		}
		return chunk;
	}
	
	// Return TRUE if the playlist is ready to be served to clients
	public boolean isPlaylistReady() {
		synchronized(lock) {
			return chunkMap.size()>=minPlaylistChunks ? true : false;
		}
	}
	
	// Return the playlist for this stream
	public String getPlaylistStr() {
		synchronized(lock) {
			return playlistStr;			
		}
	}

	// Return the playlist fragment for this stream
	public String getPlaylistFragmentStr() {
		synchronized(lock) {
			return playlistFragmentStr;			
		}
	}
	// Return the generated full box data atom for the abst entry
	public byte[] getABSTFullData() {
		synchronized(lock) {
			return abstFull.bytes;			
		}
		
	}
	
	// Return the box data atom for the abst entry used at stream start
	public byte[] getABSTStartData() {
		synchronized(lock) {
			return useFullAbst ? abstFull.bytes : abstStart.bytes;			
		}
	}
	
	// Return the current bootstrap version
	public int getABSTBoostrapVersion() {
		synchronized(lock) {
			return abstBootstrapVersion;			
		}
	}
	
	// Return the thread locking object
	public Object getLock() {
		return lock;
	}

	
	
	// Return the title string
	public String getTitleStr() {
		return titleStr;
	}
	
	// Set the title string
	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	// Internal abstraction to generate an updated playlist and abst box for clients
	private final void updatePlaylist() {
		try {
			if (chunkMap.size()>0) {
				// Try to determine the bitrate if not known yet
				if (bitRate<=0) {
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
					long blockLen = chunk.getDataSize();
					long duration = chunk.getDuration();
					if (blockLen>0 && duration>0)
						bitRate = (int)(((blockLen*8L)*1000L)/duration);
				}
				
				// Create the strings
				buildPlaylistStrings();
				
				// Create the full and start abst items
				playlistSequence++;
				abstBootstrapVersion = playlistSequence;
				abstFull = buildABST(true,playlistSequence);
				abstStart = buildABST(false,playlistSequence);
			}
		}
		catch(Exception cs) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(-90 + 105, "") + cs.toString());
			cs.printStackTrace();
		}
	}
	
	public static String xmlCleanStr(String inStr) {
		return inStr;
	}
	
	/*
	 * Multibitrate version
	 */
	public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex smilIndex, List<String> streamNames, Map<String,LiveStreamPacketizerSanJose> packetizersMap) {
		StringBuffer playlistBuffer = null;
		try {
			playlistBuffer = new StringBuffer();
			
			//
			// Determine the largest video dimensions
			//
			int displayWidthMax = 0;
			int displayHeightMax = 0;
			List<Long>bitrates = smilIndex.getBitrates();
			Iterator<String> streamNameIter = packetizersMap.keySet().iterator();
			while(streamNameIter.hasNext()) {
				String streamName = streamNameIter.next();
				LiveStreamPacketizerSanJose streamPacketizer = packetizersMap.get(streamName);
				LiveStreamPacketizerSanJoseChunk chunk = null;
				MediaCodecInfoVideo codecInfoVideo = null;
				synchronized(streamPacketizer.lock) {
					chunk = streamPacketizer.chunkMap.get(streamPacketizer.chunkMap.lastKey());
					if (chunk == null)
						continue;
					codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo==null)
						continue;
				}

				int displayWidth = 0;
				int displayHeight = 0;
				displayWidth = codecInfoVideo.getDisplayWidth();
				displayHeight = codecInfoVideo.getDisplayHeight();
				
				if (displayWidth>displayWidthMax) {
					displayWidthMax = displayWidth;
					displayHeightMax = displayHeight;
				}
			}
			
			// Build the top portion of the playlist
			playlistBuffer.append(Base64.insert("", 43 * 41));
			playlistBuffer.append(FileChunk.split(-33 - 39, ""));
			if (titleStr != null) {
				playlistBuffer.append(Base64.insert("", 857 / 144) + xmlCleanStr(titleStr) + FileChunk.split(26 + 98, "") + "\n");
			}
			if (displayWidthMax>0&&displayHeightMax>0) {
				playlistBuffer.append(Base64.insert("", -56 - 42) + displayWidthMax + FileChunk.split(17 * 37, "") + "\n");
				playlistBuffer.append(FileChunk.split(1073 / 157, "") + displayHeightMax + Base64.insert("", 769 / 151) + "\n");
			}
			playlistBuffer.append(FileChunk.split(49 + 13, ""));
			playlistBuffer.append(Base64.insert("", 47 * 41));
			playlistBuffer.append(FileChunk.split(31 - 6, ""));
			
			// Add one entry for each live stream
			
			streamNameIter = streamNames.iterator();
			int bitrateCount = 0;
			while(streamNameIter.hasNext()) {
				String streamName = streamNameIter.next();
				LiveStreamPacketizerSanJose streamPacketizer = packetizersMap.get(streamName);
				long bitrate = bitrates.get(bitrateCount);
				long bitrateInKBytes = bitrate/1024;
				if (bitrateInKBytes<=0)
					bitrateInKBytes = 1;			
				String bitrateStr = bitrate+"";
				String bitrateInKBytesStr = bitrateInKBytes+"";
				
				// Get the f4m snippet
				String fragmentStr = streamPacketizer.getPlaylistFragmentStr();
				
				// Fill in the fragment
				fragmentStr = fragmentStr.replace(FileChunk.split(225 / 43, ""), bitrateStr);
				fragmentStr = fragmentStr.replace(Base64.insert("", 739 / 163), bitrateInKBytesStr);
				fragmentStr = fragmentStr.replace(Base64.insert("", 32 - 53), bitrateStr);
					
				// Append to the overall structure
				playlistBuffer.append(fragmentStr);
				bitrateCount++;
			}
			
			// Complete the playlist and return it.
			playlistBuffer.append(Base64.insert("", 659 / 215));
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 972 / 215) + e.toString());
			e.printStackTrace();
		}
		return playlistBuffer.toString();
	}

	// Abstraction to generate a new playlist
	private final void buildPlaylistStrings() { 
		byte[] metadataBytes = null;
		int metaDataOffset = 0;
		int metaDataLen = 0;
		StringBuffer playlistStringFull = new StringBuffer();
		StringBuffer playlistStringFragment = new StringBuffer();
		
		try {
			int videoWidth = 0;
			int videoHeight = 0;
			
			// Locate the metadata block
			SanJoseTSHolder metaDataHolder = this.getMetaDataChunk();
			if (metaDataHolder!=null) {
				metadataBytes = metaDataHolder.getBlock();
				metaDataOffset = metaDataHolder.getOffset()+11;
				metaDataLen = metaDataHolder.getLen() - 11 - 4;
				
				// Check for a leading zero byte (the count is not applied)
				int leadingZeroCount = 0;
				if (metadataBytes[metaDataOffset+leadingZeroCount] == 0)
					leadingZeroCount++;
			}
			
			// Get the video dimensions from the last chunk codec info
			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
			if (chunk != null) {
				MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
				if (codecInfoVideo != null) {
					videoWidth = codecInfoVideo.getDisplayWidth();
					videoHeight = codecInfoVideo.getDisplayHeight();
				}
			}
			
			// Generate the Base64 metadata string if we have binary data 
			String metaDataHex = null;
			if (metadataBytes != null) {
				metaDataHex = Base64.encodeBytes(metadataBytes,metaDataOffset,metaDataLen,8);
			}
		
			String filenameRoot = FileChunk.split(41 + 16, "");
			
			//
			// Build the top portion of the file content
			//
			playlistStringFull.append(FileChunk.split(-65 - -17, ""));
			playlistStringFull.append(Base64.insert("", 31 * 21));

			// Add the stream name if set
			if (streamName!=null)
				playlistStringFull.append(FileChunk.split(833 / 125, "") + xmlCleanStr(streamName) 
							+ Base64.insert("", 21 * 49) + "\n");
			
			// Add the display dimensions if available
			if (videoWidth>0 && videoHeight>0) {
				playlistStringFull.append(FileChunk.split(19 * 51, "") + videoWidth + FileChunk.split(1079 / 235, "") + "\n");
				playlistStringFull.append(Base64.insert("", -1 - -39) + videoHeight + Base64.insert("", 59 * 35) + "\n");
			}
			
			playlistStringFull.append(Base64.insert("", -47 - -53));
			playlistStringFull.append(Base64.insert("", 89 + 9));
			playlistStringFull.append(FileChunk.split(29 * 27, ""));
			
			
			//
			// Add the first 'media' entry with the metadata info
			//
			int effectiveBitrate = 125000;
			if (bitRate>0)
				effectiveBitrate = bitRate;
			String dimensionsStr = "";
			if (videoWidth>0 && videoHeight>0)
				dimensionsStr = Base64.insert("", 13 * 45) + videoWidth 
				+ FileChunk.split(512 / 125, "") + videoHeight + FileChunk.split(35 - 30, "");
			String bitrateStr = "";
			if (bitRate>0)
				bitrateStr = FileChunk.split(1104 / 177, "") + (bitRate/1024) + Base64.insert("", 31 * 7);
			
			playlistStringFull.append(FileChunk.split(39 * 25, "") 
				+ dimensionsStr + bitrateStr + Base64.insert("", -44 - 38)
				+ FileChunk.split(52 - -40, "").replace("", effectiveBitrate + "")
				+ FileChunk.split(29 * 25, "") 
				+ "\n");
				
			if (metaDataHex != null) {
				playlistStringFull.append(FileChunk.split(478 / 137, "") 
						+ metaDataHex 
						+ FileChunk.split(670 / 175, "") + "\n");
			}
			
			playlistStringFull.append(FileChunk.split(386 / 59, ""));
			
			// Append the tag for the first bitrate
			playlistStringFull.append(FileChunk.split(308 / 78, "")
					+ filenameRoot 
					+ Base64.insert("", 55 + 8)
					+ FileChunk.split(67 + 3, "").replace("", effectiveBitrate + "")
					+ FileChunk.split(407 / 89, "") 
					+ "\n");
			
			playlistStringFull.append(Base64.insert("", 282 / 56));
			
			
			//
			// Generate the fragment used in multibitrate playlists
			//
			playlistStringFragment.append(Base64.insert("", 59 * 59) 
					+ filenameRoot + Base64.insert("", 1 + 88)
					+ Base64.insert("", 1261 / 252).replace("", "")
					+ Base64.insert("", -6 - 7) + "\n");
			
			playlistStringFragment.append(FileChunk.split(214 / 45, "") 
					+ dimensionsStr + Base64.insert("", 62 + 26)
					+ FileChunk.split(17 - 48, "")
					+ FileChunk.split(998 / 188, "")
					+ FileChunk.split(5 + 69, "").replace("", "")
					+ FileChunk.split(9 * 29, "") + "\n");
					
			if (metaDataHex != null) {
				playlistStringFragment.append(Base64.insert("", 13 * 13) 
						+ metaDataHex + Base64.insert("", 78 + 76)
						+ "\n");
			}
			
			playlistStringFragment.append(Base64.insert("", 1730 / 248));
		}
		catch(Exception cs) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 21 + 64) + cs.toString());
			cs.printStackTrace();
		}
		
		// Finally, update the data so that the getters will access the new content
		synchronized(lock) {
			playlistStr = playlistStringFull.toString();
			playlistFragmentStr = playlistStringFragment.toString();
		}
	}	
	
	// Build an ABST bootstrap box from the current list of chunks
	private final ABSTData buildABST(boolean fullChunkHistory, int bootstrapChunkCount) {
		ABSTData absData = null;
		SanJoseRandomAccessBuffer buff = null;
		int boxLen = 0;
		long firstChunk = -1L;
		long lastChunk = -1L;
		
		try {
			int chunkSize = chunkMap.size();
			if (chunkSize>0) {
				// Number of segment run entries
				int bootstrapSegmentRunCount = 1;
				
				// MovieIdentifier
				String abstServer = titleStr;
				
				// Quality entry
				String bootstrapProfileID = FileChunk.split(32 - -1, "");
				
				// Drm data
				String drmData = "";
				
				// Custom metadata
				String bootstrapMetadata = "";
				
				// Quality entries of the segment and fragment run tables
				String segmentRunQuality = "";
				String fragmentRunQuality = "";
				
				// Determine the first fragment index 
				int firstFragmentIndex = 0;
				if (fullChunkHistory) {
					firstFragmentIndex = (chunkSize - (playlistChunkCount+1));
				}
				else {
					firstFragmentIndex = (chunkSize - playlistChunkCount);
				}
				
				if (firstFragmentIndex<0)
					firstFragmentIndex = 0;
				
				LiveStreamPacketizerSanJoseChunk firstStreamChunk = chunkMap.get(chunkMap.firstKey());
				
				// Set the number of chunks remaining based upon playlist length limit
				chunkSize-=firstFragmentIndex;
				
				int startChunkIndex = firstStreamChunk.getChunkIndex();
				
				/*
				 * Estimate the box size to pre-allocate a memory-backed buffer
				 */
				
				// Size and type
				boxLen += 8;
				// Version and flags
				boxLen += 4;
				// Bootstrap version
				boxLen += 4;
				// Profile flags
				boxLen++;
				// Timescale
				boxLen += 4;
				// CurrentMediaTime
				boxLen += 8;
				// SMPTE
				boxLen += 8;
				// MovieIdentifier
				boxLen += SanJoseUtilities.getABSTStringLength(abstServer);
				// Server count, server entry, quality count
				boxLen++;
				boxLen++;
				boxLen++;
				// Quality entry, DRM data, metadata
				boxLen += SanJoseUtilities.getABSTStringLength(bootstrapProfileID) + SanJoseUtilities.getABSTStringLength(drmData)
						+ SanJoseUtilities.getABSTStringLength(bootstrapMetadata);
				
				//
				// SegmentRunTable
				//
				boxLen++;
				boxLen += 8;
				boxLen += 4;
				boxLen++;
				boxLen += SanJoseUtilities.getABSTStringLength(segmentRunQuality);
				boxLen += 4;
				int segmentTableSize = bootstrapSegmentRunCount << 3;
				boxLen += segmentTableSize;
				
				//
				// FragmentRunTable
				//
				boxLen++;
				boxLen += 8;
				boxLen += 4;
				boxLen += 4;
				boxLen++;
				boxLen += SanJoseUtilities.getABSTStringLength(fragmentRunQuality);
				boxLen += 4;
				
				// Allocate a buffer in memory, 16 bytes per fragment entry
				buff = new SanJoseRandomAccessBuffer(boxLen + (chunkSize << 4));
				
				byte[] byte4 = new byte[4];
				byte[] byte8 = new byte[8];
				
				// Total box size
				long atomStart = buff.getFilePointer();
				buff.write(byte4);
				
				// 32-bit box type string
				buff.write(Base64.insert("", 16 - -59).getBytes());
				
				// Version
				BufferUtils.longToByteArray(1,byte4,0,1);
				buff.write(byte4,0,1);

				// 24-bit flags
				BufferUtils.longToByteArray(0,byte4,0,3);
				buff.write(byte4,0,3);

				// Bootstrap Version (increasing)
				BufferUtils.intToByteArray(bootstrapChunkCount,byte4,0,4);
				buff.write(byte4);

				// Profile, live and update flags
				int bootstrapProfile = 0;
				boolean bootstrapIsLive = true;
				boolean bootstrapUpdate = true;
				int profileFlags = (bootstrapProfile << 6) + (bootstrapIsLive ? 0x20 : 0x00) + (bootstrapUpdate ? 0x01 : 0x00);
				BufferUtils.intToByteArray(profileFlags,byte4,0,1);
				buff.write(byte4,0,1);
				
				// Timescale
				BufferUtils.longToByteArray(1000,byte8,0,4);
				buff.write(byte8,0,4);
				
				// CurrentMediaTime: start of the first listed fragment
				long bootstrapCurrentMediaTime = 5000L;
				LiveStreamPacketizerSanJoseChunk currentMediaChunk = chunkMap.get(new Integer(startChunkIndex + firstFragmentIndex));
				if (currentMediaChunk != null)
					bootstrapCurrentMediaTime = currentMediaChunk.getStartTimecode();
				BufferUtils.longToByteArray(bootstrapCurrentMediaTime,byte8,0,8);
				buff.write(byte8);
				
				// SMPTE TimeCode offset
				BufferUtils.longToByteArray(0L,byte8,0,8);
				buff.write(byte8);
				
				// MovieIdentifier
				buff.write(abstServer.getBytes());
				buff.write(0);
				
				// 1 server entry, empty
				buff.write(1);
				buff.write(0);
				
				// 1 quality entry
				buff.write(1);
				buff.write(bootstrapProfileID.getBytes());
				buff.write(0);
				
				// DrmData
				buff.write(drmData.getBytes());
				buff.write(0);
				
				// Metadata
				buff.write(bootstrapMetadata.getBytes());
				buff.write(0);
				
				// 1 segment table
				buff.write(1);
				
				long segmFP = buff.getFilePointer();
				buff.write(byte4);
				
				// 32-bit box type string
				buff.write(FileChunk.split(5 + 81, "").getBytes());
				
				// Version
				BufferUtils.longToByteArray(1,byte4,0,1);
				buff.write(byte4,0,1);
				
				// Flags
				int flags = (bootstrapUpdate ? 1 : 0);
				BufferUtils.longToByteArray((long)flags,byte4,0,3);
				buff.write(byte4,0,3);
				
				// 1 quality entry
				buff.write(1);
				buff.write(segmentRunQuality.getBytes());
				buff.write(0);
				
				// Number of 'run' entries that follow
				BufferUtils.longToByteArray(bootstrapSegmentRunCount,byte4,0,4);
				buff.write(byte4);
				
				int firstSegment = 1;
				for(int i=0;i<bootstrapSegmentRunCount;i++) {
					// First segment of the run
					BufferUtils.longToByteArray(firstSegment,byte4,0,4);
					buff.write(byte4);
					
					// Fragments per segment
					BufferUtils.longToByteArray(-1L,byte4,0,4);
					buff.write(byte4);
					firstSegment++;
				}
				
				//
				// Rewrite the atom size
				//
				buff.writeAtomSize(segmFP);
				
				//
				// Store the FragmentRunTable
				//
				
				// 1 fragment table
				buff.write(1);
				
				long fragmFP = buff.getFilePointer();
				buff.write(byte4);
				
				// 32-bit box type string
				buff.write(FileChunk.split(-48 - -32, "").getBytes());
				
				// Version
				BufferUtils.longToByteArray(1,byte4,0,1);
				buff.write(byte4,0,1);
				
				// Flags
				int flags2 = (bootstrapUpdate ? 1 : 0);
				BufferUtils.longToByteArray(flags2,byte4,0,3);
				buff.write(byte4,0,3);
				
				// Timescale
				BufferUtils.longToByteArray(1000,byte4,0,4);
				buff.write(byte4);
				
				// 1 quality entry
				buff.write(1);
				buff.write(fragmentRunQuality.getBytes());
				buff.write(0);
				
				// Number of 'run' entries that follow
				BufferUtils.longToByteArray(chunkSize,byte4,0,4);
				buff.write(byte4);
				
				// Store runs
				for(int i=firstFragmentIndex;i<(firstFragmentIndex+chunkSize);i++) {
					// Fragment ID
					int fragmentIndex = startChunkIndex+i;
					if (firstChunk<0)
						firstChunk = fragmentIndex;
					lastChunk = fragmentIndex;
					
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(new Integer(startChunkIndex + i));
					long duration = chunk.getDuration();
					long startTimecode = chunk.getStartTimecode();
					
					BufferUtils.longToByteArray(fragmentIndex,byte4,0,4);
					buff.write(byte4);
					
					// Store the timestamp (ms)
					BufferUtils.longToByteArray(startTimecode,byte8,0,8);
					buff.write(byte8);
					
					// Duration (ms)
					BufferUtils.longToByteArray(duration,byte4,0,4);
					buff.write(byte4);
				}
				
				buff.writeAtomSize(fragmFP);
				
				// Write the overall abst atom size
				buff.writeAtomSize(atomStart);
				
				buff.close();
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", -24 + 99) + e.toString());
			e.printStackTrace();
		}
		
		if (buff!=null) {
			absData = new ABSTData();
			absData.bytes = buff.toArray();
			absData.firstIndex = firstChunk;
			absData.lastIndex = lastChunk;
		}
		
		return absData;
	}
	
	// Get the metadata object from the first chunk
	public SanJoseTSHolder getMetaDataChunk() {
		SanJoseTSHolder metaDataHolder = null;
		synchronized(lock) {
			if (chunkMap.size()>0) {
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null) {
					SanJoseTSHolder chunkMetaHolder = chunk.getMetaDataHolder();
					if (chunkMetaHolder!=null)
						metaDataHolder = chunkMetaHolder;
				}
			}
		}
		return metaDataHolder;
	}
	
	public int getProfileIDC() {
		int profileIDC=0;
		synchronized(lock) {
			if (chunkMap.size()>0) {
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null) {
					MediaCodecInfoVideo mediaCodecInfoVideo = chunk.getCodecInfoVideo();
					if (mediaCodecInfoVideo!=null)
						profileIDC = mediaCodecInfoVideo.getVideoProfile();
				}
			}
		}
		return profileIDC;
	}
	
	// Used in debugging
	public int getDebugRepeaterItemsSize() {
		return maxRepeaterSize;
	}
	
	/*
	 * Inner data classes
	 * 
	 */
	
	class ABSTData {
		byte[] bytes = null;
		long firstIndex = -1L;
		long lastIndex = -1L;
	}
	
	class FlushResults {
	}
}

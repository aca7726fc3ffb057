/*
 * Builds Smooth Streaming manifest text for DVR-recorded streams. getAbsolutePlaylist serves one
 * stream store as bytes, and getMultibitratePlaylist merges the bitrate renditions of a live
 * playlist into one manifest string. Both take manifest entries from the base class (getEntries,
 * dvrEntriesToShiftedEntries, calcBitrate, calculateDuration) and pass the shifted entries to
 * private builders, which render the audio and video blocks, quality levels, per-chunk lines and
 * an optional PlayReadyKeyInfo protection header. Shifted entry times are milliseconds and are
 * multiplied by 10,000 to match the 10,000,000-per-second timescale written in the header. Format
 * text for each fragment comes from FileChunk.split and Base64.insert, and failures are logged and
 * returned as null or an empty string.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Player adapter whose only fields are the static logger class and log prefix; each call builds
 * its own buffers and leans on the base class for entry lookup, shifting, bitrate and duration
 * math.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase {
	private final static Class<DvrPlayerAdapterSmoothStreaming> loggerClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix object passed as the first argument of each log format in this class.
	 */
	private static final Object logPrefix = FileChunk.split(1127 / 241, "");

	/**
	 * Returns a single-rendition manifest for one store as bytes from String.getBytes(), so the
	 * platform default charset applies. Returns null when the store is null, has no video, yields
	 * no video entries, or any step throws. Otherwise the output order is the leading text, the
	 * timing line, the video block, an optional audio block, an optional protection header, then
	 * closing text.
	 */
	@Override
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest)
	{
		if (streamStore == null)
			return null;
		
		try
		{
			// startTime stays 0 without a request or when conversion yields null; it is only used
			// to pick the codec entry below.
			long startTime = 0L;
			// With no request the playlist counts as a live request, so liveness then depends only
			// on the store.
			boolean liveRequest = true;
			if (playlistRequest != null){
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, playlistRequest);
				if (convertedRequest != null)
					startTime = convertedRequest.getPlaylistStart();

				liveRequest = playlistRequest.isLiveRequest();
			}
			
			// Both must be live for the live form; a recorded store asked for live still gets the
			// full-duration form.
			boolean isLive = (liveRequest && streamStore.isLive());
			IDvrStreamManager dvrStreamManager = streamStore.getDvrManager();
			
			// Used below as minChunks - 1 in the timing line.
			int minChunks = dvrStreamManager.getMinimumAvailableChunks();
			
			StringBuffer playlistBuffer = new StringBuffer();
			
			playlistBuffer.append(Base64.insert("", 54 - 59)).append("\n");
			
			// Video is required; a store without video is logged and gets no manifest.
			if (!streamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(69 + 30, ""), logPrefix, streamStore));
				return null;
			}
			
			// 9: video entries
			List<DvrManifestEntry> chunkList = getEntries(9, streamStore, playlistRequest, true);
			
			if (chunkList == null || chunkList.isEmpty())
			{
				return null;
			}
			
			// The codec entry active at the converted start supplies dimensions and codec config
			// for both the video and the audio block; the builders dereference it, so a null here
			// only shows up as an exception caught below.
			DvrManifestCodecEntry codecEntry = streamStore.getManifest().getCodecEntryForTime(startTime);
			DvrManifestCodecEntry dvrManifestCodecEntry = null;
			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				dvrManifestCodecEntry = codecEntry;
			
			// No alignment entry is passed, so the chunk lines written later carry no index.
			List<DvrMbrShiftedEntry> shiftedList = dvrEntriesToShiftedEntries(streamStore, chunkList, playlistRequest, null);
			
			long durationMS = calculateDuration(shiftedList);
			int windowSeconds = dvrStreamManager.getDvrStorageWindowSeconds();
			// Example: durationMS 90,000 and a 60 s window give 60,000 ms, so windowDurationTS is
			// 600,000,000 and durationTS 900,000,000 in 100 ns units.
			long windowDuration = determineDvrWindowDuration(windowSeconds, durationMS);
			long timeScale = 10000000L;	// all SM manifests made with a timescale of 10M
			long durationTS = durationMS * 10000L;
			long windowDurationTS = windowDuration * 10000L;
			
			playlistBuffer.append(String.format(FileChunk.split(118 - 16, ""), timeScale));
			// Live output advertises the DVR window, on-demand the whole duration; both pass one
			// less than the minimum available chunk count.
			if (isLive)
				playlistBuffer.append(String.format(FileChunk.split(16 - 7, ""), minChunks - 1, windowDurationTS));
			else
				playlistBuffer.append(String.format(Base64.insert("", 1321 / 232), minChunks - 1, durationTS));
			
			playlistBuffer.append("\n");
			
			// Bitrate derived from the video chunks; zero or negative falls back to 400,000.
			int videoBr = calcBitrate(chunkList);	
			if (videoBr <= 0)	// just in case
				videoBr = 400 * 1000;

		
			playlistBuffer.append(buildVideoPlaylist(shiftedList, dvrManifestCodecEntry, videoBr, null));

			if(streamStore.hasAudio() == true)
			{
				// 8: audio entries
				chunkList = getEntries(8, streamStore, playlistRequest, true);
				// Reassigns shiftedList, so the protection header below is built from the audio
				// entries when audio exists and from the video entries otherwise.
				shiftedList = dvrEntriesToShiftedEntries(streamStore, chunkList, playlistRequest, null);
				int audioBr = calcBitrate(chunkList);
				if (audioBr <= 0)	// just in case
					audioBr = 12500;	
				
				playlistBuffer.append(buildAudioPlaylist(shiftedList, dvrManifestCodecEntry, audioBr, null));
			}
			
			
			// Empty when there is no encryption delegate, no entries, or no usable
			// PlayReadyKeyInfo.
			String protectionHeader = buildProtectionHeader(httpCtx, streamStore, shiftedList);
			if (!StringUtils.isEmpty(protectionHeader))
				playlistBuffer.append(protectionHeader);
			
			playlistBuffer.append(FileChunk.split(886 / 243, ""));
			
			return playlistBuffer.toString().getBytes();
		}
		catch(Exception e)
		{
			// Logs with the store's context and prints the stack trace, then falls through to
			// return null.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 1037 / 234), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}	
	
	/**
	 * Asks the encryption delegate about the first shifted entry only, passing 2, that entry's
	 * index, the entry, the context and the store. Info that is not PlayReadyKeyInfo is logged and
	 * dropped; usable info has its header bytes Base64-encoded with option 8 and wrapped between
	 * fixed texts, a null header giving an empty encoded part. Every other case returns an empty
	 * string.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> series)
	{
		StringBuffer protectionBuffer = new StringBuffer();
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
				
		if( (encryptionDelegate != null) && (!series.isEmpty()) )
		{
			DvrMbrShiftedEntry fseItem = series.get(0);
			
			IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(2, fseItem.entry.getIndex(), fseItem.entry, httpCtx, dvrStreamStore);
			if (encryptionInfo != null && !(encryptionInfo instanceof PlayReadyKeyInfo))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(961 / 179, ""), logPrefix, encryptionInfo));
				encryptionInfo = null;
			}
				
			
			if(encryptionInfo != null)
			{
				PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)encryptionInfo;
				if (keyInfo != null)
				{
					String headerBytesBase64 = "";
					
					byte[] headerBytes = keyInfo.getProtectionHeaderBytes();
					if (headerBytes != null)
						headerBytesBase64 = Base64.encodeBytes(headerBytes, 8);
				
					
					protectionBuffer.append(Base64.insert("", -38 - -47));
					protectionBuffer.append(FileChunk.split(17 + 101, "") + headerBytesBase64 + Base64.insert("", 10 - 30) + "\n");
					protectionBuffer.append(Base64.insert("", 11 + 86));
				}
			}
		}
		
		return protectionBuffer.toString();
	}
	
	/**
	 * Caps the recorded duration at the storage window: windowSeconds 60 with durationMS 90,000
	 * gives 60,000, with durationMS 45,000 gives 45,000. A window of zero or less gives 0, which
	 * live manifests then write as a zero window.
	 */
	@Override
	protected long determineDvrWindowDuration(int windowSeconds, long durationMS)
	{
		long onDemandDuration = 0L;

		// calculate DVR window duration, or zero if not supplied
		if(windowSeconds > 0)
			onDemandDuration = Math.min(durationMS, (windowSeconds * 1000));	
		
		return onDemandDuration;
	}
	
	/**
	 * Merges the playlist's bitrates into one manifest: an audio block from one chosen store,
	 * video stream info from the first bitrate with chunks, one quality level per bitrate with
	 * chunks, and one chunk list shared by all levels. The isLive argument only decides how the
	 * audio bitrate is chosen; the live form of the timing line uses the stores' liveness and the
	 * request instead. Any exception yields an empty string.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpCtx, Map<String, String> queryParams,
											IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String playlistName, 
											boolean isLive,	SmoothStreamingLivePlaylist livePlaylist,
											DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment playlistAlign)
	{
		try
		{
			StringBuffer playlistBuffer = new StringBuffer();
			
			if(debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(1129 / 245, ""),
						logPrefix, playlistRequest, appInstance.getName(), dvrSessionInfo, playlistName));
			}
			
			String dvrStreamId = dvrSessionInfo.getDvrManagerId();		
			
			// -1 means not yet read; the audio store's manager sets it first, else the first video
			// store's. If neither exists the timing line receives -2.
			int minChunks = -1;
			
			String firstEntryStreamName = null;
			// Default audio bitrate, replaced in the loop below by the first named entry's
			// bitrate.
			int audioBr = 12500;
			String audioStreamName = livePlaylist.getAudioStreamName();
			
			// first, attempt to use the audio stream name as the audio content
			for(String bitrateStr : livePlaylist.getBitrates())
			{
				// The audio source name is the first entry with a stream name, unless an entry's
				// name equals the playlist's audio stream name. audioBr keeps the first named
				// entry's bitrate either way: with bitrates 800000 and 300000 and the audio name
				// on the second, the name is the second stream's but audioBr is 800000.
				int videoBr = Integer.parseInt(bitrateStr);
				SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateStr);
				String streamName = playlistEntry.getStreamName();
				
				if(streamName == null)
					continue;
				
				if(firstEntryStreamName == null)
				{
					firstEntryStreamName = streamName;
					audioBr = videoBr;
				}
	
				if(streamName.equals(audioStreamName))
					firstEntryStreamName = streamName;
			}
			
			// find an available DVR stream manager and stream store for audio
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, firstEntryStreamName, false);
			IDvrStreamStore audioStore = null;
			// Without a manager or store, audioStore stays null and the next loop may adopt any
			// store that has audio.
			if(dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 1 - -6), logPrefix, (appInstance == null) ? "" : appInstance.getContextStr(), firstEntryStreamName));			
			}
			else
			{
				String version = determineStreamVersion(dvrStreamManager, firstEntryStreamName);
				audioStore = dvrStreamManager.getStreamStore(version);
				if(audioStore == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(265 / 68, ""), logPrefix, (appInstance == null) ? "" : appInstance.getContextStr(), firstEntryStreamName, version));			
			}
			
			// used to store the DVR stream store for each bitrate
			Map<String, IDvrStreamStore> storeMap = new HashMap<String, IDvrStreamStore>();
			List<String> bitrates = livePlaylist.getBitrates();
			
			// is stream live?
			boolean streamIsLive = true;
			
			// Bitrates whose manager or store cannot be found are logged and left out of storeMap,
			// so the video loop later skips them.
			for(String bitrateStr : bitrates)
			{
				SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateStr);
				IDvrStreamStore dvrStreamStore = null;

				String dvrStreamName = playlistEntry.getStreamName();
				dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, dvrStreamName, false);
				if(dvrStreamManager == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(35 * 35, ""), logPrefix, (appInstance == null) ? "" : appInstance.getContextStr(), dvrStreamName));
					continue;
				}
				
				String version = determineStreamVersion(dvrStreamManager, dvrStreamName);				
				dvrStreamStore = dvrStreamManager.getStreamStore(version);
				if(dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 7 * 5), logPrefix, (appInstance == null) ? "" : appInstance.getContextStr(), dvrStreamName, version));
					continue;
				}
				
				storeMap.put(bitrateStr, dvrStreamStore);
				
				// A single non-live store makes the whole result non-live.
				if(!dvrStreamStore.isLive())
					streamIsLive = false;
				
				// attempt to get an audio store
				if(audioStore == null && dvrStreamStore.hasAudio())
				{
					// Fallback audio source: the first resolved store that reports audio.
					audioStore = dvrStreamStore;
				}
			}
			
			// final live determination
			boolean isLiveStream = streamIsLive;
			// The request can only switch live output off, never on.
			if(playlistRequest != null)
				isLiveStream = isLiveStream && playlistRequest.isLiveRequest();

			
			String audioManifestStr = "";
			long durationMS = 0L;
			long windowDurationMS = 0L;
			long timeScale = 10000000L;		// all SM manifests made with a timescale of 10M
			
			if(audioStore != null && audioStore.hasAudio())
			{
				IDvrManifest dvrManifest = audioStore.getManifest();
				
				// convert request time to match that of the audio track
				DvrPlaylistRequest convertedAudioRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);

				// The start converted into the audio store's time map selects the codec entry used
				// for the audio block.
				DvrManifestCodecEntry codecEntry = dvrManifest.getCodecEntryForTime(convertedAudioRequest.getPlaylistStart());
				DvrManifestCodecEntry dvrManifestCodecEntry = null;
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					dvrManifestCodecEntry = codecEntry;
				
				IDvrStreamManager dvrStreamManagerItem = audioStore.getDvrManager();
				
				// set min available chunks, if not set already
				if(minChunks == -1)
					minChunks = dvrStreamManagerItem.getMinimumAvailableChunks();
				
				// 8: audio entries
				List<DvrManifestEntry> chunkList = getEntries(8, audioStore, convertedAudioRequest, false);
				// Without audio entries the audio block stays empty and only a warning is logged.
				if (chunkList != null && !chunkList.isEmpty())
				{
					// when not calculating the bitrate from the chunks, use the playlist's audio bitrate
					if(!isLive)
					{
						// Non-live requests take the playlist's entry audio bitrate when positive,
						// else its parsed audio bitrate string, else the earlier default.
						if(livePlaylist.getEntryBitrateAudio() > 0)
							audioBr = livePlaylist.getEntryBitrateAudio();
						else if(livePlaylist.getAudioBitrate() != null)
							audioBr = Integer.parseInt(livePlaylist.getAudioBitrate());
					}
					
					// adapt manifest start to match that of the first stream to return the audio chunks
					DvrPlaylistAlignmentEntry startAlignEntry = null;
					// Alignment is looked up by the audio store's name; when found, the chunk
					// lines also carry indices.
					if(playlistAlign != null)
						startAlignEntry = playlistAlign.get(audioStore.getStreamName());
					
					// Shifting gets the unconverted request, while the entry lookup above used the
					// converted one.
					List<DvrMbrShiftedEntry> shiftedList = dvrEntriesToShiftedEntries(audioStore, chunkList, playlistRequest, startAlignEntry);
					
					int audioStreamBr = audioBr;
					// Live output measures the bitrate from the chunks and falls back to audioBr
					// when that is zero or less.
					if(isLive)
					{
						audioStreamBr = calcBitrate(chunkList);
						if (audioStreamBr <= 0)
							audioStreamBr = audioBr;	// just in case
					}
					
					audioManifestStr = buildAudioPlaylist(shiftedList, dvrManifestCodecEntry, audioStreamBr, startAlignEntry);
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(70 - 3, ""), logPrefix, audioStore.getContextStr()));
				}
			}
			
			String protectionHeader = "";
			StringBuffer videoManifest = new StringBuffer();
			String videoChunkList = "";
			boolean createdVChunklist = false;
			// Taken from the first bitrate that yields chunks and also stored on dvrSessionInfo.
			long firstChunkIndex = -1;
			// Counts only bitrates that produced chunks, so quality level numbers run contiguously
			// from 0.
			int videoLevel = 0;
			for(String bitrateStr : bitrates)
			{
				// A non-numeric bitrate string throws here and the catch below turns it into an
				// empty result.
				int videoBr = Integer.parseInt(bitrateStr);

				IDvrStreamStore streamStore = storeMap.get(bitrateStr);
				
				if(streamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(45 * 33, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bitrateStr));
					continue;
				}
				
				IDvrStreamManager dvrManagerItem = streamStore.getDvrManager();
				
				// set min available chunks, if not set already
				if(minChunks == -1)
					minChunks = dvrManagerItem.getMinimumAvailableChunks();

				
				IDvrManifest dvrManifest = streamStore.getManifest();
					
				// convert request time to match that of this stream
				DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);

				// 9: video entries
				List<DvrManifestEntry> chunkList = getEntries(9, streamStore, convertedPlaylistRequest, false);
				
				// Each bitrate uses the codec entry at its own converted start, so dimensions and
				// codec config can differ per level.
				DvrManifestCodecEntry codecEntry = dvrManifest.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
				DvrManifestCodecEntry dvrManifestCodecEntry = null;
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					dvrManifestCodecEntry = codecEntry;
				
				if(chunkList.size() > 0)
				{
					// adapt manifest start to match that of a video stream
					DvrPlaylistAlignmentEntry alignmentEntry = null;
					if(playlistAlign != null)
					{
						String rid = streamStore.getStreamName();
						alignmentEntry = playlistAlign.get(rid);
					}
					
					List<DvrMbrShiftedEntry> shiftedList = dvrEntriesToShiftedEntries(streamStore, chunkList, playlistRequest, alignmentEntry);
					if(firstChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedList) )
					{
						firstChunkIndex = getFirstChunkIndex(shiftedList);
						dvrSessionInfo.setFirstChunkIndex(firstChunkIndex);
					}
				
					// Only the first bitrate with chunks supplies the protection header, the
					// stream info (with storeMap.size() as the level count), duration, window and
					// chunk list; later bitrates add just a quality level.
					if(!createdVChunklist)
					{
						protectionHeader = buildProtectionHeader(httpCtx, streamStore, shiftedList);
																															
						videoManifest.append(buildVideoStreamInfo(storeMap.size(), shiftedList, dvrManifestCodecEntry, (alignmentEntry!= null)));
						videoManifest.append("\n");
						
						durationMS = calculateDuration(shiftedList);
						windowDurationMS = determineDvrWindowDuration(streamStore.getDvrManager().getDvrStorageWindowSeconds(), durationMS);
						videoChunkList = buildChunkList(shiftedList, (alignmentEntry!= null));
						
						// mark first chunk list created so next iteration of loop will not create it once more
						createdVChunklist = true;
					}
					
					videoManifest.append(buildVideoQualityLevel(videoLevel, shiftedList, dvrManifestCodecEntry, videoBr));
					videoManifest.append("\n");
					videoLevel++;
				}
			}
			// The shared chunk list follows all quality levels, then the closing text.
			videoManifest.append(videoChunkList);
			videoManifest.append(Base64.insert("", 368 / 80)).append("\n");
			
			// write SmoothStreamingMedia entry
			long durationTS = durationMS * 10000L;	// convert duration to 100ns
			long windowDurationTS = windowDurationMS * 10000L;	// convert duration to 100ns
			
			// The header is written only now, once durations are known, yet still comes first
			// because playlistBuffer has been empty until here.
			playlistBuffer.append(String.format(Base64.insert("", 13 * 45), timeScale));
			if (isLiveStream)
				playlistBuffer.append(String.format(FileChunk.split(63 - 51, ""), minChunks - 1, windowDurationTS));
			else
				playlistBuffer.append(String.format(Base64.insert("", 23 * 17), minChunks - 1, durationTS));
			playlistBuffer.append("\n");
			
			
			// Output order: header, audio block, video block, optional protection header, closing
			// text.
			playlistBuffer.append(audioManifestStr);
			playlistBuffer.append(videoManifest);

			// build the optional protection information			
			if (!StringUtils.isEmpty(protectionHeader))
				playlistBuffer.append(protectionHeader);
		
			playlistBuffer.append(FileChunk.split(-10 - 38, ""));
			
			return playlistBuffer.toString();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 61 * 57), logPrefix, playlistName), e);
			e.printStackTrace();
		}
				
		return "";
		
	}
	
	/**
	 * Renders the audio block: an opening line with the chunk count, the constant 1 and alignment
	 * text, then stream info at quality level 0, the chunk list and closing text. An empty list
	 * yields an empty string; with chunks present the codec entry must be non-null.
	 */
	private final String buildAudioPlaylist(List<DvrMbrShiftedEntry> shiftedList, DvrManifestCodecEntry dvrManifestCodecEntry, int audioBr, DvrPlaylistAlignmentEntry startAlignEntry)
	{
		StringBuffer audioBuffer = new StringBuffer();
			
		int chunkCount = shiftedList.size();
		
		if (chunkCount > 0)
		{	
			int fullFragments = chunkCount;
			String hasAlignment = "";
			// The alignment text differs only by whether an alignment entry was given.
			if (startAlignEntry != null)
				hasAlignment = String.format(FileChunk.split(1 - -47, ""));
			else
				hasAlignment = String.format(FileChunk.split(621 / 115, ""));
			audioBuffer.append(String.format(FileChunk.split(62 - -23, ""), fullFragments, 1, hasAlignment)).append("\n");
			
			// add in the audio stream information here...
			audioBuffer.append(buildAudioStreamInfo(0, shiftedList, dvrManifestCodecEntry, audioBr));
			audioBuffer.append("\n");
			
			// update the fragment list
			audioBuffer.append(buildChunkList(shiftedList, (startAlignEntry != null)));
			
			audioBuffer.append(Base64.insert("", 313 / 47)).append("\n");
		}
		
		return audioBuffer.toString();
	}

	/**
	 * Callers pass only non-empty lists, checked with CollectionUtils.isEmpty before the call.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> chunkList)
	{		
		DvrMbrShiftedEntry entry = chunkList.get(0);
		return entry.index;
	}
	
	/**
	 * Fills one format with the quality level, bitrate, a tag and fourCC chosen by codec id,
	 * sample frequency, channel count and the hex of the codec config, then appends closing text.
	 * Codec ids other than 10 and 2 keep the default tag and fourCC.
	 */
	private final String buildAudioStreamInfo(int qualityLevel, List<DvrMbrShiftedEntry> shiftedList, DvrManifestCodecEntry dvrManifestCodecEntry, int bitrate)
	{
		String audioStreamInfo = "";
		
		MediaCodecInfoAudio audioInfo = dvrManifestCodecEntry.getAudioCodec();
		
		int codecId = audioInfo.getCodecId();
		int audioSampleFrequency = audioInfo.getAudioSampleFrequency();
		int audioStreamChannels = audioInfo.getAudioChannels();
		String hexCodecPrivateData = BufferUtils.encodeHexString(audioInfo.getCodecConfig());
		String audioTag = FileChunk.split(90 - 53, "");
		String fourCC = Base64.insert("", 105 + 89);
		
		if (codecId == 10)	// AAC
		{
			audioTag = Base64.insert("", 1303 / 188);
			fourCC = Base64.insert("", 342 / 61);
		}
		else if (codecId == 2)	// MP3
		{
			audioTag = Base64.insert("", 78 - 47);
			fourCC = FileChunk.split(37 * 37, "");
		}
		
		String audioStreamDataFormat = Base64.insert("", -18 - 14);
		audioStreamInfo = String.format(audioStreamDataFormat, qualityLevel, bitrate, audioTag, audioSampleFrequency, audioStreamChannels, fourCC, hexCodecPrivateData);
		
		audioStreamInfo = audioStreamInfo + Base64.insert("", 39 + 10);
		
		return audioStreamInfo;
	}
	
	

	/**
	 * Single-rendition video block: an opening line with the chunk count, the constant 1, width
	 * and height given twice and alignment text, then quality level 0, the chunk list and closing
	 * text. An empty list yields an empty string.
	 */
	private final String buildVideoPlaylist(List<DvrMbrShiftedEntry> shiftedList, DvrManifestCodecEntry dvrManifestCodecEntry, int videoBr, DvrPlaylistAlignmentEntry startAlignEntry)
	{
		StringBuffer playlistBuffer = new StringBuffer();

		int chunkCount = shiftedList.size();
		
		if (chunkCount > 0)
		{
			MediaCodecInfoVideo videoInfo = dvrManifestCodecEntry.getVideoCodec();
			
			int displayHeight = videoInfo.getDisplayHeight();
			int displayWidth = videoInfo.getDisplayWidth();
			
			String hasAlignment;
			if (startAlignEntry != null)
				hasAlignment = String.format(FileChunk.split(29 + 110, ""));
			else
				hasAlignment = String.format(FileChunk.split(57 * 53, ""));
			
			playlistBuffer.append(String.format(FileChunk.split(201 / 39, ""), chunkCount, 1, 
					displayWidth, displayHeight, displayWidth, displayHeight, hasAlignment)).append("\n");
			
			playlistBuffer.append(buildVideoQualityLevel(0, shiftedList, dvrManifestCodecEntry, videoBr));
			playlistBuffer.append("\n");
			
			playlistBuffer.append(buildChunkList(shiftedList, (startAlignEntry != null)));
			playlistBuffer.append(FileChunk.split(704 / 110, "")).append("\n");
		}
			
		return playlistBuffer.toString();
	}
	
	/**
	 * Builds only the video opening line; the caller appends quality levels, chunk list and
	 * closing text. An empty list yields an empty string.
	 */
	private final String buildVideoStreamInfo(int qualityLevelCount, List<DvrMbrShiftedEntry> shiftedList, DvrManifestCodecEntry dvrManifestCodecEntry, boolean hasAlignment)
	{
		String videoPlaylist = "";
		
		int sizeOfChunkList = shiftedList.size();
		if (sizeOfChunkList > 0)
		{
			MediaCodecInfoVideo videoInfo = dvrManifestCodecEntry.getVideoCodec();
	
			int displayHeight = videoInfo.getDisplayHeight();
			int displayWidth = videoInfo.getDisplayWidth();
			
			final String hasAlignmentStr;
			if (hasAlignment)
				hasAlignmentStr = String.format(Base64.insert("", -2 - -36));
			else
				hasAlignmentStr = String.format(FileChunk.split(30 + 8, ""));
			
			videoPlaylist = "";
			videoPlaylist += String.format(FileChunk.split(-12 - -35, ""), 
							sizeOfChunkList, qualityLevelCount, displayWidth, displayHeight, displayWidth, displayHeight, hasAlignmentStr);
		}
		
		return videoPlaylist;
	}
	
	/**
	 * Renders one quality level from the codec entry's dimensions and the bitrate, adding codec
	 * private data when the codec config parses. An empty or null list yields an empty string.
	 */
	private final String buildVideoQualityLevel(int qualityLevel, List<DvrMbrShiftedEntry> shiftedList, DvrManifestCodecEntry dvrManifestCodecEntry, int videoBr)
	{
		String videoQualityInfo = "";
		
		if (CollectionUtils.isEmpty(shiftedList))
			return videoQualityInfo;
		
		int streamCount = shiftedList.size();
		
		if (streamCount > 0)
		{
			MediaCodecInfoVideo videoInfo = dvrManifestCodecEntry.getVideoCodec();
			
			int displayHeight = videoInfo.getDisplayHeight();
			int displayWidth = videoInfo.getDisplayWidth();
			
			byte[] codecPrivateData = videoInfo.getCodecConfig();
			
			// convert the AVCC data to SMS private data
			H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(codecPrivateData, 0, codecPrivateData.length);
			String privateDataBlob = "";
			if (h264ConfigParts != null)
			{
				byte[] smsPrivateDataBytes = H264Utils.configPartsToSmoothPrivateData(h264ConfigParts);
				String hexCodecPrivateData = BufferUtils.encodeHexString(smsPrivateDataBytes);
				
				// Fixed prefix text followed by the hex of the converted private data.
				privateDataBlob = Base64.insert("", 105 - 104) + hexCodecPrivateData + "";
			}
			String d = String.format(FileChunk.split(396 / 113, ""), 
					qualityLevel, videoBr, FileChunk.split(234 / 34, ""), displayWidth, displayHeight, privateDataBlob);
			
			videoQualityInfo += d;
			
			videoQualityInfo += Base64.insert("", 23 - 13);
		}
		
		return videoQualityInfo;
	}
	
	/**
	 * One line per shifted entry with its start and duration scaled to 100 ns; aligned lines also
	 * carry the entry index. Example: start 4,000 and stop 6,000 ms give 40,000,000 and
	 * 20,000,000.
	 */
	private final String buildChunkList(List<DvrMbrShiftedEntry> shiftedList, boolean hasAlignment)
	{
		StringBuffer chunkListBuffer = new StringBuffer();
		
		for(DvrMbrShiftedEntry entry : shiftedList)
		{

			// Duration in milliseconds, taken as the gap from this entry's start to its stop.
			long chunkDurationMS = entry.stop - entry.start;
			
			String chunkDataString = "";
			if (hasAlignment)
				chunkDataString += String.format(FileChunk.split(51 * 11, ""), entry.index, entry.start * 10000L, chunkDurationMS * 10000L);
			else
				chunkDataString = String.format(FileChunk.split(-12 - 32, ""), entry.start * 10000L, chunkDurationMS * 10000L);
			chunkListBuffer.append(chunkDataString).append("\n");
			

		}
		
		return chunkListBuffer.toString();
	}
}

/*
 * Turns stored DVR manifest entries into HLS-style text playlists, and turns stored DVR chunks
 * into packetized transport-stream or audio-only segments. The playlist path runs from
 * getAbsolutePlaylist or getMultibitrateAbsolutePlaylist through getEntries and the alignment
 * shift, then through the master getAbsolutePlaylist, which writes the header, and
 * buildMediaPlaylistBody, which writes one duration line and one URI line per entry. The segment
 * path is convertDvrChunks. It parses the chunks into AMF packets, sorts them by timecode, groups
 * the audio, and feeds each group through ingestPacketHolder into setPendingTSHolder and then
 * addHolderToChunk. The fields tsPacketizer, encryptor and pendingTSHolder carry state between
 * those steps, so conversions on one instance must not overlap.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * This class prepares all information required in the cupertino format. It uses information from the DvrStore information (DvrChunks) and
 * creates TS Chunks using the frames in these containers.
 *
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	private static final Object logPrefix = Base64.insert("",185/47);
	/**
	 * Keeps the ingested video codec config between packets, so later video packets are packetized
	 * with it.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Reset at the start of each convertDvrChunks call and set only when valid Cupertino
	 * encryption info is found; while it is null, blocks pass through unencrypted.
	 */
	private CupertinoEncryptor encryptor = null;
	/**
	 * Holds the most recently produced block back by one step, so the encryptor can learn whether
	 * a block is the last one in the segment before it encrypts it.
	 */
	private CupertinoTSHolder pendingTSHolder = null;

	public DvrPlayerAdapterCupertino() {
	}

	/**
	 * Returns a visual absolute playlist including the appropriate EXT-X header information
	 */
	@Override
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore,  DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment alignment)
	{
		// The debug log guards against a null store before the null check below rejects it.
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.split(91-6,""), logPrefix,(dvrStreamStore != null ? dvrStreamStore.getContextStr() : null), playlistRequest));
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(115-77,""), logPrefix,dvrStreamStore));
			return null;
		}

		// The requested times are mapped into the store's own time scale before entries are
		// selected, so entry lookups and the later shift both work in DVR units.
		DvrPlaylistRequest timeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		try
		{
			// The third argument of true is the only difference from the multibitrate variant,
			// which passes false.
			List<DvrManifestEntry> listEntries = getEntries(dvrStreamStore, timeScaleRequest, true);
			// A null or empty selection falls through and returns null, the same as a failure.
			if (listEntries != null && !listEntries.isEmpty())
				return getAbsolutePlaylist(appContext, dvrStreamStore, listEntries, timeScaleRequest, alignment);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("",5-22), logPrefix,dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment alignment)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("",5+39), logPrefix,(dvrStreamStore != null ? dvrStreamStore.getContextStr() : null), playlistRequest));
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",24-31), logPrefix,dvrStreamStore));
			return null;
		}
		DvrPlaylistRequest timeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);

		try
		{
			// This uses the same flow as getAbsolutePlaylist, but with false passed to getEntries;
			// the rest goes through the shared master method.
			List<DvrManifestEntry> listEntries = getEntries(dvrStreamStore, timeScaleRequest, false);
			if (listEntries != null && !listEntries.isEmpty())
				return getAbsolutePlaylist(appContext, dvrStreamStore, listEntries, timeScaleRequest, alignment);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("",55-63), logPrefix,dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * This is the master method which builds and absolute playlist
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> listEntries, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment alignment)
	{
		try
		{
			DvrPlaylistAlignmentEntry alignmentEntry = null;
			if (listEntries == null || listEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).warn(String.format(Base64.insert("",1094/254), logPrefix));
				return null;
			}
			boolean isLivePlaylistRequest = playlistRequest.isLiveRequest();
			if (dvrStreamStore != null)
			{
				// A playlist is treated as live only when the request asks for live and the store
				// is still recording. This decides whether the closing header line is added.
				isLivePlaylistRequest = isLivePlaylistRequest && dvrStreamStore.isLive();
				if (alignment != null)
					alignmentEntry = alignment.get(dvrStreamStore.getStreamName());
			}

			// Converting to shifted entries applies the alignment offsets. Every later step,
			// including durations, indexes and URIs, uses the shifted values rather than the raw
			// manifest times.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(dvrStreamStore, listEntries, playlistRequest, alignmentEntry);

			// first entry reported by the rendition
			int firstEntryIndex = 0;
			// The media sequence number comes from the first shifted entry's index, so players can
			// match segments across refreshes. It stays 0 when that slot is null.
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			if (firstEntry != null)
				firstEntryIndex = (int)firstEntry.index;
			// maximum entry duration, rounded to an integer
			int maxDurationSeconds = getMaxEntryDurationSeconds(shiftedEntries);

			// generic header
			int extXVersion = 2;
			// The version defaults to 2 and is overridden only by a Cupertino streamer context. A
			// value of 0 or below drops the version line entirely.
			if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();

			StringBuffer playlistBuffer = new StringBuffer();
			playlistBuffer.append(FileChunk.split(1016/251,""));
			if (extXVersion > 0)
				playlistBuffer.append(Base64.insert("",4+75).replace("",extXVersion+"")+"\n");
			playlistBuffer.append(Base64.insert("",49*45));
			playlistBuffer.append(Base64.insert("",782/189)+maxDurationSeconds+"\n");
			playlistBuffer.append(FileChunk.split(119+55,"")+firstEntryIndex+"\n");
			// This line is appended only for non-live requests, so a finished or non-live
			// recording is marked as complete.
			if (isLivePlaylistRequest == false)
				playlistBuffer.append(Base64.insert("",125-90));

			// playlist body construction
			playlistBuffer.append(buildMediaPlaylistBody(appContext, dvrStreamStore, shiftedEntries, alignmentEntry));

			if (debug)
				WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).info(FileChunk.split(28+74,"")+playlistBuffer);

			// getBytes() uses the platform default charset.
			return playlistBuffer.toString().getBytes();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).error(String.format(Base64.insert("",29+62), logPrefix), ex);
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the maximum duration of the shifted entries in seconds, rounded up; 2 if there are no entries
	 */
	private final int getMaxEntryDurationSeconds(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// Durations are stop minus start in milliseconds. Adding .5 before rounding pushes values
		// upward: 5400 ms gives round(5.9) = 6, and 6000 ms gives round(6.5) = 7.
		if (!shiftedEntries.isEmpty())
		{
			long maxDuration = 0;
			for(DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
			{
				long duration = shiftedEntry.stop - shiftedEntry.start;
				if (duration > maxDuration)
					maxDuration = duration;
			}

			return (int)Math.round(maxDuration / 1000.0 + .5);
		}

		return 2;
	}

	/**
	 * Converts one holder into packetized bytes according to its FLV type: 8 for audio, 9 for
	 * video, and 18 for data, which is ignored. The result is queued through setPendingTSHolder,
	 * so it is written only when the next block arrives or at the final flush.
	 */
	private final void ingestPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder packetHolder, int streamType)
	{
		CupertinoTSHolder tsHolder = null;

		// audio
		if (packetHolder.getType() == 8)
		{
			byte[] bytes = null;
			// streamType is the stream mode from convertDvrChunks. Mode 2 writes raw MP3 and mode
			// 3 writes raw AAC for audio-only segments; any other mode wraps the grouped audio in
			// TS packets.
			if (streamType == 2) // MP3
				bytes = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamType == 3) // AAC
				bytes = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else {
                List<CupertinoPacketHolder> array = packetHolder.getHolders();
                bytes = tsPacketizer.audioPacketsToTS(array);
            }
			if (bytes != null)
			{
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				// The data length records the source payload size, not the packetized length.
				// addHolderToChunk adds it to the chunk's data size.
				tsHolder.setDataLen(packetHolder.getDataLen());
			}

			setPendingTSHolder(chunk, tsHolder, false);
		}
		// video
		else if (packetHolder.getType() == 9)
		{
			// Codec config packets produce no output block. They only prime the packetizer, so
			// they must be ingested before the frames that depend on them; the timecode sort keeps
			// that order.
			if (packetHolder.isCodecConfig())
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			else
			{
				byte[] bytes = tsPacketizer.videoPacketToTS(packetHolder);

				if (bytes != null)
				{
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					// The key flag lets addHolderToChunk count keyframes in the segment.
					tsHolder.setKey(packetHolder.isKey());
				}

				setPendingTSHolder(chunk, tsHolder, false);
			}
		}
		// data packets are not written
		else if (packetHolder.getType() == 18)
		{
		}

	}



	/**
	 * Builds the per-segment lines. For each shifted entry it optionally writes an encryption key
	 * line, then a duration line and a URI line formatted with the shifted index.
	 */
	private final String buildMediaPlaylistBody(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer playlistBuffer = new StringBuffer();

		// Starts empty, so the first non-empty key URL always produces a key line.
		String currentEncUrl = "";
		int entryCount = shiftedEntries.size();

		DvrBaseEncryptionInfoDelegate encryptionDelegate = this.getChunkEncryptionDelegate(dvrStreamStore);

		if (entryCount > 0)
		{
			for(DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
			{
				DvrManifestEntry dvrManifestEntry = shiftedEntry.entry;
				long duration = (shiftedEntry.stop - shiftedEntry.start);
				String encUrl = null;

				long keyIndex = dvrManifestEntry.getIndex();
				if (encryptionDelegate != null && dvrManifestEntry instanceof DvrManifestChunkEntry)
				{
					// Encryption info is looked up per entry using the manifest entry's own index,
					// not the shifted index. Only chunk entries are eligible.
					IDvrEncryptionInfo encInfo = encryptionDelegate.getEncryptionInfo(1, (int)keyIndex, dvrManifestEntry, httpStreamerAppContext, dvrStreamStore);

					// Info of any other type is logged and ignored, so that entry gets no key
					// line.
					if (encInfo != null && !(encInfo instanceof CupertinoEncInfo))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",477/69), logPrefix, encInfo));
						encInfo = null;
					}

					if (encInfo != null)
						encUrl = ((CupertinoEncInfo)encInfo).getEncUrl();
				}

				// write a key line only when the key URL changes
				if (encUrl != null && encUrl.length() > 0 && !currentEncUrl.equalsIgnoreCase(encUrl))
				{
					String keyURL = Base64.insert("",-22- -35).replace("",Base64.insert("",60+18));

					String keyParamsStr = "";
					if (encUrl.indexOf("") >= 0)
						keyParamsStr = "";

					keyURL = keyURL.replace(FileChunk.split(36-3,""),encUrl + keyParamsStr + FileChunk.split(26-52,"") );
					playlistBuffer.append(keyURL+"\n");
					currentEncUrl = encUrl;
				}

				// The duration comes from the shifted stop and start and is converted from
				// milliseconds to seconds by the Cupertino utility.
				playlistBuffer.append(FileChunk.split(-60- -25,"")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration)+"\n");
				playlistBuffer.append(String.format(Base64.insert("",778/183),shiftedEntry.index, Base64.insert("", -31- -60))+"\n");

			}
		}

		return playlistBuffer.toString();
	}


	/**
	 * Builds one segment from an optional video chunk and an optional audio chunk. It returns a
	 * LiveStreamPacketizerCupertinoChunk, or null if both are missing or any step throws.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, long clipId)
	{
		try
		{
			boolean hasVideo = (videoManifestEntry != null && videoChunk != null);
			boolean hasAudio = (audioManifestEntry != null && audioChunk != null);
			if (hasVideo == false && hasAudio == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",49*47), logPrefix));
				return null;
			}

			// The number of audio frames merged into one output block. It defaults to 3 and can be
			// overridden by a store property.
			int audioPacketCombine = 3;
			if (dvrStreamStore != null)
				audioPacketCombine = dvrStreamStore.getProperties().getPropertyInt(FileChunk.split(27*13,""), audioPacketCombine);

			long videoStartTimecode = 0;
			long videoStopTimecode = 0;
			int videoChunkIndex = 0;
			if (hasVideo)
			{
				videoStartTimecode = videoManifestEntry.getStartTimecode();
				videoStopTimecode = videoManifestEntry.getStopTimecode();
				videoChunkIndex = videoManifestEntry.getIndex();
			}
			else
			{
				// With no video, the audio entry supplies the segment's start, stop and index, so
				// an audio-only segment is timed and numbered by its audio track.
				videoStartTimecode = audioManifestEntry.getStartTimecode();
				videoStopTimecode = audioManifestEntry.getStopTimecode();
				videoChunkIndex = audioManifestEntry.getIndex();
			}

			// clipId is added to the start only. The duration set below uses the offset start
			// against the unshifted stop, and the same clipId is passed to the packet parser.
			videoStartTimecode += clipId;

			MediaCodecInfoAudio mediaInfoAudio = null;
			MediaCodecInfoVideo mediaInfoVideo = null;

			int audioCodecType = -1;
			int videoCodecType = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleFrequency = -1;

			if (hasAudio)
			{
				// AAC (10) and H.264 (7) are the assumed defaults; the chunk's media info
				// overrides them when present.
				audioCodecType = 10; // AAC

				mediaInfoAudio = audioChunk.getMediaInfoAudio();
				if (mediaInfoAudio != null)
				{
					audioCodecType = mediaInfoAudio.getCodecId();
					audioSampleFrequency = mediaInfoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = mediaInfoAudio.getAudioSamplesPerFrame();
				}
			}

			if (hasVideo)
			{
				videoCodecType = 7; // H.264

				mediaInfoVideo = videoChunk.getMediaInfoVideo();
				if (mediaInfoVideo != null)
					videoCodecType = mediaInfoVideo.getCodecId();
			}

			// 1: TS, 2: MP3, 3: AAC
			int streamMode = 0;
			// Any video forces TS mode even when audio is present. Audio-only segments become MP3
			// mode for codec 2 and AAC mode for anything else.
			if (hasVideo)
				streamMode = 1;
			else
			{
				if (audioCodecType == 2)
					streamMode = 2;
				else
					streamMode = 3;
			}


			long clipStartTimecode90 = videoStartTimecode * 90;

			encryptor = null;
			String encUrl = null;
			byte[] encRepeaterBytes = null;

			DvrBaseEncryptionInfoDelegate encryptionDelegate = this.getChunkEncryptionDelegate(dvrStreamStore);
			if (encryptionDelegate != null)
			{
				IDvrEncryptionInfo encInfo = null;

				// Video takes precedence for the key lookup. Both branches pass videoChunkIndex,
				// which holds the audio entry's index when there is no video.
				if (hasVideo && videoManifestEntry instanceof DvrManifestChunkEntry)
					encInfo = encryptionDelegate.getEncryptionInfo(1, videoChunkIndex, videoManifestEntry, appContext, dvrStreamStore);
				else if (hasAudio && audioManifestEntry instanceof DvrManifestChunkEntry)
					encInfo = encryptionDelegate.getEncryptionInfo(1, videoChunkIndex, audioManifestEntry, appContext, dvrStreamStore);
				else
					encInfo = null;

				if (encInfo != null && !(encInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(53*23,""), logPrefix, encInfo));
					encInfo = null;
				}

				if (encInfo != null && encInfo instanceof CupertinoEncInfo)
				{
					encryptor = new CupertinoEncryptor();
					// The encryptor is initialised with the segment index, which ties the
					// per-segment encryption setup to this chunk number.
					encryptor.init((CupertinoEncInfo)encInfo, videoChunkIndex);
					encUrl = ((CupertinoEncInfo)encInfo).getEncUrl();
					encRepeaterBytes = ((CupertinoEncInfo)encInfo).getEncRepeaterBytes();
				}
			}

			LiveStreamPacketizerCupertinoChunk liveChunk = new LiveStreamPacketizerCupertinoChunk(videoChunkIndex);
			liveChunk.setStartTimecode(videoStartTimecode);
			// Segments built here are marked non-cacheable.
			liveChunk.setCacheable(false);
			liveChunk.setEncUrl(encUrl);
			liveChunk.setEncRepeaterBytes(encRepeaterBytes);
			liveChunk.setStreamMode(streamMode);
			liveChunk.setDuration(videoStopTimecode-videoStartTimecode);

			if (hasAudio)
				liveChunk.setCodecInfoAudio(mediaInfoAudio);
			if (hasVideo)
				liveChunk.setCodecInfoVideo(mediaInfoVideo);

			// The header block is queued first, so it becomes the first block of the segment and
			// is the first block the encryptor sees.
			byte[] headerBytes = getChunkHeaderBytes(streamMode, videoCodecType, audioCodecType, videoStartTimecode);
			if (headerBytes != null)
				setPendingTSHolder(liveChunk, new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, videoStartTimecode, videoStartTimecode * 90), false);

			DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;
			if (hasVideo)
				videoPackets = parser.createAMFPacketsFromAVChunk(videoChunk, clipId);

			long estimatedOffsetAudio90 = 0;

			List<AMFPacket> audioPackets = null;
			if (hasAudio)
			{
				audioPackets = parser.createAMFPacketsFromAVChunk(audioChunk, clipId);

				UUIDDvrHeaderData dvrHeaderData = parser.extractHeaderInfo(audioChunk);
				if (dvrHeaderData != null)
				{
					// Estimates the fixed offset between the 90 kHz and millisecond start stamps
					// in the DVR header. For example, packetStart 1000 and packetStart90 90045
					// give an offset of 45 ticks. Offsets larger than 180 ticks (2 ms) are
					// discarded as 0.
					estimatedOffsetAudio90 = dvrHeaderData.packetStart90 - (dvrHeaderData.packetStart * 90);
					if (Math.abs(estimatedOffsetAudio90) > 180)
						estimatedOffsetAudio90 = 0;
				}
			}

			if (hasAudio && audioPackets != null)
			{
				// When the chunk's media info lacks a sample rate or frame size, they are read
				// from the first audio packet. This happens before any packet is removed from the
				// list.
				if (audioSampleFrequency == -1 || audioSamplesPerFrame == -1)
				{
					MediaCodecInfoAudio extractedMediaInfoAudio = extractAudioInfoFromPacket(audioCodecType, audioPackets.get(0));
					if (extractedMediaInfoAudio != null)
					{
						audioSampleFrequency = extractedMediaInfoAudio.getAudioSampleFrequency();
						audioSamplesPerFrame = extractedMediaInfoAudio.getAudioSamplesPerFrame();
					}
				}
			}


            // Audio is added before video, and Collections.sort is stable, so an audio and a video
            // packet with equal timecodes keep audio first.
            List<AMFPacket> consumeablePackets = new ArrayList<AMFPacket>();
            if (audioPackets != null && !audioPackets.isEmpty()) {
                if (audioCodecType == 2) {
                    AMFPacket packet = audioPackets.remove(0);
                }
                consumeablePackets.addAll(audioPackets);
            }

            if (videoPackets != null && !videoPackets.isEmpty()) {
                consumeablePackets.addAll(videoPackets);
            }
            // packets may not be in sync, to be sorted first (for A/V)
            Collections.sort(consumeablePackets, new PacketTimeComparator());
            CupertinoPacketHolder packetHolder = null;

            // count of outputted audio packets (for internal validation)
            int audioOutCount = 0;
            long packetOffset = 0;
            int currentSampleFreq = -1;
            long estimatedSampleCount = 0;

            // Each packet is converted to a holder stamped in 90 kHz ticks. Audio is grouped into
            // audioPacketCombine-sized holders, and each video packet is ingested on its own.
            // Audio is grouped only when the rate and frame size are known; otherwise audio
            // packets are dropped.
            for(AMFPacket amfPacket : consumeablePackets)
            {
                int amfPacketType = amfPacket.getType();

                // transform amf packet to holder
                CupertinoPacketHolder holder = packetToHolder(amfPacket);
                amfPacket.setAbsTimecode(holder.getTimecode());

                // audio
				if (amfPacketType == 8 && audioSampleFrequency > 0 && audioSamplesPerFrame > 0)
				{
					long timecode =  holder.getTimecode();
					long timecode90 = timecode*90+estimatedOffsetAudio90;

					// For MP3 and AAC, the 90 kHz timestamps are derived from a running sample
					// count rather than from the rounded millisecond stamps. Example at 44100 Hz
					// with 1024 samples per frame: the first frame at 0 ms starts the count at 0.
					// The next frame at 23 ms gives 1024 samples, round(23.22) = 23, which is
					// within 1 ms, so timecode90 = round(1024*90000/44100) = 2090 instead of 2070.
					if (audioCodecType == 2 || audioCodecType == 10)
                    {
						if (currentSampleFreq != -1 && currentSampleFreq == audioSampleFrequency)
						{
							long estimatedAuxSampleCount = estimatedSampleCount + audioSamplesPerFrame;
							int roundedWMSTimecode = (int)Math.abs(Math.round(estimatedAuxSampleCount * 1000.0 / currentSampleFreq) - timecode);
							if (roundedWMSTimecode <= 1)
							{
								estimatedSampleCount = estimatedAuxSampleCount;
								timecode90 = Math.round( (double)(estimatedSampleCount * 90000) / (double)currentSampleFreq);
							}
							else
							{
								estimatedSampleCount = Math.round((timecode*90+estimatedOffsetAudio90) * currentSampleFreq / 90000.0);
								timecode90 = timecode*90+estimatedOffsetAudio90;
							}
						}
						else
						{
							// The first frame, or a change of sample rate, starts a new count.
							// timecode90 keeps the packet-based value computed above.
							currentSampleFreq = audioSampleFrequency;
							estimatedSampleCount = Math.round((timecode*90+estimatedOffsetAudio90) * currentSampleFreq / 90000.0);
						}
					}

                    holder.setTimecode90(timecode90);
					// A new group takes its timecode and the audio codec info from its first
					// frame.
					if (packetHolder == null)
					{
						// add audio codec info
						packetHolder = new CupertinoPacketHolder();
						packetHolder.setType(8);
						packetHolder.setCodecInfo(mediaInfoAudio);
						packetHolder.setTimecode(timecode);
						packetHolder.setTimecode90(timecode90);
					}
					packetHolder.addHolder(holder);;

					// The group is flushed as soon as it reaches the combine size. The count of
					// flushed groups becomes the chunk's audio count.
					if (packetHolder.getHolders().size() == audioPacketCombine)
					{
						ingestPacketHolder(liveChunk, packetHolder, streamMode);
						audioOutCount++;
						packetHolder = null;
					}
				}
				else if (amfPacketType == 9)
				{
					holder.setCodecInfo(mediaInfoVideo);
					ingestPacketHolder(liveChunk, holder, streamMode);
				}
			}

            // A partial group left after the loop still has to be written, or its frames would be
            // lost.
            if (packetHolder != null) {
                ingestPacketHolder(liveChunk, packetHolder, streamMode);
                audioOutCount++;
            }

			liveChunk.setAudioCount(audioOutCount);
			// Passing null pushes out the last pending block. Because no holder follows it, the
			// encryptor treats it as the final block.
			setPendingTSHolder(liveChunk, null, true);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("",54- -8), logPrefix, liveChunk.getCodecInfoAudio(),liveChunk.getCodecInfoVideo(),liveChunk.getAudioCount(), liveChunk.getVideoCount(), liveChunk.getBlockCount(), liveChunk.getDataSize()));

			return liveChunk;
		}
		catch (Exception ex)
		{
			// The error log reads the store's context, so this handler expects a non-null store.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(50-61,""), logPrefix, dvrStreamStore.getContextStr()), ex);
			ex.printStackTrace();
		}

		return null;
	}


	/**
	 * Orders packets by absolute timecode. It returns the sign of the long difference instead of
	 * casting that difference to int, which could truncate it.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket> {
		@Override
		public int compare(AMFPacket p0, AMFPacket p1) {
			long compValue = p0.getAbsTimecode()-p1.getAbsTimecode();
			if (compValue < 0) return -1;
			else if (compValue > 0) return 1;
			return 0;
		}
	}


	/**
	 * Builds audio media info from one FLV audio packet. It returns null when the codec is neither
	 * AAC (10) nor MP3 (2), when the packet is too short, or when the header can't be decoded.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecType, AMFPacket amfPacket)
	{
		MediaCodecInfoAudio renditionMediaInfoAudio = null;

		// AAC
		if (audioCodecType == 10)
		{
			AACFrame aacCodecConfig = null;

			// The AAC config is decoded after the two FLV audio tag bytes, and the stored codec
			// config is the packet minus those two bytes.
			if (amfPacket.getSize() >= 4)
				aacCodecConfig = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);

			if (aacCodecConfig != null)
			{
				byte[] codecConfig = new byte[amfPacket.getSize()-2];
				System.arraycopy(amfPacket.getData(), 2, codecConfig, 0, codecConfig.length);

				renditionMediaInfoAudio = new MediaCodecInfoAudio();
				renditionMediaInfoAudio.setCodecId(10);
				renditionMediaInfoAudio.setAudioObjectType(aacCodecConfig.getProfileObjectType());
				renditionMediaInfoAudio.setAudioSamplesPerFrame(aacCodecConfig.getSampleCount());
				renditionMediaInfoAudio.setAudioChannels(aacCodecConfig.getChannels());
				renditionMediaInfoAudio.setAudioSampleFrequency(aacCodecConfig.getSampleRate());
				renditionMediaInfoAudio.setCodecConfig(codecConfig);
			}
		}
		// MP3
		else if (audioCodecType == 2)
		{
			// For MP3, the four header bytes that follow the single FLV audio tag byte are synced.
			// A sync result of 0 means no valid header, and null is returned.
			if (amfPacket.getSize() >= 5)
			{
				byte[] mp3Header = new byte[4];
				MP3HeaderData headerData = new MP3HeaderData();
				System.arraycopy(amfPacket.getData(), 1, mp3Header, 0, 4);

				int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, headerData);
				if (mp3HeaderInt != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, headerData);

					int channels = 2;
					// Mode 3 is single channel; the stereo, joint stereo and dual modes all report
					// 2 channels.
					switch (headerData.h_mode)
					{
						case 0: channels = 2; break; // stereo
						case 1: channels = 2; break; // joint stereo
						case 2: channels = 2; break; // dual channel
						case 3: channels = 1; break; // single channel
					}

					renditionMediaInfoAudio = new MediaCodecInfoAudio();
					renditionMediaInfoAudio.setCodecId(2);

					renditionMediaInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					renditionMediaInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					renditionMediaInfoAudio.setAudioChannels(channels);

					renditionMediaInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
		}

		return renditionMediaInfoAudio;
	}

	/**
	 * Wraps an AMF packet with its FLV type, codec, config flag and timecode. The 90 kHz timecode
	 * is milliseconds times 90, so 40 ms becomes 3600.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		boolean isConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);

		int codec = 0;
		int type = packet.getType();
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet,type,codec,isConfig,timecode,timecode*90);
		if (type == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		return holder;
	}

	/**
	 * Mode 1 gets a TS header built from both codec types, and audio-only modes get an ID3 tag
	 * header carrying the start in 90 kHz ticks. Other modes produce no header.
	 */
	private final byte[] getChunkHeaderBytes(int streamMode, int videoCodecType, int audioCodecType, long movTimecode)
	{
		byte[] headerBytes = null;
		if (streamMode == 1)
			headerBytes = tsPacketizer.getTSHeader(videoCodecType, audioCodecType);
		else
		{
			if (streamMode == 3 || streamMode == 2)
				headerBytes = tsPacketizer.getAudioID3TagHeader(movTimecode*90);
		}
		return headerBytes;
	}

	/**
	 * Writes out the previously held block, encrypting it first if an encryptor is set, and then
	 * holds the new one. The holder passed in is never written by this call; a later call or the
	 * final null call writes it.
	 */
	private final void setPendingTSHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder tsHolder, boolean enableEncryption)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();

				// the block is the last one when no further holder follows
				byte[] encrypted = encryptor.encryptChunk(block, offset, len, tsHolder == null);
				if (encrypted != null)
				{
					pendingTSHolder.setBlock(encrypted);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encrypted.length);
				}
			}
			addHolderToChunk(chunk, pendingTSHolder);
			pendingTSHolder = null;
		}

		pendingTSHolder = tsHolder;
	}


	/**
	 * Appends one block and updates the chunk's counters. Header blocks of type 18 add bytes but
	 * no audio or video count. A null chunk is ignored.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder tsHolder)
	{
		if (chunk != null)
		{
			byte[] bytes = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (tsHolder.isKey())
						chunk.incVideoKeyCount();
					break;
				default:
					break;
			}
			chunk.addBlock(bytes, tsHolder.getOffset(), tsHolder.getLen());
			// The data size grows by the source payload length recorded on the holder, not by the
			// length of the packetized or encrypted block.
			chunk.incDataSize(tsHolder.getDataLen());
		}
	}

}

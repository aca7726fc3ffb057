/*
 * Splits an MP4 file holding H.264 video and AAC or MP3 audio into timed chunks for HTTP
 * streaming, and fills each chunk with packets in FLV tag layout. indexFile reads track metadata
 * into the index (bitrates, codec info, duration). It then cuts the timeline into index items at
 * video keyframes, or into fixed-length items when there are no keyframes. fillChunk moves the
 * shared cursor to an item's start, turns each sample into an AMFPacket with an FLV-style header
 * and a 90 kHz timestamp, and hands the list to a lazily created chunker. writeDashChunk turns the
 * video packets of one chunk into a fragmented MP4 segment file plus a separate moov file. Both
 * indexing and filling hold the same lock, and chunk settings come from properties that are read
 * once.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reader for one media file, used both to build the chunk index and to fill chunks; the cursor,
 * container, lock, codec ids and duration it reads come from MediaReaderH264.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino {

	/**
	 * Tolerance in milliseconds: a keyframe closes a chunk once it lies at least chunkDuration
	 * minus this value past the chunk start, so with the defaults a cut happens at 9500 ms or
	 * later.
	 */
	private int chunkDurationTolerance = 500;
	/**
	 * Target chunk length in milliseconds, used for keyframe cuts and as the fixed item length for
	 * files without keyframes.
	 */
	private int chunkDuration = 10000;
	/**
	 * How close, in milliseconds, the first keyframe at or after the requested play start must be
	 * to be used as the first chunk's start.
	 */
	private int playStartTolerance = 500;
	private int audioGroupCount = 3;
	/**
	 * Cleared after the first loadProperties call so the property lookups run only once per
	 * reader.
	 */
	private boolean propertiesPending = true;
	/**
	 * Set false the first time a video codec config packet is built, so the AVCC check runs once.
	 */
	private boolean videoCodecConfigPending = true;
	/**
	 * Set false after the first audio codec config (or first MP3 packet) is handled, so sample
	 * rate and frame size are read only once.
	 */
	private boolean audioCodecConfigPending = true;
	private boolean forceH264BaselineProfile = false;
	private boolean logAudioSync = false;
	/**
	 * AAC sample rate and samples per frame from the first AAC config; while still -1 the audio
	 * timestamp resync is skipped.
	 */
	private int audioSampleRate = -1;
	private int audioSamplesPerFrame = -1;
	private boolean logMp3Sync = false;
	/**
	 * MP3 equivalents, filled from the first MP3 frame header; mp3SampleRate staying below zero
	 * means the header is parsed again on the next MP3 packet.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	/**
	 * Resync state: the rate in use and a running position counted in audio samples (milliseconds
	 * times rate over 1000), for AAC and MP3 separately.
	 */
	private long lastAudioSampleRate = -1L;
	private long audioTimelineMillis = -1L;
	private long lastMp3SampleRate = -1L;
	private long mp3TimelineMillis = -1L;

	/**
	 * Each lookup passes the current value as its default, so a key that is present overrides
	 * everything read before it and a missing key keeps the value so far; within each sequence the
	 * last key that is present wins. Application properties and the instance's HTTP streamer
	 * properties are read alternately.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex) {
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appContext = httpStreamerCupertinoIndex.getApplicationContext();
			// With no application context the defaults stay in place, and propertiesPending is
			// still cleared below, so there is no later retry.
			if (appContext != null)
			{
				WMSProperties appProperties = appContext.getProperties();
				WMSProperties wowzaProperties = appContext.getAppInstance().getHTTPStreamerProperties();
				
				chunkDurationTolerance = appProperties.getPropertyInt(Base64.insert("", 41 * 55), chunkDurationTolerance);
				chunkDurationTolerance = wowzaProperties.getPropertyInt(Base64.insert("", -43 - 26), chunkDurationTolerance);
				chunkDurationTolerance = appProperties.getPropertyInt(Base64.insert("", 77 + 36), chunkDurationTolerance);
				chunkDurationTolerance = wowzaProperties.getPropertyInt(Base64.insert("", 85 - 66), chunkDurationTolerance);
				
				playStartTolerance = appProperties.getPropertyInt(FileChunk.split(412 / 85, ""), playStartTolerance);
				playStartTolerance = wowzaProperties.getPropertyInt(Base64.insert("", 46 - 41), playStartTolerance);
				
				chunkDuration = appProperties.getPropertyInt(Base64.insert("", -14 - -32), chunkDuration);
				chunkDuration = wowzaProperties.getPropertyInt(FileChunk.split(75 + 117, ""), chunkDuration);
				chunkDuration = appProperties.getPropertyInt(Base64.insert("", 92 - 6), chunkDuration);
				chunkDuration = wowzaProperties.getPropertyInt(FileChunk.split(1101 / 178, ""), chunkDuration);
				
				audioGroupCount = appProperties.getPropertyInt(Base64.insert("", -22 - -35), audioGroupCount);
				audioGroupCount = wowzaProperties.getPropertyInt(Base64.insert("", 60 - 12), audioGroupCount);
				audioGroupCount = appProperties.getPropertyInt(FileChunk.split(39 * 45, ""), audioGroupCount);
				audioGroupCount = wowzaProperties.getPropertyInt(Base64.insert("", -29 - -15), audioGroupCount);

				forceH264BaselineProfile = appProperties.getPropertyBoolean(FileChunk.split(9 - 2, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = appProperties.getPropertyBoolean(FileChunk.split(27 + 24, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = wowzaProperties.getPropertyBoolean(Base64.insert("", 30 + 67), forceH264BaselineProfile);
				forceH264BaselineProfile = wowzaProperties.getPropertyBoolean(FileChunk.split(62 - 20, ""), forceH264BaselineProfile);
				
				logAudioSync = appProperties.getPropertyBoolean(Base64.insert("", -18 - -23), logAudioSync);
				logAudioSync = wowzaProperties.getPropertyBoolean(FileChunk.split(19 * 53, ""), logAudioSync);
				
				logMp3Sync = appProperties.getPropertyBoolean(FileChunk.split(-31 - -3, ""), logMp3Sync);
				logMp3Sync = wowzaProperties.getPropertyBoolean(Base64.insert("", 454 / 135), logMp3Sync);
			}
			
			propertiesPending = false;
		}
	}

	/**
	 * Fills the index with codec info, bitrates, duration and the list of chunk items; fillChunk
	 * later reads the start and stop times and the video sample bounds stored in each item.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex) {
		
		loadProperties(httpStreamerCupertinoIndex);
		
		// The same lock guards fillChunk, so indexing and chunk filling never move the shared
		// cursor at the same time.
		synchronized (lock) {
			
			try
			{
				httpStreamerCupertinoIndex.setAudioCodec(audioCodec);
				
				QTAtommoov moovAtom = container.getMoovAtom();

				double audioDuration = 0.0;
				double videoDuration = 0.0;
				double duration = 0.0;
				
				QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
				if (audioTrack != null)
				{
					duration = 0.0;
					long audioTimescale = audioTrack.getMdiaAtom().getTimescale();
					// Track duration in seconds is mdia duration over timescale; for example
					// 4,410,000 over 44,100 gives 100 seconds.
					duration = (double) audioTrack.getMdiaAtom().getDuration() / audioTimescale;
					
					long audioTotalTrackSize = cursor.audioGetTotalTrackSize();
					if (duration >= 0)
					{
						// Bitrate in bits per second: total track bytes times 8 over seconds, so
						// 1,250,000 bytes over 100 seconds gives 100,000.
						httpStreamerCupertinoIndex.setAudioBitrate((int) Math.round((audioTotalTrackSize * 8) / duration));
						audioDuration = duration;
					}
					
					QTAtomstbl stblAtom = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						MediaCodecInfoAudio ai = httpStreamerCupertinoIndex.getCodecInfoAudio();
						ai.setCodecId(audioCodec);
						ai.setAudioChannels(stblAtom.getAudioChannels());
						// Before any codec config is read, the sample frequency is taken from the
						// track timescale and the frame size is assumed to be 1024 samples.
						ai.setAudioSampleFrequency((int)audioTrack.getMdiaAtom().getTimescale());
						ai.setAudioSamplesPerFrame(1024);
						// FLV audio codec id 2 is MP3 and 10 is AAC; the object type chosen here
						// is only a default that an AAC config below may replace.
						if (audioCodec == 2)
							ai.setAudioObjectType(34);
						else
							ai.setAudioObjectType(2);
						
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							byte[] mp4AudioCodecConfig = avccData.getAvccBytes();
							if (mp4AudioCodecConfig != null)
							{
								ai.setCodecConfig(mp4AudioCodecConfig);
								// For AAC, the decoded audio config replaces object type, frame
								// size, channel count and rate taken from the track.
								if (audioCodec == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(mp4AudioCodecConfig, 0);
									if (aacFrame != null)
									{
										ai.setAudioObjectType(aacFrame.getProfileObjectType());
										ai.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										ai.setAudioChannels(aacFrame.getChannels());
										ai.setAudioSampleFrequency(aacFrame.getSampleRate());
									}
								}
							}
						}
						
						// Both branches log the same codec fields, with a different message for
						// more than two channels or a rate above 48 kHz.
						if (ai.getAudioChannels() > 2 || ai.getAudioSampleFrequency() > 48000)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 6 - 4)+stream.getContextStr()+FileChunk.split(3 * 51, "")
										+ai.toCodecsStr()+Base64.insert("", -46 - 37)+FLVUtils.audioCodecToString(ai.getCodecId())+Base64.insert("", 114 + 90)+ai.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 32 - 7)+stream.getContextStr()+FileChunk.split(40 + 10, "")
										+ai.toCodecsStr()+Base64.insert("", 31 * 33)+FLVUtils.audioCodecToString(ai.getCodecId())+FileChunk.split(59 + 44, "")+ai.toString());
						}
					}
				}
				
				QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
				if (videoTrack != null)
				{
					duration = 0.0;
					long videoTimescale = videoTrack.getMdiaAtom().getTimescale();
					// Video duration in seconds, computed the same way as the audio duration
					// above.
					duration = (double) videoTrack.getMdiaAtom().getDuration() / videoTimescale;

					long videoTotalTrackSize = cursor.videoGetTotalTrackSize();
					if (duration >= 0)
					{
						httpStreamerCupertinoIndex.setVideoBitrate((int) Math.round((videoTotalTrackSize * 8) / duration));
						videoDuration = duration;
					}
					
					QTAtomstbl stblAtom = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo vi = httpStreamerCupertinoIndex.getCodecInfoVideo();
							
							// FLV video codec id 7 is AVC/H.264; profile, level, frame size,
							// display size and frame rate all come from the sample table atoms.
							vi.setCodecId(7);
							vi.setVideoLevel(avccData.getAvcLevel());
							vi.setVideoProfile(avccData.getAvcProfile());
							
							vi.setVideoWidth(stblAtom.getFrameWidth());
							vi.setVideoHeight(stblAtom.getFrameHeight());
							
							vi.setDisplayWidth(stblAtom.getDisplayWidth());
							vi.setDisplayHeight(stblAtom.getDisplayHeight());
							vi.setFrameRate(stblAtom.getFrameRate());
							
							byte[] mp4VideoCodecConfig = avccData.getAvccBytes();
							if (mp4VideoCodecConfig != null)
								vi.setCodecConfig(mp4VideoCodecConfig);
							
							// Profile 66 is H.264 Baseline and level 30 is level 3.0; streams
							// outside Baseline up to 3.0 get the other log message.
							if (vi.getVideoProfile() != 66 || vi.getVideoLevel() > 30)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(-6 - 58, "")+stream.getContextStr()+FileChunk.split(771 / 162, "")
										+vi.toCodecsStr()+Base64.insert("", 38 - -26)+vi.toString());
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 21 + 78)+stream.getContextStr()+FileChunk.split(1047 / 199, "")
										+vi.toCodecsStr()+FileChunk.split(660 / 121, "")+vi.toString());
							}
						}
					}
				}

				// The index duration is the longer of the two track durations, in seconds.
				httpStreamerCupertinoIndex.setDuration(Math.max(audioDuration,videoDuration));
				
				long indexPlayStart = httpStreamerCupertinoIndex.getPlayStart();
				long indexPlayDuration = httpStreamerCupertinoIndex.getPlayDuration();
				
				// Keyframe-aligned items are used when the video track has keyframes; otherwise
				// fixed-length items are built further down.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount > 0)
				{
					IHTTPStreamerCupertinoIndexItem item = null;
					boolean firstItem = true;
					boolean endFound = false;
					int index = 0;
					long startTimecode = 0;
					long startSample = 0;
					long lastGoodSample = 0;
					long lastGoodTimecode = 0;
					for (int t = 0; t < videoKeyFrameCount; t++)
					{
						long sampleNo = cursor.getVideoKeyFrameSample(t);
						// Keyframe entries with a negative sample number are skipped.
						if (sampleNo < 0)
							continue;
		
						long timecode = cursor.videoSampleToTimecode(sampleNo);
						long mediaTimeMS = cursor.videoTimecodeToTimeMillis(timecode);
					
						// Until the first item starts, keyframes before the play start are
						// remembered. For play start 30000 and tolerance 500, with keyframes at
						// 28000 and 32000, the 32000 keyframe is 2000 ms off, so the chunk starts
						// at the earlier 28000 keyframe. If there is no earlier keyframe, the
						// start stays at sample 0, time 0.
						if (firstItem && indexPlayStart > 0)
						{
							if (mediaTimeMS < indexPlayStart)
							{
								lastGoodTimecode = mediaTimeMS;
								lastGoodSample = sampleNo;
								continue;
							}
							else if (Math.abs(mediaTimeMS - indexPlayStart) < playStartTolerance)
							{
								startTimecode = mediaTimeMS;
								startSample = sampleNo;
							}
							else
							{
								startTimecode = lastGoodTimecode;
								startSample = lastGoodSample;
							}
						}
						firstItem = false;
						
						// Once a keyframe reaches the end of the requested play window, a last
						// item is added that stops at the window end (capped by the file
						// duration). Its last sample of -2 tells fillChunk to stop by time rather
						// than at a keyframe.
						if (indexPlayDuration > 0 && mediaTimeMS >= (indexPlayStart+indexPlayDuration))
						{
							item = new HTTPStreamerCupertinoIndexItemH264();
							index++;
							item.setIndex(index);
							item.setStartTimecode(startTimecode);
							item.setStopTimecode(Math.min(indexPlayStart+indexPlayDuration, this.duration));
							((HTTPStreamerCupertinoIndexItemH264)item).setStartVideoSample(startSample);
							((HTTPStreamerCupertinoIndexItemH264)item).setLastVideoSample(-2);
							httpStreamerCupertinoIndex.addIndexItem(item);

							endFound = true;
							break;
						}

						// Regular cut: with 10000 and 500, keyframes at 0, 4000 and 9600 give an
						// item from 0 to 9600. The item's last sample is the 9600 keyframe, which
						// fillChunk excludes, and the next item starts there.
						long timecodeDiff = (mediaTimeMS - startTimecode);
						if (timecodeDiff >= (chunkDuration - chunkDurationTolerance))
						{
							item = new HTTPStreamerCupertinoIndexItemH264();
							index++;
							item.setIndex(index);
							item.setStartTimecode(startTimecode);
							item.setStopTimecode(mediaTimeMS);
							((HTTPStreamerCupertinoIndexItemH264)item).setStartVideoSample(startSample);
							((HTTPStreamerCupertinoIndexItemH264)item).setLastVideoSample(sampleNo);
							httpStreamerCupertinoIndex.addIndexItem(item);

							startTimecode = mediaTimeMS;
							startSample = sampleNo;
						}
					}
					
					// The remaining span after the last cut becomes the final item; its last
					// sample of -1 makes fillChunk read until the cursor reaches the end.
					if (endFound == false && videoKeyFrameCount > 0)
					{
						item = new HTTPStreamerCupertinoIndexItemH264();
						index++;
						item.setIndex(index);
						item.setStartTimecode(startTimecode);
						if (indexPlayDuration > 0)
							item.setStopTimecode(Math.min(indexPlayStart+indexPlayDuration, this.duration));
						else
							item.setStopTimecode(this.duration);
						((HTTPStreamerCupertinoIndexItemH264)item).setStartVideoSample(startSample);
						((HTTPStreamerCupertinoIndexItemH264)item).setLastVideoSample(-1);
						httpStreamerCupertinoIndex.addIndexItem(item);
					}
				}
				else
				{
					// No keyframes means the file is treated as audio only; stream mode 2 is used
					// for MP3 and 3 for anything else.
					httpStreamerCupertinoIndex.setStreamMode(audioCodec == 2 ? 2 : 3);
					
					long mediaTimeMS =  0;
					
					if (indexPlayStart > 0)
						mediaTimeMS = indexPlayStart;
					
					IHTTPStreamerCupertinoIndexItem item = null;
					int index = 0;
					long stopTimecode = this.duration;
					
					if (indexPlayDuration > 0)
						stopTimecode = Math.min(this.duration, indexPlayStart+indexPlayDuration);
					// Fixed-length items: a 25000 ms file with 10000 ms chunks gives items
					// 0–10000, 10000–20000 and 20000–25000. Start and last samples of -1 route
					// fillChunk to its time-based branch.
					do
					{
						long itemDuration = chunkDuration;
						if ((mediaTimeMS+chunkDuration) > stopTimecode)
							itemDuration = stopTimecode - mediaTimeMS;
						// A play start at or past the stop time gives no items.
						if (itemDuration <= 0)
							break;
						item = new HTTPStreamerCupertinoIndexItemH264();
						index++;
						item.setIndex(index);
						item.setStartTimecode(mediaTimeMS);
						item.setStopTimecode(mediaTimeMS+itemDuration);
						((HTTPStreamerCupertinoIndexItemH264)item).setStartVideoSample(-1);
						((HTTPStreamerCupertinoIndexItemH264)item).setLastVideoSample(-1);
						httpStreamerCupertinoIndex.addIndexItem(item);
						
						mediaTimeMS += itemDuration;
					} while(mediaTimeMS < stopTimecode);
				}
				
				IHTTPStreamerSession httpSession = httpStreamerCupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the stream's file length and its duration in seconds (the reader's
					// duration is in milliseconds) in the HTTP session.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(httpStreamerCupertinoIndex.getStreamName(), this.length, (this.duration / 1000.0));
					httpSession.putFileInfo(httpStreamerCupertinoIndex.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				// Any failure is only logged, so the index may keep whatever items were added
				// before it.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.insert("", 58 + 120)+e.toString());
			}
		}

	}
	
	/**
	 * Created on first use and kept for the life of this reader.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
	/**
	 * The chunker captures audioGroupCount and forceH264BaselineProfile when it is created. If
	 * fillChunk runs before indexFile has loaded properties, the defaults are used for good.
	 */
	private final LiveStreamPacketizerCupertinoChunker getOrCreateChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			if (forceH264BaselineProfile)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 21 - -30)+
						appInstance.getContextStr()+""+mediaName+Base64.insert("", 335 / 89));
			}
		}
		return chunker;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.cupertinostreaming.file.IMediaReaderCupertino#fillChunk(com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer, com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex, com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem, com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk, boolean, com.lanteza.wms.media.mp3.model.idtags.ID3Frames, com.lanteza.wms.media.mp3.model.idtags.ID3Frames)
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContext, IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex,
			IHTTPStreamerCupertinoIndexItem httpStreamerCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean firstChunk, ID3Frames prevID3Frames, ID3Frames nextID3Frames) {

		synchronized (lock) {
			try
			{
				// Everything below runs under the lock shared with indexFile, because it moves the
				// cursor.
				LiveStreamPacketizerCupertinoChunker chunker = getOrCreateChunker();
				
				long startTimecode = httpStreamerCupertinoIndexItem.getStartTimecode();
				long stopTimecode = httpStreamerCupertinoIndexItem.getStopTimecode();
				long startSample = ((HTTPStreamerCupertinoIndexItemH264)httpStreamerCupertinoIndexItem).getStartVideoSample();
				long lastSample = ((HTTPStreamerCupertinoIndexItemH264)httpStreamerCupertinoIndexItem).getLastVideoSample();

				// The chunk's timing comes from the index item even when fewer samples end up in
				// it.
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);

				// A non-negative start sample marks a keyframe-aligned item; -1 marks the
				// audio-only items built by indexFile.
				if (startSample >= 0)
				{
					// The seek is skipped when the cursor already sits on the start keyframe,
					// which is where the previous chunk's loop leaves it when it stops at its last
					// sample.
					if (cursor.getVideoSample() != startSample)
					{
						long videoTimecode = this.cursor.videoSampleToTimecode(startSample);
						long videoTimeMS = cursor.videoTimecodeToTimeMillis(videoTimecode);
						
						// Audio and data positions are found from the keyframe's time in
						// milliseconds, so all three streams resume together.
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMS);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMS);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						
						if (dataSample >= 0)
						{
							// Moves the data sample forward, at most 10 steps, until its time is
							// not earlier than the keyframe. If the next data sample is not valid,
							// data playback is switched off with -1.
							for(int s = 0; s < 10; s++)
							{
								long dataPrevTimecode = this.cursor.dataSampleToTimecode(dataSample);
								long dataPrevTimeMS = cursor.dataTimecodeToTimeMillis(dataPrevTimecode);
								if (dataPrevTimeMS >= videoTimeMS)
									break;
								
								if (this.cursor.getDataSampleValid(dataSample+1) == false)
								{
									dataSample = -1;
									break;
								}
								
								dataSample++;
							}
						}
						
						long audioPrevTimecode = this.cursor.audioSampleToTimecode(audioSample);
						long audioPrevTimeMS = cursor.audioTimecodeToTimeMillis(audioPrevTimecode);
						
						// If the matching audio sample starts before the keyframe, it moves on one
						// sample when the next one is valid, so audio does not begin ahead of
						// video.
						if (audioPrevTimeMS < videoTimeMS)
						{
							if (this.cursor.getAudioSampleValid(audioSample+1))
							{
								audioSample++;
								audioPrevTimecode = this.cursor.audioSampleToTimecode(audioSample);
							}
						}
						
						// Sets the position of all three streams at once, then clears the cursor's
						// at-end flags so reading can go on after an earlier chunk ran to the end.
						setStreamPosition(new H264StreamPosition(audioSample, startSample, dataSample));

						this.cursor.resetVideoAtEnd();
						this.cursor.resetAudioAtEnd();
					}
					
					List<CupertinoPacketHolder> mediaPackets = new ArrayList<CupertinoPacketHolder>();
	
					long lastAudioSampleDesc = -1;
					long lastVideoSampleDesc = -1;
					
					long audioTimescale = cursor.getAudioTimescale();
					
					long videoSample;
					
					// Reads samples in the cursor's interleaved order, building one packet per
					// sample until a stop condition at the bottom of the loop.
					while (true)
					{
						int type = this.cursor.getCurrentType();
						
						long timecode = cursor.getTimeMillis();
						// Timestamps handed to the chunker use a 90 kHz clock; for example 1000 ms
						// becomes 90000.
						long timecodeScaled = this.cursor.getTimeScaled(90000);
						
						long sample = this.cursor.getSample();
						
						// When the sample description changes, a fresh codec config packet is put
						// ahead of the sample.
						long sampleDesc = getSampleDesc(this.cursor, sample, type);
						
						int headerLen = 1;
						int cts = 0;
						
						switch (type)
						{
						
						// FLV tag type 8 is audio.
						case 8:
							if (lastAudioSampleDesc != sampleDesc)
							{
								byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
								if (audioCodecConfig != null)
								{
									AMFPacket packet = new AMFPacket(8, 0, audioCodecConfig.length + 2);
									packet.setAbsTimecode(timecode);
									mediaPackets.add(new CupertinoPacketHolder(packet, timecodeScaled));
		
									byte[] buff = packet.getData();
									// First byte 0xAF is the FLV AAC audio header; the config
									// bytes start at offset 2, after the packet type byte.
									buff[0] = (byte) 0xAF;
									System.arraycopy(audioCodecConfig, 0, buff, 2, audioCodecConfig.length);
			
									if (audioCodecConfigPending)
									{
										// Only the first audio config sets the rate and frame size
										// used by the timestamp resync below.
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
										if (aacFrame != null)
										{
											audioSampleRate = aacFrame.getSampleRate();
											audioSamplesPerFrame = aacFrame.getSampleCount();
										}
										audioCodecConfigPending = false;
									}
								}
	
								lastAudioSampleDesc = sampleDesc;
							}
							
							// When the file's audio timescale is not the sample rate, the 90 kHz
							// time is rebuilt from a running sample count. At 44100 Hz with
							// 1024-sample frames, a first packet at 1000 ms sets the count to
							// 44100. The next count is 45124, about 1023 ms; if the packet reads
							// 1023 ms the count advances and timecodeScaled becomes
							// round(45124×90000/44100) = 92090. A gap over 1 ms restarts the count
							// from the packet time and leaves the cursor's timestamp as it is.
							if (audioSampleRate > 0 && audioTimescale != audioSampleRate)
							{
								if (lastAudioSampleRate == -1 || lastAudioSampleRate != audioSampleRate)
								{
									lastAudioSampleRate = audioSampleRate;
									audioTimelineMillis = Math.round((timecode * lastAudioSampleRate) / 1000.0);
								}
								else
								{
									long nextSampleRateTCMS = audioTimelineMillis + audioSamplesPerFrame;
									long resampledTCMS = Math.round((nextSampleRateTCMS * 1000.0) / (double) lastAudioSampleRate);
									int tsDiff = (int) Math.abs(resampledTCMS - timecode);
									if (logAudioSync)
										System.out.println(FileChunk.split(78 - 62, "")+tsDiff+Base64.insert("", 98 + 106)+resampledTCMS+""+timecode+""+lastAudioSampleRate);
									
									// allow a one millisecond tolerance
									if (tsDiff <= 1)
									{
										audioTimelineMillis = nextSampleRateTCMS;
										timecodeScaled = Math.round((audioTimelineMillis * 90000l) / (double) lastAudioSampleRate);
									}
									else
									{
										// audio sync issue resync timecodes
										audioTimelineMillis = Math.round((timecode * lastAudioSampleRate) / 1000.0);
										if (logAudioSync)
											System.out.println(Base64.insert("", 27 * 53)+audioTimelineMillis);
									}
								}
							}
							
							// AAC packets carry a second header byte for the packet type; MP3
							// packets have only the one FLV audio byte.
							if (audioCodec == 10)
								headerLen++;
							break;
						// FLV tag type 9 is video.
						case 9:
							if (lastVideoSampleDesc != sampleDesc)
							{
								byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
								if (videoCodecConfig != null)
								{
									AMFPacket packet = new AMFPacket(9, 0, videoCodecConfig.length + 5);
									packet.setAbsTimecode(timecode);
									mediaPackets.add(new CupertinoPacketHolder(packet, timecodeScaled));
		
									byte[] buff = packet.getData();
									
									// 0x17 marks an AVC keyframe in FLV; the config bytes start at
									// offset 5, after the packet type and the 3-byte composition
									// offset.
									buff[0] = (byte) 0x17;
									System.arraycopy(videoCodecConfig, 0, buff, 5, videoCodecConfig.length);
			
									if (videoCodecConfigPending)
									{
										// decoded once as a check; the result is not used
										try
										{
											H264Utils.decodeAVCC(packet.getData(), 5);
										}
										catch(Exception e) {/*ignore*/}

										videoCodecConfigPending = false;
									}
								}
								lastVideoSampleDesc = sampleDesc;
							}
							
							// Video packets get the full 5-byte FLV AVC header, including the
							// composition time offset in milliseconds from the ctts table.
							headerLen += 4;
							cts = this.cursor.getCTTSMillis();
							break;
						default:
							break;
						}					

						int size = 0;
						
						// When no buffer or an empty one is returned, no packet is built, but the
						// cursor still advances below.
						H264ReadAheadPacket mediaBuffer = getReadAheadPacket(type, sample);

						if (mediaBuffer != null)
							size = (int) mediaBuffer.getSize();

						
						if (size > 0)
						{
							AMFPacket packet = new AMFPacket(type, 0, size+headerLen);
							packet.setAbsTimecode(timecode);
							
							byte buff[] = packet.getData();
							
							// The cursor supplies the FLV flags byte (frame or sound format) for
							// the current sample.
							buff[0] = getFirstByte(this.cursor);
							
							// Byte 1 set to 1 marks raw AAC data or AVC NAL units, as opposed to
							// the config packets above.
							if (headerLen > 1)
								buff[1] = (byte)1;
							
							// Composition offset as a 24-bit big-endian value; for example 40 ms
							// becomes 00 00 28.
							if (headerLen > 2)
							{
								buff[2] = (byte)((cts >> 16) & 0xff);
								buff[3] = (byte)((cts >> 8) & 0xff);
								buff[4] = (byte)(cts & 0xff);
							}
							
							System.arraycopy(mediaBuffer.getBuffer(), mediaBuffer.boffset, buff, headerLen, size);

							// The first MP3 packet's four header bytes, taken right after the
							// 1-byte FLV header, give the sample rate, samples per frame and
							// object type. The header buffer is allocated once and reused until a
							// sync word is found.
							if (size >= 5 && type == 8 && audioCodec == 2)
							{
								// setup mp3 timescale and object type
								if (mp3SampleRate < 0)
								{
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3HeaderData = new MP3HeaderData();
									}
									
									System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
									int nSyncWord = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
									if (nSyncWord != 0)
									{
										MP3BufferedDecoder.decodeHeader(nSyncWord, 0, mp3HeaderData);
										mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
									}
								}
								
								
								// MP3 has no config packet, so the pending flag is cleared on the
								// first MP3 frame instead.
								if (this.audioCodecConfigPending)
								{
									this.audioCodecConfigPending = false;
								}

								// The same sample-count resync as for AAC, using the MP3 frame
								// size; for example 1152 samples at 44100 Hz advance about 26 ms
								// per frame.
								if (mp3SampleRate > 0 && audioTimescale != mp3SampleRate)
								{
									if (lastMp3SampleRate == -1 || lastMp3SampleRate != mp3SampleRate)
									{
										lastMp3SampleRate = mp3SampleRate;
										mp3TimelineMillis = Math.round((timecode * lastMp3SampleRate) / 1000.0);
									}
									else
									{
										long nextSampleRateTCMS = mp3TimelineMillis + mp3SamplesPerFrame;
										long resampledTCMS = Math.round((nextSampleRateTCMS * 1000.0) / (double) lastMp3SampleRate);
										int tsDiff = (int) Math.abs(resampledTCMS - timecode);
										if (logMp3Sync)
											System.out.println(Base64.insert("", 1243 / 244)+tsDiff+Base64.insert("", 33 - -12)+resampledTCMS+""+timecode+""+lastMp3SampleRate+""+audioTimescale);

										// allow a one millisecond tolerance
										if (tsDiff <= 1)
										{
											mp3TimelineMillis = nextSampleRateTCMS;
											timecodeScaled = Math.round((mp3TimelineMillis * 90000l) / (double) lastMp3SampleRate);
										}
										else
										{
											// audio sync issue resync timecodes
											mp3TimelineMillis = Math.round((timecode * lastMp3SampleRate) / 1000.0);
											if (logMp3Sync)
												System.out.println(FileChunk.split(-66 - 16, "")+mp3TimelineMillis);
										}
									}
								}
							}

							// The holder is created only after the MP3 resync, so it carries the
							// adjusted 90 kHz timestamp.
							CupertinoPacketHolder mediaPacketHolder = new CupertinoPacketHolder(packet, timecodeScaled);
							mediaPackets.add(mediaPacketHolder);
						}

						// Stops at the end of the file, past the stop time for a -2 item, or on
						// reaching the next item's start keyframe. That keyframe is not packed
						// here, and the cursor stays on it for the next chunk.
						this.cursor.moveNextSample();
						if (this.cursor.isAtEnd())
							break;
						videoSample = this.cursor.getVideoSample();
						if (lastSample == -2 && cursor.getTimeMillis() > stopTimecode)
							break;
						if (lastSample >= 0 && videoSample >= lastSample)
							break;
					}
					
					// The chunker builds the chunk output from the packet list in order.
					chunker.fillChunk(httpStreamerAppContext, httpStreamerCupertinoIndex, httpStreamerCupertinoIndexItem, firstChunk, chunk, mediaPackets, videoCodec, audioCodec, prevID3Frames, nextID3Frames);
				}
				else
				{
					// Audio-only path for items without sample bounds; stream mode matches the one
					// set during indexing.
					int streamMode = audioCodec == 2 ? 2 : 3;
					chunk.setStreamMode(streamMode);
					
					// An exhausted cursor counts as time 0, which forces the seek below for any
					// item past the start.
					long baseTimeMS = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					long baseTimecodeScaled = cursor.isAtEnd() ? 0 : this.cursor.getTimeScaled(90000);
					
					// Seeks only when the cursor is before the item start or at least half a chunk
					// past it. For a start of 20000 and chunks of 10000, a cursor at 20010 is
					// kept, while one at 15000 or 25000 is moved.
					if (baseTimeMS < startTimecode || baseTimeMS >= (startTimecode + chunkDuration/2))
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						
						this.cursor.setAudioSample(audioSample);
					}					
					
					List<CupertinoPacketHolder> mediaPackets = new ArrayList<CupertinoPacketHolder>();

					long lastAudioSampleDesc = -1;
					
					while (true)
					{
						int type = this.cursor.getCurrentType();
						
						long timecode = cursor.getTimeMillis();
						long timecodeScaled = this.cursor.getTimeScaled(90000);
						
						long sample = this.cursor.getSample();
						
						long sampleDesc = getSampleDesc(this.cursor, sample, type);
						
						int headerLen = 1;
						int cts = 0;
						
						// Only audio and tag types 18 and 15 are packed here; all other types,
						// video included, are skipped.
						boolean appendFrame = true;
						
						switch (type)
						{
						
						case 8:
							// Same config packet as in the keyframe path, but the first config
							// here is only logged and does not set the resync rates.
							if (lastAudioSampleDesc != sampleDesc)
							{
								byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
								if (audioCodecConfig != null)
								{
									AMFPacket packet = new AMFPacket(8, 0, audioCodecConfig.length + 2);
									packet.setAbsTimecode(timecode);
									mediaPackets.add(new CupertinoPacketHolder(packet, timecodeScaled));
		
									byte[] buff = packet.getData();
									buff[0] = (byte) 0xAF;
									System.arraycopy(audioCodecConfig, 0, buff, 2, audioCodecConfig.length);
			
									if (audioCodecConfigPending)
									{
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
										if (aacFrame != null)
										{
											if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
											{
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 23 * 47)+stream.getContextStr()+FileChunk.split(5 * 53, "")
														+aacFrame.toString());
											}
											else
											{
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 1099 / 224)+stream.getContextStr()+Base64.insert("", 8 + 22)
														+aacFrame.toString());
											}
										}
										audioCodecConfigPending = false;
									}
								}
								lastAudioSampleDesc = sampleDesc;
							}

							if (audioCodec == 10)
								headerLen++;
							break;
						case 18:
						case 15:
							// The sample matching onMetadataSample is left out of the chunk.
							if (onMetadataSample >= 0 && sample == onMetadataSample)
								appendFrame = false;
							break;
						default:
							appendFrame = false;
							break;
						}					

						if (appendFrame)
						{
							int size = 0;
							
							H264ReadAheadPacket mediaBuffer = getReadAheadPacket(type, sample);
	
							if (mediaBuffer != null)
								size = (int) mediaBuffer.getSize();
	
							
							if (size > 0)
							{
								AMFPacket packet = new AMFPacket(type, 0, size+headerLen);
								packet.setAbsTimecode(timecode);
								CupertinoPacketHolder mediaPacketHolder = new CupertinoPacketHolder(packet, timecodeScaled);
								mediaPackets.add(mediaPacketHolder);
								
								byte buff[] = packet.getData();
								
								buff[0] = getFirstByte(this.cursor);
								
								if (headerLen > 1)
									buff[1] = (byte)1;
								
								if (headerLen > 2)
								{
									buff[2] = (byte)((cts >> 16) & 0xff);
									buff[3] = (byte)((cts >> 8) & 0xff);
									buff[4] = (byte)(cts & 0xff);
								}
								
								System.arraycopy(mediaBuffer.getBuffer(), mediaBuffer.boffset, buff, headerLen, size);
							}
						}
	
						this.cursor.moveNextSample();
						// Time-based stop: the first sample at or after the item's stop time stays
						// under the cursor for the next chunk.
						if (this.cursor.isAtEnd() || this.cursor.getTimeMillis() >= stopTimecode)
							break;
					}
					
					// A video codec of -1 tells the chunker that the chunk has no video.
					chunker.fillChunk(httpStreamerAppContext, httpStreamerCupertinoIndex, httpStreamerCupertinoIndexItem, firstChunk, chunk, mediaPackets, -1, audioCodec, prevID3Frames, nextID3Frames);
				}
			}
			catch (Exception ex)
			{
				// Failures are logged with a stack trace; the chunk may be left with only its
				// timing set.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.split(-63 - 22, "")+ex.toString());
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Builds one fragmented MP4 segment from the video packets of a chunk and writes it to a file
	 * named from the item index. It then writes a moov file for that single video track to a fixed
	 * name. Audio packets in the list are ignored.
	 */
	public void writeDashChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContext, IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex,
			IHTTPStreamerCupertinoIndexItem item, boolean firstChunk, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> mediaPackets, int videoCodecID,
			int audioCodecID, ID3Frames prevID3Frames, ID3Frames nextID3Frames)
	{
		try
		{
			
			String basePath = FileChunk.split(978 / 161, "");
			
			
			// The item index becomes the fragment sequence number and is also used in the segment
			// file name.
			int chunkIndex = item.getIndex();
			SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
			
			
			// Timestamps are rescaled to 90 kHz, and everything goes into track 1.
			int timescale = 90000;
			int trackID = 1;
			
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();

			long lastTimecode = -1;
			
			for (CupertinoPacketHolder packetHolder : mediaPackets)
			{
				AMFPacket packet = packetHolder.getPacket();
				
				byte[] dataBuffer = packet.getData();

				
				// The payload starts after the 5-byte FLV AVC header built in fillChunk.
				int dataOffset = 5;
				int dataLen = packet.getSize() - dataOffset;

				// Only coded video frames are kept; audio, data and codec config packets are
				// skipped.
				if (packet.getType() != 9 || FLVUtils.isVideoCodecConfig(packet))
					continue;
				
				// Milliseconds to 90 kHz ticks: 1000 ms becomes 90000, and a 40 ms composition
				// offset becomes 3600.
				long timecode = packet.getAbsTimecode() * timescale / 1000L;
				int cts = FLVUtils.getVideoTimecodeOffset(packet) * timescale / 1000;
				int frameType = FLVUtils.getFrameType(packet.getFirstByte());

				RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
				fragmentList.addPacketFragment(new RTPPacketFragment(dataBuffer, dataOffset, dataLen));
				SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
				mediaPacket.setType(packet.getType());
				mediaPacket.getFragmentList().addPacketFragments(fragmentList);
				
				mediaPacket.setTimecode(timecode);
				mediaPacket.setCTTS(cts);
				mediaPacket.setFrameType(frameType);
				
				fragment.frames.add(mediaPacket);
				fragment.size += fragmentList.size();

				// The first kept packet sets the fragment start, which is checked against -1.
				if (fragment.startTime == -1)
					fragment.startTime = timecode;

				lastTimecode = timecode;
			}
			
			// Duration is the last frame's start minus the first frame's start. With 25 fps frames
			// from 0 to 9960 ms it is 896400 ticks, not counting the last frame's own length.
			fragment.duration = lastTimecode - fragment.startTime;
			
			media.packets = fragment.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1L;
			media.timescale = timescale;
			media.sequenceNumber = chunkIndex;
			media.playReadySampleData = null;
			
			media.startTimecode = fragment.startTime;
			media.duration = fragment.duration;
			// 2821 is 0xB05 in trun flags: data offset, first sample flags, and per-sample
			// duration, size and composition offset.
			media.trunFlags = 2821;
			
			media.trackId = trackID;
			// Type 9 and codec 7 follow the FLV ids for video and AVC. Width, height and AVCC stay
			// 0 and null unless the codec config below can be rebuilt.
			media.trackType = 9;
			media.trackCodec = 7;
			media.trackTimescale = timescale;
			media.trackDuration = fragment.duration;
			media.trackWidth = 0;		// set below from the codec config when available
			media.trackHeight = 0;
			media.trackAVCCBytes = null;
			
			MediaCodecInfoVideo vci = httpStreamerCupertinoIndex.getCodecInfoVideo();
			if (vci != null)
			{
				byte[] cupertinoCodecConfig = vci.getCodecConfig();
				if (cupertinoCodecConfig != null)
				{
					// The stored AVCC is split into SPS and PPS and rebuilt, and its decoded
					// display size becomes the track width and height.
					H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(cupertinoCodecConfig, 0, cupertinoCodecConfig.length);
					if (codecParts != null)
					{
						RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
						codecConfigInfo.sps = codecParts.sps;
						codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.addAll(codecParts.ppss);

						byte[] smoothCodecConfig = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, codecParts.profileLevel);
						if (smoothCodecConfig != null)
						{
							media.trackAVCCBytes = smoothCodecConfig;
						
							H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(media.trackAVCCBytes);
							if (codecInfo != null)
							{
								media.trackWidth = codecInfo.getDisplayWidth();
								media.trackHeight = codecInfo.getDisplayHeight();
							}
						}
					}
				}
			}
			
			
			
			// The header size and media size are computed first so the buffer is exactly as large
			// as the whole segment. The sidx atom is given the size still left after styp.
			int fragmentHeaderSize = SmoothStreamingFragmentWriter.getFragmentSizeDASH(media, false, true);
			int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);
			
			int totalSize = fragmentHeaderSize + mediaSize;
			
			byte[] buff = new byte[totalSize];

			int off = 0;
			off = SmoothStreamingFragmentWriter.writeAtomSTYP(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeAtomSIDX(buff, off, context, totalSize - off, media);
			// The moof start offset is kept so that trun can compute the distance from moof to the
			// media data as fragmentHeaderSize minus moofStart.
			int moofStart = off;

			// start moof
			off = SmoothStreamingFragmentWriter.writeStartMOOF(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeAtomMFHD(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeStartTRAF(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeAtomTFHD(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeAtomTRUNDASH(buff, off, context, (fragmentHeaderSize - moofStart), media);
			off = SmoothStreamingFragmentWriter.writeAtomSDTP(buff, off, context, media);
			// Both optional atoms are skipped here, since writeUUID is false and
			// playReadySampleData is null.
			if (media.writeUUID)
				off = SmoothStreamingFragmentWriter.writeAtomUUID(buff, off, context, media);				
			if (media.playReadySampleData != null)
				off = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeStopTRAF(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeStopMOOF(buff, off, context);
			// end moof
			off = SmoothStreamingFragmentWriter.writeStartMDAT(buff, off, context);
			
			int packetCount = media.packets.size();
			// Frame payloads are copied into mdat in packet order, matching the per-sample sizes
			// written in trun.
			for (int i = 0; i < packetCount; i++)
			{
				SmoothStreamingMediaPacket packet = media.packets.get(i);
				List<RTPPacketFragment> fragmentList = packet.getFragmentList().getFragments();
				for (RTPPacketFragment packetFragment : fragmentList)
				{
					System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), buff, off, packetFragment.getLen());
					off += packetFragment.getLen();
				}
			}
			off = SmoothStreamingFragmentWriter.writeStopMDAT(buff, off, context);


			// 			write fragment

			
			String outputFileName = FileChunk.split(842 / 193, "");
			// The chunk index replaces a placeholder in the file name pattern, so each segment
			// gets its own file.
			String fragmentName = outputFileName.replace(FileChunk.split(54 - 59, ""), chunkIndex+"");
			File m4sFile = new File(basePath+fragmentName);
			// An existing file is deleted first because RandomAccessFile overwrites in place and
			// would leave stale bytes past the new length.
			if (m4sFile.exists())
				m4sFile.delete();
			RandomAccessFile raf = new RandomAccessFile(basePath+fragmentName, Base64.insert("", 542 / 101));
			raf.write(buff, 0, buff.length);
			raf.close();
			
			// 			write moov
			
			buff = new byte[1024*10];
			
			// The moov goes into a fixed 10 KB buffer, and only the off bytes actually written are
			// saved.
			off = 0;
			off = SmoothStreamingFragmentWriter.writeAtomFTYP(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeStartMOOV(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeAtomMVHD(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeAtomIODS(buff, off, context, media);
			// mvex and trex mark the file as fragmented, so the sample tables below are written
			// empty and the samples live in the segment files.
			off = SmoothStreamingFragmentWriter.writeStartMVEX(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeAtomTREX(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeStopMVEX(buff, off, context);

			// start trak
			off = SmoothStreamingFragmentWriter.writeStartTRAK(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeAtomTKHD(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeStartMDIA(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeAtomMDHD(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeAtomHDLR(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeStartMINF(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeAtomVMHD(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeStartDINF(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeAtomDREF(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeStopDINF(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeStartSTBL(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeAtomSTSD(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeAtomSTTSEmpty(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeAtomSTSCEmpty(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeAtomSTSZEmpty(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeAtomSTCOEmpty(buff, off, context, media);
			off = SmoothStreamingFragmentWriter.writeStopSTBL(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeStopMINF(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeStopMDIA(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeStopTRAK(buff, off, context);
			off = SmoothStreamingFragmentWriter.writeStopMOOV(buff, off, context);
			
			// The moov file is rewritten on every call with the codec data from the current chunk.
			outputFileName = FileChunk.split(1038 / 164, "");
			m4sFile = new File(basePath+outputFileName);
			if (m4sFile.exists())
				m4sFile.delete();
			raf = new RandomAccessFile(basePath+outputFileName, FileChunk.split(49 * 63, ""));
			
			raf.write(buff, 0, off);
			raf.close();
			
		}
		catch (Exception ex)
		{
			// Failures are logged with a stack trace; files already written stay on disk.
			WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.split(19 * 17, "")+ex.toString());
			ex.printStackTrace();
		}	
		
	}
	
}

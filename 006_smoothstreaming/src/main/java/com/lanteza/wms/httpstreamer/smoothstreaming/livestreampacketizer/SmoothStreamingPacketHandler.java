/*
 * Turns a live stream's audio and video packets into Smooth Streaming fragments. handlePacket can
 * first reorder packets through a LiveReceiverPacketSorter. handlePacketSorted then scales
 * timecodes into 100 ns units, records codec configuration in the audio and video media info, and
 * adds each AAC, MP3 or H.264 frame both to a local pending fragment and to the packetizer. A
 * finished fragment is queued; once the queue holds more than the packetizer's read-ahead size,
 * headers are built for the oldest entries, since each header needs the following fragments'
 * timing. init must run before startStream or any packet, because nearly every path reads the
 * packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{

	/**
	 * H.264 parameter-set parts split out of the AVCC record. While this is null, video frames are
	 * dropped even after a key frame.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Track descriptions filled from codec config packets and the first computed bitrate, passed
	 * along with every fragment header.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * Fragment currently being filled. It is null between a fragment break and the next accepted
	 * frame of that track.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;

	/**
	 * Completed fragments waiting for a header. Each stays here until readAheadSize newer
	 * fragments exist, because its header records their start times and durations.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	
	/**
	 * True until the first video key frame, so output starts on a key frame. Only clearState sets
	 * it back; resetStream leaves it alone.
	 */
	protected boolean waitingForKeyFrame = true;
	
	/**
	 * Last accepted timecode in 100 ns units, with -1 meaning none yet. Frames earlier than this
	 * are dropped.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	
	/**
	 * Allow one backwards-timecode warning per track until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Consecutive dropped backwards frames. More than 10 on either track triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	protected boolean videoExists = false;
	protected boolean videoHitKeyFrame = false;
	
	/**
	 * Key frames in a row whose fragment break was suppressed for being under the minimum
	 * duration. The fourth one forces the break.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the last three video fragment durations, used only for the duration log line.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Replaced on every reset or clear, which discards any packets it still held.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public SmoothStreamingPacketHandler()
	{

	}
	
	/**
	 * Stores the packetizer. clearState and every packet path dereference it, so this comes first.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Wipes all handler state and the packetizer's current audio and video fragments, then logs
	 * the start.
	 */
	public void startStream(IMediaStream stream)
	{
		clearState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 41 * 25) + smoothStreamingPacketizer.getContextStr() + "");
	}			
	
	/**
	 * Restores only timecode tracking, the skip counter and the sorter. Pending fragments, media
	 * info and waitingForKeyFrame are kept, so frames after a timecode jump continue into the
	 * current fragments. handlePacketSorted calls this after too many backwards frames.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		
		videoMinDurationSkipBreakCount = 0;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Full reset used by startStream: timecode tracking, key-frame wait, duration ring, sorter,
	 * both pending fragments and queues, and the packetizer's current fragments.
	 */
	private final void clearState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;		
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;		
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		packetSorter = new LiveReceiverPacketSorter();
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Rebuilds a duration from frame timecodes when start and end don't subtract cleanly. It sums
	 * each gap between consecutive frames plus the gap from the last frame to currentEndTimecode.
	 * A negative gap is replaced by the last non-negative one, or 0 if there was none. Example:
	 * frames at 0, 400000 and 200000 with end 600000 give 400000 + 400000 (the -200000 gap is
	 * replaced) + 400000 = 1200000. A fragment with no frames yields 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long currentEndTimecode)
	{
		long duration = 0;

		Iterator<SmoothStreamingMediaPacket> it = pendingFragment.frames.iterator();
		long lastTimecode = -1;
		long lastAdjDuration = 0;
		while(it.hasNext())
		{
			SmoothStreamingMediaPacket frame = it.next();
			
			long timecode = frame.getTimecode();
			if (lastTimecode >= 0)
			{
				long adjDuration = timecode - lastTimecode;
				if (adjDuration < 0)
					adjDuration = lastAdjDuration;
				else
					lastAdjDuration = adjDuration;
			
				duration += adjDuration;
			}
			lastTimecode = timecode;
		}
		
		// add the end
		if (lastTimecode >= 0)
		{
			long adjDuration = currentEndTimecode - lastTimecode;
			if (adjDuration < 0)
				adjDuration = lastAdjDuration;
			duration += adjDuration;			
		}
		
		return duration;
	}
	
	
	public void handlePacket(long clientId, IMediaStream stream, AMFPacket packet)
	{
		// A sort time of zero or less bypasses the sorter, and each packet is handled at once.
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(clientId, stream, packet);
		}
		else
		{
			// Otherwise the packet is buffered under its client, and whatever packets the sorter
			// returns for that client and sort time are handled in the returned order.
			packetSorter.addPacket(packet, clientId);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(clientId, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				Iterator<AMFPacket> it = sortedPackets.iterator();
				while(it.hasNext())
				{
					AMFPacket sortedPacket = it.next();
					handlePacketSorted(clientId, stream, sortedPacket);
				}
			}
		}
	}
	
	public void handlePacketSorted(long clientId, IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();
		int size = packet.getSize();
		long timecode = packet.getAbsTimecode();
		// Scales timecodes by 10000 into the 100 ns units used by fragment start times and
		// durations. Configured durations are multiplied by 10000 below for the same reason.
		// Example: 2500 becomes 25000000.
		timecode *= 10000;
			
		try
		{
		// 8: audio
		if (type == 8)
		{
			// Needs the FLV audio tag header byte and the second byte, which for AAC says whether
			// the packet is a config record (0) or a raw frame (1).
			if (size >= 2)
			{
				byte[] data = packet.getData();
				
				int frameType = data[0] & 0xff;
				int frameContent = data[1] & 0xff;
				
				int codec = FLVUtils.getAudioCodec(frameType);

				// 10: AAC, 2: MP3
				if (codec == 10 || codec == 2)
				{
					// AAC packets other than raw frames go here; only the config record (0) is
					// used, and any other value is ignored.
					if (codec == 10 && frameContent != 1)
					{
						// AAC codec config packet
						if (frameContent == 0)
						{
							// The config starts after the 2-byte header. Bits per sample is fixed
							// at 16 and packet size is channels times 2, e.g. stereo gives 4.
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
							if (aacFrame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
							}
							mediaInfoAudio.setAudioFourCC(FileChunk.split(-29 - -7, ""));
							mediaInfoAudio.setAudioTag(FileChunk.split(277 / 59, ""));
							// Setting this wave format is what lets AAC frames through the check
							// below.
							byte[] audioWaveFormatEx = AACUtils.codecConfigToWaveFormatEX(data, 2, size-2);
							mediaInfoAudio.setAudioWaveFormatEx(audioWaveFormatEx);
						}
					}
					else
					{
						// too short MP3 packets leave the wave format unset and are skipped below
						if (codec == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null && size >= 5)
						{
							// Copies the 4-byte MP3 frame header that follows the single FLV audio
							// header byte; size >= 5 guarantees it is there.
							byte[] mp3FrameData = new byte[4];
							System.arraycopy(data, 1, mp3FrameData, 0, mp3FrameData.length);
							
							byte[] audioWaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3FrameData);
							if (audioWaveFormatEx != null)
							{
								mediaInfoAudio.setAudioWaveFormatEx(audioWaveFormatEx);
							}
															
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							// A result of 0 means no frame sync was found, and sampling rate and
							// channels stay as they were.
							int syncHeader = MP3BufferedDecoder.syncHeader( (byte) 0, mp3FrameData, mp3HeaderData );
							if( syncHeader != 0 )
							{
								MP3BufferedDecoder.decodeHeader( syncHeader, 0, mp3HeaderData );
								int samplingRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								int channels = 2;
								// Only mode 3 counts as mono; modes 0 to 2 and any other value
								// give two channels.
								switch (mp3HeaderData.h_mode)
								{
									case 0:
										channels = 2;
										break;										
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;																			
								}									

								mediaInfoAudio.setAudioSamplingRate(samplingRate);
								mediaInfoAudio.setAudioChannels(channels);
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(channels << 1);	
							}

							mediaInfoAudio.setAudioFourCC(FileChunk.split(47 * 21, ""));
							mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? Base64.insert("", -34 - -58) : FileChunk.split(41 * 51, ""));	
							
							// Layers below 3 get a warning that names the object type from
							// MP3Utils.layerToObjectType.
							if (mp3HeaderData.h_layer < 3)
							{
								String objectTypeStr = FileChunk.split(280 / 58, "") + MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 5 * 21) + stream.getContextStr() + Base64.insert("", 64 + 117) + objectTypeStr + Base64.insert("", 585 / 180));
							}
						}

						// Audio frames are dropped until a wave format exists, from either an AAC
						// config or an MP3 header.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							if (pendingAudioFragment != null)
							{
								// A new audio fragment starts when this frame is earlier than the
								// fragment start or more than the target duration past it.
								// Example: with a target of 2000 (20000000 units) and a start of
								// 0, a frame at 20000001 breaks but one at exactly 20000000 does
								// not.
								boolean fragmentBreak = (pendingAudioFragment.startTime >= 0 && (timecode < pendingAudioFragment.startTime || (timecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000)));
								if (fragmentBreak)
								{
									if (videoHitKeyFrame)
									{
										videoHitKeyFrame = false;
									}
									
									// Duration runs to the frame that triggered the break. A frame
									// earlier than the start also triggers it, so a negative
									// result is rebuilt from the frame gaps.
									pendingAudioFragment.duration = timecode - pendingAudioFragment.startTime;
									if (pendingAudioFragment.duration < 0)
									{
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecode);
									}
									// The fragment is queued before headers are built, so it
									// counts toward the read-ahead of older fragments.
									pendingAudioFragments.add(pendingAudioFragment);
										
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode);
									
									Map<Long, SmoothStreamingFragmentHeader> fragmentHeadersAudio = buildAudioFragmentHeaders(pendingAudioFragments);
									
									Iterator<Long> it = fragmentHeadersAudio.keySet().iterator();
									while(it.hasNext())
									{
										Long startTime = it.next();
										SmoothStreamingFragmentHeader fragmentHeader = fragmentHeadersAudio.get(startTime);
										// Each finished header goes to the packetizer under its
										// fragment's start time, together with the current audio
										// media info.
										smoothStreamingPacketizer.setFragmentAudioHeader(startTime.longValue(), fragmentHeader, mediaInfoAudio);
									}
									fragmentHeadersAudio.clear();
									
									pendingAudioFragment = null;
								}
							}
							
							// The triggering frame opens the new fragment, and its timecode
							// becomes the start time given to the packetizer.
							if (pendingAudioFragment == null)
							{
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								
								if (pendingAudioFragment.startTime == -1)
									pendingAudioFragment.startTime = timecode;
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								// Sample data is collected only when the packetizer has an audio
								// encryptor; the header builder later writes it into a PlayReady
								// box.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
								}
							}
							
							// Backwards frames are dropped and counted. The break check above has
							// already run, so such a frame can close the current fragment and open
							// a new one while contributing no data itself.
							if (lastAdjAudioTimecode >= 0 && timecode < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(11 + 77, "") + smoothStreamingPacketizer.getContextStr() + Base64.insert("", 688 / 107) + timecode + "" + lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{
								lastAdjAudioTimecode = timecode;
								lastAdjAudioTimecodeBackwardsCount = 0;
								
								// Skips the FLV audio header: 1 byte for MP3, 2 for AAC because of
								// its extra packet-type byte.
								int payloadOffset = 1;
								if (codec == 10)
								{
									payloadOffset = 2;
								}

								SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
								mediaPacket.setType(8);
								mediaPacket.setTimecode(timecode);

								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									// When encrypted, the result's fragments become the packet
									// payload and the result is kept for the fragment's sample
									// data.
									PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, data, payloadOffset, size-payloadOffset);
									if (encryptionResult != null)
									{
										mediaPacket.setFragmentList(encryptionResult.getFragments());
										pendingAudioFragment.playReadySampleData.add(encryptionResult);
									}
								}
								else
								{
									mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(data, payloadOffset, size-payloadOffset));
								}
								
								// The frame goes to the packetizer under the fragment's start time
								// and is also kept locally for duration recalculation and header
								// building.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
								
								pendingAudioFragment.frames.add(mediaPacket);
								pendingAudioFragment.size += mediaPacket.getSize();
							}
						}
					}
				}
			}
		}
		// 9: video
		else if (type == 9)
		{
			// Needs the 5-byte FLV AVC header: frame and codec byte, packet type, and a 3-byte
			// composition time offset. Payload starts at offset 5.
			if (size >= 5)
			{
				byte[] data = packet.getData();
									
				int frameType = data[0] & 0xff;
				int frameContent = data[1] & 0xff;
				
				int codec = FLVUtils.getVideoCodec(frameType);

				// 7: H.264
				if (codec == 7)
				{
					if (codec == 7 && frameContent != 1)
					{
						// H.264 codec config packet
						if (frameContent == 0)
						{
							// The AVCC record follows the 5-byte header. Its parts become the
							// codec private data, and its decoded sizes set the video and display
							// dimensions.
							h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5,  size - 5);
							H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);

							if (h264CodecConfigPart != null)
							{
								byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
								mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
							}
							mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							mediaInfoVideo.setVideoFourCC(Base64.insert("", 53 * 15));
						}
					}
					else
					{
						// Reduced to the FLV frame type, where 1 is a key frame and drives both
						// key-frame waiting and fragment breaks.
						frameType = FLVUtils.getFrameType(frameType);

						int ctsOffset = 0;
						
						videoExists = true;
						if (codec == 7 && size >= 5)
						{
							// The composition offset is scaled like the timecode and stored as the
							// packet's CTTS.
							int timeOffset = FLVUtils.getVideoTimecodeOffset(data);
							
							ctsOffset = timeOffset*10000;
						}	

						// Before the first key frame every frame is dropped; after it, all frame
						// types pass.
						if (!waitingForKeyFrame || frameType == 1)
						{
							videoHitKeyFrame = frameType == 1;
							
							waitingForKeyFrame = false;
							
							// Without a config packet seen in this stream's flow, the stream's
							// stored config for this timecode is tried. If that fails too, frames
							// keep being dropped.
							if (h264CodecConfigPart == null)
							{
								AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
								if (videoCodecConfigPacket != null)
								{
									h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), 5, videoCodecConfigPacket.getSize() - 5);
								}
								
							}
							
							if (h264CodecConfigPart != null)
							{
								if (pendingVideoFragment != null)
								{
									// Video fragments break only on a key frame, and only when the
									// current fragment already holds frames.
									boolean fragmentBreak = (frameType == 1) && pendingVideoFragment.frames.size() > 0;
									// A key frame that arrives sooner than the minimum duration
									// after the fragment start does not break, up to three times
									// in a row. Example: with a minimum of 1000 (10000000 units),
									// a key frame 5000000 units in is skipped and the count
									// becomes 1; the fourth early one breaks anyway.
									if (fragmentBreak && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
									{
										long skipFragmentBreakLengthIn100ns = timecode - pendingVideoFragment.startTime;
										if (skipFragmentBreakLengthIn100ns > 0)
										{
											if (skipFragmentBreakLengthIn100ns < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000)
											{
												videoMinDurationSkipBreakCount++;
												if (videoMinDurationSkipBreakCount < 4)
													fragmentBreak = false;
											}
										}
									}
									
									if (fragmentBreak)
									{
										// Same duration rule as audio: up to the key frame,
										// rebuilt from frame gaps if negative.
										pendingVideoFragment.duration = (timecode - pendingVideoFragment.startTime);
										if (pendingVideoFragment.duration < 0)
										{
											pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecode);
										}
										pendingVideoFragments.add(pendingVideoFragment);
											
										smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode);
										// A real break ends the run of suppressed breaks.
										videoMinDurationSkipBreakCount = 0;
										// Fills the three-slot ring. The log below fires when the
										// index equals 3, which is after the third completed
										// fragment since the last clear.
										fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
										fragmentDurationIndex++;
										if (fragmentDurationIndex == fragmentDurations.length)
										{
											String durationStr = "";
											boolean inRange = true;
											for(int i = 0; i < fragmentDurations.length; i++)
											{
												if (i > 0)
													durationStr += "";
												// Integer division by 1000000 then /10 gives seconds
												// truncated to tenths. Example: 20000000 gives 2.0;
												// 41000000 gives 4.1, which fails the range check
												// and logs a warning instead of info.
												double seconds = (double)(fragmentDurations[i]/1000000)/10.0;
												if (seconds >= 4.1)
													inRange = false;
												durationStr += (seconds+"");
											}
											if (inRange)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 445 / 93) + smoothStreamingPacketizer.getContextStr() + FileChunk.split(3 * 63, "") + durationStr + "");
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(92 - 46, "") + smoothStreamingPacketizer.getContextStr() + Base64.insert("", 29 - -44) + durationStr + "");
										}
										
										// Builds headers for fragments that now have enough newer
										// fragments behind them, then hands each to the packetizer
										// with the video media info.
										Map<Long, SmoothStreamingFragmentHeader> fragmentHeadersVideo = buildVideoFragmentHeaders(pendingVideoFragments);
										
										Iterator<Long> it = fragmentHeadersVideo.keySet().iterator();
										while(it.hasNext())
										{
											Long startTime = it.next();
											SmoothStreamingFragmentHeader fragmentHeader = fragmentHeadersVideo.get(startTime);
											smoothStreamingPacketizer.setFragmentVideoHeader(startTime.longValue(), fragmentHeader, mediaInfoVideo);
										}
										fragmentHeadersVideo.clear();
										
										pendingVideoFragment = null;
									}
								}
								
								// A new video fragment starts at this frame. The packetizer is
								// told this timecode, which is also the fragment's start time.
								if (pendingVideoFragment == null)
								{
									pendingVideoFragment = new SmoothStreamingPendingFragment();
									
									if (pendingVideoFragment.startTime == -1)
										pendingVideoFragment.startTime = timecode;
									smoothStreamingPacketizer.startFragmentVideo(timecode);
									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									{
										pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
									}
								}
								
								// Same backwards rule as audio: the frame is dropped and counted,
								// after it may already have triggered a break.
								if (lastAdjVideoTimecode >= 0 && timecode < lastAdjVideoTimecode)
								{
									if (lastAdjVideoTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 71 + 45) + smoothStreamingPacketizer.getContextStr() + Base64.insert("", 129 / 34) + timecode + "" + lastAdjVideoTimecode);
										lastAdjVideoTimecodeWarning = false;
									}
									lastAdjVideoTimecodeBackwardsCount++;
								}
								else
								{
									lastAdjVideoTimecode = timecode;
									lastAdjVideoTimecodeBackwardsCount = 0;
									
									RTPPacketFragmentList fragments = null;
									// Major version 2 or higher keeps the payload as it is, or
									// encrypts it with the configured clear size. Older versions
									// split it into delimited NAL units using the parameter-set
									// parts.
									if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
									{
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										{
											PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, data, 5, size-5, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
											if (encryptionResult != null)
											{
												fragments = encryptionResult.getFragments();
												pendingVideoFragment.playReadySampleData.add(encryptionResult);
											}
										}
										else
										{
											fragments = new RTPPacketFragmentList();
											fragments.addPacketFragment(new RTPPacketFragment(data, 5, size-5));											
										}
									}
									else
									{
										fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, 5,  size - 5, frameType, h264CodecConfigPart);
									}
									
									// If no fragments were produced, for example encryption
									// returned null, the frame is not stored.
									if (fragments != null)
									{
										SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
										mediaPacket.setType(9);
										mediaPacket.getFragmentList().addPacketFragments(fragments);
										mediaPacket.setTimecode(timecode);
										mediaPacket.setCTTS(ctsOffset);
										mediaPacket.setFrameType(frameType);
										
										smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
										
										pendingVideoFragment.frames.add(mediaPacket);
										pendingVideoFragment.size += fragments.size();
									}
								}
							}
						}
					}
				}
			}
		}
	}	
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.split(50 - -34, "") + e.toString());
		e.printStackTrace();
	}
		
		// Runs after every packet, even one that threw. More than 10 consecutive backwards frames
		// on either track resets timecode tracking, so the next frame becomes the new baseline
		// instead of being dropped.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(29 * 45, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.split(49 * 37, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + FileChunk.split(57 * 31, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Bits per second over all given fragments: total bytes times 8 times 10000000, divided by
	 * total duration in 100 ns units. Example: 500000 bytes over 40000000 units (4 s) gives
	 * 1000000. A total duration of 0 gives 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragers)
	{
		int bitrate = 0;
		
		long duration = 0;
		long size = 0;
		Iterator<SmoothStreamingPendingFragment> it = pendingFragers.iterator();
		while(it.hasNext())
		{
			SmoothStreamingPendingFragment pendingFrag = it.next();
			duration += pendingFrag.duration;
			size += pendingFrag.size;
		}
		
		if (duration > 0)
		{
			bitrate = (int)((size * 8L * 10000000L)/duration);
		}
		return bitrate;
	}

	/**
	 * Builds video headers while more than readAheadSize fragments are queued. Each pass removes
	 * the oldest fragment, so the next readAheadSize entries always exist to fill its read-ahead
	 * arrays. Example: with readAheadSize 2 and three queued fragments, one header is built and
	 * two stay queued. The map is keyed by fragment start time.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragers)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragers.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is computed from the whole queue only while the media info has none, and
			// is kept once positive.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragers);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.split(57 * 9, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.split(982 / 159, "") + bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}
			
			try
			{
			// Removal happens before building, so a fragment that throws below is logged and
			// dropped, and the loop still shrinks.
			SmoothStreamingPendingFragment pendingFrag = pendingFragers.remove(0);
			// The fragment's end is the next queued fragment's start time.
			long endTime = pendingFragers.get(0).startTime;
			
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			media.packets = pendingFrag.frames;
			media.lastTimecode = endTime;
			media.timescaleAdjust = 1L;
			media.playReadySampleData = pendingFrag.playReadySampleData;
			if (media.playReadySampleData != null)
			{
				// Sample data is flushed before any size is computed, so the PlayReady box size
				// matches what is written.
				media.playReadySampleData.flush();
			}
			
			media.startTimecode = pendingFrag.startTime;
			media.duration = pendingFrag.duration;
			media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
			media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
			
			// start times and durations of the read-ahead fragments, in 100 nanosecond units
			for(int k = 0; k < smoothStreamingPacketizer.readAheadSize; k++)
			{
				media.readAheadStartTimes[k] = pendingFragers.get(k).startTime;
				media.readAheadDurations[k] = pendingFragers.get(k).duration;
			}
			
			// The buffer is sized to the header; writeStopMDAT is given the media size so the mdat
			// box can declare it.
			int dataSizeExcFragxml = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
			int dataSizeMedia = SmoothStreamingFragmentWriter.getMediaSize(media);
			byte[] data = new byte[dataSizeExcFragxml];
			
			int offset = 0;
			
			// Each writer returns the next offset. The order builds moof(mfhd, traf(tfhd, trun,
			// sdtp, optional PlayReady box, uuid)) followed by the mdat header, and changing it
			// would break the box nesting.
			offset = SmoothStreamingFragmentWriter.writeStartMOOF(data, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomMFHD(data, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStartTRAF(data, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomTFHD(data, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomTRUN(data, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomSDTP(data, offset, context, media);
			
			if (media.playReadySampleData != null)
				offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, context, media);

			offset = SmoothStreamingFragmentWriter.writeAtomUUID(data, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStopTRAF(data, offset, context);			
			offset = SmoothStreamingFragmentWriter.writeStopMOOF(data, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStartMDAT(data, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStopMDAT(data, offset, context, dataSizeMedia);

			SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
			RTPPacketFragment fragment = new RTPPacketFragment(data, 0, dataSizeExcFragxml);
			fragmentHeader.setHeaderData(fragment);
			fragmentHeaders.put(new Long(pendingFrag.startTime), fragmentHeader);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.insert("", 1188 / 242) + e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Audio counterpart of buildVideoFragmentHeaders: same queue draining, read-ahead timing and
	 * box order, but it sets the audio bitrate.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragers)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragers.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragers);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 15 * 17) + smoothStreamingPacketizer.getContextStr() + FileChunk.split(31 * 21, "") + bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}
			
			try
			{
			SmoothStreamingPendingFragment pendingFrag = pendingFragers.remove(0);
			// Same end-time rule as video: the next queued fragment's start time.
			long endTime = pendingFragers.get(0).startTime;
			
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			media.packets = pendingFrag.frames;
			media.lastTimecode = endTime;
			media.timescaleAdjust = 1L;
			media.playReadySampleData = pendingFrag.playReadySampleData;
			if (media.playReadySampleData != null)
			{
				media.playReadySampleData.flush();
			}

			media.startTimecode = pendingFrag.startTime;
			media.duration = pendingFrag.duration;
			media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
			media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

			// start times and durations of the read-ahead fragments, in 100 nanosecond units
			for(int k = 0; k < smoothStreamingPacketizer.readAheadSize; k++)
			{
				media.readAheadStartTimes[k] = pendingFragers.get(k).startTime;
				media.readAheadDurations[k] = pendingFragers.get(k).duration;
			}

			int dataSizeExcFragxml = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
			int dataSizeMedia = SmoothStreamingFragmentWriter.getMediaSize(media);
			byte[] data = new byte[dataSizeExcFragxml];
			
			int offset = 0;
			
			offset = SmoothStreamingFragmentWriter.writeStartMOOF(data, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomMFHD(data, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStartTRAF(data, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomTFHD(data, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomTRUN(data, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomSDTP(data, offset, context, media);
			
			if (media.playReadySampleData != null)
				offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, context, media);

			offset = SmoothStreamingFragmentWriter.writeAtomUUID(data, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStopTRAF(data, offset, context);			
			offset = SmoothStreamingFragmentWriter.writeStopMOOF(data, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStartMDAT(data, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStopMDAT(data, offset, context, dataSizeMedia);
			
			SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
			RTPPacketFragment fragment = new RTPPacketFragment(data, 0, dataSizeExcFragxml);
			fragmentHeader.setHeaderData(fragment);
			fragmentHeaders.put(new Long(pendingFrag.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.insert("", 3 + 2) + e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}
	
	
}

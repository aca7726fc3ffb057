/*
 * Indexes an MP4/QuickTime H.264 file into Smooth Streaming fragments and then builds each
 * fragment on request. indexEntry fills a shared index entry with track metadata and two fragment
 * lists: audio split at a fixed time spacing, and video split at each keyframe, both trimmed to
 * the entry's play start and duration. getAudioFragment and getVideoFragment use a fragment's
 * position in those lists to seek the inherited cursor and gather that track's samples, encrypting
 * them or copying their existing PlayReady sample data as needed. createAudioFragment and
 * createVideoFragment then write the gathered packets into one moof/mdat byte buffer. All cursor
 * and stream-position work happens inside the inherited lock, so indexEntry must run before either
 * fragment getter.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264SmoothStreamer extends MediaReaderH264 implements IMediaReaderSmoothStreamer 
{
 
	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	public static final int PLAYREADY_BUFFERSIZE = 2048;
		
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int chunkCount = 3;
	/**
	 * Major version chosen by the caller. In getVideoFragment, 2 or higher sends each video sample
	 * as one payload, either raw or encrypted; lower values split it into delimited NAL units
	 * using the current codec configuration.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds a first video keyframe may fall after the requested play start before
	 * indexEntry also indexes the keyframe before it.
	 */
	protected int playStartTolerance = 500;

	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Spacing in milliseconds between audio fragment starts in indexEntry; with 2000, fragments
	 * open at about 0, 2000, 4000 ms of track time.
	 */
	private int audioDurationTarget = AUDIODURATIONTARGET;
	
	/**
	 * Picks which tracks the inherited open loads from the smooth flags, so setSmoothVideo and
	 * setSmoothAudio must be called before open.
	 */
	@Override
	public void open(String fullPath, String mediaPath)
	{
		this.openVideoTrack = isSmoothVideo;
		this.openAudioTrack = isSmoothAudio;
		super.open(fullPath, mediaPath);
	}
	
	/**
	 * Fills baseEntry under the lock: PlayReady info, then audio metadata and fragments, then
	 * video metadata and fragments, then optional file info for the session. Any exception is
	 * logged and stops the work, which can leave the entry partly filled.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry baseEntry)
	{
		synchronized(lock)
		{
			try
			{
				long playStart = baseEntry.getPlayStart();
				long playDuration = baseEntry.getPlayDuration();
				
				QTAtommoov moov = container.getMoovAtom();
				// Copies the file's PlayReady info onto the entry whether or not either track is
				// indexed.
				baseEntry.setPlayReadyMediaInfo(moov.getPlayReadyInfo());
				
				QTAtomtrak trakAudio = moov.getAudioTrack(trackIndexAudio);
				if (trakAudio != null && baseEntry.isAudio())
				{
					
					SmoothStreamingMediaInfoAudio smoothStreamingMediaInfoAudio = baseEntry.getMediaInfoAudio();
					
					double durationTimeSecondsAudio = 0;
					long timescaleAudio = trakAudio.getMdiaAtom().getTimescale();
					long durationAudio = trakAudio.getMdiaAtom().getDuration();
					// Track duration in seconds is the mdia duration divided by its timescale; for
					// example, 441000 / 44100 gives 10.0.
					durationTimeSecondsAudio = (double)durationAudio / (double)timescaleAudio;
					long totalSizeAudio = cursor.audioGetTotalTrackSize();
					// Bitrate is total track bytes times 8 over seconds; 1,250,000 bytes over 10 s
					// gives 1,000,000 bits per second.
					if (durationTimeSecondsAudio >= 0)
						smoothStreamingMediaInfoAudio.setAudioBitrate((int)Math.round(((totalSizeAudio * 8) / durationTimeSecondsAudio)));
					// Track duration stored in the SL timecode unit, which is the unit
					// getAudioFragment uses to end the last fragment.
					smoothStreamingMediaInfoAudio.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(durationAudio));
					
					List<SmoothStreamerIndexBaseFrag> audioFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
					baseEntry.setAudioFrags(audioFrags);
					
					long audioSampleCount = cursor.getAudioSampleCount();
					// Each entry added below pairs an SL start timecode with the sample index
					// where getAudioFragment begins reading.
					if (audioSampleCount >= 0)
					{	
						long lastFragTimeMillis = 0;
						long timecodePrev = 0;
						long timecodeMatchPrev = 0;
						long sampleMatchPrev = 0;
						long playStartTimeMillis = 0;
						// Without a play start, the first fragment is fixed at timecode 0, sample
						// 0, and lastFragTimeMillis stays 0. With one, the audio start aligns to
						// the video start timecode kept on the shared streamer index. Audio is
						// handled before video in this method, so that value must already have
						// been stored by earlier indexing.
						if(playStart>0)
							playStartTimeMillis = baseEntry.getStreamerIndex().getIndexVideoStartTimecode();
						else
							audioFrags.add(new SmoothStreamerIndexAudioFrag(0, 0));
						
						boolean gotFirstFrag=false;
						
						for (long audioSampleIdx=0; audioSampleIdx < audioSampleCount-1; audioSampleIdx++)
						{
							long timecodeAudio = cursor.audioSampleToTimecode(audioSampleIdx);
							long timeMillisAudio = cursor.audioTimecodeToTimeMillis(timecodeAudio);
							
							// Samples before the start time are skipped; only the last skipped
							// sample is remembered, so it can be compared with the first sample at
							// or after the start.
							if(!gotFirstFrag && playStart>0)
							{
								if(timeMillisAudio<playStartTimeMillis)
								{
									timecodePrev = timecodeAudio;
									timecodeMatchPrev = timeMillisAudio;
									sampleMatchPrev = audioSampleIdx;
									continue;
								}
								
								// start with whichever sample lies closer to the video start
								long tcDiff = Math.abs(timeMillisAudio-playStartTimeMillis);
								long tcDiffPrev = Math.abs(timecodeMatchPrev-playStartTimeMillis);
								// If the earlier sample is nearer, for example a start of 10000 ms
								// with samples at 9990 and 10013 ms (diffs 10 and 13), the loop
								// index is moved back to it, and the loop then carries on from
								// that sample.
								if(tcDiffPrev < tcDiff)
								{
									timeMillisAudio = timecodeMatchPrev;
									audioSampleIdx = sampleMatchPrev;
									timecodeAudio = timecodePrev;
								}
								
								long timecodeBaseAudio = cursor.audioTimecodeToTimeSL(timecodeAudio);
								audioFrags.add(new SmoothStreamerIndexAudioFrag(timecodeBaseAudio,audioSampleIdx));
								// Recording this time makes durPrev zero for the same sample
								// below, so the opening fragment is not added twice.
								lastFragTimeMillis = timeMillisAudio;
							}
							gotFirstFrag=true;
							
							// The end bound compares absolute sample time with playStart plus
							// playDuration. Times 10000 turns those milliseconds into the SL unit
							// that getAudioFragment compares against; 30000 + 10000 ms gives
							// 400,000,000.
							if(playDuration>0 && timeMillisAudio>=(playStart+playDuration))
							{
								if (audioFrags.size() > 0)
									audioFrags.get(audioFrags.size()-1).endTimecode = (playStart+playDuration)*10000;

								break;
							}
							
							// start a new fragment once the audio duration target has passed since the last one
							long durPrev = timeMillisAudio - lastFragTimeMillis;
							// The fragment spacing is measured from the last fragment's start, not
							// from a fixed grid, so boundaries fall on the first sample at or past
							// each target.
							if (durPrev >= audioDurationTarget)
							{
								long timecodeBaseAudio = cursor.audioTimecodeToTimeSL(timecodeAudio);
								audioFrags.add(new SmoothStreamerIndexAudioFrag(timecodeBaseAudio,audioSampleIdx));
								lastFragTimeMillis = timeMillisAudio;
							}
						}	
					}
					
					byte[] audioWaveFormatEx = null;
					// For codec 10 the AAC decoder configuration supplies the WaveFormatEx, sample
					// rate and channel count. Packet size is channels times 2 bytes, matching the
					// 16 bits per sample; stereo gives 4.
					if(super.audioCodec==10)
					{
						byte[] audioCodecConfig = getAudioCodecConfig(0);
						if(audioCodecConfig!=null)
						{
							audioWaveFormatEx = AACUtils.codecConfigToWaveFormatEX(audioCodecConfig, 0, audioCodecConfig.length);
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig,0);
							if(aacFrame!=null)
							{
								smoothStreamingMediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								smoothStreamingMediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								smoothStreamingMediaInfoAudio.setAudioBitsPerSample(16);
								smoothStreamingMediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()<<1);
							}
							smoothStreamingMediaInfoAudio.setAudioFourCC(Base64.insert("", 49 * 7));
							smoothStreamingMediaInfoAudio.setAudioTag(Base64.insert("", 63 - 30));
						}
					}
					else if(super.audioCodec==2)
					{
						// For codec 2 there is no stored config, so samples are scanned from the
						// cursor's current position until a type-8 sample of at least 4 bytes
						// gives an MP3 frame header.
						boolean foundMP3Header = false;

						while(true)
						{
							int sampleType = cursor.getCurrentType();
							long sampleIdx = cursor.getSample();

			    			if(sampleType==8)
			    			{
			    				int packetSize = 0;
			    				
			    				H264ReadAheadPacket rap = getReadAheadPacket(sampleType, sampleIdx);
				    			if(rap!=null)
									packetSize = (int) rap.getSize();

				    			if (packetSize >= 4)
				    			{
				    				byte buffer[] = rap.getBuffer();
				    				int offset = rap.boffset;

				    				byte byteHeader[] = new byte[4];
				    				// Only the first 4 bytes of the sample are copied and used as
				    				// the header.
				    				System.arraycopy(buffer, offset, byteHeader, 0, byteHeader.length);
				    				
				    				audioWaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(byteHeader);
				    				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				    				// A zero result means no sync header was found. The sampling
				    				// fields are then left unset, but the FourCC and tag below are
				    				// still written and the scan still stops.
				    				int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0, byteHeader, mp3HeaderData);
				    				if (mp3Header != 0)
				    				{
				    					MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
				    					
				    					int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
				    					int channelcount = 2;
				    					// Mode 3 is the only case given one channel; every other
				    					// mode, including unexpected ones, keeps 2.
				    					switch (mp3HeaderData.h_mode)
										{
											case 0:
												channelcount = 2;
												break;
											case 1:
												channelcount = 2;
												break;
											case 2:
												channelcount = 2;
												break;
											case 3:
												// single channel
												channelcount = 1;
												break;
											default:
												break;
										}
				    					smoothStreamingMediaInfoAudio.setAudioSamplingRate(frequency);
				    					smoothStreamingMediaInfoAudio.setAudioChannels(channelcount);
				    					smoothStreamingMediaInfoAudio.setAudioBitsPerSample(16);
				    					smoothStreamingMediaInfoAudio.setAudioPacketSize(channelcount<<1);
				    				}

				    				smoothStreamingMediaInfoAudio.setAudioFourCC(FileChunk.split(42 - -48, ""));
				    				// The audio tag depends on whether the MPEG layer value is
				    				// below 3.
				    				smoothStreamingMediaInfoAudio.setAudioTag((mp3HeaderData.h_layer < 3) ? Base64.insert("", -5 - 40) : Base64.insert("", 17 * 5));
				    				
				    				foundMP3Header = true;
				    				
				    			}
			    			}
			    			
			    			cursor.moveNextSample();
			    			// The scan ends on the first usable header or at the end of the file,
			    			// so a file with no qualifying sample walks all samples once.
			    			if(foundMP3Header || cursor.isAtEnd())	// found a mp3 sync header or at the end of the file
			    				break;
		    			}

						// The header scan moved the shared cursor, so it is rewound before video
						// indexing and later fragment reads.
						rewind();
					}
					
					// Stored even when null, for example when the AAC config is missing or no MP3
					// header was found.
					smoothStreamingMediaInfoAudio.setAudioWaveFormatEx(audioWaveFormatEx);
				}
				else
					baseEntry.setAudio(false);

				
				QTAtomtrak trakVideo = moov.getVideoTrack(trackIndexVideo);
				if (trakVideo != null && baseEntry.isVideo())
				{
					
					SmoothStreamingMediaInfoVideo smoothStreamingMediaInfoVideo = baseEntry.getMediaInfoVideo();

					QTAtomstbl atomstbl = null;
					// This inner check always passes because the enclosing test already required
					// trakVideo.
					if (trakVideo != null)
						atomstbl = trakVideo.getMdiaAtom().getMinfAtom().getStblAtom();

					List<SmoothStreamerIndexBaseFrag> videoFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
					baseEntry.setVideoFrags(videoFrags);
					
					long timecodePrev = 0;
					long timecodeMatchPrev = 0;
					long sampleMatchPrev = 0;
					// The first fragment added sets the streamer index's video start time, which
					// audio indexing reads for later entries.
					boolean isFirstIndexVideo = true;
					
					int keyframeCount = cursor.getVideoKeyFrameCount();
					if (keyframeCount > 0)
					{
						boolean gotFirstFrag=false;

						// Each keyframe becomes one video fragment, so fragment lengths follow the
						// file's keyframe spacing.
						for (int i = 0; i < keyframeCount; i++)
						{
							long sampleIdx = cursor.getVideoKeyFrameSample(i);
							if (sampleIdx >= 0)
							{
										
								long timecode = cursor.videoSampleToTimecode(sampleIdx);
								long timeMillis = cursor.videoTimecodeToTimeMillis(timecode);
								long timecodeBase = cursor.videoTimecodeToTimeSL(timecode);
								
								// Keyframes before playStart are skipped, with the last one
								// remembered. With playStart 10000, a keyframe at 10300 ms is
								// within the 500 ms tolerance and starts the list itself. A
								// keyframe at 12000 ms is not, so the 8000 ms keyframe is indexed
								// first and becomes the start time. If no earlier keyframe exists,
								// the zeroed defaults (timecode 0, sample 0) are used.
								if(!gotFirstFrag && playStart>0)
								{
									if(timeMillis<playStart)
									{
										timecodePrev = timecodeBase;
										timecodeMatchPrev = timeMillis;
										sampleMatchPrev = sampleIdx;
										continue;
									}
									
									// keyframe too far past the requested start: also index the keyframe before it
									long diff = Math.abs(timeMillis - playStart);
									if (diff > playStartTolerance)
									{
										if(isFirstIndexVideo)
										{
											isFirstIndexVideo = false;
											baseEntry.getStreamerIndex().setIndexVideoStartTimecode(timecodeMatchPrev);
										}
										videoFrags.add(new SmoothStreamerIndexVideoFrag(timecodePrev,sampleMatchPrev));
									}
									gotFirstFrag = true;
								}
								
								// This end test is strictly greater than, unlike the audio test,
								// so a keyframe exactly at the end time is still indexed.
								if(playDuration>0 && timeMillis>(playStart+playDuration))
								{
									if (videoFrags.size() > 0)
										videoFrags.get(videoFrags.size()-1).endTimecode = (playStart+playDuration)*10000;
	
									break;
								}
								
								if(isFirstIndexVideo)
								{
									isFirstIndexVideo = false;
									baseEntry.getStreamerIndex().setIndexVideoStartTimecode(timeMillis);
								}
								
								videoFrags.add(new SmoothStreamerIndexVideoFrag(timecodeBase,sampleIdx));
							}
						}
					}
													
					double durationTimeSeconds = 0;
					long timescale = trakVideo.getMdiaAtom().getTimescale();
					long duration = trakVideo.getMdiaAtom().getDuration();
					durationTimeSeconds = (double)duration / (double)timescale;
					long totalSize = cursor.videoGetTotalTrackSize();
					// Same bytes times 8 over seconds calculation as the audio bitrate.
					if (durationTimeSeconds >= 0)
						smoothStreamingMediaInfoVideo.setVideoBitrate((int)Math.round(((totalSize * 8) / durationTimeSeconds)));
					smoothStreamingMediaInfoVideo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(duration));
					smoothStreamingMediaInfoVideo.setVideoFourCC(Base64.insert("", 11 - 10));
					if (atomstbl != null)
					{
						smoothStreamingMediaInfoVideo.setVideoWidth(atomstbl.getFrameWidth());
						smoothStreamingMediaInfoVideo.setVideoHeight(atomstbl.getFrameHeight());
						smoothStreamingMediaInfoVideo.setDisplayWidth(atomstbl.getDisplayWidth());
						smoothStreamingMediaInfoVideo.setDisplayHeight(atomstbl.getDisplayHeight());

					}

					// Private data comes from the first sample description's AVCC record. It is
					// skipped if the config is missing or cannot be split into parts.
					byte[] videoCodecConfig = getVideoCodecConfig(0);
					if(videoCodecConfig!=null)
					{
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
						if(parts!=null)
							smoothStreamingMediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(parts));
					}
				}
				else
					baseEntry.setVideo(false);
				
				// With a session attached, file info is published under the stream name, using the
				// inherited length and duration fields, with duration divided by 1000.
				if(httpStreamerSession!=null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(baseEntry.getStreamName(),length,duration/1000.0);
					httpStreamerSession.putFileInfo(baseEntry.getStreamName(), fileInfo);
				}

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.split(49 - -49, "")+e.toString());
			}
		}
	}
	
	// moof
	// mfhd
	// traf
	//    tfhd
	//    trun
	//    sdtp
	// mdat
	
	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry baseEntry,long chunkSeconds) 
	{
	
		RTPPacketFragmentList fragmentList = null;

		long startTime = System.currentTimeMillis();
		
		SmoothStreamingPendingFragment audioFragment = null;
		long audioStartTimecode = -1;
		long audioPtsSeconds = -1;
		long frameNextSample = -1;
		long frameEndTimecode = -1;
		
		PlayReadySampleData playReadySampleData = null;

		synchronized(lock)
		{
			try
			{
				List<SmoothStreamerIndexBaseFrag> audioFrags = baseEntry.getAudioFrags();
		
				if(audioFrags==null || chunkSeconds>=audioFrags.size())
					return null;

				SmoothStreamerIndexBaseFrag audioFrag = audioFrags.get((int)chunkSeconds);
				long sampleIdx = audioFrag.sample;
				audioStartTimecode = audioFrag.timecode;
				
				// A fragment ends where the next one starts. The last fragment instead ends at its
				// endTimecode if indexing set one, or otherwise at the audio track duration.
				if(chunkSeconds<(audioFrags.size()-1))
				{
					SmoothStreamerIndexBaseFrag audioNextFrag = audioFrags.get((int)(chunkSeconds+1));
					frameNextSample = audioNextFrag.sample;
					frameEndTimecode = audioNextFrag.timecode;
				}
				else
				{
					SmoothStreamerIndexBaseFrag frag = audioFrags.get((int)(chunkSeconds));
					if(frag.endTimecode>0)
						frameEndTimecode = frag.endTimecode;
					else
						frameEndTimecode = baseEntry.getMediaInfoAudio().getAudioTrackDuration();
				}

				// Moves the audio cursor to the fragment's first sample. The video sample is then
				// set from the same start time before the position is applied, so the cursor
				// resumes there.
				H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
				streamPosition.setAudioSample(sampleIdx);
			    
			    QTAtomtrak trackAudio = getTrackAudioAtom(trackIndexAudio);
				boolean isPlayReadyTrack = trackAudio.isPlayReadySampleInfo();
				PlayReadyKeyInfo playReadyKeyInfo = null;
				PlayReadyEncryptor playReadyEncryptor = null;
				// A track that already carries PlayReady sample info is copied as-is. Otherwise,
				// if the index has key info, samples are encrypted with the index's shared audio
				// encryptor, which starts a new segment for each fragment.
				if(!isPlayReadyTrack)
				{
					playReadyKeyInfo = baseEntry.getStreamerIndex().getPlayReadyKeyInfo();
					playReadyEncryptor = baseEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
					if(playReadyEncryptor!=null)
						playReadyEncryptor.startSegment();
				}
				
				if(isPlayReadyTrack || playReadyKeyInfo!=null)
				{
					playReadySampleData = new PlayReadySampleData();
				}

				long timecode = cursor.audioSampleToTimecode(sampleIdx);
				long timeMillis = cursor.audioTimecodeToTimeMillis(timecode);
				long videoTimecode = cursor.videoTimeMillisToTimecode(timeMillis);
				long videoSample = cursor.videoTimecodeToSample(videoTimecode);
				
				streamPosition.setVideoSample(videoSample);
				setStreamPosition(streamPosition);
				
				// The cursor visits samples of both types in file order, but only type-8 samples
				// are collected. Reading stops at the next fragment's first sample, past the
				// fragment's end timecode, at the audio end, or at the end of the file.
				do
				{
					int fragType = cursor.getCurrentType();
				   	long sample = -1;
				   	if(!cursor.isAtAudioEnd())
				   		sample = cursor.getSample();
				   	
				   	    	
				   	if(sample<0)
				   		break;
				   			
		    		if(fragType==8)
		    		{
		    			
		    			if(frameNextSample!=-1 && sample>=frameNextSample)
		    				break;

			    		int packetSize = 0;
			    		
			    		long timecodeAudio = cursor.audioSampleToTimecode(sample);
			    		long timeSLAudio = cursor.audioTimecodeToTimeSL(timecodeAudio);
			    		
			    		// Only a fragment marked with an end timecode by indexEntry can stop here.
			    		if(audioFrag.endTimecode>0 && timeSLAudio>audioFrag.endTimecode)
			    			break;
			    		
			    		H264ReadAheadPacket rap = getReadAheadPacket(fragType, sample);
				    	if(rap!=null)
							packetSize = (int) rap.getSize();
			    			
			    		if(packetSize>0)
			    		{
				    		byte buffer[] = rap.getBuffer();
				    		int offset = rap.boffset;

				    		SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
				    		mediaPacket.setType(fragType);
				    		mediaPacket.setTimecode(timeSLAudio);
				    		mediaPacket.setFrameType(0);
				    		
				    		PlayReadyEncryptionResult playReadyEncryptionResult = null;
				    		if(playReadyKeyInfo!=null)
				    		{
				    			// When encrypting, the packet holds the encrypted fragments, and
				    			// the same result feeds the per-sample PlayReady data below.
				    			playReadyEncryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, buffer, offset, packetSize);
				    			mediaPacket.setFragmentList(playReadyEncryptionResult.getFragments());
				    		}
				    		else 
				    			mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(buffer, offset, packetSize));
	    				
				    		SmoothStreamingPendingFragment pendingFragment = audioFragment;
	
				    		if(pendingFragment==null)
				    			pendingFragment = audioFragment = new SmoothStreamingPendingFragment();
	
				    		pendingFragment.frames.add(mediaPacket);
				    		pendingFragment.size += mediaPacket.getSize();
				    		
			    			// The pending fragment's start is the first collected sample's SL
			    			// timecode, which can differ from the indexed fragment timecode.
			    			if(audioFragment.startTime==-1)
			    				audioFragment.startTime = timeSLAudio;
			    			
			    			if(playReadySampleData!=null)
			    			{
			    				if(playReadyEncryptionResult!=null)
			    				{
			    					playReadySampleData.add(playReadyEncryptionResult);
			    				}
			    				else
			    				{
			    					// For tracks that are already protected, existing sample data
			    					// is read from the metadata stream for this sample.
			    					playReadySampleData.add(super.metaFileStream,trackAudio,sample);
			    				}
			    			}
	    				}
		    		}
		    		
					cursor.moveNextSample();

				}while(!cursor.isAtEnd());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.insert("", 35 + 26)+chunkSeconds+FileChunk.split(45 - 40,"")+e.toString());
			}
		}
		
		// Flushing and box writing run outside the lock because they use only the gathered
		// packets, not the shared cursor.
		try
		{
			if(playReadySampleData!=null)
				playReadySampleData.flush();
			
			if(audioFragment!=null)
				fragmentList = createAudioFragment(baseEntry, audioFragment, playReadySampleData, frameEndTimecode, chunkSeconds);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.insert("", -44 - -14)+e.toString());
		}

		if(fragmentList!=null)
		{
			fragmentList.setStartTime(audioStartTimecode);
			// Duration is the indexed end minus the indexed start, in SL units; fragments at 0 and
			// 20,000,000 give 20,000,000.
			fragmentList.setDuration(frameEndTimecode-audioStartTimecode);
		}

		return fragmentList;
	}
	
	/**
	 * Video counterpart of getAudioFragment. chunkSeconds indexes the keyframe fragment list, and
	 * an index past its end gathers nothing, so the method returns null.
	 */
	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry baseEntry,long chunkSeconds)
	{
		
		RTPPacketFragmentList fragmentList = null;

		long startTime = System.currentTimeMillis();
		
		SmoothStreamingPendingFragment videoFragment = null;
		long frameStartTimecode = -1;
		long frameNextSample = -1;
		long frameEndTimecode = -1;
		
		PlayReadySampleData playReadySampleData = null;
		long sampleDescIndexOld = -1;
		H264CodecConfigParts videoCodecConfigParts = null;
		
		synchronized(lock)
		{
			try
			{
				List<SmoothStreamerIndexBaseFrag> videoFrags = baseEntry.getVideoFrags();
		
				if(videoFrags==null)
					return null;

				if(chunkSeconds<videoFrags.size())
				{
					SmoothStreamerIndexBaseFrag videoFrag = videoFrags.get((int)chunkSeconds);
					long sampleIdx = videoFrag.sample;
					frameStartTimecode = videoFrag.timecode;
					if(chunkSeconds<(videoFrags.size()-1))
					{
						SmoothStreamerIndexBaseFrag videoNextFrag = videoFrags.get((int)(chunkSeconds+1));
						frameNextSample = videoNextFrag.sample;
						frameEndTimecode = videoNextFrag.timecode;
					}
					else
					{
						SmoothStreamerIndexBaseFrag videoEndFrag = videoFrags.get((int)chunkSeconds);
						if(videoEndFrag.endTimecode>0)
							frameEndTimecode = videoEndFrag.endTimecode;
						else
							frameEndTimecode = baseEntry.getMediaInfoVideo().getVideoTrackDuration();
					}
	
					H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
					streamPosition.setVideoSample(sampleIdx);
					
				    int frameType;
					int compositionTimeOffset;
	
				    QTAtomtrak trackVideo = getTrackVideoAtom(trackIndexVideo);
					boolean isPlayReadyTrack = trackVideo.isPlayReadySampleInfo();
					PlayReadyKeyInfo playReadyKeyInfo = null;
					PlayReadyEncryptor playReadyEncryptor = null;
					if(!isPlayReadyTrack)
					{
						playReadyKeyInfo = baseEntry.getStreamerIndex().getPlayReadyKeyInfo();
						playReadyEncryptor = baseEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
						if(playReadyEncryptor!=null)
							playReadyEncryptor.startSegment();
					}
					
					if(isPlayReadyTrack || playReadyKeyInfo!=null)
					{
						playReadySampleData = new PlayReadySampleData();
					}
	
					long timecode = cursor.videoSampleToTimecode(sampleIdx);
					long timeMillis = cursor.videoTimecodeToTimeMillis(timecode);
					// The audio sample is derived from the video start time so the interleaved
					// cursor begins near that time.
					long audioTimecode = cursor.videoTimeMillisToTimecode(timeMillis);
					long audioSample = cursor.audioTimecodeToSample(audioTimecode);
					
					streamPosition.setAudioSample(audioSample);
					setStreamPosition(streamPosition);
					
					do
					{
						int fragType = cursor.getCurrentType();
					   	long sample = -1;
					   	if(!cursor.isAtVideoEnd())
					   		sample = cursor.getSample();
					   	
					   	    	
					   	if(sample<0)
					   		break;
		    		
					   	// Each sample's description index is read, and the video codec
					   	// configuration is parsed again only when that index changes. That keeps
					   	// the split into NAL units correct across mid-file description changes.
					   	long sampleDescIndex = getSampleDesc(cursor,sample,fragType);
					   	
			    		if(fragType==9)
			    		{
			    			// Reading stops at the next keyframe fragment's first sample, so each
			    			// fragment holds exactly one keyframe group.
			    			if(frameNextSample!=-1 && sample>=frameNextSample)
			    				break;

			    			if(sampleDescIndexOld!=sampleDescIndex)
			    			{
				    			sampleDescIndexOld = sampleDescIndex;
			    				byte[] videoCodecConfig = getVideoCodecConfig(sampleDescIndex);
			    				if(videoCodecConfig!=null)
			    					videoCodecConfigParts = H264Utils.breakApartAVCC(videoCodecConfig,0,videoCodecConfig.length);
			    				else
		    						videoCodecConfigParts = null;
			    			}
			    			
				    		long timecodeVideo = cursor.videoSampleToTimecode(sample);
				    		long timeMillisVideo = cursor.videoTimecodeToTimeMillis(timecodeVideo);
				    		long timeSLVideo = cursor.videoTimecodeToTimeSL(timecodeVideo);

				    		boolean isKeyframe = cursor.isKeyFrame();
				    		compositionTimeOffset = cursor.getCTTSMillis();
				    		
				    		// Only a last fragment trimmed by playDuration has an endTimecode that
				    		// can stop here.
				    		if(videoFrag.endTimecode>0 && timeSLVideo>videoFrag.endTimecode)
				    			break;
				    		
				    		if(isKeyframe)
				    			frameType = 1; // keyframe
				    		else
				    			frameType = 2; // interframe
	
				    		int packetSize = 0;
				    		
				    		H264ReadAheadPacket rap = getReadAheadPacket(fragType, sample);
					    	if(rap!=null)
								packetSize = (int) rap.getSize();

				    		if(packetSize>0)
				    		{
					    		byte buffer[] = rap.getBuffer();
					    		int offset = rap.boffset;

								RTPPacketFragmentList videoFragList = null;
								
								PlayReadyEncryptionResult playReadyEncryptionResult = null;
								// The encryption path is only taken at major version 2 or higher.
								// Below that, samples are split into delimited NAL units without
								// PlayReady encryption, though existing track sample data is still
								// copied below.
								if(smoothStreamingMediaMajorVersion>=2)
					    		{
									if(playReadyKeyInfo!=null)
									{
										playReadyEncryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, buffer, offset, packetSize, 5);
										videoFragList = playReadyEncryptionResult.getFragments();
									}
									else
									{
										videoFragList = new RTPPacketFragmentList();
										videoFragList.addPacketFragment(new RTPPacketFragment(buffer, offset, packetSize));
									}
								}
								else
								{
									videoFragList = H264Utils.breakH264PacketIntoDelimitedNALUnits(buffer,offset,packetSize,frameType,videoCodecConfigParts);
								}
								
					    		if(playReadySampleData!=null)
					    		{
					    			if(playReadyEncryptionResult!=null)
					    			{
					    				playReadySampleData.add(playReadyEncryptionResult);
					    			}
					    			else
					    			{
					    				playReadySampleData.add(super.metaFileStream,trackVideo,sample);
					    			}
					    		}

					    		SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					    		mediaPacket.setType(fragType);
					    		mediaPacket.getFragmentList().addPacketFragments(videoFragList);
					    		mediaPacket.setTimecode(timeSLVideo);
					    		// The composition offset is given in milliseconds and scaled by
					    		// 10000 into the SL unit of the packet timecodes.
					    		mediaPacket.setCTTS(compositionTimeOffset*10000);
					    		mediaPacket.setFrameType(frameType);

					    		SmoothStreamingPendingFragment pendingFragment = videoFragment;
		
					    		if(pendingFragment==null)
					    			pendingFragment = videoFragment = new SmoothStreamingPendingFragment();
		
					    		pendingFragment.frames.add(mediaPacket);
					    		// For video the pending size adds the fragment list's size()
					    		// rather than the packet's byte size used by the audio path.
					    		pendingFragment.size += videoFragList.size();
					    		
				    			if(videoFragment.startTime==-1)
				    				videoFragment.startTime = timeSLVideo;
				    		}
			    		}
			    		
						cursor.moveNextSample();
						
					}while(!cursor.isAtEnd());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.split(19 - 14,"")+chunkSeconds+Base64.insert("", 1508 / 216)+e.toString());
			}
		}
		
		try
		{
			if(playReadySampleData!=null)
				playReadySampleData.flush();
			
			if(videoFragment!=null)
				fragmentList = createVideoFragment(baseEntry, videoFragment, playReadySampleData, frameEndTimecode, chunkSeconds);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.split(588 / 86, "")+e.toString());
		}

		if(fragmentList!=null)
		{
			fragmentList.setStartTime(frameStartTimecode);
			fragmentList.setDuration(frameEndTimecode-frameStartTimecode);
		}

		return fragmentList;
	}
	
	/**
	 * Writes one video fragment into a buffer sized in advance by getFragmentSize. Boxes are
	 * written in nesting order: moof, mfhd, traf, tfhd, trun, sdtp, optional UUIDs, then the traf
	 * and moof closes, and finally mdat with every payload copied in packet order. Any exception,
	 * including a buffer too small for the payloads, is logged and returns null.
	 */
	public RTPPacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry baseEntry,SmoothStreamingPendingFragment pendingFragment,PlayReadySampleData playReadySampleData,long lastTimecode,long fragId)
	{
		RTPPacketFragmentList dataList = null;
		
		try
		{
			SmoothStreamingFragmentWriterContext fragmentWriterContext = new SmoothStreamingFragmentWriterContext();
			
			SmoothStreamingFragmentWriterMedia fragmentWriterMedia = new SmoothStreamingFragmentWriterMedia();
			fragmentWriterMedia.packets = pendingFragment.frames;
			fragmentWriterMedia.lastTimecode = lastTimecode;
			fragmentWriterMedia.writeUUID = false;
			fragmentWriterMedia.timescaleAdjust = 1;
			// The sequence number is the entry index plus one.
			fragmentWriterMedia.sequenceNumber = baseEntry.getIndex()+1;
			fragmentWriterMedia.playReadySampleData = playReadySampleData;
			fragmentWriterMedia.startTimecode = pendingFragment.startTime;
			fragmentWriterMedia.duration = pendingFragment.duration;
	
			byte[] data = new byte[SmoothStreamingFragmentWriter.getFragmentSize(fragmentWriterMedia)];
			
			int i = 0;
			
			i = SmoothStreamingFragmentWriter.writeStartMOOF(data, i, fragmentWriterContext);
			i = SmoothStreamingFragmentWriter.writeAtomMFHD(data, i, fragmentWriterContext, fragmentWriterMedia);
			i = SmoothStreamingFragmentWriter.writeStartTRAF(data, i, fragmentWriterContext);
			i = SmoothStreamingFragmentWriter.writeAtomTFHD(data, i, fragmentWriterContext, fragmentWriterMedia);
			i = SmoothStreamingFragmentWriter.writeAtomTRUN(data, i, fragmentWriterContext, fragmentWriterMedia);
			i = SmoothStreamingFragmentWriter.writeAtomSDTP(data, i, fragmentWriterContext, fragmentWriterMedia);	
			// writeUUID is set false just above, so this box is never written here.
			if(fragmentWriterMedia.writeUUID)
				i = SmoothStreamingFragmentWriter.writeAtomUUID(data, i, fragmentWriterContext, fragmentWriterMedia);
			
			// The PlayReady track box is written only when sample data was gathered, which
			// getFragmentSize must also count for the buffer to fit.
			if(fragmentWriterMedia.playReadySampleData!=null)
				i = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(data, i, fragmentWriterContext, fragmentWriterMedia);
			
			i = SmoothStreamingFragmentWriter.writeStopTRAF(data, i, fragmentWriterContext);
			i = SmoothStreamingFragmentWriter.writeStopMOOF(data, i, fragmentWriterContext);
			i = SmoothStreamingFragmentWriter.writeStartMDAT(data, i, fragmentWriterContext);
			
			// Payloads are copied fragment by fragment; encrypted and NAL-split packets may each
			// contain several pieces.
			int packetCount = fragmentWriterMedia.packets.size();
			for(int p=0;p<packetCount;p++)
			{
				SmoothStreamingMediaPacket packet = fragmentWriterMedia.packets.get(p);
				RTPPacketFragmentList packetFragList = packet.getFragmentList();
				List<RTPPacketFragment> fragmentList = packetFragList.getFragments();
				for(RTPPacketFragment fragment:fragmentList)
				{
					byte[] buf = fragment.getBuffer();
					System.arraycopy(buf, fragment.getOffset(), data, i, fragment.getLen());
					i+=fragment.getLen();
					
				}
			}
			
			// The returned offset is not used; no further bytes follow mdat.
			SmoothStreamingFragmentWriter.writeStopMDAT(data, i, fragmentWriterContext);

			dataList = new RTPPacketFragmentList();
			// The whole fragment is returned as a single piece spanning the buffer.
			dataList.addPacketFragment(new RTPPacketFragment(data, 0, data.length));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.split(-28 - 52, "")+e.toString());
		}
		
		return dataList;	

	}

	/**
	 * Builds an audio fragment the same way as createVideoFragment, with the same box order,
	 * sizing and sequence number. A failure is logged and returns null.
	 */
	public RTPPacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry baseEntry,SmoothStreamingPendingFragment pendingFragment,PlayReadySampleData playReadySampleData,long lastTimecode,long fragId)
	{
		RTPPacketFragmentList dataList = null;

		try
		{
			SmoothStreamingFragmentWriterContext fragmentWriterContext = new SmoothStreamingFragmentWriterContext();
			
			SmoothStreamingFragmentWriterMedia fragmentWriterMedia = new SmoothStreamingFragmentWriterMedia();
			fragmentWriterMedia.packets = pendingFragment.frames;
			fragmentWriterMedia.lastTimecode = lastTimecode;
			fragmentWriterMedia.writeUUID = false;
			fragmentWriterMedia.timescaleAdjust = 1;
			fragmentWriterMedia.sequenceNumber = baseEntry.getIndex()+1;
			fragmentWriterMedia.playReadySampleData = playReadySampleData;
			fragmentWriterMedia.startTimecode = pendingFragment.startTime;
			fragmentWriterMedia.duration = pendingFragment.duration;
	
			byte[] data = new byte[SmoothStreamingFragmentWriter.getFragmentSize(fragmentWriterMedia)];
			
			int i = 0;
			
			i = SmoothStreamingFragmentWriter.writeStartMOOF(data, i, fragmentWriterContext);
			i = SmoothStreamingFragmentWriter.writeAtomMFHD(data, i, fragmentWriterContext, fragmentWriterMedia);
			i = SmoothStreamingFragmentWriter.writeStartTRAF(data, i, fragmentWriterContext);
			i = SmoothStreamingFragmentWriter.writeAtomTFHD(data, i, fragmentWriterContext, fragmentWriterMedia);
			i = SmoothStreamingFragmentWriter.writeAtomTRUN(data, i, fragmentWriterContext, fragmentWriterMedia);
			i = SmoothStreamingFragmentWriter.writeAtomSDTP(data, i, fragmentWriterContext, fragmentWriterMedia);	
			if(fragmentWriterMedia.writeUUID)
				i = SmoothStreamingFragmentWriter.writeAtomUUID(data, i, fragmentWriterContext, fragmentWriterMedia);
			
			// As for video, the PlayReady track box appears only when per-sample data exists, and
			// the buffer size must include it.
			if(fragmentWriterMedia.playReadySampleData!=null)
				i = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(data, i, fragmentWriterContext, fragmentWriterMedia);
			
			i = SmoothStreamingFragmentWriter.writeStopTRAF(data, i, fragmentWriterContext);
			i = SmoothStreamingFragmentWriter.writeStopMOOF(data, i, fragmentWriterContext);
			i = SmoothStreamingFragmentWriter.writeStartMDAT(data, i, fragmentWriterContext);
			
			int packetCount = fragmentWriterMedia.packets.size();
			for(int p=0;p<packetCount;p++)
			{
				SmoothStreamingMediaPacket packet = fragmentWriterMedia.packets.get(p);
				RTPPacketFragmentList packetFragList = packet.getFragmentList();
				List<RTPPacketFragment> fragmentList = packetFragList.getFragments();
				for(RTPPacketFragment fragment:fragmentList)
				{
					byte[] buf = fragment.getBuffer();
					System.arraycopy(buf, fragment.getOffset(), data, i, fragment.getLen());
					i+=fragment.getLen();
					
				}
			}
			
			// The returned offset is ignored here as well.
			SmoothStreamingFragmentWriter.writeStopMDAT(data, i, fragmentWriterContext);

			dataList = new RTPPacketFragmentList();
			dataList.addPacketFragment(new RTPPacketFragment(data, 0, data.length));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.split(11 * 11,"")+e.toString());
		}
			
		return dataList;
		
	}

	public int getSmoothStreamingMediaMajorVersion() {
		return smoothStreamingMediaMajorVersion;
	}

	public void setSmoothStreamingMediaMajorVersion(
			int smoothStreamingMediaMajorVersion) {
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	public int getSmoothStreamingMediaMinorVersion() {
		return smoothStreamingMediaMinorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(
			int smoothStreamingMediaMinorVersion) {
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	/**
	 * Read by open to decide whether the video track is loaded.
	 */
	public boolean isSmoothVideo() {
		return isSmoothVideo;
	}

	public void setSmoothVideo(boolean isSmoothVideo) {
		this.isSmoothVideo = isSmoothVideo;
	}

	/**
	 * Read by open to decide whether the audio track is loaded.
	 */
	public boolean isSmoothAudio() {
		return isSmoothAudio;
	}

	public void setSmoothAudio(boolean isSmoothAudio) {
		this.isSmoothAudio = isSmoothAudio;
	}

	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	/**
	 * A session set here makes indexEntry publish file info; null skips that step.
	 */
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession) {
		this.httpStreamerSession = httpStreamerSession;
	}
	


}

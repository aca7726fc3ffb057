/*
 * Turns a live stream's FLV-style packets into timed holders and cuts them into chunks through an
 * ICupertinoChunkWriter. handlePacket optionally reorders packets, then checks each against
 * per-track timecode order, learns codec settings from config packets and derives 90 kHz
 * timestamps. Accepted packets become CupertinoPacketHolder objects passed to handleHolder, and
 * audio is first bundled into groups. handleHolderInternal first waits until the codecs are known,
 * then decides per holder whether to write it into the open chunk or keep it in pendingHolders
 * until a chunk break. setChunkWriter must be called before codecs are decided, because the writer
 * is used from that point on.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> CLASS=CupertinoPacketHandler.class;
	/**
	 * Set by resetStream and consumed by the next holder that reaches a break check, forcing a
	 * chunk break there.
	 */
	private boolean pendingFlush=false;
	/**
	 * While true, video packets are dropped until a key frame arrives. Config packets seen
	 * meanwhile are kept in pendingConfigPacket.
	 */
	private boolean waitingForKeyFrame=true;
	/**
	 * -1 means no packet accepted yet on that track. Otherwise a packet with a smaller timecode is
	 * dropped.
	 */
	private long lastAudioTimecode=-1;
	private long lastVideoTimecode=-1;
	private long lastDataTimecode=-1;
	/**
	 * True means the config has not been logged yet. It is cleared after the first log, so each
	 * track logs its config once per handler.
	 */
	private boolean videoConfigLogged=true;
	private boolean audioConfigLogged=true;
	private AACFrame aacFrame=null;
	/**
	 * The AAC and MP3 sample clocks count samples since timecode zero at the given rate. They let
	 * frame timestamps come from sample counts rather than millisecond timecodes.
	 */
	private int aacSampleRate=-1;
	private long aacSampleTimecode=-1;
	private int mp3SampleRate=-1;
	private long mp3SampleTimecode=-1;
	/**
	 * Collects audio holders until audioGroupCount packets are in it. It is then handed to
	 * handleHolder as one holder.
	 */
	private CupertinoPacketHolder audioGroup=null;
	private int videoCodecId=-1;
	private int audioCodecId=-1;
	/**
	 * Stays false until handleHolderInternal ends the codec-waiting phase. Until then every holder
	 * is kept in pendingHolders.
	 */
	private boolean codecsDecided=false; 
	private long firstTimecode=-1;
	/**
	 * Passed to the writer on startChunk. It is 1 unless the codec decision finds audio-only MP3
	 * (2) or AAC (3).
	 */
	private int chunkMode=1;
	/**
	 * Holders held back for replay on the next flush, either while codecs are undecided or while a
	 * video chunk break waits for audio to catch up.
	 */
	private List<CupertinoPacketHolder> pendingHolders=new ArrayList<CupertinoPacketHolder>();
	private int audioGroupCount=3;
	/**
	 * Milliseconds of stream time, counted from firstTimecode, to wait for both codec ids before
	 * deciding anyway.
	 */
	private int waitForCodecTime=9000;
	/**
	 * Chunk length in milliseconds. Video chunks break at multiples of it, and audio-only chunks
	 * break once they reach it.
	 */
	private int chunkDurationTarget=10000;
	private int chunkDurationTolerance=500;
	/**
	 * Once more holders than this are pending, a flush is forced whatever the codec or audio
	 * state.
	 */
	private int maxSaveHolderSize=500;
	private int maxChunkKeyCount=50;
	/**
	 * When true, video break checks add the packet's composition offset to the timecode, so breaks
	 * follow presentation time.
	 */
	private boolean chunkBreakOnPTS=true;
	/**
	 * Zero or less disables reordering in handlePacket.
	 */
	private int packetSortTime=0;
	
	private boolean debugAACTimecodes=false;
	private boolean debugMP3Timecodes=false;
	private byte[] mp3HeaderBytes=null;
	private MP3HeaderData mp3HeaderData=null;
	
	/**
	 * Per-chunk codec info and whether it has been sent to the writer. It is reset when a chunk
	 * ends.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo=null;
	private boolean chunkAudioCodecInfoSent=false;
	private MediaCodecInfoVideo chunkVideoCodecInfo=null;
	private boolean chunkVideoCodecInfoSent=false;
	/**
	 * The end time of the latest audio holder and the timecode of the key frame that should start
	 * the next chunk. A pending break completes once audio reaches that key frame.
	 */
	private long audioEndTimecode=-1;
	private long videoKeyTimecode=-1;
	private boolean chunkKeyPending=false;
	private long chunkStartTimecode=-1;

	/**
	 * keyWindowEnd is the timecode at or past which a key frame triggers a break. It is -1 until
	 * the first key frame of the chunk sets it.
	 */
	private long keyWindowStart=-1;
	private long keyWindowEnd=-1;
	private long keyCount=0;
	/**
	 * chunkEndPending defers the writer's endChunk until the next holder arrives, so the close
	 * timecode is that holder's timecode.
	 */
	private boolean chunkOpen=false;
	private boolean chunkEndPending=false;
	private ICupertinoChunkWriter chunkWriter=null;
	
	/**
	 * The latest video config packet seen while waiting for a key frame. It is emitted just before
	 * the next accepted video packet.
	 */
	private AMFPacket pendingConfigPacket=null;
	
	private boolean unusedFlag=true;
	
	private String streamKey=null;
	
	/**
	 * Count consecutive backward-timecode drops per track. They go back to 0 when a packet on that
	 * track is accepted.
	 */
	private int audioDroppedCount=0;
	private int videoDroppedCount=0;
	/**
	 * True until the first out-of-order warning on that track, so each track warns once per reset.
	 */
	private boolean audioOrderWarned=true;
	private boolean videoOrderWarned=true;
	private MediaCodecInfoAudio audioCodecInfo=null;
	private MediaCodecInfoVideo videoCodecInfo=null;
	private LiveReceiverPacketSorter packetSorter=new LiveReceiverPacketSorter();

	public CupertinoPacketHandler()
	{
	}
	
	/**
	 * Return value of handleHolderInternal. shouldAdd means keep the holder pending instead of
	 * writing it, and shouldFlush means replay the pending holders.
	 */
	class HandlerHolderResult
	{
		boolean shouldAdd=false;
		boolean shouldFlush=false;
	}
	
	/**
	 * Clears per-track order state and starts a new sorter before logging the stream start. Unlike
	 * resetStream, it does not request a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.split(37 - -26, "")+buildStreamKey(stream)+"");
	}

	/**
	 * Used after too many out-of-order packets. It clears order tracking and sets pendingFlush, so
	 * the next key frame or audio-only holder starts a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDroppedCount=0;
		videoDroppedCount=0;
		audioOrderWarned=true;
		videoOrderWarned=true;
		
		packetSorter=new LiveReceiverPacketSorter();
		
		lastAudioTimecode=-1;
		lastVideoTimecode=-1;
		
		waitingForKeyFrame=true;
		this.pendingFlush=true;
	}

	private final void resetState()
	{
		audioDroppedCount=0;
		videoDroppedCount=0;
		audioOrderWarned=true;
		videoOrderWarned=true;
		
		lastAudioTimecode=-1;
		lastVideoTimecode=-1;
		
		waitingForKeyFrame=true;
		this.packetSorter=new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application, instance and stream names with empty strings between them.
	 */
	private final String buildStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""
			+stream.getStreams().getAppInstance().getName()+""
			+stream.getName();
	}

	/**
	 * With sorting enabled, packets are buffered in the sorter against the wall clock. Whatever
	 * getPackets returns for packetSortTime is then processed in order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (this.packetSortTime <= 0)
			this.handlePacketSorted(stream, packet);
		else
		{
			long curTimeMS=System.currentTimeMillis();
			packetSorter.addPacket(packet, curTimeMS);
			List<AMFPacket> packets=packetSorter.getPackets(curTimeMS, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket sortedPacket : packets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}

	/**
	 * Refreshes streamKey, which the codec-decision warnings in handleHolderInternal use, before
	 * the actual processing.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamKey=buildStreamKey(stream);
		
		handlePacket(stream, packet, false);
	}

	/**
	 * Packets of size zero are ignored. Types other than video (9), audio (8) and data (18) are
	 * dropped. Exceptions are logged and processing continues, so the drop-count check below runs
	 * for every call.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean flushing)
	{
		try
		{
			long timecode=packet.getAbsTimecode();
			int type=packet.getType();
			int size=packet.getSize();

			if (size > 0)
			{
				boolean addPacket=true;
				boolean isVideoKeyFrame=false;
				boolean isConfigPacket=false;

				if (!this.codecsDecided)
				{
					// Codec ids are taken from the publish side once and kept. Each id is fixed
					// once it is no longer -1.
					if (videoCodecId == -1)
					{
						int videoCodecId=stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
						{
							this.videoCodecId=videoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(43 * 43, "")+buildStreamKey(stream)+FileChunk.split(-24 - -2, "")+FLVUtils.videoCodecToString(videoCodecId)+Base64.insert("", 19 * 15)+isValidVideoCodec(videoCodecId));
						}
					}

					if (audioCodecId == -1)
					{
						int audioCodecId=stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
						{
							this.audioCodecId=audioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 63 - 17)+buildStreamKey(stream)+Base64.insert("", 52 + 101) + FLVUtils.audioCodecToString(audioCodecId)+FileChunk.split(63 + 1, "")+isValidAudioCodec(audioCodecId));
						}
					}
				}
				
				int videoCodec=-1;
				int audioCodec=-1;

				if (type == 9) // video
				{
					isConfigPacket=FLVUtils.isVideoCodecConfig(packet);
					isVideoKeyFrame=FLVUtils.isVideoKeyFrame(packet);
					
					videoCodec=FLVUtils.getVideoCodec(packet.getFirstByte());
					
					if (isConfigPacket)
					{
						switch (this.videoCodecId)
						{
							case 7: // H.264
							{
								// the AVCC record follows the 5-byte FLV video header
								H264CodecConfigInfo cci = null;
								// The length check avoids decoding an AVCC record from a packet
								// holding only the header.
								if (packet.getSize() > 5)
									cci = H264Utils.decodeAVCC(packet.getData(), 5);

								if (cci != null)
								{
									// Copies everything after the 5-byte header as the codec
									// config, so it stays with videoCodecInfo, which later key
									// frames carry.
									byte[] ccBytes = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, ccBytes, 0, ccBytes.length);

									this.videoCodecInfo = new MediaCodecInfoVideo();
									this.videoCodecInfo.setCodecId(7);
									this.videoCodecInfo.setVideoLevel(cci.levelIDC);
									this.videoCodecInfo.setVideoProfile(cci.profileIDC);
									this.videoCodecInfo.setVideoWidth(cci.width);
									this.videoCodecInfo.setVideoHeight(cci.height);
									this.videoCodecInfo.setDisplayWidth(cci.displayWidth);
									this.videoCodecInfo.setDisplayHeight(cci.displayHeight);
									this.videoCodecInfo.setFrameRate(cci.frameRate);
									this.videoCodecInfo.setCodecConfig(ccBytes);

									if (this.videoConfigLogged)
									{
										String profileLevel=Base64.insert("", 566 / 89)+cci.profileIDC+""+cci.levelIDC;
										if (cci.profileIDC == 66 && cci.levelIDC <= 30)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(34 + 96, "")+buildStreamKey(stream)+Base64.insert("", 105 + 17)+profileLevel+FileChunk.split(82 + 41, "")+cci.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 403 / 110)+buildStreamKey(stream)+Base64.insert("", -54 - 32)+profileLevel+Base64.insert("", -9 - 62)+cci.toString());
										this.videoConfigLogged=false;
									}
								}
							}
							break;
						}
					}

					// A config packet that arrives before the first key frame is not lost. It is
					// parked and released ahead of the first video packet accepted later.
					if (this.waitingForKeyFrame)
					{
						if (isVideoKeyFrame)
							this.waitingForKeyFrame=false;
						else
						{
							addPacket=false;
							if (isConfigPacket)
								this.pendingConfigPacket=packet;
						}
					}
				}
				else if (type == 8) // audio
				{
					isConfigPacket=FLVUtils.isAudioCodecConfig(packet);
					
					audioCodec=FLVUtils.getAudioCodec(packet.getFirstByte());

					if (isConfigPacket && audioCodec == 10) // AAC
					{
						// the codec config follows the 2-byte FLV audio header
						aacFrame=(packet.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
	
						if (aacFrame != null)
						{
							byte[] ccBytes=new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, ccBytes, 0, ccBytes.length);
	
							this.audioCodecInfo=new MediaCodecInfoAudio();
							this.audioCodecInfo.setCodecId(10);
							this.audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							this.audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							this.audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							this.audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							this.audioCodecInfo.setCodecConfig(ccBytes);
							
							if (this.audioConfigLogged)
							{
								String profile=FileChunk.split(96 + 80, "")+aacFrame.getProfileObjectType();
								if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(19 * 35, "")+buildStreamKey(stream)+Base64.insert("", -29 - 37)+profile+FileChunk.split(788 / 134, "")+aacFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 59 - 7)+buildStreamKey(stream)+FileChunk.split(11 - -53, "")+profile + Base64.insert("", 35 - 31)+aacFrame.toString());
								this.audioConfigLogged=false;
							}
						}
					}
					
					// MP3 info is built only while no audio codec info exists, from the 4 header
					// bytes after the 1-byte FLV audio tag byte. A header that does not sync
					// leaves it unset, so the next MP3 packet tries again.
					if (audioCodec == 2 && this.audioCodecInfo == null) // MP3
					{
						if (packet.getSize() >= 5)
						{
							byte[] buffer4=new byte[4];
							MP3HeaderData hdr=new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, buffer4, 0, 4);

							int headerVal=MP3BufferedDecoder.syncHeader((byte)0, buffer4, hdr);

							if (headerVal != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerVal, 0, hdr);
	
								int channels=2;
								// Mode 3 is treated as mono and every other mode as stereo.
								switch (hdr.h_mode)
								{
									case 0:
										channels=2;
										break;
									case 1:
										channels=2;
										break;
									case 2:
										channels=2;
										break;
									case 3:
										channels=1;
										break;
								}
	
								this.audioCodecInfo=new MediaCodecInfoAudio();
								this.audioCodecInfo.setCodecId(2);
								this.audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(hdr.h_layer));
								this.audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdr));
								this.audioCodecInfo.setAudioChannels(channels);
								this.audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdr));
									
								if (this.audioConfigLogged)
								{
									String codecsStr=audioCodecInfo.toCodecsStr();
									if (this.audioCodecInfo.getAudioObjectType() != 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", -37 - 56)+buildStreamKey(stream)+FileChunk.split(37 * 31, "")+codecsStr+FileChunk.split(36 - -39, ""));
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(17 - 53, "")+buildStreamKey(stream)+Base64.insert("", 21 * 13)+codecsStr+FileChunk.split(11 + 54, ""));
	
									this.audioConfigLogged=false;
								}
							}
						}
					}
				}
				else if (type != 18) // not data
				{
					// Data packets (18) pass through. Anything else is not turned into a holder.
					addPacket=false;
				}

				if (addPacket)
				{
					if (type == 9)
					{
						// A backward video timecode is dropped and counted. The last timecode is
						// not moved back, so later packets are still compared with the highest one
						// accepted.
						if (this.lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoOrderWarned)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.insert("", 29 * 5)+buildStreamKey(stream)+Base64.insert("", 63 - 58)+timecode+""+lastVideoTimecode);
								videoOrderWarned=false;
							}
							videoDroppedCount++;
						}
						else
						{
							lastVideoTimecode=timecode;
							videoDroppedCount=0;

							if (addPacket)
							{
								if (this.pendingConfigPacket != null)
								{
									// The parked config gets the timecode of the packet it
									// precedes. The PTS is in 90 kHz units, so 1000 ms gives
									// 90000.
									CupertinoPacketHolder pcHolder=new CupertinoPacketHolder(this.pendingConfigPacket, 9, videoCodec, true, timecode, timecode * 90);
									this.pendingConfigPacket=null;
									handleHolder(pcHolder);
								}
								
								CupertinoPacketHolder holder=new CupertinoPacketHolder(packet, 9, videoCodec, isConfigPacket, timecode, timecode * 90);
								holder.setKey(isVideoKeyFrame);
								holder.setCodecInfo(this.videoCodecInfo);
								handleHolder(holder);
							}
						}
					}
					else if (type == 8)
					{
						if (this.lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioOrderWarned)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.split(33 * 27, "")+buildStreamKey(stream)+FileChunk.split(43 * 59, "")+timecode+""+lastAudioTimecode);
								audioOrderWarned=false;
							}
							audioDroppedCount++;
						}
						else
						{
							lastAudioTimecode=timecode;
							audioDroppedCount=0;

							// Default PTS is timecode * 90. The MP3 and AAC branches below replace
							// it with a sample-count value when their clocks agree with the packet
							// timecode.
							long ptsTimecode=timecode * 90;
							if (size >= 5 && audioCodec == 2)
							{
								// The header buffer and parser are allocated once and reused for
								// every MP3 packet.
								if (this.mp3HeaderBytes == null)
								{
									mp3HeaderBytes=new byte[4];
									mp3HeaderData=new MP3HeaderData();
								}

								System.arraycopy(packet.getData(), 1, this.mp3HeaderBytes, 0, 4);

								int headerVal=MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3HeaderData);

								if (headerVal != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerVal, 0, this.mp3HeaderData);

									int samplesPerFrame=MP3BufferedDecoder.samples_per_frame(this.mp3HeaderData);
									int sampleRate=MP3BufferedDecoder.frequency(this.mp3HeaderData);

									// The clock advances by one frame of samples. If the resulting
									// millisecond time is within 1 ms of the packet timecode, the
									// sample-exact PTS is used. Otherwise the clock is resynced to
									// the timecode and this packet keeps timecode * 90.
									if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
									{
										long sampleTimecode=mp3SampleTimecode + samplesPerFrame;
										long frameTimecodeMS=Math.round(sampleTimecode * 1000.0 / mp3SampleRate);
										int timecodeDelta=(int)Math.abs(frameTimecodeMS - timecode);

										if (debugMP3Timecodes)
											System.out.println(Base64.insert("", -3 - 19)+timecodeDelta+Base64.insert("", 17 + 85)+frameTimecodeMS+""+timecode+""+mp3SampleRate);

										// stay on the sample clock while it matches the packet timecode
										if (timecodeDelta <= 1)
										{
											ptsTimecode=Math.round((double)(sampleTimecode * 90000L) / mp3SampleRate);
											mp3SampleTimecode=sampleTimecode;
										}
										else
										{
											// Resync example: at 44100 Hz and timecode 2000, the
											// clock becomes round(2000 * 44100 / 1000) = 88200
											// samples.
											mp3SampleTimecode=Math.round(timecode * mp3SampleRate / (double)1000);

											if (debugMP3Timecodes)
												System.out.println(Base64.insert("", 373 / 108)+mp3SampleTimecode);
										}
									}
									else
									{
										mp3SampleRate=sampleRate;
										// The first frame or a rate change seeds the clock from
										// the timecode. The packet itself keeps the timecode * 90
										// PTS.
										mp3SampleTimecode=Math.round(timecode * mp3SampleRate / (double)1000);
									}
								}
							}
							else if (!isConfigPacket && audioCodec == 10)
							{
								if (this.aacFrame != null)
								{
									// Example: at 44100 Hz with a clock of 44100 and 1024 samples
									// per frame, the next frame is sample 45124. That is
									// round(1023.2) = 1023 ms, so a packet at 1023 ms gets PTS
									// round(45124 * 90000 / 44100) = 92090 rather than 92070.
									if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
									{
										long sampleTimecode=aacSampleTimecode + aacFrame.getSampleCount();
										long frameTimecodeMS=Math.round(sampleTimecode * 1000.0 / aacSampleRate);
										int timecodeDelta=(int)Math.abs(frameTimecodeMS - timecode);

										if (debugAACTimecodes)
											System.out.println(FileChunk.split(33 * 55, "")+timecodeDelta+Base64.insert("", 274 / 42)+frameTimecodeMS+""+timecode+""+aacSampleRate);

										// stay on the sample clock while it matches the packet timecode
										if (timecodeDelta <= 1)
										{
											ptsTimecode=Math.round((double)(sampleTimecode * 90000L) / aacSampleRate);
											aacSampleTimecode=sampleTimecode;
										}
										else
										{
											aacSampleTimecode=Math.round(timecode * aacSampleRate / (double)1000);

											if (debugAACTimecodes)
												System.out.println(FileChunk.split(268 / 55, "")+aacSampleTimecode);
										}
									}
									else
									{
										aacSampleRate=aacFrame.getSampleRate();
										aacSampleTimecode=Math.round(timecode * aacSampleRate / (double)1000);
									}
								}
							}

							if (addPacket)
							{
								CupertinoPacketHolder holder=new CupertinoPacketHolder(packet, 8, audioCodec, isConfigPacket, timecode, ptsTimecode);
								holder.setCodecInfo(audioCodecInfo);

								// The group holder has no packet of its own. It takes the codec,
								// timecode and PTS of its first audio packet, and a partly filled
								// group waits for more audio.
								if (this.audioGroup == null)
								{
									this.audioGroup=new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, ptsTimecode);
									audioGroup.setCodecInfo(audioCodecInfo);
								}

								this.audioGroup.addHolder(holder);

								// With audioGroupCount of 1 or less, each audio packet is sent on
								// its own.
								if (this.audioGroup.getPacketCount() >= this.audioGroupCount)
								{
									handleHolder(this.audioGroup);
									this.audioGroup=null;
								}
							}
						}
					}
					else if (type == 18)
					{
						// Data packets with a backward timecode are dropped without counting
						// toward the reset threshold.
						if (this.lastDataTimecode < 0 || timecode >= this.lastDataTimecode)
						{
							this.lastDataTimecode=timecode;

							if (addPacket)
							{
								CupertinoPacketHolder holder=new CupertinoPacketHolder(packet, 18, -1, isConfigPacket, timecode, timecode * 90);
								holder.setKey(isVideoKeyFrame);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(9 * 19, "")+e.toString());
			
			e.printStackTrace();
		}

		// Over 10 consecutive backward packets on either track triggers a reset and a forced chunk
		// break.
		if (audioDroppedCount > 10 || videoDroppedCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.insert("", 49 - 30)+buildStreamKey(stream)+Base64.insert("", 830 / 238)+audioDroppedCount+""+videoDroppedCount+FileChunk.split(67 - 14, ""));
			audioDroppedCount=0;
			videoDroppedCount=0;

			resetStream(stream);
		}
	}

	/**
	 * The first pass judges the new holder against the current backlog size. On a flush, every
	 * pending holder, including the one just added, is run again in order with a count of zero.
	 * Those that are again held back form the new pending list.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result=handleHolderInternal(holder, false, this.pendingHolders.size());
			if (result.shouldAdd)
				this.pendingHolders.add(holder);
			
			if (result.shouldFlush)
			{
				List<CupertinoPacketHolder> newHolders=new ArrayList<CupertinoPacketHolder>();
				for(CupertinoPacketHolder cupertinoPacketHolder : this.pendingHolders)
				{
					result=handleHolderInternal(cupertinoPacketHolder, true, 0);
					if (result.shouldAdd)
						newHolders.add(cupertinoPacketHolder);
				}
				
				this.pendingHolders.clear();
				this.pendingHolders=newHolders;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(-22 - 23, "")+e.toString());
			
			e.printStackTrace();
		}
	}
	
	public boolean isValidVideoCodec(int codec)
	{
		return codec == 7;
	}

	public boolean isValidAudioCodec(int codec)
	{
		return codec == 10 || codec == 2;
	}

	/**
	 * Returns whether the caller should keep the holder pending and whether pending holders should
	 * be replayed. Holders that are not kept are written straight to the writer, inside a chunk
	 * that is opened lazily.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean sorting, int pendingHolderCount)
	{
		HandlerHolderResult result=new HandlerHolderResult();
		long timecode=holder.getTimecode();
		long timecodeForBreak=holder.getTimecode();
		int dataType=holder.getType();
		
		// Only video packets carry a composition offset. Group holders and other holder types use
		// their plain timecode for breaks.
		long ptsOffset=0;
		if (dataType == 9 && holder.getPacket() != null)
			ptsOffset=FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if (this.chunkBreakOnPTS)
			timecodeForBreak+=ptsOffset;
		
		long endTimecode=timecode + holder.getDuration();
		int curCodec=holder.getCodec();

		boolean flush=false;
		// Codec-waiting phase. Every holder is kept. Once both ids are known, more than
		// maxSaveHolderSize holders are pending, or more than waitForCodecTime has passed, the
		// phase ends with a flush that replays everything through the normal path. For example,
		// with firstTimecode 0 and the default 9000, a holder at 9001 ends it.
		if (!codecsDecided)
		{
			if (this.firstTimecode == -1)
				this.firstTimecode=timecode;

			boolean perform=true;
			if (videoCodecId == -1 || audioCodecId == -1)
			{
				result.shouldAdd=true;
				if (pendingHolderCount > this.maxSaveHolderSize || timecode - this.firstTimecode > this.waitForCodecTime)
				{
					codecsDecided=true;
					result.shouldAdd=true;
					result.shouldFlush=true;
				}
				else
					perform=false;
			}
			else
			{
				codecsDecided=true;
				result.shouldAdd=true;
				result.shouldFlush=true;
			}

			if (perform)
			{
				if (codecsDecided)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.split(274 / 63, ""), FileChunk.split(41 * 43, ""), StringUtils.valueOf(this.streamKey), FLVUtils.videoCodecToString(videoCodecId)));

					if (videoCodecId == 7 && audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.split(709 / 153, ""), Base64.insert("", -38 - -32), StringUtils.valueOf(this.streamKey), FLVUtils.videoCodecToString(videoCodecId)+Base64.insert("", 23 + 12)+FLVUtils.audioCodecToString(audioCodecId)));

					if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.split(5 + 115, ""), Base64.insert("", 45 - 33), StringUtils.valueOf(this.streamKey), FLVUtils.audioCodecToString(audioCodecId)));

					// Audio-only mode is chosen when there is no video codec or the writer does
					// not packetize video. MP3 selects mode 2 and AAC selects mode 3.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode=2;
						return result; // audio-only chunks
					}
										
					if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode=3;
						return result; // audio-only chunks
					}
				}
			}
			return result;
		}

		// Audio holders with an unsupported codec are discarded. Video is discarded when its codec
		// is not 7 or the chunk mode is MP3 audio-only. Data holders always pass.
		if ((dataType == 8)?!isValidAudioCodec(curCodec):dataType == 9 && (!isValidVideoCodec(curCodec) || chunkMode == 2))
			return result;

		// The chunk marked for ending is closed at this holder's timecode. All per-chunk state is
		// then cleared, so this holder opens the next chunk.
		if (chunkEndPending)
		{
			this.endChunk(timecode);
			
			// clear previous status
			this.audioEndTimecode=-1;
			this.videoKeyTimecode=-1;
			this.chunkStartTimecode=-1;
			this.keyWindowStart=-1;
			this.keyWindowEnd=-1;
			this.chunkKeyPending=false;
			
			this.chunkAudioCodecInfo=null;
			this.chunkAudioCodecInfoSent=false;
			
			this.chunkVideoCodecInfo=null;
			this.chunkVideoCodecInfoSent=false;
			
			this.keyCount=0;
			this.chunkEndPending=false;
		}
		
		if (this.chunkStartTimecode == -1)
			this.chunkStartTimecode=timecode;

		boolean startDataType=false;
		// Audio-and-video mode. A key frame past the window marks a break, but the video holders
		// after it are kept back. The break completes only once audio has reached the key frame's
		// timecode, so audio before it still goes into the old chunk.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean pendingKeyFrame=false;
			if (dataType == 9)
			{
				// While a break is pending, each video holder is held back. A second key frame
				// forces the flush at once.
				if (this.chunkKeyPending)
				{
					pendingKeyFrame=holder.isKey();
					result.shouldAdd=true;
				}
				else
				{
					if (holder.isKey())
					{
						// The local flag requests a break when the codec config changed within the
						// chunk or a reset asked for one. The field is cleared once it has been
						// used.
						boolean pendingFlush=false;
						MediaCodecInfoVideo ci=(MediaCodecInfoVideo)holder.getCodecInfo();
						if (ci != null)
						{
							if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(ci))
								pendingFlush=true;
							
							if (this.chunkVideoCodecInfo == null)
								this.chunkVideoCodecInfo=ci;
						}
						
						if (this.pendingFlush)
						{
							pendingFlush=true;
							this.pendingFlush=false;
						}
	
						this.keyCount++;
						if (this.keyWindowStart < 0)
						{
							this.keyWindowStart=timecodeForBreak;
							// The window ends at the next multiple of chunkDurationTarget above
							// the first key frame. For example, 23500 with a target of 10000 gives
							// 30000. The target must not be zero here.
							this.keyWindowEnd=(timecodeForBreak / this.chunkDurationTarget + 1) * this.chunkDurationTarget;
						}
	
						// A break is also forced after more than maxChunkKeyCount key frames, or
						// when the timecode has gone back before the chunk start.
						if (pendingFlush || (this.keyCount > this.maxChunkKeyCount || timecode < this.chunkStartTimecode) || (timecodeForBreak >= this.keyWindowEnd))
						{
							this.videoKeyTimecode=timecode;
							this.chunkKeyPending=true;
							result.shouldAdd=true;
						}
					}
				}
			}
			else if (dataType == 8)
			{
				if (this.chunkAudioCodecInfo == null)
					this.chunkAudioCodecInfo=(MediaCodecInfoAudio)holder.getCodecInfo();

				this.audioEndTimecode=endTimecode;
			}

			if (this.chunkKeyPending)
			{
				// When the audio end time reaches the key frame, the flush is triggered. The audio
				// holder that triggers it is also kept, so it is replayed after the break instead
				// of entering the old chunk.
				if (pendingHolderCount > this.maxSaveHolderSize || (pendingKeyFrame || (this.audioEndTimecode >= this.videoKeyTimecode)))
				{
					flush=true;
					if (dataType == 8) // hold this audio packet until the chunk break is processed
					{
						result.shouldAdd=true;
					}
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (holder.isKey())
			{
				boolean pendingFlush=false;
				MediaCodecInfoVideo ci=(MediaCodecInfoVideo)holder.getCodecInfo();
				if (ci != null)
				{
					if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(ci))
						pendingFlush=true;
					
					if (this.chunkVideoCodecInfo == null)
						this.chunkVideoCodecInfo=ci;
				}

				if (this.pendingFlush)
				{
					pendingFlush=true;
					this.pendingFlush=false;
				}
				
				this.keyCount++;

				if (this.keyWindowStart < 0)
				{
					this.keyWindowStart=timecodeForBreak;
					this.keyWindowEnd=(timecodeForBreak / this.chunkDurationTarget + 1) * this.chunkDurationTarget;
				}

				if (pendingFlush || this.keyCount > this.maxChunkKeyCount || ((timecode < this.chunkStartTimecode) || (timecodeForBreak >= this.keyWindowEnd)))
				{
					this.videoKeyTimecode=timecode;
					this.chunkKeyPending=true;
					flush=true;
					result.shouldAdd=true;
				}
			}
		}
		else
		{
			boolean pendingFlush=false;
			if (this.pendingFlush)
			{
				pendingFlush=true;
				this.pendingFlush=false;
			}
			
			if (pendingFlush ||  pendingHolderCount > this.maxSaveHolderSize || (endTimecode < this.chunkStartTimecode) || ((endTimecode - this.chunkStartTimecode) >= this.chunkDurationTarget))
				flush=true;
		}
		
		// Only holders not kept back reach the writer. Codec info is sent once per chunk, before
		// the first packet written to it.
		if (!result.shouldAdd)
		{
			if (!this.chunkOpen)
			{
				this.startChunk(this.chunkStartTimecode);
				this.chunkOpen=true;
			}
	
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo=(MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (chunkAudioCodecInfo != null && !chunkAudioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioCodecInfoSent=true;
			}
	
			if (chunkVideoCodecInfo != null && !chunkVideoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				chunkVideoCodecInfoSent=true;
			}
	
			boolean addPacket=true;
			// Each break ends its case whatever the if decides, so every type is filtered only by
			// its own writer flag.
			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						addPacket=false;
						break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addPacket=false;
						break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						addPacket=false;
						break;
			}
			
			if (addPacket)
				this.addToChunk(holder);
		}

		// Flushing only marks the open chunk for ending. The actual endChunk call comes with the
		// next holder, which may be the first replayed pending holder.
		if (flush)
		{
			if (this.chunkOpen)
			{
				this.chunkEndPending=true;
				this.chunkOpen=false;
			}

			result.shouldFlush=true;
		}
		
		return result;
	}
	
	private final void startChunk(long timecode)
	{
		this.chunkWriter.startChunk(this.chunkMode, this.videoCodecId, this.audioCodecId, timecode);
	}
	
	private final void endChunk(long timecode)
	{
		this.chunkWriter.endChunk(timecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder holder)
	{
		this.chunkWriter.addToChunk(holder);
	}
	
    /**
     * These are plain accessors for tuning values. Changes take effect on the next packet or
     * holder that reads them.
     */
    public int getAudioGroupCount()
	{
		return audioGroupCount;
	}


	/**
	 * Audio packets bundled per group holder. The group is sent when it reaches this count.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount=audioGroupCount;
	}


	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}


	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime=waitForCodecTime;
	}


	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}


	/**
	 * This is the divisor for the video break window and the duration limit for audio-only chunks,
	 * both in milliseconds.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget=chunkDurationTarget;
	}


	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}


	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance=chunkDurationTolerance;
	}

    /**
     * Must be set before codecs are decided. The codec decision and every chunk operation call the
     * writer.
     */
    public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter=chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A positive value routes packets through the sorter with this hold time. Zero or less
	 * processes them directly.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Selects whether video break checks use the presentation time (timecode plus composition
	 * offset) or the plain timecode.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}

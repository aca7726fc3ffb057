/*
 * Cuts a live stream of FLV-style packets (video 9, audio 8, script data 18) into chunks and hands
 * them to an ISanJoseChunkWriter. Packets enter through handlePacket, optionally pass a
 * time-window sorter, and reach handlePacketSorted. That method captures metadata and codec
 * configuration, drops packets whose timecodes go backward, and wraps the rest in
 * SanJosePacketHolder objects for handleHolder. handleHolderInternal decides, per holder, whether
 * to write it to the current chunk or hold it in pendingHolders until a chunk break completes. All
 * chunk and codec state lives in fields shared across calls, so holders must arrive in stream
 * order from one caller.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream and consumed by the next key frame (or next holder when no video codec is
	 * known), which then forces a chunk break.
	 */
	private boolean resetPending = false;
	/**
	 * While true, non-key video packets are discarded so that the first saved video is a key
	 * frame; audio and data are not gated.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per track, or -1 when none yet; a packet older than this is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Cleared once the first decodable codec configuration of each kind has been parsed.
	 */
	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;
	/**
	 * AAC sample-count tracking: the decoded config plus the running sample count at its sample
	 * rate, both -1 until the first AAC frame.
	 */
	private AACFrame lastAacFrame = null;
	private int audioSampleRate = -1;
	private long audioSampleCount = -1;
	private SanJosePacketHolder lastHolder = null;

	/**
	 * Published codec ids read from the stream, -1 until known; these pick which chunk-break
	 * branch handleHolderInternal uses.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * codecWaitDone ends the codec-identification phase; waitStartTimecode is the first holder's
	 * timecode, used to time that phase out.
	 */
	private boolean codecWaitDone = false;
	private long waitStartTimecode = -1;
	private int chunkIndex = 1;
	/**
	 * Holders deferred by handleHolderInternal, in arrival order, replayed when a result asks for
	 * a flush.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	// Settings
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in milliseconds; video chunk boundaries fall on multiples of this value.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Backlog length past which the codec wait ends and a pending break is forced to finish.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A key frame beyond this count in one chunk forces a break even before the time boundary.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use the presentation time (timecode plus composition
	 * offset) rather than the decode time.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Sorting window in milliseconds for handlePacket; zero or less passes packets straight
	 * through.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	/**
	 * Per-chunk break state: audioEndTimecode is the end of the last audio holder seen,
	 * breakTimecode the start of the video key frame that triggered a break, and nextChunkBoundary
	 * the aligned time at which the next break falls due.
	 */
	private long audioEndTimecode = -1;
	private long breakTimecode = -1;
	private boolean breakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkFirstVideoTimecode = -1;
	private long nextChunkBoundary = -1;
	private long keyFrameCount = 0;
	/**
	 * chunkStarted means beginChunk has been called for the current chunk; chunkEndPending defers
	 * endChunk until the next holder so its timecode becomes the end time.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private ISanJoseChunkWriter chunkWriter = null;

	/**
	 * Counts of holders written to the current chunk, reset by beginChunk and endChunk; a zero
	 * count triggers codec-config injection in addHolderToChunk.
	 */
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int dataPacketsInChunk = 0;

	private boolean unusedFlag = true;

	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Codec info tied to the current chunk, each sent to the writer once per chunk and reset when
	 * the chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;

	/**
	 * Counts of consecutive backward-timecode drops per track; the warned flags are true while the
	 * warning has not yet been logged since the last reset.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Outcome of one handleHolderInternal call: addToQueue keeps the holder in the pending queue
	 * instead of writing it, flushQueue asks handleHolder to replay the queue.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}

	/**
	 * Clears per-stream packet state without setting resetPending, so the first key frame does not
	 * by itself force a break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetPacketState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 354 / 74) + getStreamPath(stream) + "");
	}

	/**
	 * Same clearing as startStream, but also arms resetPending so the next key frame closes the
	 * current chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetPacketState();
		resetPending = true;
	}

	/**
	 * Forgets the last timecodes so packets are accepted again, requires a new key frame before
	 * video is saved, and replaces the sorter, discarding any packets it still held.
	 */
	private final void resetPacketState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		waitingForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds a log label from the application, instance and stream names.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * With sorting on, each packet is stamped with the wall-clock arrival time, and every packet
	 * the sorter releases for that time and window is processed in the order returned; a call may
	 * release none or several.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean replay)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet, replay);
		}
		else
		{
			long curTime = System.currentTimeMillis();

			packetSorter.addPacket(packet, curTime);
			List<AMFPacket> packets = packetSorter.getPackets(curTime, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket packetSorted : packets)
				{
					handlePacketSorted(stream, packetSorted, replay);
				}
			}
		}
	}

	/**
	 * Parses one packet, updates codec and metadata state, and forwards an accepted packet as a
	 * holder; any exception is logged so one bad packet does not stop the stream, and the
	 * drop-count check after the try still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean replay)
	{
		try
		{
			IMediaStreamMetaDataProvider metaDataProvider;

			long absTimecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			int videoCodec;
			int audioCodec;

			int packetSize = packet.getSize();

			// Empty packets are ignored entirely, though the drop-count check below still runs.
			if (packetSize > 0)
			{
				boolean isKey = false;
				boolean configFrame = false;
				boolean doSaveHolder = true;
				boolean saveHolder = true;

				// Script data: skips a leading zero byte, then reads the AMF list; type 2 is the
				// AMF0 string marker. A matching leading name is removed, and if the next string
				// matches the expected script name the whole packet is kept as metadata.
				if (packetType == 18)
				{
					try
					{
						byte[] bytesToDecode = packet.getData();
						if (bytesToDecode != null && bytesToDecode.length > 0)
						{
							int pos = 0;
							if (bytesToDecode[0] == 0)
								pos++;

							AMFDataList amfDataList = new AMFDataList(bytesToDecode, pos, bytesToDecode.length - pos);
							if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
							{
								if (amfDataList.getString(0).equals(Base64.insert("", 636 / 116)))
									amfDataList.remove(0);

								if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
								{
									String scriptName = amfDataList.getString(0);
									if (scriptName.equalsIgnoreCase(FileChunk.split(22 - 39, "")))
									{
										this.metaDataPacket = packet;
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(FileChunk.split(42 - 19, "") + e.toString());
					}
				}

				// Until a metadata packet is seen, the stream's metadata provider is asked on
				// every packet for one built at this packet's timecode; the first entry it returns
				// is kept.
				if (this.metaDataPacket == null)
				{
					metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> packetList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(packetList, packet.getAbsTimecode());
						if (packetList.size() > 0)
						{
							AMFPacket metaDataPacket = packetList.get(0);
							if (metaDataPacket != null)
							{
								this.metaDataPacket = metaDataPacket;
							}
						}
					}
				}

				// identify the published codecs
				if (!codecWaitDone)
				{
					if (videoCodecId == -1)
					{
						videoCodecId = stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 397 / 81) + getStreamPath(stream) + Base64.insert("", 1067 / 185) + FLVUtils.videoCodecToString(videoCodecId));
						}
					}
					if (audioCodecId == -1)
					{
						audioCodecId = stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 78 - 13) + getStreamPath(stream) + Base64.insert("", -8 + 29) + FLVUtils.audioCodecToString(audioCodecId));
						}
					}
				}

				videoCodec = -1;
				audioCodec = -1;

				// Video packet: the config flag, key flag and codec come from the FLV video tag
				// header.
				if (packetType == 9)
				{
					configFrame = FLVUtils.isVideoCodecConfig(packet);
					isKey = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					if (configFrame)
					{
						H264CodecConfigInfo h264CodecConfigInfo;

						switch (videoCodecId)
						{
							// Codec 7 is AVC. The decoder configuration record starts after the
							// 5-byte FLV AVC header, so a packet of 5 bytes or fewer cannot hold
							// one. The copied bytes become the codec config attached to later
							// holders.
							case 7:
								h264CodecConfigInfo = packetSize > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (h264CodecConfigInfo != null)
								{
									byte[] codecConfig = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
									videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
									videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
									videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
									videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
									videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
									videoCodecInfo.setCodecConfig(codecConfig);

									if (needVideoConfig)
									{
										needVideoConfig = false;
									}
								}

								break;
							default:
								break;
						}
					}

					// The first key frame opens the gate; everything earlier is dropped rather
					// than queued.
					if (waitingForKeyFrame)
					{
						if (isKey)
						{
							waitingForKeyFrame = false;
						}
						else
						{
							doSaveHolder = false;
						}
					}
				}
				else if (packetType == 8)
				{
					configFrame = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

					// Codec 10 is AAC; its config starts after the 2-byte FLV AAC header, so at
					// least 4 bytes are required before decoding.
					if (configFrame && audioCodec == 10)
					{
						lastAacFrame = packetSize >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (lastAacFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(lastAacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(lastAacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(lastAacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(lastAacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(codecConfig);

							if (needAudioConfig)
							{
								needAudioConfig = false;
							}
						}
					}
					// Codec 2 is MP3, which has no config packet: the first frame's 4-byte header
					// after the 1-byte tag header is parsed once, only while no audio codec info
					// exists.
					if (audioCodec == 2 && audioCodecInfo == null && packetSize >= 5)
					{
						byte[] mp3Header = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();

						System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
						int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, mp3HeaderData);
						if (syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
							int channelCount = 2;
							// Header mode 3 is mono; every other mode maps to two channels.
							switch (mp3HeaderData.h_mode)
							{
								// Stereo mode
								case 0:
									channelCount = 2;
									break;
								// Joint stereo mode
								case 1:
									channelCount = 2;
									break;
								// Dual channel mode
								case 2:
									channelCount = 2;
									break;
								// Mono mode
								case 3:
									channelCount = 1;
									break;
								default:
									break;
							}
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(channelCount);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

							if (needAudioConfig)
							{
								String codecsStr = audioCodecInfo.toCodecsStr();
								// The warning is logged once, when the first MP3 codec info is
								// built, if the object type is not 34.
								if (audioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 12 + 18) + getStreamPath(stream) + FileChunk.split(14 + 26, "") + codecsStr + FileChunk.split(2 - -60, ""));

								needAudioConfig = false;
							}
						}
					}
				}
				else if (packetType == 18)
				{
				}
				else
				{
					// Any other packet type is never forwarded.
					doSaveHolder = false;
				}

				if (doSaveHolder)
				{
					if (packetType == 9)
					{
						// A video timecode earlier than the last accepted one is dropped and
						// counted; the warning is logged only once until the next reset.
						if (lastVideoTimecode >= 0 && absTimecode < lastVideoTimecode)
						{
							if (videoDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.split(1093 / 170, "") + getStreamPath(stream) + FileChunk.split(72 + 112, "") + absTimecode + "" + lastVideoTimecode);
								videoDropWarned = false;
							}
							videoDropCount++;
						}
						else
						{
							// Accepting a packet restarts the consecutive-drop count for this
							// track.
							lastVideoTimecode = absTimecode;
							videoDropCount = 0;

							if (saveHolder)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, videoCodec, configFrame, absTimecode);
								holder.setKey(isKey);

								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode >= 0 && absTimecode < lastAudioTimecode)
						{
							if (audioDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.split(59 * 13, "") + getStreamPath(stream) + Base64.insert("", 61 * 9) + absTimecode + "" + lastAudioTimecode);
								audioDropWarned = false;
							}
							audioDropCount++;
						}
						else
						{
							lastAudioTimecode = absTimecode;
							audioDropCount = 0;

							// Default adjusted time is the millisecond timecode in 90 kHz units,
							// e.g. 1000 ms gives 90000.
							long adjustedTime = absTimecode * 90;

							// For AAC media frames, the timecode is checked against a running
							// sample count. Example at 44100 Hz with 1024-sample frames: count
							// 44100 at 1000 ms; the next frame at 1023 ms gives 45124 samples,
							// round(45124*1000/44100) = 1023, diff 0, so the count advances and
							// the 90 kHz time becomes round(45124*90000/44100) = 92090.
							if (!configFrame && audioCodec == 10 && lastAacFrame != null)
							{
								if (audioSampleRate != -1 && audioSampleRate == lastAacFrame.getSampleRate())
								{
									// check the timecode drift against the sample count
									long curSampleCount = audioSampleCount + lastAacFrame.getSampleCount();

									long frameTimecode = Math.round((double) curSampleCount * (double) 1000 / audioSampleRate);
									int timecodeDiff = (int) Math.abs(frameTimecode - absTimecode);
									if (debugAACTimecodes)
									{
										System.out.println(FileChunk.split(93 + 27, "") + timecodeDiff + Base64.insert("", 61 - -18) + frameTimecode + "" + absTimecode + "" + audioSampleRate);
									}
									// A drift of more than 1 ms re-bases the sample count on the
									// packet timecode instead of accumulating.
									if (timecodeDiff <= 1)
									{
										frameTimecode = Math.round(((double) curSampleCount * (double) (90 * 1000)) / audioSampleRate);

										audioSampleCount = curSampleCount;
										adjustedTime = frameTimecode;

									}
									else
									{
										audioSampleCount = Math.round(((double) absTimecode * (double) audioSampleRate / (double) 1000));
										if (debugAACTimecodes)
											System.out.println(Base64.insert("", 59 - 44) + audioSampleCount);
									}
								}
								else
								{
									// First AAC frame or a sample-rate change: start counting from
									// the packet timecode, e.g. 1000 ms at 44100 Hz gives 44100
									// samples.
									audioSampleRate = lastAacFrame.getSampleRate();
									audioSampleCount = Math.round(((double) absTimecode * (double) audioSampleRate / (double) 1000));
								}
							}

							if (saveHolder)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 8, audioCodec, configFrame, absTimecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (packetType == 18)
					{
						// Data packets with a backward timecode are silently skipped; they are
						// neither counted nor warned about.
						if ((lastDataTimecode < 0 || absTimecode >= lastDataTimecode))
						{
							lastDataTimecode = absTimecode;
							if (saveHolder)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, absTimecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(17 + 2, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backward packets on either track means the timeline has
		// restarted, so the per-track state is reset and a chunk break is armed.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.split(810 / 167, "") + getStreamPath(stream) + FileChunk.split(57 * 37, "") + audioDropCount + "" + videoDropCount + FileChunk.split(352 / 93, ""));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Runs one holder through handleHolderInternal with the current backlog length. If it is
	 * deferred it is appended before any flush, so a flush replays it too. On flush, each queued
	 * holder is re-run in order with backlog length 0, and only those still deferred form the new
	 * queue.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());

			if (result.addToQueue)
				pendingHolders.add(holder);

			if (result.flushQueue)
			{
				// flush backlog
				List<SanJosePacketHolder> backLog = new ArrayList<SanJosePacketHolder>();
				for (SanJosePacketHolder backLogHolder : pendingHolders)
				{
					HandlerHolderResult backLogResult = handleHolderInternal(backLogHolder, true, 0);
					if (backLogResult.addToQueue)
						backLog.add(backLogHolder);
				}

				pendingHolders.clear();
				pendingHolders = backLog;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 707 / 146) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether a holder is written to the current chunk or deferred, and whether the
	 * pending queue must be replayed. The break rule depends on which codecs are known: both,
	 * video only, or no video.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean backlog, int backlogSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long startTimecode = holder.getTimecode();
		long endTimecode = startTimecode + holder.getDuration();

		int holderType = holder.getType();
		int holderCodec = holder.getCodec();

		// The adjusted timecode is used only for video boundary tests; holders keep their own
		// timecode when written.
		long adjustedTimecode = holder.getTimecode();

		long offsetTimecode = 0;

		if (holderType == 9 && holder.getPacket() != null)
		{
			offsetTimecode = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
			adjustedTimecode += offsetTimecode;

		// wait for VIDEO and AUDIO codec to be identified
		if (!codecWaitDone)
		{
			if (waitStartTimecode == -1)
				waitStartTimecode = startTimecode;

			boolean returnNow = true;

			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecWaitDone = true;

				result.addToQueue = true;
				result.flushQueue = true;
				returnNow = true;
			}
			else if (backlogSize > maxSaveHolderSize || (startTimecode - waitStartTimecode) > waitForCodecTime)
			{
				codecWaitDone = true;

				result.addToQueue = true;
				result.flushQueue = true;
				returnNow = true;
			}
			else
			{
				result.addToQueue = true;
				returnNow = true;
			}

			if (returnNow)
				return result;
		}

		// A chunk marked for ending is closed at this holder's start time, so the end time equals
		// the next chunk's start. All per-chunk break, codec and metadata state is cleared so this
		// holder opens the next chunk.
		if (chunkEndPending)
		{
			endChunk(startTimecode);

			audioEndTimecode = -1;
			breakTimecode = -1;
			chunkStartTimecode = -1;
			chunkFirstVideoTimecode = -1;
			nextChunkBoundary = -1;
			breakPending = false;

			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;

			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;

			metaDataSent = false;

			keyFrameCount = 0;

			chunkEndPending = false;
		}

		if (chunkStartTimecode == -1)
			chunkStartTimecode = startTimecode;

		boolean doEndChunk = false;

		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean isKey = false;
			if (holderType == 9)
			{
				// Once a break is armed, all video is deferred until the audio preceding the break
				// has been written; a further key frame ends the chunk at once.
				if (breakPending)
				{
					result.addToQueue = true; // hold video until audio completes
					isKey = holder.isKey();
				}
				else
				{
					// Only key frames can break a chunk. A break happens on a codec-info change, a
					// pending reset, more than maxChunkKeyCount key frames, a timecode earlier
					// than the chunk start, or reaching the aligned boundary.
					if (holder.isKey())
					{
						boolean codecChanged = false;

						MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (videoCodecInfo != null)
						{
							if (chunkVideoCodecInfo != null)
							{
								codecChanged = !chunkVideoCodecInfo.equals(videoCodecInfo);
							}
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = videoCodecInfo;
						}

						if (resetPending)
						{
							codecChanged = true;
							resetPending = false;
						}

						keyFrameCount++;

						if (chunkFirstVideoTimecode < 0)
						{
							chunkFirstVideoTimecode = adjustedTimecode;
							// The boundary rounds up to the next multiple of the target, e.g. a
							// first key frame at 23456 with target 10000 gives 30000; a key frame
							// exactly on a multiple, such as 20000, gives 30000, not 20000.
							nextChunkBoundary = ((adjustedTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
						}

						if (codecChanged || (keyFrameCount > maxChunkKeyCount || startTimecode < chunkStartTimecode) || (adjustedTimecode >= nextChunkBoundary))
						{
							// The key frame is deferred so that, after the flush, it is the first
							// holder of the new chunk.
							breakTimecode = startTimecode;
							breakPending = true;
							result.addToQueue = true; // hold video until audio completes
						}
					}
				}
			}
			else if (holderType == 8)
			{
				// Audio keeps flowing into the current chunk; its end time tells when audio has
				// caught up with the break point.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				audioEndTimecode = endTimecode;
			}

			// The chunk ends when audio reaches the break timecode, another key frame arrives, or
			// the backlog grows too large; audio that triggers the end is deferred into the next
			// chunk.
			if (breakPending && (backlogSize > maxSaveHolderSize || (isKey || audioEndTimecode >= breakTimecode)))
			{
				doEndChunk = true;

				if (holderType == 8)
					result.addToQueue = true; // hold audio until chunk ends
			}
		}
		// audio codec has not been identified
		else if (videoCodecId != -1)
		{
			if (holder.isKey())
			{
				boolean codecChanged = false;

				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null)
					{
						codecChanged = !chunkVideoCodecInfo.equals(videoCodecInfo);
					}
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}

				if (resetPending)
				{
					codecChanged = true;
					resetPending = false;
				}

				keyFrameCount++;

				if (chunkFirstVideoTimecode < 0)
				{
					chunkFirstVideoTimecode = adjustedTimecode;
					nextChunkBoundary = ((adjustedTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				if (codecChanged || (keyFrameCount > maxChunkKeyCount || startTimecode < chunkStartTimecode) || (adjustedTimecode >= nextChunkBoundary))
				{
					breakTimecode = startTimecode;
					breakPending = true;
					result.addToQueue = true; // hold key frame until the chunk ends

					doEndChunk = true;
				}
			}
		}
		else
		{
			// Without a video codec, chunks are cut purely on time. Example: chunk start 0, target
			// 10000, a holder from 9980 lasting 23 ms ends at 10003, so the chunk ends after this
			// holder, which is still written to it. A holder ending before the chunk start also
			// ends the chunk.
			boolean resetChunk = false;
			if (resetPending)
			{
				resetChunk = true;
				resetPending = false;
			}

			if (resetChunk || backlogSize > maxSaveHolderSize || (endTimecode < chunkStartTimecode || (endTimecode - chunkStartTimecode) >= chunkDurationTarget))
			{
				doEndChunk = true;
			}
		}

		// adding packets to chunk
		if (!result.addToQueue)
		{
			if (!chunkStarted)
			{
				beginChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			// write metadata from holder
			if (!metaDataSent)
			{
				AMFPacket amfDataPacket = holder.getMetaDataPacket();
				if (amfDataPacket != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(amfDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}

			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
			{
				chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}
			// Codec info goes to the writer once per chunk, before the first packet that needs it.
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			// write packet
			boolean writePacket = true;

			switch (holder.getType())
			{
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						writePacket = false;
					break;
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						writePacket = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						writePacket = false;
					break;
			}
			if (writePacket)
				addHolderToChunk(holder);
		}

		// mark the chunk to be ended if a break is pending
		if (doEndChunk)
		{
			if (!chunkStarted)
			{
				System.out.println(FileChunk.split(15 * 63, ""));
			}
			if (chunkStarted)
				chunkEndPending = true;

			chunkStarted = false;

			result.flushQueue = true;
		}

		return result;
	}

	/**
	 * Opens a chunk at the given timecode with the current codec ids and restarts the per-chunk
	 * packet counts.
	 */
	private final void beginChunk(long startTimecode)
	{
		chunkWriter.startChunk(chunkIndex, videoCodecId, audioCodecId, startTimecode);

		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	/**
	 * Closes the current chunk at the given timecode and clears the per-chunk counts.
	 */
	private final void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);

		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	/**
	 * Writes one holder. Before the first AVC video or AAC audio holder of a chunk, a codec-config
	 * packet is inserted so each chunk can be decoded on its own. The counts update even when no
	 * writer is set.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int holderType = holder.getType();

		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();

			if (holderType == 9 && videoPacketsInChunk == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// FLV AVC tag header: key frame with AVC codec, packet type 0 (sequence
						// header), composition time left at zero, then the stored decoder config.
						byte[] codecConfigBytes = new byte[codecConfig.length + 5];
						codecConfigBytes[0] = 0x17;
						codecConfigBytes[1] = 0x00;
						System.arraycopy(codecConfig, 0, codecConfigBytes, 5, codecConfig.length);

						AMFPacket videoConfigPacket = new AMFPacket(9, 0, codecConfigBytes.length);
						videoConfigPacket.setAbsTimecode(timecode);
						videoConfigPacket.addData(codecConfigBytes, 0, codecConfigBytes.length);

						SanJosePacketHolder holderCodecConfig = new SanJosePacketHolder(videoConfigPacket, 9, 7, false, timecode);
						chunkWriter.addToChunk(holderCodecConfig);
					}
				}
			}

			if (holderType == 8 && audioPacketsInChunk == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				if (audioCodecInfo != null)
				{
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// FLV AAC tag header followed by packet type 0 (sequence header), then the
						// stored AudioSpecificConfig bytes.
						byte[] codecConfigBytes = new byte[codecConfig.length + 2];
						codecConfigBytes[0] = (byte) 0xAF;
						codecConfigBytes[1] = 0x00;
						System.arraycopy(codecConfig, 0, codecConfigBytes, 2, codecConfig.length);

						AMFPacket audioConfigPacket = new AMFPacket(8, 0, codecConfigBytes.length);
						audioConfigPacket.setAbsTimecode(timecode);
						audioConfigPacket.addData(codecConfigBytes, 0, codecConfigBytes.length);

						SanJosePacketHolder holderCodecConfig = new SanJosePacketHolder(audioConfigPacket, 8, 10, false, timecode);
						chunkWriter.addToChunk(holderCodecConfig);
					}
				}
			}

			chunkWriter.addToChunk(holder);
		}

		// Only holders passed in are counted; the injected config packets are not.
		if (holderType == 9)
			videoPacketsInChunk++;
		else if (holderType == 8)
			audioPacketsInChunk++;
		else
			dataPacketsInChunk++;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Milliseconds of holder time to wait for both codec ids before chunking starts anyway.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before the first holder is written: beginChunk and the metadata and codec-info
	 * calls use the writer without a null check.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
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
	 * Takes effect on the next handlePacket call; packets already in the sorter are not released
	 * just because this changes.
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
	 * Changes which time video boundary checks use from the next holder on; boundaries already
	 * computed are kept.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}

/*
 * Runs one video destination of a transcoding session. It configures a native encoder for that
 * destination, queues work items and, on its worker thread, encodes decoded frames and publishes
 * the results with FLV video tag headers. Callers run init first, which wires in the shared
 * session objects and registers the output frame size, and then setupEncoder, which creates and
 * configures the native encoder step by step. Producers push decoded frames, pass-through packets
 * and sorter holders into one queue under the session video lock, and run drains that queue item
 * by item. Output goes to the session packet sorter when one exists, otherwise straight to the
 * destination's Publisher under that destination's lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Destination name, used as the key for the session destination and encode entries and in most
	 * log lines.
	 */
	private String destinationName = null;

	/**
	 * Settings for this destination, read at init and again during setup and encoding for bitrate,
	 * overlays and frame grabs.
	 */
	private TranscoderStreamDestinationVideo destinationVideo = null;
	/**
	 * Shared per-session video state; its lock becomes this worker's lock, so queue access is
	 * serialized with other users of the same session video.
	 */
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Output side for this destination; its own lock guards every access to the Publisher here.
	 */
	private TranscoderSessionDestination sessionDestination = null;

	/**
	 * Requested output size, created only when the destination is neither pass-through nor
	 * disabled, and otherwise left null.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;

	/**
	 * Index of the frame-size slot this encoder reads from, taken from the session's frame size
	 * holder in setupEncoder; it stays -1 until then.
	 */
	private long encoderFrameIndex = -1L;
	/**
	 * Native encoder handle returned by videoEncoderAdd; it stays -1 if setup stops before that
	 * call succeeds.
	 */
	private long encoderIndex = -1L;
	/**
	 * Passed unchanged to videoEncoderSetDefaults together with the profile id.
	 */
	private long defaultParam = 0;
	private long profileId = 0;

	/**
	 * Work queue shared between producer threads and run; every access to it is inside
	 * synchronized(lock).
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false;
	private boolean disabled = false;

	/**
	 * Output codec id from the destination. In run, 7 selects the H.264 send path, 8 selects the
	 * VP8 path, and any other value sends no encoded frames.
	 */
	private int codecId = -1;
	/**
	 * Fixed per-destination skip count; run adds the encode entry's own skip count to it.
	 */
	private int skipFrameCount = 0;

	private TranscoderSessionVideoEncode encode = null;

	// Timecode of the previous H.264 frame, used to compute the frame delta
	private long lastTimecode = -1L;

	/**
	 * When false, run forces key frames itself every keyFrameInterval encoded frames instead of
	 * following the source.
	 */
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;

	/**
	 * Must run before setupEncoder and before any frame is queued, because both read the session
	 * objects, the lock and the encode entry fetched here. The frame size object registered here
	 * is later the lookup key in setupEncoder and sendVP8CodecConfig.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
	{
		super.init(liveStreamTranscoder);

		destinationName = destinationVideo.getDestination().getName();
		sessionVideo = this.transcodingSession.getSessionVideo();
		sessionDestination = this.transcodingSession.getSessionDestination(destinationName);

		// With the session video lock as the worker lock, enqueueing, isWorkWaiting and the skip
		// decision in run all serialize with every other holder of that lock.
		lock = sessionVideo.getLock();

		passThrough = destinationVideo.isPassThrough();
		disabled = destinationVideo.isDisable();
		if (!passThrough && !disabled)
		{
			frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(), destinationVideo.getFrameSizeHeight(), destinationVideo.getFrameSizeFitMode(),
				destinationVideo.getCrop(), destinationVideo.getSrcRect(), destinationVideo.getFourcc());

			sessionVideo.addEncoderFrameSize(frameSize);
		}

		this.destinationVideo = destinationVideo;
		this.videoScaler = this.transcodingSession.getVideoScalerWorker();
		this.profileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
		this.codecId = destinationVideo.getCodec();
		this.skipFrameCount = destinationVideo.getSkipFrameCount();

		encode = sessionVideo.getEncode(destinationName);

		keyFrameFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Stores the source dimensions and frame rate on the shared session. setupEncoder later reads
	 * that frame rate, so this call must come before it for the rate to reach the encoder.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Builds the native encoder as a chain: add, defaults, frame rate, bitrate, frame size, the
	 * key-frame-follow flag and the GPU id, then optional extra parameters, optional parameter
	 * logging and initialize. Each step up to the GPU id runs only if the previous native call
	 * returned 0; a non-zero result is logged and ends the chain. A failed extra-parameter set or
	 * parameter read is only logged, and initialization still runs. Whatever the outcome,
	 * including a caught exception, the encode entry is marked set up and the transcoder is
	 * notified.
	 */
	public void setupEncoder()
	{
		long result = 0;
		try
		{
			// Pass-through and disabled destinations get no native encoder, but they still reach
			// the setup notification at the end.
			if (!destinationVideo.isPassThrough() && !destinationVideo.isDisable())
			{
				TranscoderVideoFrameSizeHolder encoderFrameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				// When the session has no holder for this frame size, only a warning is logged and
				// no encoder is created.
				if (encoderFrameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(361 / 84, "") + destinationName + Base64.insert("", 15 * 11) + frameSize.toString());
				}
				else
				{
					encoderFrameIndex = encoderFrameSizeHolder.getFrameIndex();

					int[] crop = destinationVideo.getCrop();
					int[] srcRect = destinationVideo.getSrcRect();

					// Set crop or source rect on the frameIndex.
					if (crop != null)
					{
						// Crop takes precedence: the source rect is applied only when no crop is
						// set. Both arrays are read as exactly four ints and widened to long for
						// the native call, so a shorter array throws and lands in the catch below.
						long[] cropLong = new long[4];
						for (int i = 0; i < 4; i++)
							cropLong[i] = (long) crop[i];
						nativeSession.videoEncoderBufferSetCrop(nativeObj, encoderFrameIndex, cropLong);
					}
					else if (srcRect != null)
					{
						long[] srcRectLong = new long[4];
						for (int i = 0; i < 4; i++)
							srcRectLong[i] = (long) srcRect[i];
						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, encoderFrameIndex, srcRectLong);
					}

					// The native call writes the new encoder's index into this holder, and the
					// index is read only when the call returns 0.
					TranscoderLongByReference encoderIndexRef = new TranscoderLongByReference();
					result = nativeSession.videoEncoderAdd(nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), encoderIndexRef);

					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 63 * 61) + destinationName + FileChunk.split(41 - -5, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()));
					}
					else
					{
						encoderIndex = encoderIndexRef.value;
						// Maps a key built from the encoder index to the destination name in the
						// session's log context, before the native log output of the following
						// calls is collected.
						transcodingSession.addLogContextMap(Base64.insert("", 350 / 74) + encoderIndex, destinationName);

						doNativeLogging();

						result = nativeSession.videoEncoderSetDefaults(nativeObj, encoderIndex, profileId, defaultParam);
						doNativeLogging();

						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(33 * 13, "") + destinationName + Base64.insert("", 59 * 55)
								+ FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 33 * 33) + result);
						}
						else
						{
							// The frame rate comes from the shared session, as stored by
							// setSourceVideoParams.
							result = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderIndex, sessionVideo.getDecoderFrameRate());
							doNativeLogging();

							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -33 + 60) + destinationName + FileChunk.split(-29 - -40, "")
									+ FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.split(454 / 67, "") + result);
							}
							else
							{
								result = nativeSession.videoEncoderSetBitrate(nativeObj, encoderIndex, destinationVideo.getBitrate());
								doNativeLogging();

								if (result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(54 + 79, "") + destinationName + Base64.insert("", -17 - -60)
										+ FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 1015 / 224) + result);
								}
								else
								{
									// Uses the holder's actual width and height rather than the
									// requested frameSize values; the same actual values are
									// stored on the encode entry after initialization.
									result = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderIndex, encoderFrameSizeHolder.getActualWidth(), encoderFrameSizeHolder.getActualHeight());
									doNativeLogging();

									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(36 + 60, "") + destinationName + FileChunk.split(7 * 43, "")
											+ FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 3 - -17) + result);
									}
									else
									{
										// The follow-source setting is passed to the native call
										// as 1 or 0.
										boolean keyFramesOnly = destinationVideo.isKeyFrameIntervalFollowSource();
										result = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderIndex, keyFramesOnly ? 1L : 0L);
										doNativeLogging();

										if (result != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(-20 - 44, "") + destinationName + Base64.insert("", 85 + 72)
												+ FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.split(61 - 14, "") + result);
										}
										else
										{
											result = nativeSession.videoEncoderSetGPUID(nativeObj, encoderIndex, destinationVideo.getGPUID());
											doNativeLogging();

											if (result != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 1464 / 231) + destinationName + Base64.insert("", 37 * 17)
													+ FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 248 / 68) + result);
											}
											else
											{
												// Extra parameters are resolved against the chosen
												// implementation; a null or empty resolution skips
												// the native call.
												Map encodingParameters = destinationVideo.getEncodingParameters();
												if (encodingParameters != null && encodingParameters.size() > 0)
												{
													List params = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters,
														destinationVideo.getImplementation());

													if (params != null && params.size() > 0)
													{
														TranscoderNativeParameterValue[] paramNativeList = (TranscoderNativeParameterValue[]) params.toArray(new TranscoderNativeParameterValue[params.size()]);
														result = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderIndex, paramNativeList);
														doNativeLogging();
														if (result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 211 / 45) + destinationName
																+ FileChunk.split(79 + 102, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 1318 / 191) + result);
														}
													}
												}

												// Reads the implementation's parameter list back
												// from the configured encoder and logs each entry,
												// casting every value to
												// TranscoderNativeParameterHolder.
												if (destinationVideo.isLogEncodingParameters())
												{
													List params = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destinationVideo.getImplementation(), true);
													if (params != null && params.size() > 0)
													{
														TranscoderNativeParameterValue[] paramNativeList = (TranscoderNativeParameterValue[]) params.toArray(new TranscoderNativeParameterValue[params.size()]);
														result = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderIndex, paramNativeList);
														doNativeLogging();
														if (result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(-22 - 36, "") + destinationName + FileChunk.split(63 * 17, "")
																+ FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 1015 / 158) + result);
														}
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(Base64.insert("", 36 - 22) + destinationName + FileChunk.split(38 - 5, ""));
															for (int c = 0; c < paramNativeList.length; c++)
															{
																TranscoderNativeParameterHolder parameterHolder = (TranscoderNativeParameterHolder) paramNativeList[c];
																logger.info(FileChunk.split(45 + 76, "") + parameterHolder.dataTypeToString() + Base64.insert("", 10 + 109)
																	+ parameterHolder.getDescription());
																logger.info(parameterHolder.getGroupName() + "" + parameterHolder.getVariableName() + FileChunk.split(13 * 59, "")
																	+ parameterHolder.valueToString());
															}
														}
													}
												}

												// Initialization comes only after all configuration
												// calls, so every setting above is in place when the
												// encoder starts.
												result = nativeSession.videoEncoderInitialize(nativeObj, encoderIndex);
												doNativeLogging();

												if (result != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 9 + 85) + destinationName + Base64.insert("", 103 + 27)
														+ FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 105 + 37) + result);
												}
												else
												{
													// Looks up the encode entry again and stores the
													// actual output size and the decoder frame rate on
													// it, taking the session lock first and then the
													// entry's own lock.
													synchronized (lock)
													{
														TranscoderSessionVideoEncode encode = sessionVideo.getEncode(destinationName);
														if (encode != null)
														{
															synchronized (encode.getLock())
															{
																encode.setEncoderWidth((int) encoderFrameSizeHolder.getActualWidth());
																encode.setEncoderHeight((int) encoderFrameSizeHolder.getActualHeight());
																encode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
															}
														}
													}
												}
											}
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
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 156 / 51) + destinationName + Base64.insert("", 946 / 199) + result);
		}

		// Runs after success, after a logged failure and after a caught exception alike, so
		// listeners hear that setup finished even when no encoder exists.
		encode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(encode);
	}

	/**
	 * Builds one summary line from the destination bitrate and the encode entry's codec info. For
	 * codec id 7, H264Utils turns the profile and level into names; other codecs print them as
	 * numbers. The line is written only when getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo videoCodecInfo = encode.getCodecInfo();

		StringBuffer buffer = new StringBuffer();
		buffer.append(FileChunk.split(20 + 87, "") + destinationName + FileChunk.split(-21 - 36, ""));
		buffer.append(FileChunk.split(37 * 63, "") + destinationVideo.getBitrate() + FileChunk.split(23 - 10, ""));
		if (videoCodecInfo != null)
		{
			buffer.append(Base64.insert("", 626 / 94) + FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()) + FileChunk.split(63 - 53, ""));

			String profile = videoCodecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) : videoCodecInfo.getVideoProfile() + "";
			buffer.append(FileChunk.split(43 * 61, "") + profile + Base64.insert("", 47 * 15));
			String level = videoCodecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) : videoCodecInfo.getVideoLevel() + "";
			buffer.append(Base64.insert("", 31 * 55) + level + Base64.insert("", 38 - 19));

			buffer.append(Base64.insert("", 50 - 6) + videoCodecInfo.getVideoWidth() + "" + videoCodecInfo.getVideoHeight() + Base64.insert("", 10 + 24));
			buffer.append(Base64.insert("", 15 * 17) + videoCodecInfo.getDisplayWidth() + "" + videoCodecInfo.getDisplayHeight()
				+ Base64.insert("", 79 - 65));
			buffer.append(Base64.insert("", 42 + 55) + videoCodecInfo.getFrameRate());
		}

		if (!destinationVideo.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + buffer.toString() + "", null, FileChunk.split(1145 / 184, ""), "", 0x00C8, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Enqueues and calls runIfNeeded inside the same lock, so the new item is already visible to
	 * run when the running state is checked.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Same pattern for decoded frames; run later marks each of them done on the scaler whether or
	 * not it was encoded.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Returns false while inactive even if items are queued, so queued work waits until the worker
	 * is active again.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			if (frameQueue.size() > 0)
				return true;
			else
				return false;
		}
	}

	public String getName()
	{
		return this.destinationName;
	}

	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}

	/**
	 * Wraps one encoded H.264 frame in the 5-byte FLV AVC header: frame type in the high nibble
	 * plus the codec id, then 1 for NAL unit data, then a 3-byte composition time offset that is
	 * always 0 here. For example, frameType 1 with codecId 7 gives 0x17 0x01 0x00 0x00 0x00.
	 * Returns false only for an empty packet or an exception outside the inner try; publish errors
	 * are logged and still return true.
	 */
	public boolean sendH264Frame(TranscoderPacket packet) {
		boolean sent = false;
		try {
			if(packet.buffer==null || packet.len<=0)
				return sent;

			int ctsOffset = 0;
			long timeCodeDelta = 0L;
			// The first packet leaves the delta at 0, because lastTimecode starts at -1.
			if (lastTimecode >= 0)
				timeCodeDelta = packet.timecode - lastTimecode;
			lastTimecode = packet.timecode;

			byte[] compositionTime = new byte[5];
			compositionTime[0] = (byte) ((packet.frameType << 4) + codecId);
			compositionTime[1] = 0x01;
			compositionTime[2] = (byte) ((ctsOffset >> 16) & 0xff);
			compositionTime[3] = (byte) ((ctsOffset >> 8) & 0xff);
			compositionTime[4] = (byte) (ctsOffset & 0xff);

			try {
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				// With a sorter, header and payload go in as two fragments of one holder tagged 9,
				// the FLV video tag type, with this worker as the sender. Without a sorter they go
				// straight to the publisher.
				if (packetSorter != null) {
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
					packetSorterHolder.addFragment(compositionTime, 0, compositionTime.length);
					packetSorterHolder.addFragment(packet.buffer, 0, (int) packet.len);
					packetSorter.addVideoPacket(destinationName, packetSorterHolder);
				}
				else {
					synchronized (sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {

							// startVideoData is given header plus payload length up front,
							// matching the two incremental adds that follow.
							int size = compositionTime.length + (int) packet.len;

							publisher.startVideoData(size, packet.timecode);

							publisher.addVideoDataInc(compositionTime, 0, compositionTime.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
						}
					}
				}
			}catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 27 * 47) + destinationName + Base64.insert("", 41 * 61)+ e.toString());
			}
			sent = true;
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 3 * 23) + destinationName + Base64.insert("", 484 / 154)+ e.toString());
		}

		return sent;
	}


	/**
	 * VP8 uses a one-byte header with codec id 8 in the low nibble and the frame type in the high
	 * nibble; frameType 2, for example, gives 0x28. Routing and return value work as in
	 * sendH264Frame.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet) {
		boolean sent = false;
		try {
			if(packet.buffer==null || packet.len<=0)
				return sent;

			byte[] compositionTime = new byte[1];
			compositionTime[0] = (byte) (8 | (packet.frameType << 4));

			try {
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null) {
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
					packetSorterHolder.addFragment(compositionTime, 0, compositionTime.length);
					packetSorterHolder.addFragment(packet.buffer, 0, (int) packet.len);
					packetSorter.addVideoPacket(destinationName, packetSorterHolder);
				}
				else {
					synchronized (sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {

							int size = compositionTime.length + (int) packet.len;

							publisher.startVideoData(size, packet.timecode);

							publisher.addVideoDataInc(compositionTime, 0, compositionTime.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
						}
					}
				}
			}catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 105 + 55) + destinationName + Base64.insert("", 62 - 1)+ e.toString());
			}

			sent = true;
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 63 - 48) + destinationName + Base64.insert("", 671 / 134) + e.toString());
		}

		return sent;
	}


	/**
	 * Pass-through packets are already complete video data, so no header is added; the packet's
	 * absolute timecode is used for both the sorter holder and the publisher.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet) {
		boolean sent = false;

		try {
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null) {
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.getAbsTimecode());
				packetSorterHolder.addFragment(packet.getData(),0,packet.getSize());
				packetSorter.addVideoPacket(destinationName, packetSorterHolder);
			}
			else {
				synchronized (sessionDestination.getLock()) {
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null) {
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			sent = true;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(991 / 147, "") + destinationName + Base64.insert("", -55 - 23)+ e.toString());
		}

		return sent;
	}

	/**
	 * Builds VP8 codec info from the registered frame size alone, with the display size equal to
	 * the coded size; no config bytes are sent to the publisher. If no frame size holder exists,
	 * the exception is caught and false is returned.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet) {

		boolean codecConfigured = false;
		try {

			MediaCodecInfoVideo newCodecInfo = new MediaCodecInfoVideo();

			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			newCodecInfo.setCodecId(8);
			newCodecInfo.setVideoWidth((int) frameSizeHolder.getActualWidth());
			newCodecInfo.setVideoHeight((int) frameSizeHolder.getActualHeight());
			newCodecInfo.setDisplayWidth((int) frameSizeHolder.getActualWidth());
			newCodecInfo.setDisplayHeight((int) frameSizeHolder.getActualHeight());

			encode.setCodecInfo(newCodecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, newCodecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encode,newCodecInfo);
			logCodecInfo();
			codecConfigured = true;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 62 - -4) + destinationName + FileChunk.split(19 * 9, "") + e.toString());
		}

		return codecConfigured;
	}


	/**
	 * Derives an AVCC configuration record from the parameter sets found in the encoded frame and
	 * decodes it back to fill the codec info. It then stores and announces that info and sends the
	 * record as an AVC sequence header. Any null step returns false, so run keeps the send-config
	 * flag set and tries again on the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet) {

		boolean codecConfigured = false;

		try {

			if(packet.buffer==null || packet.len<=0)
				return codecConfigured;

			RTPPacketCodecConfigInfo codecConfig = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int) packet.len);

			if(codecConfig==null)
				return codecConfigured;

			byte[] avcc = H264Utils.codecConfigInfoToAVCC(codecConfig);

			if(avcc==null)
				return codecConfigured;

			H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(avcc, 0);

			if(codecInfo==null)
				return codecConfigured;

			MediaCodecInfoVideo newCodecInfo = new MediaCodecInfoVideo();
			newCodecInfo.setCodecId(7);
			newCodecInfo.setVideoLevel(codecInfo.levelIDC);
			newCodecInfo.setVideoProfile(codecInfo.profileIDC);
			newCodecInfo.setVideoWidth(codecInfo.width);
			newCodecInfo.setVideoHeight(codecInfo.height);
			newCodecInfo.setDisplayWidth(codecInfo.displayWidth);
			newCodecInfo.setDisplayHeight(codecInfo.displayHeight);
			newCodecInfo.setFrameRate(codecInfo.frameRate);
			newCodecInfo.setCodecConfig(avcc);

			encode.setCodecInfo(newCodecInfo);

			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, newCodecInfo);

			this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encode, newCodecInfo);

			logCodecInfo();

			int ctsOffset = 0;

			byte[] compositionTime = new byte[5];
			// Config header: 0x10 plus the codec id marks a key frame (0x17 for H.264), and packet
			// type 0 marks the sequence header.
			compositionTime[0] = (byte) (0x10 + codecId);
			compositionTime[1] = 0x00; // 0x00 - CONFIG
			compositionTime[2] = (byte) ((ctsOffset >> 16) & 0xff);
			compositionTime[3] = (byte) ((ctsOffset >> 8) & 0xff);
			compositionTime[4] = (byte) (ctsOffset & 0xff);

			try {
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null) {
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
					packetSorterHolder.addFragment(compositionTime, 0, compositionTime.length);
					packetSorterHolder.addFragment(avcc, 0, avcc.length);
					packetSorter.addVideoPacket(destinationName, packetSorterHolder);
				}
				else {
					synchronized (sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {

							int size = compositionTime.length + avcc.length;

							publisher.startVideoData(size, packet.timecode);

							publisher.addVideoDataInc(compositionTime, 0, compositionTime.length);
							publisher.addVideoDataInc(avcc, 0, avcc.length);
						}
					}
				}
			}catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(24 - -9, "") + destinationName + Base64.insert("", 70 + 120)+ e.toString());
			}

			// True once the codec info is stored, even if sending the header threw inside the
			// inner catch.
			codecConfigured = true;

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(64 - 22, "") + destinationName + Base64.insert("", 6 - 30)+ e.toString());
		}
		return codecConfigured;
	}

	/**
	 * Sets the stream's published video codec id under the destination lock; does nothing when no
	 * publisher is attached.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codecId);
		}
	}

	/**
	 * Publishes a queued sorter holder: it starts one video data item with the holder's timecode
	 * and appends each fragment in order. Returns true even when no publisher is attached, as long
	 * as nothing threw.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder packetSorterHolder )
	{

		boolean sent = false;
		try {

			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null) {
					publisher.startVideoData(packetSorterHolder.fragmentList.size(), packetSorterHolder.packetTimecode);
					for (RTPPacketFragment fragment : (List<RTPPacketFragment>) (List) packetSorterHolder.fragmentList.getFragmentsInternal()) {
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
				sent = true;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 21 * 59) + destinationName + FileChunk.split(104 - 47, "") + e.toString());
		}
		return sent;
	}


	/**
	 * Drains the queue one item at a time: each item is taken under the lock and mostly processed
	 * outside it. The loop exits when the worker is inactive, when the queue is empty, or once
	 * more than maxCycleCount items have been handled in this run; it clears isRunning before
	 * calling runIfNeeded under the same lock. An exception from one item is logged and printed,
	 * and the loop moves on.
	 */
	public void run() {
		int cycleCount = 0;

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frame = null;
				synchronized (lock)
				{
					boolean queueEmpty = false;
					if (!active || cycleCount > maxCycleCount)
						queueEmpty = true;
					else if (frameQueue.size() > 0)
					{
						frame = frameQueue.remove(0);
						cycleCount++;
					}
					else
						queueEmpty = true;

					if (queueEmpty)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				if (frame.encoderNextFrame != null)
				{
					boolean encodeFrame = true;
					synchronized (lock)
					{
						// Skip decision, example with a combined skip count of 2 and only non-key
						// frames: counter 0 skips (to 1), 1 skips (to 2), 2 encodes (back to 0),
						// so one in three frames is encoded. A frame of type 1 is always encoded
						// and resets the counter. In key-frames-only mode only type 1 frames pass,
						// and the counter is reset.
						int localSkipFrameCount = skipFrameCount + encode.getSkipFrameCount();
						boolean localDropAnnexB = encode.isKeyFramesOnly();
						int framesSkip = encode.getFramesSkipped();

						if (localDropAnnexB)
						{
							encodeFrame = (frame.encoderNextFrame.frameType == 1);
							framesSkip = 0;
						}
						else
						{
							if (localSkipFrameCount > 0)
							{
								if (frame.encoderNextFrame.frameType == 1 || framesSkip >= localSkipFrameCount)
									framesSkip = 0;
								else
								{
									encodeFrame = false;
									framesSkip++;
								}
							}
							else
								framesSkip = 0;
						}

						// A disabled destination never encodes, but the skip counter is still
						// stored and the scaler is still told the frame is done.
						if (this.disabled)
							encodeFrame = false;

						encode.setFramesSkipped(framesSkip);
					}

					if (encodeFrame)
					{
						try {
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();

							long frameCount = incFrameCount();

							long flags = 0L;

							// With an interval of 60, the counts from incFrameCount that are
							// multiples of 60 get flag 1 and all others get flag 2; when following
							// the source, flags stay 0.
							if (!keyFrameFollowSource)
							{
								if ((frameCount % keyFrameInterval) == 0)
									flags = 1L;
								else
									flags = 2L;
							}

							if (destinationVideo.isOverlayAvailable())
							{
								// Pending overlays are taken and cleared in one call, so each
								// change is applied once. A null entry passes null for that
								// overlay index, and disabled overlays are left untouched.
								Map<Integer, TranscoderVideoOverlayFrame> overlayFrameMap = destinationVideo.getAndClearPendingOverlays();
								Set<Integer> overlayFrameSet = overlayFrameMap.keySet();
								for (int overlayIndex : overlayFrameSet)
								{
									TranscoderVideoOverlayFrame overlayFrame = overlayFrameMap.get(overlayIndex);
									if (overlayFrame == null)
									{
										nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameIndex, overlayIndex, null);
									}
									else
									{
										if (overlayFrame.isEnabled())
										{
											overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
											TranscoderNativeVideoFrame overlayNativeFrame = overlayFrame.getVideoFrame();
											if (overlayNativeFrame.a())
												nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameIndex, overlayIndex, overlayNativeFrame);
										}
									}
								}
							}

							long encoderFrameIdx = 0;
							// The frame number modulo the session's total encoder frames picks the
							// buffer slot; frame 10 with 8 slots, for example, uses slot 2. The
							// raw number is kept for markEncoderFrameDone. Native errors here are
							// only logged, and processing continues.
							long videoEncodeResult = nativeSession.videoEncoderAddFrame(nativeObj, encoderIndex, frame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, flags);
							doNativeLogging();
							if (videoEncodeResult != 0)
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.insert("", -54 - -11) + destinationName + Base64.insert("", 83 - 25)
									+ videoEncodeResult);

							// Fills packetList with the encoder's output; the loop below sends
							// each packet in it, and an empty list sends nothing.
							videoEncodeResult = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderIndex, packetList);
							doNativeLogging();
							if (videoEncodeResult != 0)
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.split(890 / 210, "")+ destinationName + FileChunk.split(4 - -61, "")+ videoEncodeResult);

							if (destinationVideo.isFrameGrabAvailable())
							{
								// Each pending grab reads the same slot's frame at the requested
								// width and height and hands it to the vhost handler thread pool,
								// so the encode thread does not wait for it. Grabs that yield no
								// bytes are dropped.
								List<TranscoderFrameGrabHolder> frameGrabList = destinationVideo.getAndClearPendingFrameGrabs();

								for (TranscoderFrameGrabHolder frameGrab : frameGrabList)
								{
									TranscoderNativeVideoFrame nativeFrameGrab = new TranscoderNativeVideoFrame();
									nativeFrameGrab.setWidth(frameGrab.width);
									nativeFrameGrab.setHeight(frameGrab.height);
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, frame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, nativeFrameGrab);
									if (nativeFrameGrab.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, nativeFrameGrab);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}

							for (TranscoderPacket packet : packetList)
							{

								// While the destination still needs codec config, the publish
								// codec is set and config is built from this packet. Only after
								// success is the flag cleared and the packet itself sent, so a
								// failed config also leaves this packet unpublished. Unknown codec
								// ids clear the flag and send no frames.
								boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if(sendCodecConfig) {

									setPublishCodec(codecId);

									switch (codecId)
									{
										case 7:
											if(sendH264CodecConfig(packet)) {
												sendCodecConfig = false;
											}
											break;

											case 8:
												if(sendVP8CodecConfig(packet))
													sendCodecConfig=false;
												break;
											default:
												sendCodecConfig = false;
												break;
									}

									sessionDestination.setSendPublisherCodecConfigVideo(sendCodecConfig);
								}

								if(!sendCodecConfig) {

									//send frame
									switch (codecId)
									{
										case 7:
											sendH264Frame(packet);
											break;
										case 8:
											sendVP8Frame(packet);
											break;
										default:
											break;
									}

								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.split(38 - 28, "") + destinationName + FileChunk.split(37 * 61, "") + e.toString());
						}
					}
					// Runs for encoded, skipped and disabled frames alike, and also after an
					// encode exception, since that exception is caught above.
					videoScaler.markEncoderFrameDone(frame.encoderNextFrame.encoderNextFrame);
				}
				// The three item fields are checked independently, in this order: decoded frame,
				// pass-through packet, sorter holder.
				if (frame.packet != null)
					sendPassThroughPacket(frame.packet);

				if (frame.sorterHolder != null)
					sendSorterHolder(frame.sorterHolder);

				// Called after every item, whichever kind it carried.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", -24 - -37) + e.toString());
				e.printStackTrace();
			}
		}
	}

}

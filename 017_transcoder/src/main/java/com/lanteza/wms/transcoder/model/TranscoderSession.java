/*
 * Runs one live stream's transcoding session: it builds per-destination encoder workers and shared
 * decoder and scaler workers, feeds incoming packets to them, and throttles decoding when queued
 * media falls behind wall-clock time. init must run first. It reads tuning properties, creates a
 * native session handle, optionally starts a packet sorter, and wires up destinations and workers
 * in two passes. handlePacket then routes audio to the audio decoder, video to the video decoder,
 * and data to data encoders, while sampling queue lag every second to choose video and audio
 * filter levels. shutdown tears the parts down in a fixed order. Codec, bitrate and activity
 * fields are shared across threads under lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	/**
	 * Video filter levels in rising severity. updateBehindFilter maps them to decoder filter
	 * values and encoder skip counts, so SKIP4FRAME's value 3 becomes a skip count of 4. OFF is
	 * 255, not the next integer.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;
	
	/**
	 * Audio has only two levels: pass everything, or set the audio decoder filter to 255.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;

	/**
	 * Indices into the array returned by getEncoderCounts, which has TRANSCODERCOUNT_TOTAL slots.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	/**
	 * Guards the source codec and bitrate fields, the packet counter, the last-received time and
	 * the active timeout. It is also handed out through getLock.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds that shutdownWorkers(true) keeps polling for workers to stop before giving up.
	 */
	private int waitForShutdownTimeout = 3000; 
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Handle from createInstance, passed to every native call. It stays 0 when creation fails and
	 * is reset to 0 after destroyInstance in shutdown.
	 */
	private long nativeObj = 0;
	
	private TranscoderStream transcoderStream = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * All three worker maps use the destination name as their key, the same key as
	 * sessionDestinations. getEncoderCounts relies on that shared key to pair audio and video
	 * workers.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	/**
	 * Cleared by the first handlePacket call, so destinations are initialised exactly once, with
	 * the stream of the first packet.
	 */
	private boolean initPending = true;
	/**
	 * Stays null unless the transcoder enables packet sorting. Every use checks for null first.
	 */
	private TranscoderPacketSorterSession packetSorter = null;
	
	//BH_FILTER: these calculations are based on a fixed 5 seconds intervals, using a difference sampling filter.
	private long lastBehindFilterTime = -1;
	/**
	 * Milliseconds between lag samples. The check uses strictly greater, so samples arrive
	 * slightly more than one interval apart.
	 */
	private long behindFilterInterval = 1000;
	/**
	 * Ring buffer of the last five lag samples in milliseconds. Its length is also the divisor for
	 * the average.
	 */
	private long behindSamples[] = new long[5];
	/**
	 * Running sum of the values currently in behindSamples, kept so the average needs no loop.
	 */
	private long behindSum = 0;
	/**
	 * Total samples ever taken. Modulo the buffer length it gives the next write slot.
	 */
	private long behindSampleCount = 0;
	private boolean behindFilterDisabled = false;
	
	/**
	 * Lag thresholds in milliseconds for SKIP1FRAME through OFF. init can override each from
	 * properties. A value of zero or less disables that level's test.
	 */
	private int threshold1 = 1500;
	private int threshold2 = 2500;
	private int threshold3 = 3500;
	private int threshold4 = 4000;
	private int threshold5 = 6000;
	/**
	 * Average lag in milliseconds at or above which audio decoding is filtered off. Zero or less
	 * disables it.
	 */
	private int audioThreshold = 6000;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	/**
	 * Last level applied to the decoders. A new level is applied and logged only when it differs
	 * from this one.
	 */
	private int videoFilterLevel = BEHINDFILTER_VIDEO_ALL;
	private int audioFilterLevel = BEHINDFILTER_AUDIO_ALL;

	/**
	 * Both bitrates stay -1, with the available flags false, until the bitrate calculator
	 * finishes. Then all four fields are set together under lock.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	/**
	 * -1 until learned, either from the stream's published codec id or from the first packet of
	 * that type. After that it is never changed.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	/**
	 * Cleared after the first warning, so an unsupported codec is reported once per session.
	 */
	private boolean warnUnknownAudioCodec = true;
	private boolean warnUnknownVideoCodec = true;
	
	/**
	 * Maps a key built from a log statement's contextType and contextIndex to extra text for that
	 * context. It is filled by addLogContextMap and read by doNativeLogging, both under this map's
	 * monitor.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();

	/**
	 * Counts audio and video packets actually handed to a decoder. Packets dropped for lack of a
	 * decoder are not counted.
	 */
	private long mediaPacketsProcessed = 0;
	private long mediaPacketsLastReceivedTimecode = -1;
	/**
	 * Milliseconds since the last decoded media packet within which isSessionActive still reports
	 * true.
	 */
	private long sessionActiveTimeout = 500;
	
	/**
	 * The order matters. Native setup comes first, then the sorter, then a pass that creates
	 * destinations and encoder workers, then the decoder and scaler workers, then a second pass
	 * that inits the encoders. Encoders are initialised only after the decoders exist.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream) {
		
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		this.bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		
		// Each property falls back to the field's current value, so an absent property keeps the
		// default declared above.
		WMSProperties props = liveStreamTranscoder.getProperties();
		behindFilterDisabled = props.getPropertyBoolean(FileChunk.split(15 * 19, ""), behindFilterDisabled);
		threshold1 = props.getPropertyInt(Base64.insert("", 27 * 51), threshold1);
		threshold2 = props.getPropertyInt(Base64.insert("", 920 / 160), threshold2);
		threshold3 = props.getPropertyInt(FileChunk.split(768 / 146, ""), threshold3);
		threshold4 = props.getPropertyInt(Base64.insert("", -23 - -20), threshold4);
		threshold5 = props.getPropertyInt(Base64.insert("", -17 - -21), threshold5);
		audioThreshold = props.getPropertyInt(Base64.insert("", 113 + 90), audioThreshold);
		
		try
		{
			// Native log statements are flushed right after creation, whether or not a handle was
			// returned.
			nativeObj = nativeSession.createInstance();
			doNativeLogging();
			// On a zero handle only a warning is logged. The rest of init still runs and later
			// native calls receive 0.
			if (nativeObj == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 436 / 66));
			}
			else
			{
				// Builds a string from MediaStreamBase.sinfo entries and compares it against a
				// second built string. The native challenge exchange below runs only when the
				// first contains the second.
				String na = (String)MediaStreamBase.sinfo.get("");
				na = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), na);
				String check = "" + (String)MediaStreamBase.sinfo.get(FileChunk.split(867 / 160, ""))
						 + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147));
				
				if (na.indexOf(check) >= 0)
				{
					// Fetches a 64-bit challenge from the native session into the reference
					// holder.
					TranscoderLongByReference reference = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, reference);
					byte[] bytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] challenge = BufferUtils.longToByteArray(reference.value);
					// Both offsets are taken from the original bytes 3 and 5 before the loop
					// changes anything. The loop XORs sixteen times, wrapping modulo 8 over the
					// challenge and modulo 16 over the key, so every challenge byte is XORed
					// twice. For example, with ix1 = 2 and ix2 = 0, challenge[2] gets bytes[0] at
					// i = 0 and bytes[8] at i = 8.
					int ix1 = challenge[3] & 255;
					int ix2 = challenge[5] & 255;
					
					for(int i = 0; i < 16; i++)
						challenge[(ix1+i)%8] ^= bytes[(ix2+i)%16];

					// The transformed eight bytes are packed back into a long and sent to the
					// native session as the response.
					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(challenge));
				}
			}
		}
		catch(Exception e)
		{
			// Any failure in native setup is logged and swallowed. The session still starts its
			// sorter and builds workers.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(19 + 3, "") + e.toString());
			e.printStackTrace();
		}
		
		// The sorter starts before any destination exists. Its submit-timecode calls in
		// handlePacket therefore always have a live sorter when sorting is on.
		startPacketSorter();
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		
		int encodeVideoCount = 0;
		int encodeAudioCount = 0;
		int encodeDataCount = 0;
		
		Iterator<TranscoderStreamDestination> iterator = destinations.iterator(); 
				
		Set<Integer> fourccs = new HashSet<Integer>();
		// Disabled destinations are skipped here and again in the second pass. They get no session
		// destination and no workers. A repeated name overwrites the earlier entry in every map.
		while (iterator.hasNext())
		{
			TranscoderStreamDestination transcoderStreamDestination = iterator.next();
			if (!transcoderStreamDestination.isEnable())
				continue;
				
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, transcoderStreamDestination);
			sessionDestinations.put(transcoderStreamDestination.getName(), sessionDestination);
			liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

			TranscoderStreamDestinationVideo destinationVideo = transcoderStreamDestination.getVideo();
			if (destinationVideo != null)
			{
				TranscoderWorkerVideoEncoder encodeWorker = new TranscoderWorkerVideoEncoder();
				videoEncoderWorkers.put(transcoderStreamDestination.getName(), encodeWorker);
								
				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(transcoderStreamDestination.getName());
				// The encode session shares its worker's lock, so both synchronise on the same
				// monitor.
				sessionVideoEncode.setLock(encodeWorker.getLock());
				// Collects the distinct output pixel formats requested by all video destinations.
				fourccs.add(new Integer(destinationVideo.getFourcc()));
				
				encodeVideoCount++;
				
				liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
			}

			if (transcoderStreamDestination.getAudio() != null)
			{
				TranscoderWorkerAudioEncoder encodeWorker = new TranscoderWorkerAudioEncoder();
				audioEncoderWorkers.put(transcoderStreamDestination.getName(), encodeWorker);

				TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(transcoderStreamDestination.getName());
				sessionAudioEncode.setLock(encodeWorker.getLock());

				encodeAudioCount++;
				
				liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
			}

			if (transcoderStreamDestination.getData() != null)
			{
				TranscoderWorkerDataEncoder encodeWorker = new TranscoderWorkerDataEncoder();
				dataEncoderWorkers.put(transcoderStreamDestination.getName(), encodeWorker);

				TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(transcoderStreamDestination.getName());
				sessionDataEncode.setLock(encodeWorker.getLock());

				encodeDataCount++;
				
				liveStreamTranscoder.notifySessionDataEncodeCreate(sessionDataEncode);
			}
		}
		
		// Only when every video destination asks for the same format is the source decoder told to
		// produce it, after the one substitution noted below. With no video destinations, or with
		// differing formats, the source format is left untouched.
		if (fourccs.size() == 1)
		{
			int singleFourcc = -1;
			for(int fourcc : fourccs)
				singleFourcc = fourcc;
			// NV12 -> YV12
			if (singleFourcc == 842094158)
				singleFourcc = 842094169;
			transcoderStream.getSource().getVideo().setFourcc(singleFourcc);
		}
		
		TranscoderStreamSource source = transcoderStream.getSource();
		TranscoderStreamSourceVideo sourceVideo = source.getVideo();
		TranscoderStreamSourceAudio sourceAudio = source.getAudio();

		// Buffer and encoder counts are set on the shared video and audio sessions before any
		// decoder worker is created.
		sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		
		sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

		// Decoder and scaler workers exist only when some destination encodes video and the source
		// has video. Otherwise videoDecoderWorker stays null and handlePacket drops video packets.
		if (encodeVideoCount > 0 && sourceVideo != null)	
		{
			videoDecoderWorker = new TranscoderWorkerVideoDecoder();
			videoScalerWorker = new TranscoderWorkerVideoScaler();

			videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
			videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
		}
		
		// The same rule applies to audio: no audio destination or no source audio means no audio
		// decoder, so audio packets are dropped.
		if (encodeAudioCount > 0 && sourceAudio != null)
		{
			audioDecoderWorker = new TranscoderWorkerAudioDecoder();

			audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
		}

		// Second pass over the same enabled destinations. The init notification fires even if no
		// encoder was found under the name.
		iterator = destinations.iterator(); 
		while (iterator.hasNext())
		{
			TranscoderStreamDestination transcoderStreamDestination = iterator.next();
			if (!transcoderStreamDestination.isEnable())
				continue;

			TranscoderStreamDestinationVideo destinationVideo = transcoderStreamDestination.getVideo();
			if (destinationVideo != null)
			{
				TranscoderWorkerVideoEncoder encoder = videoEncoderWorkers.get(transcoderStreamDestination.getName());
				if (encoder != null)
					encoder.init(liveStreamTranscoder, destinationVideo);
				liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(transcoderStreamDestination.getName()));
			}
			
			TranscoderStreamDestinationAudio destinationAudio = transcoderStreamDestination.getAudio();
			if (destinationAudio != null)
			{
				TranscoderWorkerAudioEncoder encoder = audioEncoderWorkers.get(transcoderStreamDestination.getName());
				if (encoder != null)
					encoder.init(liveStreamTranscoder, destinationAudio);
				liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(transcoderStreamDestination.getName()));
			}

			TranscoderStreamDestinationData destinationData = transcoderStreamDestination.getData();
			if (destinationData != null)
			{
				TranscoderWorkerDataEncoder encoder = dataEncoderWorkers.get(transcoderStreamDestination.getName());
				if (encoder != null)
					encoder.init(liveStreamTranscoder, destinationData);
				liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(transcoderStreamDestination.getName()));
			}
			
		}
		// Flushes any log statements the native side produced during worker setup.
		doNativeLogging();
	}
	
	/**
	 * Pulls pending statements from the native session and writes each through the Java logger.
	 * Levels 1 to 5 map to debug, info, warn, error and fatal. Any other level is silently
	 * dropped.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logStatements);
		
		if (logStatements.size() > 0)
		{
			String contextStr;
			String entryId;
			
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement logStatement : logStatements)
			{
				contextStr = FileChunk.split(991 / 197, "");
				// A contextType of zero or more replaces the fixed fallback text with the
				// transcoder's context string. Extra text from logContextMap is appended when an
				// entry exists for that context.
				if (logStatement.contextType >= 0)
				{
					contextStr = liveStreamTranscoder.getContextStr();
					
					String entryStr = null;
					entryId = logStatement.contextType + "" + logStatement.contextIndex;
					
					synchronized(logContextMap)
					{
						entryStr = logContextMap.get(entryId);
					}
					
					if (entryStr != null)
						contextStr += "" + entryStr;
				}
				
				// A placeholder token in the native text is replaced with the context string, and
				// a fixed prefix is prepended before logging.
				logStatement.statement = Base64.insert("", 961 / 203) + logStatement.statement.replace(FileChunk.split(23 * 17, ""), contextStr);
				
				switch(logStatement.level)
				{
					case 1:
						logger.debug(logStatement.statement);
						break;
					case 2:
						logger.info(logStatement.statement);
						break;
					case 3:
						logger.warn(logStatement.statement);
						break;
					case 4:
						logger.error(logStatement.statement);
						break;
					case 5:
						logger.fatal(logStatement.statement);
						break;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * The sorter thread is a daemon, so it never keeps the JVM alive. Its thread name and sorter
	 * name are built from the application context and the stream name.
	 */
	private final void startPacketSorter()
	{
		if (liveStreamTranscoder.isSortPackets())
		{
			String sorterName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession();
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(Base64.insert("", 7 * 13) + sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	/**
	 * Only signals shutdown. It does not wait for the sorter thread to finish.
	 */
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	/**
	 * These four helpers iterate sessionDestinations without taking its monitor.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		Iterator<TranscoderSessionDestination> iterator = sessionDestinations.values().iterator();
		while(iterator.hasNext())
		{
			TranscoderSessionDestination destination = iterator.next();
			destination.init(stream);
		}
	}
	
	private final void shutdownDestinations()
	{
		Iterator<TranscoderSessionDestination> iterator = sessionDestinations.values().iterator();
		while(iterator.hasNext())
		{
			TranscoderSessionDestination destination = iterator.next();
			destination.shutdown();
		}
	}
	
	private final void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> iterator = sessionDestinations.values().iterator();
		while(iterator.hasNext())
		{
			TranscoderSessionDestination destination = iterator.next();
			destination.reset();
		}
	}
	
	private final void closeDestinations()
	{
		Iterator<TranscoderSessionDestination> iterator = sessionDestinations.values().iterator();
		while(iterator.hasNext())
		{
			TranscoderSessionDestination destination = iterator.next();
			destination.close();
		}
	}
	

	/**
	 * The metadata timecode is recorded with the sorter before the packet is forwarded to the data
	 * encoders.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean isModified)
	{
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(timecode);
		
		encodeOnMetadataPacket(stream, packet, timecode, isModified);
	}
	
	/**
	 * Returns true for audio and video packets whose codec id is in the accepted list, and for
	 * both data types. All other packet types return false. A warning is logged once per media
	 * kind, and only for non-empty packets with an unlisted codec.
	 */
	private final boolean checkPacketCodec(AMFPacket packet)
	{
		boolean isCodecValid = false;
		
		// packet types: 8 audio, 9 video, 15 and 18 data
		switch(packet.getType())
		{
			case 8:
			{
				int audioCodec = FLVUtils.getAudioCodec(packet);
				isCodecValid = audioCodec == 10 ||
							   audioCodec == 2 ||
							   audioCodec == 11 ||
							   audioCodec == 7 ||
							   audioCodec == 8;
				
				if (packet.getSize() > 0 && !isCodecValid)
				{
					if (warnUnknownAudioCodec)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 122 - 24) + liveStreamTranscoder.getAppInstance().getContextStr() + Base64.insert("", 9 * 55) + FLVUtils.audioCodecToString(audioCodec));
						warnUnknownAudioCodec = false;
					}
				}
			}
			break;
			case 9:
			{
				int videoCodec = FLVUtils.getVideoCodec(packet);
				isCodecValid = videoCodec == 7 ||
				   videoCodec == 10 ||
				   videoCodec == 11 ||
				   videoCodec == 9;
				
				if (packet.getSize() > 0 && !isCodecValid)
				{
					if (warnUnknownVideoCodec)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 4 - -36) + liveStreamTranscoder.getAppInstance().getContextStr() + Base64.insert("", 1088 / 244) + FLVUtils.videoCodecToString(videoCodec));
						warnUnknownVideoCodec = false;
					}
				}			
			}
			break;
			case 15:
			case 18:
				isCodecValid = true;
				break;
		}
		
		return isCodecValid;
	}
	
	/**
	 * handlePacket ignores the result of checkPacketCodec, so an unlisted codec only produces the
	 * one-time warning and the packet is still routed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		checkPacketCodec(packet);
		
		// A failure here is logged, but initPending is cleared anyway, so destination init is
		// never retried.
		if (initPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -52 - -1) + e.toString());
			}
			initPending = false;
		}

		// One timestamp serves both the lag sampler and the last-received time, so the two stay
		// consistent.
		long now = System.currentTimeMillis();
		updateBehindFilter(now);
		
		int packetType = packet.getType();
		
		synchronized(lock)
		{
			// Prefers the codec id the publisher declared. The packet itself is parsed only when
			// that is -1 and the packet is of the matching type. Once set, the field is no longer
			// -1, so this block is skipped from then on.
			if (sourceAudioCodec == -1)
			{
				int sourceAudioCodec = stream.getPublishAudioCodecId();
				if (sourceAudioCodec == -1 && packetType == 8)
					sourceAudioCodec = FLVUtils.getAudioCodec(packet);
				
				if (sourceAudioCodec != -1)
					this.sourceAudioCodec = sourceAudioCodec;
			}
			
			if (sourceVideoCodec == -1)
			{
				int sourceVideoCodec = stream.getPublishVideoCodecId();
				if (sourceVideoCodec == -1 && packetType == 9)
					sourceVideoCodec = FLVUtils.getVideoCodec(packet);
				
				if (sourceVideoCodec != -1)
					this.sourceVideoCodec = sourceVideoCodec;
			}
		}
		
		// Bitrates are published on the single transition from calculating to finished. The
		// listeners are notified outside the lock.
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);
			
			if (!bitrateCalculator.isCalculating())
			{
				synchronized(lock)
				{
					sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
					sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
					sourceVideoBitrateAvailable = true;
					sourceAudioBitrateAvailable = true;
				}
				
				liveStreamTranscoder.notifyCalculateSourceVideoBitrate(bitrateCalculator.getVideoBitrate());
				liveStreamTranscoder.notifyCalculateSourceAudioBitrate(bitrateCalculator.getAudioBitrate());
			}
		}
		
		try
		{
			switch(packetType)
			{
				// Audio timecodes reach the sorter even when no audio decoder exists. The
				// processed count and the last-received time are updated only when a decoder takes
				// the packet.
				case 8:
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
					if (audioDecoderWorker != null)
					{
						incMediaPacketsProcessed();
						touchMediaPacketsReceived(now);
						audioDecoderWorker.handlePacket(stream, packet);
					}
					break;
				case 9:
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
					if (videoDecoderWorker != null)
					{
						incMediaPacketsProcessed();
						touchMediaPacketsReceived(now);
						videoDecoderWorker.handlePacket(stream, packet);
					}
					break;
				// Data packets bypass the decoders and go straight to every active data encoder.
				case 15:
				case 18:
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());

					encodeDataPacket(stream, packet);
					break;
			}
		}
		catch(Exception e)
		{
			// Routing failures are logged together with the packet type and are not rethrown to
			// the caller.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(-27 - 38, "") + packetType + Base64.insert("", -22 - -59) + e.toString());
		}
	}
	
	/**
	 * Samples the lag at most once per interval. Lag is now minus the oldest system time at the
	 * head of the video or audio queue, or 0 when both queues are empty. The sample goes into a
	 * five-slot ring, and once enough samples exist their average picks the filter levels.
	 * lastBehindFilterTime advances even when the filter is disabled.
	 */
	protected void updateBehindFilter(long now)
	{
		if (lastBehindFilterTime < 0 || (now - lastBehindFilterTime) > behindFilterInterval )
		{
			lastBehindFilterTime = now;

			if (!behindFilterDisabled)
			{
				long earliestTime = Long.MAX_VALUE;
			
				TranscoderAMFPacketHolder vpacket = sessionVideo.peekPacket();
				if (vpacket != null)
				{
					if (vpacket.systime < earliestTime)
						earliestTime = vpacket.systime;
				}
				
				TranscoderAMFPacketHolder apacket = sessionAudio.peekPacket();
				if (apacket != null)
				{
					if (apacket.systime < earliestTime)
						earliestTime = apacket.systime;
				}
				
				long behind = 0;
				
				//For logging only
				if (logBehindFilter)
				{
					if (behindFilterLogStepStart < 0)
						behindFilterLogStepStart = now;
					boolean shouldLog = false;
					if (now - behindFilterLogStepStart > behindFilterLogInterval)
					{
						behindFilterLogStepStart = now;
						behindFilterStep++;
						shouldLog = true;
					}

					switch(behindFilterStep % 11)
					{
						case 0:
							behind = 0;
							break;
						case 1:
							behind = threshold1;
							break;
						case 2:
							behind = threshold2;
							break;
						case 3:
							behind = threshold3;
							break;
						case 4:
							behind = threshold4;
							break;
						case 5:
							behind = threshold5;
							break;
						case 6:
							behind = audioThreshold;
							break;
						case 7:
							behind = threshold4;
							break;
						case 8:
							behind = threshold3;
							break;
						case 9:
							behind = threshold2;
							break;
						case 10:
							behind = threshold1;
							break;
					}

					if (shouldLog)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.split(55 * 31, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + FileChunk.split(105 / 34, "") + behind);
				}
				else if (earliestTime != Long.MAX_VALUE)
					behind = now - earliestTime;
				
				// The slot is computed before the count is incremented. With count 7 and length 5,
				// slot 2 is overwritten, and its old value is first removed from the sum.
				int index = (int)(behindSampleCount % behindSamples.length);
				
				if (behindSampleCount >= behindSamples.length)
					behindSum -= behindSamples[index];
				
				behindSum += behind;
				behindSamples[index] = behind;
				behindSampleCount++;
				
				// Strictly greater, so the first average is taken on the sixth sample, after the
				// ring has filled once. For example, samples 1000, 2000, 3000, 3000 and 3000
				// average 2400, which meets threshold1 (1500) but not threshold2 (2500), giving
				// SKIP1FRAME.
				if (behindSampleCount > behindSamples.length)
				{
					long avg = behindSum / behindSamples.length;
					
					int level = BEHINDFILTER_VIDEO_ALL;
					// Tested from the most severe level down, so the highest threshold the average
					// reaches wins.
					if (threshold5 > 0 && avg >= threshold5)
						level = BEHINDFILTER_VIDEO_OFF;
					else if (threshold4 > 0 && avg >= threshold4)
						level = BEHINDFILTER_VIDEO_KEYONLY;
					else if (threshold3 > 0 && avg >= threshold3)
						level = BEHINDFILTER_VIDEO_SKIP4FRAME;
					else if (threshold2 > 0 && avg >= threshold2)
						level = BEHINDFILTER_VIDEO_SKIP2FRAME;
					else if (threshold1 > 0 && avg >= threshold1)
						level = BEHINDFILTER_VIDEO_SKIP1FRAME;
					else
						level = BEHINDFILTER_VIDEO_ALL;
					
					if (level != videoFilterLevel)
					{
						// The skip levels leave the decoder filter at 0 and set every encoder's
						// skip count to 1, 2 or 4. KEYONLY sets decoder filter 1 and OFF sets 255,
						// and both reset the skip count to 0.
						switch(level)
						{
							case BEHINDFILTER_VIDEO_ALL:
								sessionVideo.setDecoderFilter(0);
								setSkipFrameCount(0);
								break;
							case BEHINDFILTER_VIDEO_SKIP1FRAME:
								sessionVideo.setDecoderFilter(0);
								setSkipFrameCount(1);
								break;
							case BEHINDFILTER_VIDEO_SKIP2FRAME:
								sessionVideo.setDecoderFilter(0);
								setSkipFrameCount(2);
								break;
							case BEHINDFILTER_VIDEO_SKIP4FRAME:
								sessionVideo.setDecoderFilter(0);
								setSkipFrameCount(4);
								break;
							case BEHINDFILTER_VIDEO_KEYONLY:
								sessionVideo.setDecoderFilter(1);
								setSkipFrameCount(0);
								break;
							case BEHINDFILTER_VIDEO_OFF:
								sessionVideo.setDecoderFilter(255);
								setSkipFrameCount(0);
								break;
						}
						
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.split(93 + 19, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + FileChunk.split(446 / 102, "") + describeVideoFilter(level));
						
						videoFilterLevel = level;
					}

					// Audio uses the same average but only one threshold. Once the average reaches
					// audioThreshold, audio decoding is filtered off.
					level = BEHINDFILTER_AUDIO_ALL;
					if (audioThreshold > 0 && avg >= audioThreshold)
						level = BEHINDFILTER_AUDIO_OFF;
					
					if (level != audioFilterLevel)
					{
						switch(level)
						{
							case BEHINDFILTER_AUDIO_ALL:
								sessionAudio.setDecoderFilter(0);
								break;
							case BEHINDFILTER_AUDIO_OFF:
								sessionAudio.setDecoderFilter(255);
								break;
						}
						
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 122 - 61) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.insert("", 115 - 17) + describeAudioFilter(level));
						
						audioFilterLevel = level;
					}
				}
			}
		}
	}

	/**
	 * Applies the same skip count to every video encode session.
	 */
	private final void setSkipFrameCount(int count)
	{
		for(TranscoderSessionVideoEncode session : sessionVideo.getEncodes())
		{
			session.setSkipFrameCount(count);
		}
	}
	
	/**
	 * Returns a fixed label for each video level, or a default label for any other value.
	 */
	private final String describeVideoFilter(int level)
	{
		String description = FileChunk.split(611 / 90, "");
		
		switch(level)
		{
			case BEHINDFILTER_VIDEO_ALL:
				description = FileChunk.split(112 + 119, "");
				break;
			case BEHINDFILTER_VIDEO_OFF:
				description = Base64.insert("", 601 / 118);
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				description = FileChunk.split(883 / 189, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				description = FileChunk.split(31 * 17, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				description = FileChunk.split(7 * 47, "");
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				description = FileChunk.split(23 * 47, "");
				break;
		}
		
		return description;
	}

	/**
	 * Returns a label for the two audio levels, or a default label for any other value.
	 */
	private final String describeAudioFilter(int level)
	{
		String description = Base64.insert("", 35 * 51);
		
		switch(level)
		{
			case BEHINDFILTER_AUDIO_ALL:
				description = FileChunk.split(9 * 51, "");
				break;
			case BEHINDFILTER_AUDIO_OFF:
				description = FileChunk.split(21 * 11, "");
				break;
		}
		
		return description;
	}
	
	//BH_FILTER: test logging that steps through the thresholds
	int behindFilterLogInterval = 20000;
	long behindFilterLogStepStart = -1;
	int behindFilterStep = 0;
	boolean logBehindFilter = false;
	
	/**
	 * The delta argument carries the timecode passed to handleOnMetadata. Inactive data workers
	 * are skipped, and the stream argument is not used.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long delta, boolean isModified)
	{
		Iterator<TranscoderWorkerDataEncoder> iterator = dataEncoderWorkers.values().iterator();
		while (iterator.hasNext())
		{
			TranscoderWorkerDataEncoder encodeWorker = iterator.next();
			if (encodeWorker.isActive())
				encodeWorker.addPassThroughOnMetadataPacket(packet, delta, isModified);
		}
	}
	
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		Iterator<TranscoderWorkerDataEncoder> iterator = dataEncoderWorkers.values().iterator();
		while(iterator.hasNext())
		{
			TranscoderWorkerDataEncoder encodeWorker = iterator.next();
			if (encodeWorker.isActive())	
				encodeWorker.addPassThroughPacket(packet);
		}
	}
	
	/**
	 * Deactivates every worker. A worker whose deactivate returns true is collected and, when wait
	 * is set, polled every 1 ms until it stops running. The timeout is checked before the empty
	 * check, so the method returns after waitForShutdownTimeout even if some workers are still
	 * running.
	 */
	public void shutdownWorkers(boolean wait)
	{
		List<ITranscoderWorker> shutdownPendingWorkers = new ArrayList<ITranscoderWorker>();
		
		if (videoDecoderWorker != null && videoDecoderWorker.deactivate())
			shutdownPendingWorkers.add(videoDecoderWorker);

		if (videoScalerWorker != null && videoScalerWorker.deactivate())
			shutdownPendingWorkers.add(videoScalerWorker);

		if (audioDecoderWorker != null && audioDecoderWorker.deactivate())
			shutdownPendingWorkers.add(audioDecoderWorker);
		
		Iterator<TranscoderWorkerVideoEncoder> videoEncoderIterator = videoEncoderWorkers.values().iterator(); 
		while(videoEncoderIterator.hasNext())
		{
			TranscoderWorkerVideoEncoder encodeWorker = videoEncoderIterator.next();
			if (encodeWorker.deactivate())
				shutdownPendingWorkers.add(encodeWorker);
		}
		
		Iterator<TranscoderWorkerAudioEncoder> audioEncoderIterator = audioEncoderWorkers.values().iterator(); 
		while(audioEncoderIterator.hasNext())
		{
			TranscoderWorkerAudioEncoder encodeWorker = audioEncoderIterator.next();
			if (encodeWorker.deactivate())
				shutdownPendingWorkers.add(encodeWorker);
		}

		Iterator<TranscoderWorkerDataEncoder> dataEncoderIterator = dataEncoderWorkers.values().iterator(); 
		while(dataEncoderIterator.hasNext())
		{
			TranscoderWorkerDataEncoder encodeWorker = dataEncoderIterator.next();
			if (encodeWorker.deactivate())
				shutdownPendingWorkers.add(encodeWorker);
		}

		if (wait && shutdownPendingWorkers.size() > 0)
		{
			long start = System.currentTimeMillis();
			while(true)
			{
				List<ITranscoderWorker> workersRemaining = new ArrayList<ITranscoderWorker>();
				// Iterates over a copy so that stopped workers can be removed from the pending
				// list during the loop.
				workersRemaining.addAll(shutdownPendingWorkers);
				
				for(ITranscoderWorker worker : workersRemaining)
				{
					if (!worker.isRunning())
						shutdownPendingWorkers.remove(worker);
				}
				
				if (System.currentTimeMillis() - start > waitForShutdownTimeout)
					break;
				
				if (shutdownPendingWorkers.size() <= 0)
					break;

				try
				{
					// An interrupted sleep is ignored and polling continues.
					Thread.sleep(1);
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * For each source track and destination track whose log-stop flag is set, logs an info entry
	 * with status 200 and the stream name.
	 */
	private final void logStopMessages()
	{
		TranscoderStreamSource source = transcoderStream.getSource();
		if (source.getVideo() != null)
			if (source.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, 
							null, 
							Base64.insert("", 106 - 84), 
							"", 
							200,
							liveStreamTranscoder.getStreamName());

		if (source.getAudio() != null)
			if (source.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, 
							null, 
							Base64.insert("", 24 - 19), 
							"", 
							200,
							liveStreamTranscoder.getStreamName());
		
		List<TranscoderStreamDestination> encodes = transcoderStream.getDestinations();  
		for(TranscoderStreamDestination encode : encodes)
		{
			if (encode.getVideo() != null && encode.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.split(124 + 1, "") + 
							encode.getName() +
							FileChunk.split(352 / 63, ""), 
							null, 
							FileChunk.split(53 * 25, ""), 
							"", 
							200,
							liveStreamTranscoder.getStreamName());

			if (encode.getAudio() != null && encode.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.insert("", 40 + 12) + 
						encode.getName() +
						Base64.insert("", 61 - -25), 
						null, 
						Base64.insert("", 17 * 27), 
						"",   
						200,
						liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Resets all destinations without touching the workers. Failures are logged, not rethrown.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 727 / 109) + 
							liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + 
							"");

		try
		{
			resetDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(967 / 221, "") + e.toString());
		}
	}
	
	/**
	 * Closes all destinations only. Workers and the native handle stay alive until shutdown.
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 986 / 145) + 
							liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + 
							"");

		try
		{
			closeDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(19 + 103, "") + e.toString());
		}
	}
	
	/**
	 * Stops the sorter, then the workers (waiting up to the timeout), then destroys the native
	 * handle, then shuts down the destinations. Each of the first three steps has its own try, so
	 * one failure does not skip the rest. shutdownDestinations is outside any try, so its
	 * exceptions reach the caller.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 1218 / 227) + 
							liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + 
							"");

		logStopMessages();
		
		try
		{
			stopPacketSorter();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 122 - 39) + e.toString());
		}

		try
		{
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(19 * 45, "") + e.toString());
		}
		
		try
		{
			if (nativeObj != 0)
				nativeSession.destroyInstance(nativeObj);
			// Zeroing the handle makes a repeated shutdown skip destroyInstance.
			nativeObj = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(41 * 11, "") + e.toString());
		}
		
		shutdownDestinations();
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	/**
	 * The encoder map accessors below synchronise on the map itself. The collection getters return
	 * fresh copies, so callers can iterate while the map changes.
	 */
	public void putVideoEncoderWorker(String encodeName, TranscoderWorkerVideoEncoder videoEncoder)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(encodeName, videoEncoder);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String encodeName)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(encodeName);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String encodeName)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(encodeName);
		}
	}

	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> keys = new HashSet<String>();
		synchronized(videoEncoderWorkers)
		{
			keys.addAll(videoEncoderWorkers.keySet());
		}
		
		return keys;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> encoders = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers)
		{
			encoders.addAll(videoEncoderWorkers.values());
		}
		
		return encoders;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destinationName)
	{
		TranscoderWorkerDataEncoder encoder = null;
		synchronized(dataEncoderWorkers)
		{
			encoder = dataEncoderWorkers.get(destinationName);
		}
		
		return encoder;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> encoders = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers)
		{
			encoders.addAll(dataEncoderWorkers.values());
		}
		
		return encoders;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> encoders = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers)
		{
			encoders.addAll(audioEncoderWorkers.values());
		}
		
		return encoders;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		TranscoderSessionDestination sessionDestination = null;
		synchronized(sessionDestinations)
		{
			sessionDestination = sessionDestinations.get(name);
		}
		
		return sessionDestination;
	}
	
	public TranscoderSessionDestination removeSessionDestination(String encodeName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(encodeName);
		}
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> keys = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			keys.addAll(sessionDestinations.keySet());
		}
		
		return keys;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> results = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			results.addAll(sessionDestinations.values());
		}
		
		return results;
	}
	
	/**
	 * Returns 0 before init, after a failed createInstance, or after shutdown.
	 */
	public long getNativeObj()
	{
		return nativeObj;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}
	
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}	
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	/**
	 * Takes effect at the next shutdownWorkers(true) call.
	 */
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}
	
	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	/**
	 * Returns -1 until the bitrate calculator finishes. Check isSourceVideoBitrateAvailable to
	 * tell "not yet known" apart from a real value.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}	
	
	/**
	 * The key must match the one doNativeLogging builds from contextType and contextIndex for its
	 * value to appear in native log lines.
	 */
	public void addLogContextMap(String contextKey, String value)
	{
		synchronized(logContextMap)
		{
			this.logContextMap.put(contextKey, value);
		}
	}

	public long getMediaPacketsProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsProcessed;
		}
	}
	
	/**
	 * Returns the count after incrementing, read under the same lock.
	 */
	public long incMediaPacketsProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsProcessed++;
			return mediaPacketsProcessed;
		}
	}
	
	public void setMediaPacketsProcessed(long value)
	{
		synchronized(lock)
		{
			mediaPacketsProcessed = value;
		}
	}
	
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	public void touchMediaPacketsReceived(long now)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = now;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long value)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = value;
		}
	}
	
	/**
	 * Returns false until any media packet has been decoded. After that it returns true while the
	 * gap is within the timeout, inclusive. For example, with the last packet at 1000 and a 500 ms
	 * timeout, now = 1500 is active and now = 1501 is not.
	 */
	public boolean isSessionActive(long now)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			
			return (now - mediaPacketsLastReceivedTimecode <= sessionActiveTimeout);
		}
	}
	
	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}
	
	public void setSessionActiveTimeout(long value)
	{
		synchronized(lock)
		{
			sessionActiveTimeout = value;
		}
	}
	
	public int getDestinationCount()
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.size();
		}
	}
	
	/**
	 * Classifies each destination name by whether its audio and video encoders report in use. Both
	 * counts as AUDIOVIDEO, and a destination with neither is not counted. For example, A with
	 * both in use and B with only video give {0, 1, 1}.
	 */
	public int[] getEncoderCounts()
	{
		int[] counts = new int[TRANSCODERCOUNT_TOTAL];
		
		List<String> keys = new ArrayList<String>();
		// Names are copied first so the classification loop works on a stable list.
		synchronized(sessionDestinations)
		{
			keys.addAll(sessionDestinations.keySet());
		}
		
		ITranscoderWorker audioWorker = null;
		ITranscoderWorker videoWorker = null;
		
		for(String key : keys)
		{
			audioWorker = null;
			videoWorker = null;
			
			synchronized(sessionDestinations)
			{
				audioWorker = this.audioEncoderWorkers.get(key);
				videoWorker = this.videoEncoderWorkers.get(key);
			}
			
			boolean isAudio = false;
			if (audioWorker != null)
				isAudio = audioWorker.isEncoderInUse();
			
			boolean isVideo = false;
			if (videoWorker != null)
				isVideo = videoWorker.isEncoderInUse(); 
			
			if (isAudio && isVideo)
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (isAudio)
				counts[TRANSCODERCOUNT_AUDIO]++;
			else if (isVideo)
				counts[TRANSCODERCOUNT_VIDEO]++;
		}
		
		return counts;
	}
	
	
}

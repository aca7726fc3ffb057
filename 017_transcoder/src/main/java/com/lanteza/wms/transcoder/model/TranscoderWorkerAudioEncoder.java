/*
 * Encodes decoded audio for one transcoder output destination and publishes it, alongside source
 * packets that pass through unchanged. Producers add decoded frames, pass-through AMF packets or
 * sorter holders to one queue under the session-audio lock and call runIfNeeded; run() then drains
 * the queue in batches. Decoded frames go to a native encoder whose handle comes from setupEncoder
 * and whose settings come from initializeEncoder. Each AAC or Vorbis packet it produces gets FLV
 * audio tag bytes and goes either to the session's packet sorter or straight to the destination's
 * publisher. Codec configuration is sent ahead of audio whenever the destination flags it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Each TranscoderPacketSorterHolder this class builds is given this worker as its first
 * constructor argument.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String	destinationName	= null;

	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;

	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

	/**
	 * Stays -1 unless setupEncoder gets a zero return from audioEncoderAdd, so pass-through and
	 * disabled destinations never get a native encoder.
	 */
	private long encoderHandle = -1;

	/**
	 * FIFO shared by the three add methods and run(); every access is guarded by lock, and run()
	 * always takes entries from the head.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();


	private boolean passThrough = false;
	/**
	 * A disabled destination still has its decoded frames dequeued and reported done, but they are
	 * never encoded.
	 */
	private boolean disabled = false;

	private int codec = -1;
	/**
	 * Filled by initializeEncoder from the encoder headers; it stays null when the encoder reports
	 * no headers.
	 */
	private byte [] audioPrivateData = null;
	private int channels = 0;
	/**
	 * Used as the divisor in every timecode conversion, so it must be set by initializeEncoder
	 * before any encoded packet is sent; while it is zero the division throws and the send is
	 * logged as failed.
	 */
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	/**
	 * Cleared by the first pass-through packet that is not codec config, so the MP3 layer check
	 * runs at most once.
	 */
	private boolean firstPacket = true;

	public TranscoderWorkerAudioEncoder()
	{
	}


	/**
	 * Must run before the other methods: it resolves the session audio, destination session,
	 * decoder worker and encode record that they use without null checks.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = streamDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(this.destinationName);
		
		// The queue is guarded by the session-audio lock rather than a private object, so
		// enqueueing and draining synchronize with other code holding that lock.
		this.lock = sessionAudio.getLock();
		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		
		codec = streamDestination.getCodec();
		
		sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}

	/**
	 * Applies settings in a fixed order: sample rate, channels, quality 1.0, bitrate, then
	 * initialize. The first nonzero native return is logged with the destination name and ends the
	 * method, so later steps and header extraction are skipped. channels and sampleRate are stored
	 * even when encoding is off, because the codec-config methods and timecode conversion read
	 * them.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long ret = 0;

		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;

			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				ret = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.insert("", 534 / 124) + destinationName + FileChunk.split(-2 - -26, "") + ret);
					return;
				}

				ret = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.split(38 - 15, "") + destinationName + FileChunk.split(652 / 158, "") + ret);
					return;
				}

				ret = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.split(-13 - 50, "") + destinationName + Base64.insert("", 33 + 63) + ret);
					return;
				}
				
				ret = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
				doNativeLogging();
				if (ret != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.insert("", 57 * 47) + destinationName + Base64.insert("", 89 + 104) + ret);
					return;
				}

				ret = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.split(31 * 17, "") + destinationName + Base64.insert("", 822 / 180) + ret);
					return;
				}
				
				// Headers are collected only after a successful audioEncoderInitialize, so the
				// encoder has its final parameters when it produces them.
				List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
				nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, packetList);
				doNativeLogging();
				
				int configLen = 0;
				int configPackets = 0;
				for(TranscoderPacket packet: packetList)
				{
					configLen += packet.len;
					configPackets++;
				}
				
				// With no header bytes, audioPrivateData stays null and the session encode record
				// is left untouched.
				if (configLen > 0)
				{
					audioPrivateData = new byte[3+configLen];
					int pos=3;
					for(TranscoderPacket packet: packetList)
					{
						System.arraycopy(packet.buffer, 0, audioPrivateData, pos, (int)packet.len);
						pos += packet.len;
					}
					// Layout: byte 0 is set to 2, bytes 1 and 2 hold the low eight bits of the
					// first two header lengths, and the concatenated headers start at offset 3.
					// For headers of 30, 45 and 3000 bytes the array is 3078 long, starting 2, 30,
					// 45. The path reads get(1), so it expects at least two header packets.
					audioPrivateData[0] = 2;
					audioPrivateData[1] = (byte) (packetList.get(0).len & 0xff);
					audioPrivateData[2] = (byte) (packetList.get(1).len & 0xff);
					
					synchronized (lock)
					{
						// The record is looked up again under the lock and skipped if it is gone,
						// instead of using the cached sessionAudioEncode.
						TranscoderSessionAudioEncode sessionEncode = sessionAudio.getEncode(destinationName);
						if (sessionEncode != null)
						{
							sessionEncode.setAudioPrivateData(audioPrivateData);
							sessionEncode.setEncoderAudioInfo(channels, sampleRate);
						}
					}
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(FileChunk.split(-3 - 56, "") + destinationName + FileChunk.split(23 * 57, "") + ret);
		}
	}

	/**
	 * Creates the native encoder for the destination codec and keeps its handle. Whether creation
	 * succeeds, fails, throws or is skipped for pass-through or disabled destinations, the encode
	 * record is marked as set up and the transcoder is notified.
	 */
	public void setupEncoder()
	{
		long ret = 0;

		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference encoderHandleReference = new TranscoderLongByReference();
				
				ret = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, encoderHandleReference);
				if (ret != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.split(197 / 47, "") + ret);
				}
				else
				{
					encoderHandle = encoderHandleReference.value;
					// Adds a key built from the new handle, mapped to the destination name, to the
					// session's log context map.
					transcodingSession.addLogContextMap(FileChunk.split(56 - -21, "") + encoderHandle, destinationName);
					doNativeLogging();
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(Base64.insert("", 13 - -8) + destinationName + Base64.insert("", 513 / 92) + ret);
		}

		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);

	}

	/**
	 * Builds one line with the destination name and bitrate, plus codec, object type, sample
	 * frequency and channels when the encode record has codec info. It is written only when
	 * getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfo = sessionAudioEncode.getCodecInfo();
		
		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append(Base64.insert("", 23 * 49)+destinationName+Base64.insert("", 9 + 121));
		logBuffer.append(FileChunk.split(-6 - -44, "")+streamDestination.getBitrate()+FileChunk.split(54 - 33, ""));

		if (codecInfo != null)
		{
			logBuffer.append(Base64.insert("", 696 / 137)+FLVUtils.audioCodecToString(codecInfo.getCodecId())+FileChunk.split(53 + 78, ""));

			// For codec ids 10 and 2 the object type is printed as an AAC profile name; for any
			// other codec it is printed as a raw number.
			logBuffer.append(Base64.insert("", -2 - -62)+((codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2)?AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()):codecInfo.getAudioObjectType()+"")+FileChunk.split(-9 - 55, ""));

			logBuffer.append(FileChunk.split(-48 - 37, "")+codecInfo.getAudioSampleFrequency()+Base64.insert("", 27 - 10));

			logBuffer.append(FileChunk.split(9 * 33, "")+codecInfo.getAudioChannels());
		}

		if (!streamDestination.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(logBuffer.toString(), null, FileChunk.split(210 / 32, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 * All three add methods wrap their input in a frame holder, append it and call runIfNeeded
	 * while holding lock, so a run already draining the queue cannot miss the new entry.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Reports work only while the worker is active and the queue is non-empty; an inactive worker
	 * with queued entries reports none.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return (frameQueue.size() > 0 ? true : false);
		}
	}

	public String getName()
	{
		return destinationName;
	}
	
	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * With a packet sorter, the packet becomes a single-fragment holder with type 8 and the
	 * packet's absolute timecode. Without one, it is written straight to the publisher under the
	 * destination lock. The result is true once either path returns without throwing, even when
	 * there is no publisher.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean sent = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 8, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addAudioPacket(destinationName, sorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			sent = true;
			
			// Codec-config packets leave firstPacket set, so the check applies to the first real
			// audio packet. For codec id 2 with an MP3 layer below 3, a warning is logged.
			if(firstPacket && !FLVUtils.isAudioCodecConfig(packet))
			{
				if (FLVUtils.getAudioCodec(packet) == 2)
				{
					int mp3Layer = FLVUtils.getAudioMP3Layer(packet);
					if (mp3Layer < 3)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(Base64.insert("", 87 - 76)+destinationName+FileChunk.split(61 * 55, "") + mp3Layer + FileChunk.split(-35 - -49, ""));
					}
				}
				
				firstPacket = false;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.split(123 - 102, "") + destinationName + Base64.insert("", -15 - 31)+e.toString());
		}
		
		return sent;
	}

	/**
	 * Writes a holder's fragments to the publisher as one audio packet: startAudioData receives
	 * the fragment count and the holder's timecode, then each fragment's bytes are appended in
	 * list order under the destination lock.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean sent = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					// The fragment list is retrieved untyped and cast to RTPPacketFragment so each
					// fragment's buffer, offset and length can be read.
					List<RTPPacketFragment> fragmentList = (List<RTPPacketFragment>)(List)sorterHolder.fragmentList.getFragmentsInternal();
					for (RTPPacketFragment fragment : fragmentList)
					{
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			sent = true;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.insert("", 9 * 23) + destinationName + Base64.insert("", 51 * 21)+e.toString());
		}
		
		return sent;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}

	/**
	 * Two modes. With packetData null, the encoder packet's 7-byte ADTS header is skipped and the
	 * FLV bytes 0xaf, 1 are put in front. With packetData given, those bytes are sent whole from
	 * offset 0 with no prefix; sendAACCodecConfig uses this mode. In both modes packet.len must
	 * exceed 7, or nothing is sent and false is returned.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] packetData)
	{
		boolean sent = false;
		
		try
		{
			if(packet.buffer != null && packet.len > 0 && packet.len > 7)
			{
				byte[] flvPacket = null;
				int offset = 0;
				int len = 0;
				if(packetData == null)
				{
					packetData = packet.buffer;
					offset = 7; // skip ADTS header
					len = (int) (packet.len-offset);
					flvPacket = new byte[2];
					flvPacket[0] = (byte) 0xaf;
					flvPacket[1] = (byte) 1;
				}
				else
					len = packetData.length;
				
				// Converts the packet timecode from samples to milliseconds. At 48000 Hz, timecode
				// 96000 gives (960000000 + 5) / 480000 = 2000.
				long ts = ((packet.timecode * 10000) + 5) / (sampleRate * 10);
				
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 8, ts);
						if (flvPacket != null)
							sorterHolder.addFragment(flvPacket, 0, flvPacket.length);
						sorterHolder.addFragment(packetData, offset, len);
						packetSorter.addAudioPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The declared length counts the two prefix bytes when present, so
								// it matches the sum of the two appends that follow.
								publisher.startAudioData(len + (flvPacket==null ? 0 : flvPacket.length), ts);
								
								if (flvPacket != null)
									publisher.addAudioDataInc(flvPacket, 0, flvPacket.length);
								publisher.addAudioDataInc(packetData, offset, len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(Base64.insert("", 15 * 45) + destinationName + Base64.insert("", -37 - 54)+e.toString());
				}
				// Set after the inner catch, so a failure while handing off the packet is logged
				// but still returns true.
				sent = true;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.split(8 + 85, "") + destinationName + FileChunk.split(96 + 24, "")+e.toString());
			e.printStackTrace();
		}
		
		return sent;
	}

	/**
	 * Vorbis packets go out whole with a single 0x90 prefix byte; unlike AAC, no header is
	 * stripped and any non-empty packet is accepted.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		boolean sent = false;
		
		try
		{
			if(packet.buffer != null && packet.len > 0)
			{
				byte[] flvPacket = new byte[1];
				flvPacket[0] = (byte) 0x90;

				long ts = ((packet.timecode * 10000) + 5) / (sampleRate * 10);
				
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 8, ts);
						sorterHolder.addFragment(flvPacket, 0, 1);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addAudioPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((int)(packet.len+1), ts);
								
								publisher.addAudioDataInc(flvPacket, 0, 1);
								publisher.addAudioDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(Base64.insert("", 758 / 116) + destinationName + Base64.insert("", 55 - -57)+e.toString());
				}
				
				sent = true;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.split(53 * 63, "") + destinationName + Base64.insert("", 843 / 174)+e.toString());
		}
		
		return sent;
	}
	
	/**
	 * Sends no media. It records codec id 9 with the stored channels, sample rate and the header
	 * data from initializeEncoder, then updates the destination, notifies the transcoder and logs.
	 * The packet supplies only the timecode.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean sent = false;
		
		try
		{
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(9);
			codecInfo.setAudioChannels(channels);
			codecInfo.setAudioSampleFrequency(sampleRate);
			if(audioPrivateData != null)
				codecInfo.setCodecConfig(audioPrivateData);
		
			long ts = ((packet.timecode * 10000) + 5) / (sampleRate * 10);
			
			sessionAudioEncode.setCodecInfo(codecInfo);
			
			sessionDestination.updateEncodeCodecInfoAudio(ts, codecInfo);
			
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
			
			logCodecInfo();
	
			sent = true;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.split(13 * 55, "") + destinationName + Base64.insert("", 838 / 124)+e.toString());
		}
		
		return sent;
	}

	/**
	 * Parses the ADTS header at the start of the first encoded packet to build the two-byte AAC
	 * config. It publishes that config as codec info, then sends it as an FLV sequence header
	 * (0xaf, 0, config) through the packetData mode of sendAACFrame with this packet's timecode.
	 * The return is true even if that send fails. A null parse result returns false.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean sent = false;
		
		try
		{
			if(packet.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0);
				if (aacFrame != null)
				{
					byte[] codecConfig = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
					
					MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(10);
					codecInfo.setAudioChannels(channels);
					codecInfo.setAudioSampleFrequency(sampleRate);
					codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfo.setCodecConfig(codecConfig);
					
					long ts = ((packet.timecode * 10000) + 5) / (sampleRate * 10);
					
					sessionAudioEncode.setCodecInfo(codecInfo);
					
					sessionDestination.updateEncodeCodecInfoAudio(ts, codecInfo);
					
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
					
					logCodecInfo();
					
					byte [] flvCodecConfig = new byte[2+codecConfig.length];
					flvCodecConfig[0] = (byte) 0xaf;
					flvCodecConfig[1] = (byte) 0;
					System.arraycopy(codecConfig, 0, flvCodecConfig, 2, codecConfig.length);
					sendAACFrame(packet, flvCodecConfig);
					
					sent = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.insert("", 6 + 30) + destinationName + FileChunk.split(59 * 63, "")+e.toString());
			e.printStackTrace();
		}
		
		return sent;
	}
	
	/**
	 * Sets the publish audio codec id on the destination's stream, or does nothing when no
	 * publisher is attached.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codec);
			}
		}
	}
	
	/**
	 * Processes queued entries until the worker is inactive, the queue is empty or more than
	 * maxCycleCount entries have been taken. It then clears isRunning and calls runIfNeeded under
	 * the lock, so a later pass can be started for anything left. The decoder frame total is read
	 * once per call.
	 */
	public void run()
	{
		int cycleInt = 0;
		
		long decoderTotalFrames = sessionAudio.getDecoderTotalFrames(); 

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder encoderFrameHolder = null;

				synchronized (lock)
				{
					boolean isRunningEnd = false;
					if (!active || cycleInt > maxCycleCount)
					{
						isRunningEnd = true;
					}
					else
					{
						if (frameQueue.size() > 0)
						{
							encoderFrameHolder = frameQueue.remove(0);
							cycleInt++;
						}
						else
						{
							isRunningEnd = true;
						}
					}

					if(isRunningEnd)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// The three holder fields are checked independently, so one holder could trigger
				// encoding, a pass-through send and a sorter send in that order.
				if (encoderFrameHolder.encoderNextFrame != null)
				{
					boolean sendToTranscoder = true;	
					if(disabled)
						sendToTranscoder = false; // skip disabled streams
					
					if(sendToTranscoder)
					{
						try
						{
							incFrameCount();
							
							List<TranscoderPacket> encoderPackets = new ArrayList<TranscoderPacket>();
							
							// The decoder frame number is reduced modulo the decoder frame total
							// before it is passed to the encoder. With 8 frames, frame 19 is
							// passed as 3.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, 
										encoderFrameHolder.encoderNextFrame.decoderNextFrame % decoderTotalFrames, 
										encoderPackets);
							doNativeLogging();
							for (TranscoderPacket transcoderPacket : encoderPackets)
							{
								boolean sendAudioPackets = true;

								// While the destination requests codec config, the next encoded
								// packet first triggers it. For AAC and Vorbis the flag is cleared
								// only when the config send returns true; otherwise that packet is
								// dropped and the next one retries. For any other codec the flag
								// is cleared, but no send case matches, so nothing is published.
								boolean sendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendPublisherCodecConfig)
								{
									sendAudioPackets = false;
									setPublishCodec(codec);
									switch(codec)
									{
										case 10:
											if(sendAACCodecConfig(transcoderPacket))
												sendAudioPackets = true;
											break;
										case 9:
											if(sendVorbisCodecConfig(transcoderPacket))
												sendAudioPackets = true;
											break;
										default:
											sendAudioPackets = true;
											break;
									}
									
									sessionDestination.setSendPublisherCodecConfigAudio(!sendAudioPackets);
								}
								
								if (sendAudioPackets)
								{
									switch(codec)
									{
										case 10:
											sendAACFrame(transcoderPacket);
											break;
										case 9:
											sendVorbisFrame(transcoderPacket);
											break;
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
							logger.error(Base64.insert("", 41 * 19) + destinationName + FileChunk.split(101 + 19, "")+e.toString());
						}
					}
					
					// Reported to the decoder worker for every dequeued frame, including frames of
					// disabled destinations and frames whose encoding threw.
					audioDecoderWorker.markEncoderFrameDone(encoderFrameHolder.encoderNextFrame.decoderNextFrame);
				}
				if (encoderFrameHolder.packet != null)
					sendPassThroughPacket(encoderFrameHolder.packet);
				if (encoderFrameHolder.sorterHolder != null)
					sendSorterHolder(encoderFrameHolder.sorterHolder);
				
				// Called after each dequeued entry of any kind.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// An exception is logged and the loop moves on to the next entry instead of ending
				// the run.
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.error(FileChunk.split(124 - 21, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the value cached by init, not a fresh read from the destination.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
}

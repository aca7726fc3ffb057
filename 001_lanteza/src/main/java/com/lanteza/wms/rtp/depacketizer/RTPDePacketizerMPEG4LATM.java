/*
 * Turns RTP packets carrying LATM-framed AAC audio into timed AAC frames written to the track. On
 * the first RTP packet, handleRTPPacket parses a hex stream-mux config from the track info through
 * readStreamMuxConfig, readAudioSpecificConfig and readGASpecificConfig, or falls back to built-in
 * defaults, and stores a two-byte codec config on the track. Each later packet is split into
 * frames, and every frame gets a timecode from the RTCP time sync. Frames are only written once
 * that sync is ready. startup must run first so that RTCP events reach this object as timecode
 * provider, and getAdjTimecode reports the last converted timestamp.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Set until the codec config has been handed to the track once, just before the first frame is
	 * written.
	 */
	private boolean needCodecConfig = true;

	/**
	 * Registered with rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence packetSequence = new RTPSequence();
	/**
	 * RTP timestamp left after the last handled packet; -1 until a packet arrives, which makes
	 * getAdjTimecode return -1.
	 */
	private long lastTimecode = -1;

	/**
	 * Set on the first RTP packet, either by a parsed config or by the default one, so config
	 * loading is tried only once.
	 */
	private boolean muxConfigReady = false;
	private boolean usingDefaultConfig = false;
	private StreamMuxConfig streamMuxConfig = null;

	/**
	 * set receives each packet's raw header value, while setAbs is used when the value is stepped
	 * forward per frame.
	 */
	private RolloverLong timestamp = new RolloverLong(32); // 32-bit RTP timestamp

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(55 - 5, ""));

	}

	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 33 * 25)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] rtpBuffer, int rtpBufferPos, int packetLength)
	{
		// Debug output shows at most the first 16 bytes of the packet.
		if (debugLog)
		{
			int maxBytes = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(28 - 24, "") + rtpTrack.getTrackId() + "" + packetLength + Base64.insert("", 118 - 85) + DebugUtils.formatBytesShort(rtpBuffer, rtpBufferPos, maxBytes) + "");
		}

		// Packets whose SSRC check fails are dropped before the shared RTCP handler sees them.
		if (!checkRTCPSSRC(addr, rtpTrack, rtpBuffer, rtpBufferPos, packetLength))
			return;

		rtcpHandler.handleRTCPPacket(addr, rtpTrack, rtpBuffer, rtpBufferPos, packetLength);
	}

	// LatmGetValue: byte count u(2), then (count + 1) bytes u(8)
	private final int readLatmValue(BitReader br)
	{
		// The 2-bit field holds the byte count minus one, so 1 to 4 bytes follow. Example: bits 01
		// then bytes 0x01 0x2C give (1 << 8) + 44 = 300.
		int bytesForValue = br.getInt(2);
		int value = 0;
		for (int i = 0; i <= bytesForValue; i++)
		{
			value = ((value << 8) + br.getInt(8));
		}
		return value;
	}

	/**
	 * Reads the fields in stream order and fills a new object; on a read error it logs and returns
	 * what was read so far. When channelConfiguration is 0 or extensionFlag is 1, it only warns
	 * and reads nothing more for them.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader br, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig config = new GASpecificConfig();

		try
		{
			config.frameLengthFlag = br.getInt(1); // frameLengthFlag u(1)
			config.dependsOnCoreCoder = br.getInt(1); // dependsOnCoreCoder u(1)

			if (config.dependsOnCoreCoder == 1)
				config.coreCoderDelay = br.getInt(14); // coreCoderDelay u(14)
			config.extensionFlag = br.getInt(1); // extensionFlag u(1)

			if (audioSpecificConfig.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -61 - 9));
			}

			// The layer number exists only for object types 6 and 20.
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
				config.layerNumber = br.getInt(3); // layerNr u(3)

			if (config.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 13 * 61));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -13 - -47) + e.toString());
			e.printStackTrace();
		}

		return config;
	}

	// AudioSpecificConfig
	// u(5) audio_object_type
	// if audio_object_type == 31
	// audio_object_type = 32 + u(6)
	// u(4) sampling_frequency_index
	// if sampling_frequency_index = 0x0f
	// sampling_frequency = u(24)
	// u(4) channel_configuration
	// if audio_object_type == 5 {
	// u(4) extension_sampling_frequency_index
	// if extension_sampling_frequency_index = 0x0f
	// extension_sampling_frequency u(24)
	// u(5) audio_object_type
	// if audio_object_type == 31
	// audio_object_type = 32 + u(6)
	// }
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader br)
	{
		// Errors are caught here and logged, so callers always get an object, possibly only partly
		// filled.
		AudioSpecificConfig config = new AudioSpecificConfig();
		try
		{
			config.audioObjectType = br.getInt(5); // audioObjectType u(5)
			if (config.audioObjectType == 31)
			{
				config.audioObjectType = 32 + br.getInt(6); // u(6)
			}

			config.samplingFrequencyIndex = br.getInt(4); // samplingFrequencyIndex u(4)
			if (config.samplingFrequencyIndex == 0x0f)
			{
				config.samplingFrequency = br.getInt(24); // samplingFrequency u(24)
			}
			else
				config.samplingFrequency = AACUtils.AAC_SAMPLERATES[config.samplingFrequencyIndex];

			config.channelConfiguration = br.getInt(4); // channelConfiguration u(4)

			// For type 5 the base type is recorded as 5, then the extension rate and the real
			// object type follow and replace audioObjectType.
			if (config.audioObjectType == 5)
			{ // SBR

				config.baseAudioObjectType = config.audioObjectType;
				config.sbrPresent = 1; // SBR present

				config.extensionSamplingFrequencyIndex = br.getInt(4); // extensionSamplingFrequencyIndex u(4)
				if (config.extensionSamplingFrequencyIndex == 0x0f)
				{
					config.extensionSamplingFrequency = br.getInt(24); // extensionSamplingFrequency
												// u(24)
				}
				else
					config.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[config.extensionSamplingFrequencyIndex];

				config.audioObjectType = br.getInt(5); // audioObjectType u(5)
				if (config.audioObjectType == 31)
				{
					config.audioObjectType = 32 + br.getInt(6); // u(6)
				}
			}

			// Only the listed object types have their GA-specific fields read; for any other type
			// the bit reader stays just after the type fields.
			switch (config.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					config.gaSpecificConfig = readGASpecificConfig(br, config);
					break;

				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 21 + 83) + config.audioObjectType);
					break;
			}
			
			// This second, overlapping set of types only triggers a warning; no extra fields are
			// read for them.
			switch (config.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -34 - 56));
					break;
				default:
					break;

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 1200 / 209) + e.toString());
			e.printStackTrace();
		}
		return config;
	}

	private final StreamMuxConfig readStreamMuxConfig(BitReader br)
	{
		// Parses only the first layer of the first program. If audioMuxVersionA is 1, nothing past
		// the version bits is read and the defaults stay.
		StreamMuxConfig config = new StreamMuxConfig();

		try
		{
			config.audioMuxVersion = br.getInt(1);

			config.audioMuxVersionA = 0;

			if (config.audioMuxVersion == 1)
				config.audioMuxVersionA = br.getInt(1);

			config.taraBufferFullness = 0;
			if (config.audioMuxVersionA == 0)
			{
				if (config.audioMuxVersion == 1)
				{
					config.taraBufferFullness = readLatmValue(br);
				}

				config.allStreamsSameTiming = br.getInt(1) == 1; // allStreamsSameTimeFraming

				if (config.allStreamsSameTiming == false)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 1113 / 249) + config.allStreamsSameTiming);
				}
				config.numSubFrames = br.getInt(6); // numSubFrames

				config.numPrograms = br.getInt(4); // numPrograms

				// Counts are stored minus one, so the loops run count + 1 times. The break
				// statements below stop after the first pass when more layers or programs exist.
				for (int nprog = 0; nprog <= config.numPrograms; nprog++)
				{
					int nlay = br.getInt(3); // numLayer

					for (int nlayer = 0; nlayer <= nlay; nlayer++)
					{
						boolean useSameStreamMux = false;

						if (nprog > 0 || nlayer > 0)
							useSameStreamMux = br.getInt(1) == 1;

						if (!useSameStreamMux)
						{
							// The audio config is parsed only for mux version 0; for version 1 it
							// is skipped with a warning, so the later fields are read at whatever
							// bit position follows.
							if (config.audioMuxVersion == 0)
								config.audioSpecificConfig = readAudioSpecificConfig(br);
							else
								WMSLoggerFactory.getLogger(null).warn(FileChunk.split(15 * 5, ""));
						}

						config.frameLengthType = br.getInt(3); // frameLengthType

						// Type 0 means frame lengths are coded in the payload, type 1 means each
						// frame has fixedFrameLength bytes. Any other type only warns, and
						// handleRTPPacket then writes no frames.
						if (config.frameLengthType == 0)
						{
							config.bufferFullness = br.getInt(8); // latmBufferFullness
						}
						else
						{
							if (config.frameLengthType == 1)
							{
								config.fixedFrameLength = br.getInt(9);// frameLength
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 87 - 45) + config.frameLengthType);
							}
						}

						if (nlay > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 21 + 106) + nlay);
							break;
						}
					}

					if (config.numPrograms > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 698 / 129) + config.numPrograms);
						break;
					}
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.split(5 * 51, "") + e.toString());
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * Returns false when the track has no config entry or the hex string does not decode. Parse
	 * errors inside readStreamMuxConfig are logged there and do not reach this catch, so a partly
	 * read config is still accepted.
	 */
	private final boolean loadCodecConfig(RTPTrack rtpTrack)
	{
		boolean codecConfigReady = false;

		String trackInfo = rtpTrack.getTrackInfo(FileChunk.split(492 / 104, ""));
		if (trackInfo != null)
		{
			byte configBytes[] = BufferUtils.decodeHexString(trackInfo);
			if (configBytes != null)
			{
				BitReader br = new BitReader(configBytes);

				try
				{
					streamMuxConfig = readStreamMuxConfig(br);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 276 / 63) + e.toString());
					return codecConfigReady;
				}

				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 38 + 8) + streamMuxConfig.toString());
					// The track codec config is always the two-byte AAC LC form built by
					// getCodecConfig, whatever object type was parsed.
					rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
					codecConfigReady = true;
				}
			}
		}

		return codecConfigReady;
	}

	// Builds a two-byte AAC LC codec config from a sampling frequency index
	// and a channel configuration
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfiguration)
	{
		// Packs object type 2, a 4-bit frequency index and a 4-bit channel count. Example: index 5
		// and channels 2 give buf[0] = 0x10 + 2 = 0x12, and buf[1] = low byte of 640 (0x80) + 16 =
		// 0x90.
		byte buf[] = new byte[2];

		buf[0] = 0x10; // object type 2 (AAC LC) << 3
		buf[0] += samplingFrequencyIndex >> 1;

		buf[1] = 0x00;
		// The compound add narrows to byte, so only the index's lowest bit survives, at bit 7.
		buf[1] += (samplingFrequencyIndex << 7);
		buf[1] += (channelConfiguration << 3);

		return buf;
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] rtpBuffer, int rtpBufferPos, int packetLength)
	{
		if (debugLog)
		{
			int maxBytes = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(1034 / 242, "") + rtpTrack.getTrackId() + "" + packetLength + Base64.insert("", -22 - -44) + DebugUtils.formatBytesShort(rtpBuffer, rtpBufferPos, maxBytes) + "");
		}

		// The receiver-report handler counts every packet, including ones the SSRC check rejects
		// next.
		receiverReportHandler.handleRTPPacket(addr, rtpTrack, rtpBuffer, rtpBufferPos, packetLength);

		if (!checkRTPSSRC(addr, rtpTrack, rtpBuffer, rtpBufferPos, packetLength))
			return;

		// Padding is removed first so the sequence tracker and the frame loop see only the real
		// payload length.
		packetLength = removeRTPPadding(rtpBuffer, rtpBufferPos, packetLength);

		packetSequence.handleRTPPacket(rtpTrack, rtpBuffer, rtpBufferPos, packetLength);

		// The RTP timestamp sits at bytes 4 to 7 of the header.
		long timeStamp = BufferUtils.byteArrayToLong(rtpBuffer, rtpBufferPos + 4, 4);

		timestamp.set(timeStamp);

		setAudioCodecId(rtpTrack, 10); // AAC

		if (!muxConfigReady)
		{
			muxConfigReady = loadCodecConfig(rtpTrack);
			if (!muxConfigReady)
			{
				// Without a parsed config, the defaults apply: frameLengthType 0, and codec bytes
				// 0x12 0x90. Those bytes are stored only when the track has no codec config yet.
				streamMuxConfig = new StreamMuxConfig();
				if (rtpTrack.getCodecConfig() == null)
					rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
				muxConfigReady = true;
				usingDefaultConfig = true;
			}
		}

		try
		{
			int marker = (rtpBuffer[rtpBufferPos + 1] >> 7) & 1;

			// Payload starts after the 12-byte fixed RTP header plus any extensions that
			// skipRTPExtensions steps over.
			int minRTPOffset = 12;

			minRTPOffset = skipRTPExtensions(rtpBuffer, rtpBufferPos, packetLength, minRTPOffset);

			if (muxConfigReady)
			{
				int timeScale = rtpTrack.getTimescale();

				boolean adjustTimecode = rtcpHandler.isTimeSyncReady(rtpTrack, timestamp.get());

				// Until RTCP time sync is ready, the packet's frames are dropped and only the
				// missing-RTCP warning check runs.
				if (!adjustTimecode)
				{
					if (!adjustTimecode)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					int skipSize = 0;
					// sz counts payload bytes not yet consumed; skipSize is the offset from the
					// payload start.
					int sz = packetLength - minRTPOffset;
					do
					{
						int frameLength = 0;
						if (streamMuxConfig.frameLengthType == 0)
						{
							// frame length is a run of bytes summed until one is below 255
							while (true)
							{
								// Masking makes the byte 0 to 255. Example: bytes 0xFF 0x10 give
								// 255 + 16 = 271, with skipSize and sz moved by 2.
								int c = ((int) rtpBuffer[rtpBufferPos + minRTPOffset + skipSize]) & 0xff;
								frameLength += c;
								skipSize++;
								sz--;
								if (c != 255)
								{
									break;
								}
								else if (sz <= 0 || frameLength > sz)
								{
									break;
								}
							}
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							frameLength = streamMuxConfig.fixedFrameLength;
						}

						// A frame longer than the remaining bytes ends the packet; frames already
						// written stay written.
						if (frameLength > sz)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.split(30 + 34, "") + frameLength + "" + sz);
							break;
						}

						// Converted from the timestamp before the per-frame step below, so each
						// frame in a packet gets its own timecode.
						long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);

						if (needCodecConfig)
						{
							byte[] codecInfo = rtpTrack.getCodecConfig();
							if (codecInfo != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-34 - 7, "") + DebugUtils.formatBytesShort(codecInfo));

									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecInfo, 0);
									if (aacFrame != null)
									{
										WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 140 / 42) + aacFrame.toString());
									}
								}

								RTPUtils.writeCodecConfig(rtpTrack, timecode, codecInfo);
							}

							// Cleared even when the track has no codec config, so it is tried only
							// once.
							needCodecConfig = false;
						}

						RTPPacket packet = new RTPPacket();
						packet.setType(8);
						packet.setCodec(10);
						packet.setFrameType(15);
						// The packet carries the raw RTP timestamp, while write receives the
						// RTCP-converted timecode.
						packet.setTimecode(timestamp.get());
						packet.addFragment(new RTPPacketFragment(rtpBuffer, rtpBufferPos + minRTPOffset + skipSize, frameLength));

						if (debugLog)
							packet.setDebugLog(true);

						packet.write(rtpTrack, timecode);

						// Example: with 1024 samples per frame and a header timestamp of 90000,
						// two frames get 90000 and 91024, and the next value is 92048.
						long nextValue = timestamp.get() + rtpTrack.getSamplesPerFrame();
						timestamp.setAbs(nextValue);

						skipSize += frameLength;
						sz -= frameLength;
					}
					while (sz > 0);
				}

			}

			// Holds the timestamp already stepped past the last written frame, or the header value
			// when nothing was written.
			lastTimecode = timestamp.get();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", -16 - 50) + e.toString());
			e.printStackTrace();
		}

	}

	public void startup(RTPTrack rtpTrack)
	{
		// Makes RTCP events ask this object for its adjusted timecode through getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{

	}

	/**
	 * Returns -1 until a packet has been seen and the time sync accepts its timestamp; otherwise
	 * the last timestamp converted with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long timeCode = -1;
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			timeCode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		}
		return timeCode;
	}

	/**
	 * Holds the parsed stream-mux fields; with no parsed audio config its codec bytes use
	 * frequency index 5 and 2 channels.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTiming = false;
		int numSubFrames = 0;

		int numPrograms = 0;
		int frameLengthType = 0;
		int fixedFrameLength = 0;
		int bufferFullness = 0;

		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			// Builds a labelled dump of all fields and nests the audio config dump, or a fixed
			// text when it is null.
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.split(1492 / 249, ""));
			sb.append(FileChunk.split(41 * 7, "") + audioMuxVersion);
			sb.append(FileChunk.split(88 + 23, "") + audioMuxVersionA);
			sb.append(FileChunk.split(888 / 169, "") + taraBufferFullness);
			sb.append(FileChunk.split(45 * 57, "") + allStreamsSameTiming);
			sb.append(FileChunk.split(1261 / 216, "") + numSubFrames);
			sb.append(Base64.insert("", 103 + 16) + numPrograms);
			sb.append(FileChunk.split(-40 - 7, "") + frameLengthType);
			sb.append(Base64.insert("", 57 - 33) + fixedFrameLength);
			sb.append(Base64.insert("", -25 - 29) + bufferFullness);
			sb.append(FileChunk.split(45 - 29, "") + (audioSpecificConfig == null ? FileChunk.split(346 / 107, "") : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		public byte[] getCodecConfig()
		{
			// Uses the same bit packing as getFakeCodecConfig, always with object type 2.
			byte buf[] = new byte[2];

			int samplingFrequencyIndex = (audioSpecificConfig == null) ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channelConfiguration = (audioSpecificConfig == null) ? 2 : audioSpecificConfig.channelConfiguration;

			buf[0] = 0x10; // object type 2 (AAC LC) << 3
			buf[0] += samplingFrequencyIndex >> 1;

			buf[1] = 0x00;
			buf[1] += (samplingFrequencyIndex << 7);
			buf[1] += (channelConfiguration << 3);

			return buf;
		}
	}

	/**
	 * Holds the fields read by readAudioSpecificConfig; coreCoderFlag is never set by the shown
	 * parsing.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int baseAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresent = 0;
		int coreCoderFlag = 0;
		GASpecificConfig gaSpecificConfig = null;

		@Override
		public String toString()
		{
			// Labelled dump of the fields, with the GA-specific config nested or a fixed text when
			// it is null.
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.split(377 / 71, ""));
			sb.append(Base64.insert("", 29 * 9) + audioObjectType);
			sb.append(Base64.insert("", 29 - -42) + baseAudioObjectType);
			sb.append(Base64.insert("", -61 - -38) + samplingFrequencyIndex);
			sb.append(FileChunk.split(254 / 42, "") + samplingFrequency);
			sb.append(FileChunk.split(19 * 39, "") + extensionSamplingFrequencyIndex);
			sb.append(Base64.insert("", 47 - -33) + extensionSamplingFrequency);
			sb.append(Base64.insert("", -44 - -51) + channelConfiguration);
			sb.append(FileChunk.split(-52 - -64, "") + sbrPresent);
			sb.append(Base64.insert("", 13 * 47) + coreCoderFlag);
			sb.append(Base64.insert("", 62 + 93) + (gaSpecificConfig == null ? FileChunk.split(8 + 73, "") : gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Holds the fields read by readGASpecificConfig; coreCoderDelay stays 0 unless
	 * dependsOnCoreCoder is 1.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;

		@Override
		public String toString()
		{

			StringBuffer sb = new StringBuffer();
			sb.append(Base64.insert("", 13 * 21));
			sb.append(FileChunk.split(19 - 7, "") + frameLengthFlag);
			sb.append(FileChunk.split(-8 - -16, "") + dependsOnCoreCoder);
			sb.append(Base64.insert("", 70 + 97) + coreCoderDelay);
			sb.append(FileChunk.split(61 - 38, "") + extensionFlag);
			sb.append(Base64.insert("", 81 - 50) + layerNumber);
			sb.append("");
			return sb.toString();

		}

	}

}

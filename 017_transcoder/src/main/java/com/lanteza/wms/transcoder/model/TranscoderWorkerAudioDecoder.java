/*
 * Decodes the audio packets of a live transcoding session on a worker thread and hands each
 * decoded frame to the session's audio encoder workers. handlePacket queues packets in the shared
 * session audio state under the session lock. run pops packets while the session reports a free
 * decoder frame slot, and decodes each one outside the lock. Decoding first derives codec info
 * from a codec config packet or from the first packet of a known codec, then creates the native
 * decoder and sets up the encoders once. Next it decodes a first frame to learn the input sample
 * rate and channel count. After that, each packet is decoded into a ring slot, and the session
 * records how many encoders must consume that frame. markEncoderFrameDone and
 * incDecoderCurrentFrame let the other side advance the ring and call runIfNeeded again.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder encoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * These two flags are true until the one-time decoder and encoder setup in decodeAudioPacket
	 * has run; nothing in this class sets them back.
	 */
	private boolean decoderPending = true;
	private boolean encoderPending = true;
	/**
	 * Replaced by the layer read from an MP3 header, and used as the native decoder implementation
	 * for codec 2 instead of the configured one.
	 */
	private int mp3Implementation = 3;

	/**
	 * Must be called before packets arrive, because it takes the session audio lock that every
	 * synchronized block here relies on.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder_, TranscoderStreamSourceAudio streamSource)
	{
		super.init(liveStreamTranscoder_);

		sessionAudio = transcodingSession.getSessionAudio();
		lock = sessionAudio.getLock();
		this.streamSource = streamSource;
	}

	/**
	 * Runs two native steps, buffer creation for the session's total frame count and then
	 * allocation. A nonzero return logs a warning and stops, so allocation is skipped when
	 * creation fails. The per-frame size is 2048 for codec 2 and 1024 otherwise, since case 10
	 * repeats the default.
	 */
	private final void allocateDecoderBuffers(int audioCodec, int channels, int sampleRate)
	{
		try
		{
			long ptr = 0;
			long ret = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.io.FileChunk.split(761/216,"")+ret);
				return;
			}

			long bufferSize = 1024;
			
			switch(audioCodec)
			{
				case 2:
					bufferSize = 2048;
					break;
				case 10:
					bufferSize = 1024;
					break;
			}
			
			ret = nativeSession.audioDecoderBuffersAllocate(nativeObj, bufferSize, channels, sampleRate);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.io.FileChunk.split(7-26,"")+ret);
				return;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(com.lanteza.util.Base64.insert("",5*59)+e.toString());
		}
	}

	private final void createDecoder(int audioCodec)
	{
		try
		{
			long ptr = 0;
			int decoderImplementation = liveStreamTranscoder.getDecoderAudioImplementation(audioCodec);

			// For codec 2, the layer taken from the MP3 header overrides the implementation
			// configured on the transcoder.
			if (audioCodec == 2)
				decoderImplementation = mp3Implementation;

			// Create and then initialize the decoder. A nonzero return from either logs a warning
			// and returns, which also skips the info log and setLogStop below.
			long ret = nativeSession.audioDecoderCreate(nativeObj, audioCodec, decoderImplementation);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.util.Base64.insert("",13*41)+ret);
				return;
			}

			ret = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.util.Base64.insert("",1254/250)+ret);
				return;
			}

			MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
			StringBuffer sb = new StringBuffer();
			if (codecInfo != null)
			{
				sb.append(com.lanteza.util.Base64.insert("",97+44)+FLVUtils.audioCodecToString(codecInfo.getCodecId())+com.lanteza.io.FileChunk.split(27*33,""));
				
				// For codec ids 10 and 2 the object type is shown as a profile name, and for any
				// other codec as its plain number.
				sb.append(com.lanteza.util.Base64.insert("",24+126)+
						((codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2)?AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()):codecInfo.getAudioObjectType()+"")+
						com.lanteza.io.FileChunk.split(31-13,""));
				
				sb.append(com.lanteza.util.Base64.insert("",45*7)+codecInfo.getAudioSampleFrequency()+com.lanteza.util.Base64.insert("",35*27));
				
				sb.append(com.lanteza.io.FileChunk.split(-27-7,"")+codecInfo.getAudioChannels());
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info((""+sb.toString()+""),null,com.lanteza.util.Base64.insert("",-40-30),"",200,liveStreamTranscoder.getStreamName());
			streamSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(com.lanteza.util.Base64.insert("",39+13)+e.toString());
		}
	}

	/**
	 * Reports no work once the worker is inactive, whatever is still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			return sessionAudio.isDecoderWorkWaiting();
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (lock)
		{
			// The packet is queued and runIfNeeded is called within the same lock, so the queue
			// and the running state are checked together.
			TranscoderAMFPacketHolder amfPacketHolder = new TranscoderAMFPacketHolder(packet);
			sessionAudio.addPacket(amfPacketHolder);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long frameIndex)
	{
		synchronized (lock)
		{
			sessionAudio.markEncoderFrameDone(frameIndex);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	/**
	 * Loops until it breaks, which happens when the worker is inactive, the cycle count passes
	 * maxCycleCount, the session has no next frame slot (negative), or the queue is empty. Only
	 * packets that are really decoded count as cycles.
	 */
	public void run()
	{
		int cycle = 0;
		
		long decoderNextFrame = -1;

		while(true)
		{
			AMFPacket packet = null;
			boolean doWork = true;
			try
			{
				synchronized (lock)
				{
					boolean doBreak = false;

					if (!active || cycle > maxCycleCount)
					{
						doBreak = true;
					}
					else
					{
						
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							doBreak = true;
						}
						else
						{
							TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
							if (packetHolder != null)
							{
								packet = packetHolder.packet;
								
								// with decoder filter 255 only codec config packets are decoded
								if (packet != null && !FLVUtils.isAudioCodecConfig(packet) && sessionAudio.getDecoderFilter() == 255)
								{
									// A filtered packet is popped and dropped, and it does not
									// count toward maxCycleCount.
									doWork = false;
								}
								if (doWork)
									cycle++;
							}
							else
							{
								doBreak = true;
							}
						}
					}
					
					// isRunning is cleared and runIfNeeded is called while the lock is still held,
					// so a packet queued meanwhile can start a new run.
					if (doBreak)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					
				}

				// Decoding happens outside the lock so that producers and encoders can keep
				// updating the session state.
				if (!doWork)
					continue;

				// decode packet
				decodeAudioPacket(packet, decoderNextFrame);
			}
			catch (Exception e)
			{
				// An exception drops only the current packet; the loop goes on with the next one.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(com.lanteza.util.Base64.insert("",37*53)+e.toString());
			}
		}
	}
	
	private final void decodeAudioPacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long dret = 0;

			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();

			List<TranscoderWorkerAudioEncoder> encoderWorkers = transcodingSession.getAudioEncoderWorkers();

			boolean doDecode = true;
			// Only packets of type 8 are handled; any other packet is dropped without effect.
			if (packet != null && packet.getType() == 8)
			{
				if (sessionAudio.getPassThroughCount() > 0)
				{
					// Each pass-through encoder gets the raw packet. When no encoder needs
					// decoding (cnt is 0), the frame is counted as sent and marked done for all
					// encoders, and decoding is skipped. Codec info is still gathered below.
					int cnt = 0;
					for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
					{
						if(encoder.isPassThrough())
						{
							encoder.addPassThroughPacket(packet);
						}
						else
							cnt++;
					}
					if (cnt == 0)
					{
						synchronized (lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
							doDecode = false;
						}
					}
				}
				
				boolean doInit = FLVUtils.isAudioCodecConfig(packet);

				byte[] data = packet.getData();
				int size = packet.getSize();
				// Packets of two bytes or fewer are ignored completely.
				if (size > 2)
				{
					long timeCode = packet.getAbsTimecode();

					// The codec comes from the first byte. For AAC (10) one more header byte
					// precedes the payload, so the payload offset is 2 instead of 1.
					int codecId = FLVUtils.getAudioCodec(data[0]);
					int skipHeader = 1;
					if (codecId == 10)
						skipHeader = 2;

					boolean createCodecInfo = false;
					MediaCodecInfoAudio codecInfo = null;

					// Only an AAC config yields codec info here, built from the bytes after the
					// header. A config packet of any other codec still sets createCodecInfo,
					// without codec info.
					if (doInit)
					{
						dret = 0;

						if (codecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, skipHeader);
							if (aacFrame != null)
							{
								// strip off flv header
								byte[] codecConfig = new byte[packet.getSize()-skipHeader];
								System.arraycopy(data, skipHeader, codecConfig, 0, codecConfig.length);
								codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(10);
								codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfo.setAudioChannels(aacFrame.getChannels());
								codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfo.setCodecConfig(codecConfig);
								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							}
						}
						createCodecInfo = true;
							
					}
					else if (decoderPending || encoderPending)
					{
						switch (codecId)
						{
							case 2:
							{
								// The packet needs one header byte plus the four MP3 header bytes
								// copied below.
								if (packet.getSize() < 5)
									break;
								
								byte[] hdr = new byte[4];
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								
								System.arraycopy(packet.getData(), 1, hdr, 0, 4);
								int decoded = MP3BufferedDecoder.syncHeader((byte)0, hdr, mp3HeaderData);
								
								if (decoded == 0)
									break;
																
								MP3BufferedDecoder.decodeHeader(decoded, 0, mp3HeaderData);
								
									
								int channels = 2;
								// Header mode 3 is treated as mono, and every other mode as two
								// channels.
								switch(mp3HeaderData.h_mode)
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
								
								codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(2);
								codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								codecInfo.setAudioChannels(channels);
								codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								mp3Implementation = mp3HeaderData.h_layer;
								
								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);

								createCodecInfo = true;
								break;
							}
							case 7:
							case 8:
							{
								// Codecs 7 and 8 get fixed info of 16000 Hz mono, 1024 samples per
								// frame and object type 0.
								codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(codecId);
								codecInfo.setAudioObjectType(0);
								codecInfo.setAudioSamplesPerFrame(1024);
								codecInfo.setAudioChannels(1);
								codecInfo.setAudioSampleFrequency(16000);
								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								
								createCodecInfo = true;
								break;
							}
							case 11:
							{
								// Codec 11 gets fixed info of 16000 Hz mono, 320 samples per frame
								// and object type 1.
								codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(codecId);
								codecInfo.setAudioObjectType(1);
								codecInfo.setAudioSamplesPerFrame(320);
								codecInfo.setAudioChannels(1);
								codecInfo.setAudioSampleFrequency(16000);
								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								
								createCodecInfo = true;
								break;
							}
							default:
								break;
						}
					}
					
					if (doDecode)
					{
						if (createCodecInfo)
						{
							dret = 0;
							
							if (decoderPending)
							{
								// The native decoder is created only when the session has
								// encoders, and decoderPending is cleared either way. A failed
								// config decode returns before the flag is cleared, so the next
								// config packet tries again.
								if (sessionAudio.getEncoderCount() > 0)
								{
									createDecoder(codecId);
									
									if (doInit)
									{
										dret = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, skipHeader, size-skipHeader);
										doNativeLogging();
										if (dret != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.io.FileChunk.split(55+103,"")+dret);
											return;
										}
									}
								}
								decoderPending = false;
							}
							
							if (encoderPending)
							{
								for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
								{
									// Every encoder worker, pass-through or not, is set up once,
									// after the decoder step.
									encoder.setupEncoder();
								}
			
								encoderPending = false;
							}
						}
						
						// Config packets are never decoded as audio, and frames are decoded only
						// after both setup steps are done.
						if (!doInit && !decoderPending && !encoderPending)
						{
							if (sessionAudio.getEncoderCount() > 0)
							{
								boolean isFirstFrameDecoded = (nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj) != 0);
								doNativeLogging();

								if (!isFirstFrameDecoded)
								{
									dret = 0;
									
									if (codecId == 7 || codecId == 8)
									{
										// first frame: flag byte, sample rate, channel count
										byte firstFrame[] = new byte[1+8];
										int sampleRate = 8000;
										int channels = 1;
										
										String streamName = liveStreamTranscoder.getStreamName();
										if (streamName != null)
										{
											IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if (stream != null)
											{
												RTPStream rtpstream = stream.getRTPStream();
												if (rtpstream != null)
												{
													RTPTrack rtpTrackAudio = rtpstream.getAudioTrack();
													if (rtpTrackAudio != null)
														sampleRate = rtpTrackAudio.getTimescale();
												}
											}
										}
										
										int pos = 0;
										firstFrame[pos++] = (byte)0x01;
										BufferUtils.intToByteArray(sampleRate, firstFrame, pos, 4);pos+=4;
										BufferUtils.intToByteArray(channels, firstFrame, pos, 4);
										
										dret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, firstFrame, 0, firstFrame.length);
									}
									else
									{
										dret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, skipHeader, size-skipHeader);
									}
									
									doNativeLogging();
									if (dret != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.io.FileChunk.split(74-8,"")+dret);
										return;
									}

									isFirstFrameDecoded = (nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj) != 0);
									// If the decoder still has no first frame, the packet is
									// dropped without being decoded, and the next packet tries
									// again.
									if (!isFirstFrameDecoded)
										return;

									// Once the first frame is decoded, the input rate and channel
									// count are read back. Each encoder is initialized with them,
									// then the decoder buffers are allocated, and then the values
									// are stored on the session.
									TranscoderLongByReference decoderSampleRate = new TranscoderLongByReference();
									nativeSession.audioDecoderGetSampleRate(nativeObj, decoderSampleRate);
									doNativeLogging();
									int inputSampleRate = (int)decoderSampleRate.value;
									
									TranscoderLongByReference channels = new TranscoderLongByReference();
									nativeSession.audioDecoderGetChannels(nativeObj, channels);
									doNativeLogging();
									int inputChannels = (int)channels.value;

									for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
									{
										encoder.initializeEncoder(inputChannels, inputSampleRate);
									}
									
									allocateDecoderBuffers(codecId, inputChannels, inputSampleRate);
									
									sessionAudio.setDecoderAudioInfo(inputChannels, inputSampleRate);
								}
									
								if (isFirstFrameDecoded)
								{
									// The ring slot is decoderNextFrame modulo decoderTotalFrames;
									// for example, with 8 total frames, frame 10 goes into slot 2.
									// A failed decode only logs a warning, and the frame is not
									// counted as sent.
									dret = nativeSession.audioDecoderDecodeFrame(nativeObj, data, skipHeader, size-skipHeader, timeCode, decoderNextFrame % decoderTotalFrames);
									doNativeLogging();
									if (dret != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(com.lanteza.io.FileChunk.split(15*45,"")+dret);
									}											
									else
									{
										synchronized (lock)
										{
											// Under the lock, the frame is counted as sent and
											// each non-pass-through encoder gets a descriptor with
											// the frame number. The session is told how many
											// encoders must finish that frame, and it is skipped
											// when that count is zero.
											sessionAudio.incDecoderSentFrames();
											int cnt = 0;
											for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
											{
												if(encoder.isPassThrough())
													continue;
												cnt++;
												TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
												frame.decoderNextFrame = decoderNextFrame;
												encoder.addEncoderFrame(frame);
											}
											if (cnt > 0)
												sessionAudio.addEncoderFrameCounter(decoderNextFrame,cnt);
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
			// Any exception loses only this packet; the trace is also printed to standard error.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(com.lanteza.util.Base64.insert("",13*27)+e.toString()); 
			e.printStackTrace();
		}
	}

}

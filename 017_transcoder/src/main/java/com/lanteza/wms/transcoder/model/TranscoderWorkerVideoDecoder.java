/*
 * Decodes the video packets of a live transcoding session and routes the results to pass-through
 * encoders and the scaler. handlePacket queues packets in the shared session video state, and run
 * takes them off that queue. Under the session lock, run picks the next decoder frame counter,
 * pops a packet and applies the decoder filter and key-frame wait, then calls decodePacket outside
 * the lock. The first codec config packet creates the native decoder and encoder buffers and sets
 * up the encoder workers. Later packets are fed to the native decoder, and each decoded frame is
 * matched in FIFO order with the timecode and frame type recorded in pendingFrames.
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
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	
	/**
	 * Stays true until a codec config packet arrives while at least one encoder exists. While it
	 * is true, decodePacket returns before feeding any frame to the native decoder.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Cleared only after a codec config packet has configured every encoder worker. Non-config
	 * packets that reach decodePacket before that are dropped.
	 */
	private boolean encoderSetupPending = true;
	
	/**
	 * FIFO of timecode and frame type, one entry per packet fed to the native decoder. The head
	 * entry is removed when the decoder reports a finished frame. It is used only inside
	 * decodePacket, outside the lock.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();
	
	/**
	 * Must run before the worker handles packets. The lock comes from the session video state, so
	 * every synchronized block here is serialized with other code that holds that lock. The
	 * session fields are read from transcodingSession after super.init has run.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);

		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = this.sessionVideo.getLock();
		this.streamSource = streamSource;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}
	
    /**
     * Creates native encoder buffer sets sized by the encoder total frame count, then adds one
     * buffer per configured frame size, scaled against the source dimensions. A nonzero result
     * from creating the sets logs and returns with no buffers added. An exception there leaves res
     * at 0, so the loop still runs.
     */
    public void allocateEncoderBuffers(long originWidth, long originHeight)
    {
		long res = 0;

		try
		{
			res = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch(Exception err)
		{
   			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 1203 / 206)+err.toString());
		}	

		if (res != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 523 / 76)+sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
        	for(TranscoderVideoFrameSizeHolder fsh : sessionVideo.getEncoderFrameSizes())
        	{
        		fsh.calculateActualSize(originWidth, originHeight);
        		// The index starts at -1, so a native add that never writes it is treated as a
        		// failure by the check below.
        		TranscoderLongByReference frameIndex = new TranscoderLongByReference();
        		frameIndex.value = -1;
        		TranscoderVideoFrameSize vfs = fsh.getVideoFrameSize();

        		// If this call throws, res keeps its earlier value, so the frameIndex check alone
        		// catches the failure.
        		try
        		{
        			res = nativeSession.videoEncoderBufferAdd(nativeObj, fsh.getActualWidth(), fsh.getActualHeight(), vfs.getFitMode(), vfs.getFourcc(), frameIndex);
        			doNativeLogging();
        		}
        		catch(Exception err)
        		{
       				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 33 * 5)+fsh.toString()+FileChunk.split(-12 - -49, "")+err.toString());
        		}

        		// A holder gets a frame index only when the add returns 0 and reports an index of
        		// 0 or more. Otherwise the holder keeps whatever index it had.
        		if (res != 0 || frameIndex.value < 0)
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(27 - 8, "")+fsh.toString()+FileChunk.split(-17 - 6, ""));
        		else
        			fsh.setFrameIndex(frameIndex.value);
        	}
		}
		catch(Exception err)
		{
   			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(7 * 21, "")+err.toString());
		}	
    }

    /**
     * Runs native decoder setup in a fixed order: create with codec id, implementation and fourcc,
     * set the GPU id, apply decode parameters, optionally read back and log them, initialize, then
     * create decoder buffers for the decoder total frame count. A nonzero result is only logged
     * and the next step still runs. An exception skips all remaining steps.
     */
    private void createDecoder(int codecId)
    {
        try
        {
        	long res = 0;

        	res = nativeSession.videoDecoderCreate(nativeObj, codecId, liveStreamTranscoder.getDecoderVideoImplementation(codecId), streamSource.getFourcc());
        	doNativeLogging();
        	if (res != 0)
        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(1176 / 245, "")+res);
        	
        	res = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
        	doNativeLogging();
        	if (res != 0)
        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(546 / 145, "")+res);
			
			// A null or empty parameter map skips this step. Otherwise the map is converted into
			// native parameter values and pushed as one array.
			Map decodeEncodingParameters = streamSource.getEncodingParameters();
        	if (decodeEncodingParameters != null && decodeEncodingParameters.size() > 0)
        	{
    			List<?> tnpvList;
    			tnpvList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(decodeEncodingParameters, 0);
    	    	if (tnpvList != null && tnpvList.size() > 0)
    	    	{
    	    		TranscoderNativeParameterValue[] tnpvArr = tnpvList.toArray(new TranscoderNativeParameterValue[tnpvList.size()]);
    	    		res = nativeSession.videoDecoderSetParameterValues(nativeObj, tnpvArr);
    	    		doNativeLogging();
    	    		if (res != 0)
    	    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 33 * 21)+res);
    	    	}
        	}
        	
        	// When parameter logging is enabled, the current native values are read into the
        	// array. Each entry is then cast to a parameter holder and logged with its type,
        	// description, group, variable name and value.
        	if (streamSource.isLogDecodingParameters())
			{
				List<?> tnpvList;
				tnpvList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (tnpvList != null && tnpvList.size() > 0)
				{
			    	TranscoderNativeParameterValue[] tnpvArr = tnpvList.toArray(new TranscoderNativeParameterValue[tnpvList.size()]);
			    	res = nativeSession.videoDecoderGetParameterValues(nativeObj, tnpvArr);
			    	doNativeLogging();
					if (res != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(41 * 7, "")+res);
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.insert("", 8 - -21));
						for(int i=0;i<tnpvArr.length;i++)
						{
							TranscoderNativeParameterHolder p = (TranscoderNativeParameterHolder)tnpvArr[i];
							logger.info(Base64.insert("", 755 / 154)+p.dataTypeToString()+FileChunk.split(-3 - 37, "")+p.getDescription());
							logger.info(p.getGroupName()+""+p.getVariableName()+FileChunk.split(78 + 2, "")+p.valueToString());
						}
					}
				}
			}
        	
        	res  = nativeSession.videoDecoderInitialize(nativeObj);
        	doNativeLogging();
        	if (res != 0) 
        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 739 / 117)+res);

        	res = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
        	doNativeLogging();
        	if (res != 0) 
        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(23 - 19, "")+res);

        	// decodePacket stores the codec info before it calls this method, so the summary
        	// reflects the config packet just parsed. For H.264 the profile and level are printed
        	// as names; for other codecs they are printed as raw numbers.
        	MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
        	StringBuffer msg = new StringBuffer();
			
        	if (codecInfo != null)
        	{
	        	msg.append(FileChunk.split(41 - -53, "") + FLVUtils.videoCodecToString(codecInfo.getCodecId())+Base64.insert("", 579 / 108));
	        	msg.append(FileChunk.split(37 * 7, "") + (codecInfo.getCodecId() == FLVUtils.CODEC_VID_H264?H264Utils.profileIDCToString(codecInfo.getVideoProfile()):codecInfo.getVideoProfile()+"")+FileChunk.split(1692 / 242, ""));
	        	msg.append(FileChunk.split(25 - -14, "") + (codecInfo.getCodecId() == FLVUtils.CODEC_VID_H264?H264Utils.levelIDCToString(codecInfo.getVideoLevel()):codecInfo.getVideoLevel()+"")+FileChunk.split(-64 - -63, ""));
	        	msg.append(FileChunk.split(-28 - 5, "") + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight()+Base64.insert("", 15 + 28));
	        	msg.append(FileChunk.split(976 / 171, "") + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight()+FileChunk.split(59 + 31, ""));
	        	msg.append(Base64.insert("", 119 - 100) + codecInfo.getFrameRate());
        	}
        	
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+msg.toString()+"", null, Base64.insert("", 391 / 93), "", 200, this.liveStreamTranscoder.getStreamName());
        	
        	streamSource.setLogStop(true);
        }
        catch(Exception err)
        {
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 6 - 38)+err.toString());
        }
    }
	
	/**
	 * Reports no work once the worker is inactive; otherwise the answer comes from the shared
	 * session state, read under the lock.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	/**
	 * Producers only queue packets and request a run under the lock. The decoding itself happens
	 * on the run thread.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}

	/**
	 * Advances the session decoder frame counter under the lock, then calls runIfNeeded so the
	 * worker can be rescheduled after the change.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Loops until a stop condition is met: the worker is inactive, the cycle limit is passed, no
	 * decoder frame is available (a negative value), or the packet queue is empty. While a packet
	 * is still in process, no new packet is popped; amfPacket stays null, and decodePacket only
	 * keeps draining the native decoder.
	 */
	public void run()
	{
		// Counts the calls made to decodePacket in this run. With maxCycleCount 3, calls happen at
		// cycle 0, 1, 2 and 3, and the check then stops the run, so there are four calls in all.
		int cycle = 0;
		
		while(true)
		{
			try
			{
				AMFPacket amfPacket = null;
				long decoderFrame = -1;
				boolean processPacket = true;
				boolean stopRun = false;
				synchronized(lock)
				{
					if (!active || cycle > maxCycleCount)
					{
						stopRun = true;
					}
					else
					{
						decoderFrame = sessionVideo.getDecoderNextFrame();
	
						if (decoderFrame < 0)
							stopRun = true;
						else
						{
							if (!sessionVideo.isPacketInProcess())
							{
								TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
								if (packetHolder == null)
									stopRun = true;
								else
								{
									amfPacket = packetHolder.packet;
									
									if (amfPacket != null)
									{
										// Codec config packets bypass the filter and the key-frame
										// wait, so the decoder can always be configured.
										if (!FLVUtils.isVideoCodecConfig(amfPacket))
										{
											boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
											boolean keyFrameInProgress = sessionVideo.isLastDecodeKeyFrame();
											
									    	int decoderFilter = sessionVideo.getDecoderFilter();
							    			// Filter 255 drops every non-config packet. Filter 1
							    			// keeps key frames and any packet that follows a
							    			// decoded key frame. For K D D K D, the second D is
							    			// dropped because the first D cleared the flag.
							    			// Dropped packets leave the queue without incrementing
							    			// cycle.
							    			if (decoderFilter == 255 || (decoderFilter == 1 && !isKeyFrame && !keyFrameInProgress))
												processPacket = false;
							    			else if (sessionVideo.isWaitForKeyFrame())
						    				{
												if (isKeyFrame)
												{
													sessionVideo.setWaitForKeyFrame(false);
													processPacket = true;
												}
												else
													processPacket = false;
						    				}
											else
							    				processPacket = true;
										}
									}
								}
							}
							
							if (processPacket)
								cycle++;
						}
					}
					
					// Clearing isRunning and calling runIfNeeded while still holding the lock lets
					// packets queued meanwhile start a new run.
					if (stopRun)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// Decoding outside the lock keeps handlePacket and incDecoderCurrentFrame from
				// blocking during native calls.
				if (processPacket)
					decodePacket(amfPacket, decoderFrame);
			}
			catch(Exception err)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 33 * 53)+err.toString());
			}
		}
	}
	
	/**
	 * For a non-null packet, it forwards the packet to pass-through encoders, handles codec
	 * config, and feeds media frames to the native decoder. It then polls the native decoder, even
	 * for a null packet, until the current packet ends or a frame is handed off. Only FLV video
	 * tags, type 9, are processed.
	 */
	private final void decodePacket(AMFPacket amfPacket, long decoderNextFrame)
	{
		try
		{
			long res = 0;
	
			long totalFrames = sessionVideo.getDecoderTotalFrames();
	
			long ts = 0;
			long frameId = 0;
			int videoCodec = 0;
			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
			
			if (amfPacket != null)
			{
				if (amfPacket.getType() != 9)
					return;
				
				boolean doDecode = true;
				
				// passThroughCount actually counts encoders that are not pass-through. When it
				// stays 0, for example with two encoders that are both pass-through, nothing is
				// decoded and the frame is marked as sent with all encoder work done.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					Iterator<TranscoderWorkerVideoEncoder> it = transcodingSession.getVideoEncoderWorkers().iterator();
					int passThroughCount = 0;
					while(it.hasNext())
					{
						TranscoderWorkerVideoEncoder videoEncoderWorker = it.next();
						if (videoEncoderWorker.isPassThrough())
							videoEncoderWorker.addPassThroughPacket(amfPacket);
						else
							passThroughCount++;
					}
					
					if (passThroughCount == 0)
					{
						doDecode = false;

						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
					}
				}
				
				isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				
				// Records the key-frame flag that filter 1 in run reads for the next packet.
				if (!isCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
				byte[] amfData = amfPacket.getData();
				int amfSize = amfPacket.getSize();
			
				// The first five bytes are the FLV video header, and the payload starts at offset
				// 5. A packet of 5 bytes or fewer returns here, after any pass-through forwarding
				// and before any decoding.
				if (amfSize <= 5)
				{
					return;
				}
			
				// Presentation time is the absolute timecode plus the composition offset. For
				// example, 1000 plus 66 gives 1066.
				ts = amfPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(amfPacket);
				// The first byte packs the frame type in its upper four bits and the codec id in
				// its lower four bits.
				frameId = FLVUtils.getFrameType(amfData[0]);
				videoCodec = FLVUtils.getVideoCodec(amfData[0]);
			
				if (isCodecConfig)
				{
					int width=0, height=0;
					double frameRate = 0.0;
					MediaCodecInfoVideo mediaCodecInfo = null;
					
					// Codec 10 is parsed as MPEG-4 and codec 11 as MPEG-2. Any other codec leaves
					// the width, height and frame rate at zero and the codec info unchanged.
					switch (videoCodec) 
					{
						case FLVUtils.CODEC_VID_H264:
							H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(amfData, 5);
							if (h264Config != null)
							{
								sessionVideo.setDecoderConfigInfo(h264Config);
								mediaCodecInfo = new MediaCodecInfoVideo();
								// Copies the bytes from offset 5 to the end of the array as the
								// stored codec configuration.
								byte[] codecConfig = new byte[amfData.length-5];
								System.arraycopy(amfData, 5, codecConfig, 0, codecConfig.length);
								mediaCodecInfo.setCodecId(videoCodec);
								mediaCodecInfo.setVideoLevel(h264Config.levelIDC);
								mediaCodecInfo.setVideoProfile(h264Config.profileIDC);
								mediaCodecInfo.setVideoWidth(h264Config.width);
								mediaCodecInfo.setVideoHeight(h264Config.height);
								mediaCodecInfo.setDisplayWidth(h264Config.displayWidth);
								mediaCodecInfo.setDisplayHeight(h264Config.displayHeight);
								mediaCodecInfo.setFrameRate(h264Config.frameRate);
								mediaCodecInfo.setCodecConfig(codecConfig);
								width = h264Config.displayWidth;
								height = h264Config.displayHeight;
								frameRate = h264Config.frameRate;
								sessionVideo.setCodecInfo(mediaCodecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecInfo);
							}
							break;
						
						case 10:
							MPEG4CodecConfigInfo mp4ConfigInfo = MPEG4Utils.decodeConfigBytes(amfData, 5, amfData.length-5);
							if (mp4ConfigInfo != null)
							{
								System.out.println(Base64.insert("", 844 / 126)+mp4ConfigInfo.toString());
								sessionVideo.setDecoderConfigInfo(mp4ConfigInfo);
								mediaCodecInfo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[amfData.length-5];
								System.arraycopy(amfData, 5, codecConfig, 0, codecConfig.length);
								mediaCodecInfo.setCodecId(videoCodec);
								mediaCodecInfo.setVideoLevel(mp4ConfigInfo.level);
								mediaCodecInfo.setVideoProfile(mp4ConfigInfo.profile);
								mediaCodecInfo.setVideoWidth(mp4ConfigInfo.frameWidth);
								mediaCodecInfo.setVideoHeight(mp4ConfigInfo.frameHeight);
								mediaCodecInfo.setDisplayWidth(mp4ConfigInfo.displayWidth);
								mediaCodecInfo.setDisplayHeight(mp4ConfigInfo.displayHeight);
								mediaCodecInfo.setFrameRate(mp4ConfigInfo.frameRate);
								mediaCodecInfo.setCodecConfig(codecConfig);
								width = mp4ConfigInfo.displayWidth;
								height = mp4ConfigInfo.displayHeight;
								frameRate = mp4ConfigInfo.frameRate;
								sessionVideo.setCodecInfo(mediaCodecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecInfo);
							}
							break;

						case 11:
							MPEG2CodecConfigInfo mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(amfData, 5, amfData.length-5);
							if (mpeg2ConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg2ConfigInfo);
								mediaCodecInfo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[amfData.length-5];
								System.arraycopy(amfData, 5, codecConfig, 0, codecConfig.length);

								mediaCodecInfo.setCodecId(videoCodec);
								mediaCodecInfo.setVideoLevel(mpeg2ConfigInfo.level);
								mediaCodecInfo.setVideoProfile(mpeg2ConfigInfo.profile);
								mediaCodecInfo.setVideoWidth(mpeg2ConfigInfo.frameWidth);
								mediaCodecInfo.setVideoHeight(mpeg2ConfigInfo.frameHeight);
								mediaCodecInfo.setDisplayWidth(mpeg2ConfigInfo.displayWidth);
								mediaCodecInfo.setDisplayHeight(mpeg2ConfigInfo.displayHeight);
								mediaCodecInfo.setFrameRate(mpeg2ConfigInfo.frameRate);
								mediaCodecInfo.setCodecConfig(codecConfig);
								width = mpeg2ConfigInfo.displayWidth;
								height = mpeg2ConfigInfo.displayHeight;
								frameRate = mpeg2ConfigInfo.frameRate;
								sessionVideo.setCodecInfo(mediaCodecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecInfo);
							}
							break;
							
					} // end switch

					// A missing frame rate falls back to the source stream rate. A rate above a
					// positive maximum is also replaced by the source rate, not by the maximum;
					// for example, a maximum of 60 and a parsed rate of 120 yield the source rate.
					if (frameRate <= 0.0)
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(44 + 73, "")+this.liveStreamTranscoder.getContextStr()+FileChunk.split(71 - 33, "")+frameRate);
					}
									
					double maxFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if (maxFrameRate > 0 && frameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 11 * 5)+this.liveStreamTranscoder.getContextStr()+Base64.insert("", 1232 / 226)+maxFrameRate+FileChunk.split(420 / 105, "")+frameRate);
					}
					
					// The native decoder exists only when at least one encoder exists; with none,
					// decoderInitPending stays true and every frame is dropped. The first config
					// creates the decoder, and encoder buffers too when the display size is known.
					// Later configs are only passed to the decoder again.
					if (sessionVideo.getEncoderCount() > 0)
					{
						if (this.decoderInitPending)
						{
							this.createDecoder(videoCodec);
							
							if (width > 0 && height > 0)
								this.allocateEncoderBuffers(width, height);
							
							this.decoderInitPending = false;
						}

						res = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, amfData, 5, amfSize-5);
						doNativeLogging();
						// Returning here skips encoder setup, so encoderSetupPending stays true
						// and the next config packet tries setup again.
						if (res != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 3 * 19)+res);
							return;
						}
					}
					
					// Every encoder worker receives the source size and frame rate before
					// setupEncoder, and this happens only once.
					if (this.encoderSetupPending)
					{
						Iterator<TranscoderWorkerVideoEncoder> it = transcodingSession.getVideoEncoderWorkers().iterator();
						while(it.hasNext())
						{
							TranscoderWorkerVideoEncoder videoEncoderWorker = it.next();
							videoEncoderWorker.setSourceVideoParams(width, height, frameRate);
							videoEncoderWorker.setupEncoder();
						}

						this.encoderSetupPending = false;
					}
				}

				// Pass-through-only packets, config packets and packets arriving before setup is
				// complete go no further.
				if (!doDecode || isCodecConfig || this.decoderInitPending || this.encoderSetupPending)
					return;

				// The record is queued before the frame is fed, which keeps pendingFrames in the
				// same order as the decoder input.
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = ts;
				decodedFrame.frameType = frameId;
				pendingFrames.add(decodedFrame);

				nativeSession.videoDecoderAddFrame(nativeObj, amfData, 5, amfSize-5, ts, frameId);
				doNativeLogging();
                        	
                // Stops run from popping new packets until the decoder reports flag 1 for this
                // packet.
                sessionVideo.setPacketInProcess(true);
			}

			TranscoderLongByReference outLong = new TranscoderLongByReference();
			
			boolean frameDone = false;
			
			// flag 1 ends the current packet; flags 2 and 4 together hand a decoded frame to the scaler
			do
			{
				outLong.value = 0;

				// The frame counter grows without bound, and the modulo maps it onto the ring of
				// decoder buffers. For example, frame 10 with 4 total frames uses slot 2. A total
				// of zero throws ArithmeticException, which the catch below logs.
				nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % totalFrames, outLong);
				doNativeLogging();
				
				TranscoderDecodedFrame decodedFrame = null;

					if ((outLong.value & 1L) == 1L)
					{
						sessionVideo.setPacketInProcess(false);
						frameDone = true;
					}
					
					if ((outLong.value & 2L) == 2L && (outLong.value & 4L) == 4L)
					{
						// With no pending record, the decoded frame is neither counted nor sent,
						// but the loop still ends.
						if (pendingFrames.size() > 0)
							decodedFrame = pendingFrames.remove(0);

						boolean isLast = ((outLong.value & 8L) == 8L);

						// The sent-frame counter and the scaler hand-off share state with other
						// workers, so both are done under the session lock.
						synchronized(lock)
						{
							if (decodedFrame != null)
							{
								sessionVideo.incDecoderSentFrames();
								
								if (this.videoScalerWorker != null)
								{
									// Tags the frame with the counter value this decode call used.
									decodedFrame.decoderNextFrame = decoderNextFrame;
									this.videoScalerWorker.addDecodedFrame(decodedFrame);
								}
							}
							
							frameDone = true;
						}
					}
			}
			while(!frameDone);
		}
		catch(Exception err)
		{
			// After a failure, the packet-in-process flag may still be set, so run will call this
			// method again with a null packet to keep draining.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(7 * 7, "")+err.toString());
			err.printStackTrace();
		}
	}
}

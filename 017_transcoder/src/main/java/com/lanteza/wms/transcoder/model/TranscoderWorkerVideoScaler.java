/*
 * Moves decoded video frames from decoder buffer slots into encoder buffer slots inside the native
 * session, then hands each frame to the encoder workers. The decoder side feeds frames in through
 * addDecodedFrame, and encoder workers report completion through markEncoderFrameDone, both under
 * the session video lock. On each pass, run needs both a free encoder frame number and a queued
 * decoded frame. It applies any pending overlays, transfers the frame, serves pending frame grabs
 * from the decoder slot, and forwards the frame. Like the other workers, run stops after
 * maxCycleCount + 1 frames, or when there is no work, then clears isRunning and calls runIfNeeded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;	
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{	
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		this.videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}

	/**
	 * Calls runIfNeeded here as well, because a scaler pass depends on encoder progress as well as
	 * on queued decoded frames.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{ 
			sessionVideo.markEncoderFrameDone(frameNumber);
			runIfNeeded();
		}
	}
	
    protected boolean isWorkWaiting()
    {
		synchronized(lock)
		{
        	if (!active)
        		return false;

	        return sessionVideo.isScalerWorkWaiting(); 
		}   
    }
    	
	public void run()
	{
        int cycleCount = 0;
		
		while (true)
		{
            try
            {					
					TranscoderDecodedFrame decodedFrame = null;
					long encoderNextFrame = -1;
					boolean doExit = false;
					
					synchronized(lock)
					{
						if (active)
						{
							if (cycleCount <= maxCycleCount)
							{
								encoderNextFrame = sessionVideo.getEncoderNextFrame();
								// A negative encoder frame number ends the run before popping, so
								// the decoded frame stays queued for a later run.
								if (encoderNextFrame < 0)
								{
									doExit = true;
								}
								else
								{
									decodedFrame = sessionVideo.popScalerDecodedFrame();									
									if (decodedFrame != null)
									{
										cycleCount++;
									}
									else
									{
										doExit = true;
									}
								}
							}
							else
							{
								doExit = true;
							}
						}
						else
						{
	                   		doExit = true;
						}
						
                    	if (doExit)
                    	{
	       					isRunning = false;
							runIfNeeded();
                       		return;
                    	}
					}
					
					if (streamSourceVideo.isOverlayAvailable())
					{
						// Overlays are keyed by slot index. A null entry clears slot i, while a
						// disabled overlay, or one whose native frame fails its a() check, is
						// skipped and leaves slot i unchanged.
						Map<Integer, TranscoderVideoOverlayFrame> overlayImages = streamSourceVideo.getAndClearPendingOverlays();
						for(int i : overlayImages.keySet())
						{
							TranscoderVideoOverlayFrame overlayFrame = overlayImages.get(i);
							if (overlayFrame == null)
							{
								nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, i, null);
							}
							else
							{
								if (!overlayFrame.isEnabled())
									continue;
								
								overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
								TranscoderNativeVideoFrame nativeOverlayFrame = overlayFrame.getVideoFrame();
								if (!nativeOverlayFrame.a())
									continue;
								
								nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, i, nativeOverlayFrame);
							}
						}							
					}
					
					try
					{					
						// Frame numbers are running counters, mapped onto buffer slots by modulo.
						// For example, decoderNextFrame 10 with 4 decoder frames reads slot 2. A
						// failed transfer is only logged, and the frame is still offered to grabs
						// and forwarded.
						nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), encoderNextFrame%sessionVideo.getEncoderTotalFrames());
						doNativeLogging();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 486/109)+e.toString());						
					}
					
					if (streamSourceVideo.isFrameGrabAvailable())
					{
						// Each grab reads the same decoder slot into a frame sized to the
						// requested width and height. Grabs that return no bytes are dropped, and
						// the rest are handed to the virtual host's handler thread pool so this
						// loop does not wait on them.
						for(TranscoderFrameGrabHolder frameGrab : streamSourceVideo.getAndClearPendingFrameGrabs())
						{							
							TranscoderNativeVideoFrame nativeVideoframe = new TranscoderNativeVideoFrame();
							nativeVideoframe.setWidth(frameGrab.width);
							nativeVideoframe.setHeight(frameGrab.height);
							nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), nativeVideoframe);
							
							if (nativeVideoframe.bytes != null)
							{
								TranscoderFrameGrabRunner frmGrabRunner = new TranscoderFrameGrabRunner(frameGrab, nativeVideoframe);
								liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frmGrabRunner);
							}
						}
					}
										
					// forward to the encoders
					synchronized(lock)
					{
						videoDecoderWorker.incDecoderCurrentFrame();
						
						sessionVideo.incEncoderSentFrames();
                    
						int sentCount = 0;
						for(TranscoderWorkerVideoEncoder encoderWorker : videoEncoderWorkers)
		            	{
							if (encoderWorker.isPassThrough())
								continue;
							sentCount++;
							decodedFrame.encoderNextFrame = encoderNextFrame;
		            		encoderWorker.addEncoderFrame(decodedFrame);
		            	}
						
						if (sentCount > 0)
							sessionVideo.addEncoderFrameCounter(encoderNextFrame, sentCount);
					}
            } 
            catch (Exception e)
            {
            	// An unexpected failure is logged and the loop continues with the next frame.
            	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.split(119+35, "")+e.toString());
            	e.printStackTrace();
            }
		}
	}

}

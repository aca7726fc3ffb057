package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * The video encode of one destination in a transcoder session: the lock of its encoder worker,
 * the codec information of what it produces, its frame size and rate, and the frame skipping the
 * behind filter asks for.
 */
public class TranscoderSessionVideoEncode
{
	/**
	 * Only codecInfo, setup and skipFrameCount are read and written under this lock; the frame
	 * size, rate, skipped count and key-frames-only flag are plain fields.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo codecInfo = null;
	private boolean setup = false;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the lock object itself, so it has to happen before other threads use this object. A
	 * thread already holding the old lock does not exclude one that takes the new lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}
}

package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The audio encode of one destination in a transcoder session: the lock of its encoder worker,
 * the codec information and private data (codec headers) of what it produces and its channels
 * and sample rate.
 */
public class TranscoderSessionAudioEncode
{
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;
	private boolean setup = false;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Each method locks on the object set at the moment of the call, so set it before other
	 * threads use this encode.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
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

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	/**
	 * Describes the encoder's output, kept apart from the decoder's channels and rate in
	 * TranscoderSessionAudio.
	 */
	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}
}

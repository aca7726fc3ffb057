package com.lanteza.wms.transcoder.model;

/**
 * Base of a destination's audio, video and data encode settings: the codec (or
 * TranscoderStream.TRANSCODING_PASSTHROUGH / TRANSCODING_DISABLE), the implementation, the
 * bitrate (or the bitrate text when it is taken from the source), the GPU and sample rate.
 */
public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * Pass-through until setCodec is called, so isPassThrough is true and isDisable false on a
	 * fresh object.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	/**
	 * -1 for the GPU and the sample rate is the value until the matching setter is called.
	 */
	protected int gpuId = -1;
	protected int sampleRate = -1;
	/**
	 * Set only by getAndSetLogStop and never cleared here, so once true it stays true.
	 */
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	/**
	 * Whether the encoder was started (and logged), so its stop is logged too.
	 */
	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * Marks the encoder start as logged; returns whether it already was.
	 */
	public synchronized boolean getAndSetLogStop()
	{
		boolean wasLogged = logStop;
		logStop = true;
		return wasLogged;
	}
}

package com.lanteza.wms.transcoder.model;

/**
 * Base of the source stream audio, video and data settings.
 */
public abstract class TranscoderStreamSourceBase
{
	protected TranscoderStream transcoderStream = null;
	protected boolean logStop = false;

	public void init(TranscoderStream transcoderStream)
	{
		this.transcoderStream = transcoderStream;
	}

	/**
	 * Whether the decoder was started (and logged), so its stop is logged too.
	 */
	public boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * A plain set with no read-and-set step, so callers order the start and stop logging
	 * themselves.
	 */
	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}

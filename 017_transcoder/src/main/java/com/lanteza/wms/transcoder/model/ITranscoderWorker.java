package com.lanteza.wms.transcoder.model;

/**
 * A decoder, scaler or encoder worker of a transcoder session.
 */
public interface ITranscoderWorker
{
	/**
	 * The shared session lock, such as getLock() of TranscoderSessionAudio or
	 * TranscoderSessionVideo.
	 */
	public Object getLock();

	public boolean isActive();

	public boolean deactivate();

	public boolean isRunning();

	public boolean isEncoderInUse();
}

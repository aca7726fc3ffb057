package com.lanteza.wms.transcoder.model;

/**
 * Receives a grabbed video frame.
 */
public interface ITranscoderFrameGrabResult
{
	/**
	 * Receives the grabbed frame as BGRA pixels at 4 bytes a pixel.
	 */
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}

package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * A point of the transcoder (source or destination video) where frames can be grabbed.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult result);

	/**
	 * Width and height travel with the pending grab in a TranscoderFrameGrabHolder.
	 */
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height);

	public boolean isFrameGrabAvailable();

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}

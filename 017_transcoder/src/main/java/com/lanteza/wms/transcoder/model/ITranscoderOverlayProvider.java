package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * A point of the transcoder (source or destination video) that takes overlay images.
 */
public interface ITranscoderOverlayProvider
{
	/**
	 * The pending overlays are a map keyed by overlayId, so a later frame with the same id takes
	 * the place of the earlier one.
	 */
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlayFrame);

	public void clearOverlay(int overlayId);

	public boolean isOverlayAvailable();

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}

package com.lanteza.wms.media.model;

/**
 * What a video codec's configuration tells of the frames it codes.
 */
public interface ICodecConfigInfoVideo
{
	public int getFrameWidth();

	public int getFrameHeight();

	/**
	 * Display size can differ from frame size; the MPEG-4 decoder scales the width by the pixel
	 * aspect ratio.
	 */
	public int getDisplayWidth();

	public int getDisplayHeight();

	public int getProfile();

	public int getLevel();

	public double getFrameRate();

	public int getCodec();
}

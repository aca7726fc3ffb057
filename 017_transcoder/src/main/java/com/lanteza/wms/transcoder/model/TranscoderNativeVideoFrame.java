package com.lanteza.wms.transcoder.model;

/**
 * A video frame exchanged with the native engine: BGRA pixels (4 bytes a pixel), its size and
 * timecode; for an overlay image also where it goes (x, y and the align bits).
 */
public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;
	public long timecode = -1;
	public int x = 0;
	public int y = 0;
	public int align = 0;

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getTimecode()
	{
		return timecode;
	}

	/**
	 * Whether the frame holds a whole image: a size and all its pixels.
	 */
	public boolean a()
	{
		// At four bytes a pixel, a 640x480 frame needs 640*480 << 2 = 1,228,800 bytes; a longer
		// array also passes.
		return width > 0 && height > 0 && bytes != null && bytes.length >= (width * height) << 2;
	}
}

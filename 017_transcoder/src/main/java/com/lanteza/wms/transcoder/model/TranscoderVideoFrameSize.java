/*
 * Value holder for a target video frame: width, height, fit mode, fourcc, and optional crop and
 * source rectangles. toString builds a readable form, turning the fit mode and fourcc into text
 * through TranscoderStreamUtils.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	protected int[] crop = null;
	protected int[] srcRect = null;

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		// Both arrays are kept by reference, so later changes made through the caller's arrays
		// show up here; null means not set.
		this.crop = crop;
		this.srcRect = srcRect;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", -53 - 22));
		sb.append(FileChunk.split(60 - 43, "") + width + "" + height + "");
		sb.append(FileChunk.split(25 * 37, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + FileChunk.split(-10 - -46, ""));
    	sb.append(FileChunk.split(40 - 37, "")+TranscoderStreamUtils.fourccToString(fourcc)+"");
		// Only the first four elements of crop and srcRect are printed, so a non-null array
		// shorter than four would make toString throw.
		if (crop != null)
			sb.append(FileChunk.split(9 * 3, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (srcRect != null)
			sb.append(FileChunk.split(365 / 65, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		sb.append("");
		return sb.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}
}

/*
 * Result of H264Utils.decodeSPS, read through ICodecConfigInfoVideo. The defaults describe a
 * 4:2:0, frame-only stream with square samples until the parameter set says otherwise.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What a sequence parameter set tells of the coded video.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int constraintFlags = 0;
	public int levelIDC = 0;
	public int chromaFormatIDC = 1;
	public int width = 0;
	public int height = 0;
	/**
	 * Equals width unless the VUI gives a non-square sample aspect, in which case decodeVUI scales
	 * it. The height is never scaled.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 1;
	public int sarHeight = 1;
	public boolean frameMBSOnly = true;
	/**
	 * Stays 0.0 when the VUI has no timing info.
	 */
	public double frameRate = 0.0;

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("{H264CodecConfigInfo: ");
		ret.append("profile:" + H264Utils.profileIDCToString(profileIDC) + ", ");
		ret.append("level:" + H264Utils.levelIDCToString(levelIDC) + ", ");
		ret.append("frame:" + width + "x" + height + ", ");
		ret.append("display:" + displayWidth + "x" + displayHeight + ", ");
		// An explicit SAR of 0 in the VUI leaves a zero here, so the PAR part is skipped.
		if (sarWidth > 0 && sarHeight > 0)
			ret.append("PAR:(" + sarWidth + ":" + sarHeight + "), ");
		ret.append("frameRate:" + frameRate);
		ret.append("}");
		return ret.toString();
	}

	@Override
	public int getFrameWidth()
	{
		return width;
	}

	@Override
	public int getFrameHeight()
	{
		return height;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public int getProfile()
	{
		return profileIDC;
	}

	@Override
	public int getLevel()
	{
		return levelIDC;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getCodec()
	{
		return 7;
	}
}

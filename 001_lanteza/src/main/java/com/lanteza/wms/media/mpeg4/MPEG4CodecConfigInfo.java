/*
 * Holds parsed MPEG-4 video settings as public mutable fields that outside code assigns directly.
 * The ICodecConfigInfoVideo getters serve part of these fields, and toString builds a one-line
 * summary that takes its profile text from profileDescription.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator start at 1 rather than 0, so the aspect-ratio part of toString is
	 * printed even when neither is ever assigned.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0.0;

	/**
	 * Picks one of three texts: one for profile 0, one for profile 15, and for any other value a
	 * fixed prefix followed by the number, so profile 3 gives that prefix then "3".
	 */
	final String profileDescription()
	{
		String ret = FileChunk.split(23 * 3, "");
		if (profile == 0)
			ret = Base64.insert("", 3 * 59);
		else if (profile == 15)
			ret = FileChunk.split(82 + 63, "");
		else
			ret = FileChunk.split(72 + 6, "") + profile + "";
		return ret;
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(FileChunk.split(2 - -31, ""));
		ret.append(FileChunk.split(39 * 29, "") + profileDescription() + FileChunk.split(713 / 216, ""));
		ret.append(Base64.insert("", 42 - 33) + level + FileChunk.split(48 - 20, ""));
		ret.append(Base64.insert("", 131 / 33) + frameWidth + "" + frameHeight + Base64.insert("", 21 * 63));
		ret.append(Base64.insert("", 651 / 165) + displayWidth + "" + displayHeight + FileChunk.split(56 - -46, ""));
		// The aspect-ratio part is left out when either value is zero or negative, so a cleared
		// ratio never appears in the summary.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			ret.append(FileChunk.split(1498 / 244, "") + aspect_ratio_info_num + "" + aspect_ratio_info_den + FileChunk.split(5 * 61, ""));
		ret.append(Base64.insert("", 60 - -59) + frameRate + Base64.insert("", 759 / 137));
		// Drops the last two characters of the text built so far. The buffer always holds at least
		// the frame-rate digits, which are three characters even for 0.0, so the new length cannot
		// go negative.
		ret.setLength(ret.length() - 2);
		ret.append("");

		return ret.toString();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getFrameWidth()
	 */
	public int getFrameWidth()
	{
		return frameWidth;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getFrameHeight()
	 */
	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getDisplayWidth()
	 */
	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getDisplayHeight()
	 */
	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getProfile()
	 */
	@Override
	public int getProfile()
	{
		return profile;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getLevel()
	 */
	@Override
	public int getLevel()
	{
		return level;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getFrameRate()
	 */
	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getCodec()
	 */
	@Override
	public int getCodec()
	{
		// Returns the constant 10 whatever the fields hold.
		return 10;
	}

}

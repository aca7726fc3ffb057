package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an AVCDecoderConfigurationRecord (avcC).
 */
public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	/**
	 * 4 unless it is set from the avcC lengthSizeMinusOne.
	 */
	public int nalLengthSize = 4;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	/**
	 * @return profile_idc, profile compatibility and level_idc as six hex digits (the SDP profile-level-id)
	 */
	public String getProfileLevelIdStr()
	{
		byte[] pl = profileLevel;
		// Falls back to the three SPS bytes after its NAL header, for example SPS 67 42 C0 1E
		// gives "42c01e". Gives an empty string when neither is present.
		if ((pl == null || pl.length < 3) && sps != null && sps.length >= 4)
			pl = new byte[] { sps[1], sps[2], sps[3] };
		if (pl == null || pl.length < 3)
			return "";
		return String.format("%02x%02x%02x", Integer.valueOf(pl[0] & 0xff), Integer.valueOf(pl[1] & 0xff), Integer.valueOf(pl[2] & 0xff));
	}

	/**
	 * @return the parameter sets Base64 coded and joined by commas (the SDP sprop-parameter-sets)
	 */
	public String getSpropParameterSetsStr()
	{
		// SPS first, then each PPS. With no SPS the string starts at the first PPS, with no
		// leading comma.
		StringBuffer ret = new StringBuffer();
		if (sps != null)
			ret.append(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		for (byte[] pps : ppss)
		{
			if (ret.length() > 0)
				ret.append(",");
			ret.append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		}
		return ret.toString();
	}
}

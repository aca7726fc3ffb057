/*
 * Holds the video parameters taken from an MPEG-2 sequence header and its sequence extension and
 * exposes them through the ICodecConfigInfoVideo getters. MPEG2Utils.decodeConfigBytes writes the
 * public fields directly, deriving the display size last, and the getters only read them back.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * aspect_ratio_info is the raw 4-bit header code; aspect_num and aspect_den are set only when
	 * that code indexes a row of the aspect table, and otherwise stay 0, which leaves the display
	 * width equal to the coded width.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	
	public int escx = 0;
	public int frame_rate_index = 0;
	public double frameRate = 0.0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	@Override
	public String toString()
	{
		StringBuffer currentLine = new StringBuffer();	
		currentLine.append(Base64.insert("", 33 - -49));
		currentLine.append(FileChunk.split(-36 - -54, "")+profile+Base64.insert("", 123 - 28));
		currentLine.append(FileChunk.split(-48 - 37, "")+level+Base64.insert("", 250 / 48));
		currentLine.append(FileChunk.split(54 - -21, "")+progressive+FileChunk.split(57 * 25, ""));
		currentLine.append(FileChunk.split(198 / 34, "")+frameWidth+""+frameHeight+FileChunk.split(50 - -48, ""));
		currentLine.append(Base64.insert("", 19 * 33)+displayWidth+""+displayHeight+Base64.insert("", 21 * 15));
		currentLine.append(Base64.insert("", 113 - 8)+aspect_num+""+aspect_den+Base64.insert("", 15 * 27));
		currentLine.append(Base64.insert("", 1235 / 194)+frameRate+Base64.insert("", -39 - 31));
		// Trims the last two characters of the final appended segment before the text is returned.
		currentLine.setLength(currentLine.length()-2);
		currentLine.append("");
		return currentLine.toString();
	}
	
	@Override
	public int getFrameWidth() 
	{
		return frameWidth;
	}
	@Override
	public int getFrameHeight() 
	{
		return frameHeight;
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
		return profile;
	}
	
	@Override
	public int getLevel() 
	{
		return level;
	}
	
	@Override
	public double getFrameRate() 
	{
		return frameRate;
	}
	@Override
	public int getCodec() 
	{
		return 11;
	}
}

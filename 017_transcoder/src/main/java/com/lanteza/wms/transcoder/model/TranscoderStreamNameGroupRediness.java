/*
 * Carries four missing-data flags that TranscoderStreamNameGroupMember.checkRediness sets but
 * never clears, so each check needs a new instance. allReady needs all four flags clear;
 * bitrateReady needs only the bitrate flag clear.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;

	@Override
	public String toString()
	{
		// Joins the four flag values, each after a fixed label.
		return Base64.insert("", 34 - -61) + bitrateMissing + FileChunk.split(134 / 34, "") + videoCodecIdMissing + FileChunk.split(25 * 43, "") + audioCodecIdMissing + FileChunk.split(1251 / 236, "") + sizeMissing;
	}

	final boolean allReady()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}

	final boolean bitrateReady()
	{
		return !bitrateMissing;
	}
}

/*
 * Plain holder that AACUtils fills from an ADTS header (decodeFrame) or from an
 * AudioSpecificConfig (decodeAACCodecConfig), and that encodeAACCodecConfig reads back.
 */
package com.lanteza.wms.media.aac;

/**
 * Parameters of one AAC frame: from an ADTS header or from an AudioSpecificConfig.
 */
public class AACFrame
{
	int profileObjectType = 0;
	int rateIndex = 0;
	/**
	 * In Hz. For a rate index of 15 the config carries an explicit rate, so this value differs
	 * from the table entry.
	 */
	int sampleRate = 0;
	int channelIndex = 0;
	int channels = 0;
	/**
	 * Samples per frame. It is 1024 by default and 960 when the config sets frameLengthFlag. For
	 * ADTS it is (blocks+1)*1024, so two raw data blocks give 2048.
	 */
	int sampleCount = 1024;
	/**
	 * Full ADTS frame length in bytes, header included. Only decodeFrame sets it, so it stays 0
	 * for a decoded config.
	 */
	int size = 0;
	boolean errorBitsAbsent = true;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	@Override
	public String toString()
	{
		return "{AACFrame: codec:" + AACUtils.profileObjectTypeToString(profileObjectType) + ", channels:" + channels + ", frequency:" + sampleRate + ", samplesPerFrame:" + sampleCount + ", objectType:" + profileObjectType + "}";
	}
}

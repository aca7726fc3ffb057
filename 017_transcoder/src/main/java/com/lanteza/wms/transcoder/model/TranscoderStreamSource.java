/*
 * Holds the source stream's audio, video and data settings together with a property set and a
 * logStop flag. init passes the stream to audio, then video, then data. The video init reads
 * liveStream.getSource().getProperties(), so the properties should be filled in before init runs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

/**
 * Container for the source stream audio, video, and data settings
 */
public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	private WMSProperties properties = new WMSProperties();

	private boolean logStop = false;

	public TranscoderStreamSource()
	{
	}

	public void init(TranscoderStream liveStream)
	{
		audio.init(liveStream);
		video.init(liveStream);
		data.init(liveStream);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Returns a fixed label, not the current settings.
		return Base64.insert("", 33 - -63);
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}

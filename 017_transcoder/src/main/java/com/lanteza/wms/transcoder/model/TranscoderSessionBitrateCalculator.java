package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Measures the audio and video bitrate of the source stream from the first packets of the
 * session: it counts the bytes of the audio (type 8) and video (type 9) packets until
 * calculateDuration milliseconds of stream time have gone by, then stops calculating.
 */
public class TranscoderSessionBitrateCalculator
{
	private boolean calculating = true;
	private long calculateDuration = 5000;

	private long startTimecode = -1;
	private long audioBytes = 0;
	private long videoBytes = 0;

	private long audioBitrate = -1;
	private long videoBitrate = -1;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		calculating = true;
		startTimecode = -1;
		audioBytes = 0;
		videoBytes = 0;
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (!calculating)
			return;

		int type = packet.getType();
		if (type != 8 && type != 9)
			return;

		long timecode = packet.getAbsTimecode();
		// A timecode earlier than the start moves the start back; bytes counted so far are kept.
		if (startTimecode < 0 || timecode < startTimecode)
			startTimecode = timecode;

		long duration = timecode - startTimecode;
		if (duration >= calculateDuration)
		{
			// duration is at least calculateDuration, so it is never 0. For example, 625,000 bytes
			// over 5,000 ms give 625000*8*1000/5000 = 1,000,000 bits a second. The packet that
			// ends the window is not counted.
			audioBitrate = (audioBytes * 8 * 1000) / duration;
			videoBitrate = (videoBytes * 8 * 1000) / duration;
			calculating = false;
		}
		else if (type == 8)
			audioBytes += packet.getSize();
		else
			videoBytes += packet.getSize();
	}

	/**
	 * Bits per second, -1 until calculated.
	 */
	public long getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * Bits per second, -1 until calculated.
	 */
	public long getVideoBitrate()
	{
		return videoBitrate;
	}
}

package com.lanteza.wms.transcoder.model;

/**
 * A frame the decoder has produced: its decoder buffer, the encoder buffer the scaler put it in,
 * its timecode and frame type.
 */
public class TranscoderDecodedFrame
{
	/**
	 * -1 means no buffer is assigned yet. Both values are running counts, not buffer indexes.
	 */
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = -1;
	public long frameType = 0;
}

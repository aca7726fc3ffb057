package com.lanteza.wms.media.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;

import org.junit.Test;

public class MP3UtilsTest
{
	/** MPEG 1 layer III, 128 kbit/s, 44100 Hz, no padding, joint stereo: 417 bytes a frame. */
	private static final int[] HEADER_MPEG1_L3 = { 0xff, 0xfb, 0x90, 0x64 };
	private static final int FRAMESIZE_MPEG1_L3 = 417;

	/** MPEG 2 layer III, 64 kbit/s, 22050 Hz, no padding, mono: 208 bytes a frame. */
	private static final int[] HEADER_MPEG2_L3_MONO = { 0xff, 0xf3, 0x80, 0xc4 };

	private static void putHeader(byte[] buffer, int offset, int[] header)
	{
		for (int i = 0; i < 4; i++)
			buffer[offset + i] = (byte)header[i];
	}

	private static int readLE(byte[] data, int offset, int len)
	{
		int value = 0;
		for (int i = len - 1; i >= 0; i--)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}

	/**
	 * In a buffer that starts with other bytes and a lone frame header of another kind, the first
	 * frame of the run of frames that follow each other is found.
	 */
	@Test
	public void firstFrameFoundAfterOtherBytes()
	{
		int start = 11;
		byte[] buffer = new byte[start + 3 * FRAMESIZE_MPEG1_L3];
		buffer[0] = 0x12;
		putHeader(buffer, 2, HEADER_MPEG2_L3_MONO);
		for (int i = 0; i < 3; i++)
			putHeader(buffer, start + i * FRAMESIZE_MPEG1_L3, HEADER_MPEG1_L3);

		assertEquals(start, MP3Utils.decodeFirstChunkMP3(buffer, 0, buffer.length, 1));
	}

	/**
	 * Bytes without a frame header give -1.
	 */
	@Test
	public void noFrameGivesMinusOne()
	{
		byte[] buffer = new byte[600];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = (byte)(i * 7);
		buffer[100] = (byte)0xff;
		buffer[101] = (byte)0xef;
		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(buffer, 0, buffer.length, 1));
	}

	/**
	 * The header of a frame gives layer, channels and sample rate of the wave format: a stereo
	 * MPEG 1 frame, a mono MPEG 2 frame; a header with a reserved sample rate gives none.
	 */
	@Test
	public void waveFormatFromFrameHeader()
	{
		byte[] frame = new byte[FRAMESIZE_MPEG1_L3];
		putHeader(frame, 0, HEADER_MPEG1_L3);
		byte[] format = MP3Utils.mp3FrameToWaveFormatEX(frame);
		assertNotNull(format);
		assertEquals(0x55, format[0] & 0xff);
		assertEquals(2, readLE(format, 2, 2));
		assertEquals(44100, readLE(format, 4, 4));

		byte[] mono = new byte[208];
		putHeader(mono, 0, HEADER_MPEG2_L3_MONO);
		format = MP3Utils.mp3FrameToWaveFormatEX(mono);
		assertNotNull(format);
		assertEquals(1, readLE(format, 2, 2));
		assertEquals(22050, readLE(format, 4, 4));

		byte[] reserved = { (byte)0xff, (byte)0xfb, (byte)0x9c, 0x64 };
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(reserved));
		assertEquals(3, MP3Utils.getLayer(frame, 0, frame.length));
	}

	/**
	 * A recommended buffer size frame body is read back whole: all 8 bytes, and a 4-byte body
	 * without the offset to the next tag still gives its embedded flag.
	 */
	@Test
	public void recommendedBufferSizeBodyReadBack()
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.setBufferSize(4096);
		frame.setEmbeddedFlag((byte)1);
		frame.setOffsetToNextTag(1234);
		byte[] body = new byte[8];
		assertEquals(8, frame.serializeBody(body, 0));

		ID3V2FrameRecommendedBufferSize read = new ID3V2FrameRecommendedBufferSize();
		read.deserializeBody(body, 0, 8);
		assertEquals(4096, read.getBufferSize());
		assertEquals(1, read.getEmbeddedFlag());
		assertEquals(1234, read.getOffsetToNextTag());

		read = new ID3V2FrameRecommendedBufferSize();
		read.deserializeBody(body, 0, 4);
		assertEquals(4096, read.getBufferSize());
		assertEquals(1, read.getEmbeddedFlag());
		assertEquals(0, read.getOffsetToNextTag());
	}

	/**
	 * A synchronized text frame body whose last descriptor's timecode ends the body gives that
	 * descriptor too.
	 */
	@Test
	public void synchronizedTextLastDescriptorRead()
	{
		byte[] body = { 0, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 0, 10, 'b', 'c', 0, 0, 0, 0x03, (byte)0xe8 };
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("bc", frame.getContentDescriptors().get(1).getValue());
		assertEquals(1000, frame.getContentDescriptors().get(1).getTimecode());
	}
}

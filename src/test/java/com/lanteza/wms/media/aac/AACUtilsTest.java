package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACUtilsTest
{
	/**
	 * An ADTS header as the AAC encoders and the MPEG-TS depacketizer give it: protection absent.
	 */
	private static byte[] adtsHeader(int profile, int rateIndex, int channelIndex, int frameLength)
	{
		byte[] h = new byte[7];
		h[0] = (byte)0xff;
		// Twelve sync bits, MPEG-4 ID, layer 0 and protection_absent 1.
		h[1] = (byte)0xf1;
		// The ADTS profile field is the object type minus 1: profile 1 decodes as object type 2.
		h[2] = (byte)(((profile & 0x03) << 6) | ((rateIndex & 0x0f) << 2) | ((channelIndex >> 2) & 0x01));
		h[3] = (byte)(((channelIndex & 0x03) << 6) | ((frameLength >> 11) & 0x03));
		h[4] = (byte)((frameLength >> 3) & 0xff);
		// The low 3 bits of the frame length, then the top 5 bits of a 0x7ff buffer fullness.
		h[5] = (byte)(((frameLength & 0x07) << 5) | 0x1f);
		// The last 6 fullness bits, then 0 for one raw data block in the frame.
		h[6] = (byte)0xfc;
		return h;
	}

	/**
	 * The codec config of an FLV audio packet (after its two header bytes) is decoded and, written
	 * back from the frame, gives the same bytes.
	 */
	@Test
	public void codecConfigDecodedAndEncoded()
	{
		// 0xaf 0x00 is the FLV AAC sequence header. 0x12 0x10 splits as object type 2, rate index
		// 4 (44100), channel config 2.
		byte[] packet = { (byte)0xaf, 0x00, 0x12, 0x10 };
		AACFrame frame = AACUtils.decodeAACCodecConfig(packet, 2);
		assertNotNull(frame);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(4, frame.getRateIndex());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(1024, frame.getSampleCount());

		byte[] config = new byte[2];
		AACUtils.encodeAACCodecConfig(frame, config, 0);
		assertArrayEquals(new byte[] { 0x12, 0x10 }, config);

		// 20 bytes is the 18-byte WAVEFORMATEX plus the 2 config bytes. Tag 0xff sits at 0,
		// channels at 2, the little-endian rate at 4, cbSize at 16 and the config at 18.
		byte[] wave = AACUtils.codecConfigToWaveFormatEX(packet, 2, 2);
		assertEquals(20, wave.length);
		assertEquals(0xff, wave[0] & 0xff);
		assertEquals(2, wave[2]);
		assertEquals(44100, (wave[4] & 0xff) | ((wave[5] & 0xff) << 8) | ((wave[6] & 0xff) << 16));
		assertEquals(2, wave[16]);
		assertEquals(0x12, wave[18]);
	}

	/**
	 * HE-AAC with explicit SBR signalling keeps its object type and the core sample rate; a 960
	 * sample frame length is read from the GA config.
	 */
	@Test
	public void heAacAndFrameLengthFlag()
	{
		// object type 5, rate index 6 (24000), 2 channels, extension rate index 3, core type 2
		AACFrame he = AACUtils.decodeAACCodecConfig(new byte[] { 0x2b, 0x11, (byte)0x88 }, 0);
		assertEquals(5, he.getProfileObjectType());
		// This is the core rate of index 6, not the extension rate of index 3.
		assertEquals(24000, he.getSampleRate());
		assertEquals(2, he.getChannels());

		// LC, 48000, mono, frameLengthFlag set
		AACFrame lc960 = AACUtils.decodeAACCodecConfig(new byte[] { 0x11, (byte)0x8c }, 0);
		// 0x11 0x8c splits as object type 2, rate index 3, channel config 1, frameLengthFlag 1.
		assertEquals(48000, lc960.getSampleRate());
		assertEquals(1, lc960.getChannels());
		assertEquals(960, lc960.getSampleCount());
	}

	@Test
	public void codecConfigErrors()
	{
		// A single byte is shorter than the two-byte config.
		assertNull(AACUtils.decodeAACCodecConfig(new byte[] { 0x12 }, 0));
		// Offset 1 leaves only one byte.
		assertNull(AACUtils.decodeAACCodecConfig(new byte[] { 0x12, 0x10 }, 1));
		// rate index 13 is reserved
		assertNull(AACUtils.decodeAACCodecConfig(new byte[] { 0x16, (byte)0x90 }, 0));
	}

	/**
	 * An ADTS stream is decoded frame by frame; the first chunk search skips junk before the first
	 * pair of chained frames, a false header among it too, and a change of rate is seen by
	 * compareFrameParams.
	 */
	@Test
	public void adtsFramesDecoded()
	{
		byte[] stream = new byte[5 + 20 + 20];
		// This is a lone 0xff with no sync bits after it. The first real header is at 5, and the
		// next one 20 bytes later at 25.
		stream[0] = (byte)0xff; // junk, looks like the start of a sync word
		stream[1] = 0x00;
		System.arraycopy(adtsHeader(1, 3, 2, 20), 0, stream, 5, 7);
		System.arraycopy(adtsHeader(1, 3, 2, 20), 0, stream, 25, 7);

		assertEquals(5, AACUtils.decodeFirstChunkAACP(stream, 0, stream.length));

		// junk that reads as a header of a frame longer than the buffer does not end the search
		byte[] falseStart = new byte[7 + stream.length];
		System.arraycopy(adtsHeader(1, 3, 2, 8000), 0, falseStart, 0, 7);
		System.arraycopy(stream, 0, falseStart, 7, stream.length);
		// 12 is the 7 bytes of the false header plus the 5 bytes of junk.
		assertEquals(12, AACUtils.decodeFirstChunkAACP(falseStart, 0, falseStart.length));

		AACFrame frame = AACUtils.decodeFrame(stream, 5L);
		assertNotNull(frame);
		assertEquals(2, frame.getProfileObjectType());
		// Rate index 3 is 48000, and profile 1 is object type 2.
		assertEquals(48000, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(20, frame.getSize());
		assertEquals(1024, frame.getSampleCount());
		assertTrue(frame.isErrorBitsAbsent());

		// The header at 25 matches rate index 3 and 2 channels, but not rate index 4.
		assertTrue(AACUtils.compareFrameParams(stream, 25, 3, 2));
		assertFalse(AACUtils.compareFrameParams(stream, 25, 4, 2));

		byte[] config = new byte[2];
		AACUtils.encodeAACCodecConfig(frame, config, 0);
		// 0x11 0x90 splits as object type 2, rate index 3, channel config 2.
		assertArrayEquals(new byte[] { 0x11, (byte)0x90 }, config);
	}

	@Test
	public void adtsErrors()
	{
		// Three bytes are shorter than the 7-byte header.
		assertNull(AACUtils.decodeFrame(new byte[] { (byte)0xff, (byte)0xf1, 0x50 }, 0));
		assertNull(AACUtils.decodeFrame(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }, 0));
		assertNull(AACUtils.decodeFrame(adtsHeader(1, 13, 2, 20), 0));
		// A frame length of 3 is shorter than its own header.
		assertNull(AACUtils.decodeFrame(adtsHeader(1, 3, 2, 3), 0));
		// no chained frames: the whole buffer is skipped
		byte[] one = new byte[30];
		System.arraycopy(adtsHeader(1, 3, 2, 20), 0, one, 0, 7);
		// The lone frame has no second frame to chain to.
		assertEquals(30, AACUtils.decodeFirstChunkAACP(one, 0, one.length));
	}
}

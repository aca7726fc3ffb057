package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class H264UtilsTest
{
	/** Writes bits most significant first, and exp-Golomb codes. */
	static class Bits
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int cur = 0;
		int n = 0;

		Bits u(int bits, long value)
		{
			for (int i = bits - 1; i >= 0; i--)
			{
				// Bits are shifted in most significant first, and each full byte is written.
				cur = (cur << 1) | (int)((value >> i) & 1);
				if (++n == 8)
				{
					out.write(cur);
					cur = 0;
					n = 0;
				}
			}
			return this;
		}

		Bits ue(int value)
		{
			// Exp-Golomb code: len - 1 zeros, then value + 1 in len bits. For example, ue(4) is 5
			// = 101, written as 00101.
			int v = value + 1;
			int len = 32 - Integer.numberOfLeadingZeros(v);
			u(len - 1, 0);
			return u(len, v);
		}

		byte[] rbsp()
		{
			u(1, 1); // stop bit
			// The stop bit is followed by zeros up to a byte boundary.
			while (n != 0)
				u(1, 0);
			return out.toByteArray();
		}
	}

	/** NAL header then the payload with emulation prevention bytes put in. */
	static byte[] nal(int header, byte[] rbsp)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		int zeros = 0;
		for (byte b : rbsp)
		{
			// After two zero bytes, any byte of 3 or less gets an emulation prevention 0x03 in
			// front of it.
			if (zeros >= 2 && (b & 0xff) <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/** High profile 1920x1080 (1088 coded, 8 lines cropped), 4:3 pixels, 25 frames a second. */
	static byte[] highSps()
	{
		Bits b = new Bits();
		// profile_idc 100, constraint flags 0, level_idc 40, sps id 0.
		b.u(8, 100).u(8, 0).u(8, 40).ue(0);
		// chroma_format_idc 1, both bit depths 8, no scaling matrices.
		b.ue(1).ue(0).ue(0).u(1, 0).u(1, 0);
		// Frame number and POC lsb sizes, POC type 0, 4 reference frames, no gaps.
		b.ue(0).ue(0).ue(2).ue(4).u(1, 0);
		// Width (119 + 1) * 16 = 1920, height (67 + 1) * 16 = 1088, frame_mbs_only 1, direct_8x8
		// 1.
		b.ue(119).ue(67).u(1, 1).u(1, 1);
		// Cropping is on. Bottom 4 crop units of 2 lines trim 8 lines: 1088 - 8 = 1080.
		b.u(1, 1).ue(0).ue(0).ue(0).ue(4);
		b.u(1, 1); // vui
		// aspect_ratio_idc 255 with a 4:3 sample ratio, so the display width is 1920 * 4 / 3 =
		// 2560.
		b.u(1, 1).u(8, 255).u(16, 4).u(16, 3);
		b.u(1, 0).u(1, 0).u(1, 0);
		// num_units_in_tick 1 and time_scale 50 give 50 / (2 * 1) = 25 frames a second.
		b.u(1, 1).u(32, 1).u(32, 50).u(1, 1);
		return nal(0x67, b.rbsp());
	}

	/** Baseline 352x288 coded as fields (frame_mbs_only 0), no VUI. */
	static byte[] baselineFieldSps()
	{
		Bits b = new Bits();
		// profile_idc 66, constraint byte 0xc0, level_idc 30, sps id 0, with no chroma fields
		// after them.
		b.u(8, 66).u(8, 0xc0).u(8, 30).ue(0);
		// POC type 2 carries no further POC fields.
		b.ue(0).ue(2).ue(1).u(1, 0);
		// Width 22 * 16 = 352. frame_mbs_only 0 makes each of the 9 map units two macroblock rows:
		// 9 * 2 * 16 = 288.
		b.ue(21).ue(8).u(1, 0).u(1, 0).u(1, 1);
		// With no VUI there is no timing, so the frame rate decodes as 0.
		b.u(1, 0).u(1, 0);
		return nal(0x67, b.rbsp());
	}

	static final byte[] PPS = { 0x68, (byte)0xee, 0x3c, (byte)0x80 };

	static byte[] avcc(byte[] sps, byte[] pps)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.sps = sps;
		info.ppss.add(pps);
		return H264Utils.codecConfigInfoToAVCC(info);
	}

	/**
	 * The avcC of a stream is decoded: frame and display size, profile, level and frame rate come
	 * from the sequence parameter set.
	 */
	@Test
	public void avccDecoded()
	{
		byte[] sps = highSps();
		byte[] avcc = avcc(sps, PPS);
		// Byte 0 is the avcC version 1, byte 1 the profile and byte 3 the level.
		assertEquals(0x01, avcc[0]);
		assertEquals(100, avcc[1]);
		assertEquals(40, avcc[3]);

		ICodecConfigInfoVideo info = H264Utils.decodeAVCC(avcc);
		assertNotNull(info);
		assertEquals(1920, info.getFrameWidth());
		assertEquals(1080, info.getFrameHeight());
		assertEquals(2560, info.getDisplayWidth());
		assertEquals(1080, info.getDisplayHeight());
		assertEquals(100, info.getProfile());
		assertEquals(40, info.getLevel());
		assertEquals(25.0, info.getFrameRate(), 0.001);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertArrayEquals(sps, parts.sps);
		assertEquals(1, parts.ppss.size());
		assertArrayEquals(PPS, parts.ppss.get(0));
		// Hex of profile 100, constraint byte 0 and level 40.
		assertEquals("640028", parts.getProfileLevelIdStr());
		assertEquals(Base64.encodeBytes(sps) + "," + Base64.encodeBytes(PPS), parts.getSpropParameterSetsStr());

		byte[] smooth = H264Utils.configPartsToSmoothPrivateData(parts);
		// A four-byte start code goes before each unit, so byte 3 is 1 and the SPS header 0x67
		// follows it.
		assertEquals(4 + sps.length + 4 + PPS.length, smooth.length);
		assertEquals(1, smooth[3]);
		assertEquals(0x67, smooth[4]);
	}

	/**
	 * Field coding doubles the map units; Baseline has no chroma format fields; the avcC may sit after
	 * the five bytes of an FLV video packet header.
	 */
	@Test
	public void baselineFieldsAtOffset()
	{
		byte[] avcc = avcc(baselineFieldSps(), PPS);
		byte[] packet = new byte[5 + avcc.length];
		// FLV video tag byte for a key frame with codec 7, then four more header bytes before the
		// avcC.
		packet[0] = 0x17;
		System.arraycopy(avcc, 0, packet, 5, avcc.length);

		H264CodecConfigInfo info = H264Utils.decodeAVCC(packet, 5);
		assertEquals(66, info.profileIDC);
		assertEquals(352, info.width);
		assertEquals(288, info.height);
		assertEquals(0.0, info.frameRate, 0.0);
		assertEquals("Baseline", H264Utils.profileIDCToString(info.profileIDC));
		assertEquals("3", H264Utils.levelIDCToString(info.levelIDC));
		assertEquals("3.1", H264Utils.levelIDCToString(31));
	}

	@Test
	public void avccErrors()
	{
		byte[] avcc = avcc(highSps(), PPS);

		byte[] version2 = avcc.clone();
		version2[0] = 2;
		// Only avcC version 1 is accepted.
		assertNull(H264Utils.breakApartAVCC(version2, 0, version2.length));
		assertNull(H264Utils.decodeAVCC(version2));

		// Length 12 cuts the SPS short; length 5 cuts the fixed header short.
		assertNull(H264Utils.breakApartAVCC(avcc, 0, 12));
		assertNull(H264Utils.breakApartAVCC(avcc, 0, 5));

		// a picture parameter set where the sequence parameter set should be
		assertNull(H264Utils.decodeAVCC(avcc(PPS, PPS)));
		assertNull(H264Utils.decodeAVCC(null));

		RTPPacketCodecConfigInfo noSps = new RTPPacketCodecConfigInfo();
		assertNull(H264Utils.codecConfigInfoToAVCC(noSps));
	}

	/**
	 * A frame from an encoder (start codes) gives up its parameter sets; a frame of length prefixed
	 * units is typed by its IDR slice, turned into start code units for Smooth Streaming and a mixed
	 * frame is made all length prefixed, while one all length prefixed stays as it is.
	 */
	@Test
	public void nalUnitFraming()
	{
		byte[] sps = highSps();
		byte[] idr = { 0x65, (byte)0x88, (byte)0x84, 0x00 };
		byte[] slice = { 0x41, (byte)0x9a, 0x02 };

		ByteArrayOutputStream annexB = new ByteArrayOutputStream();
		for (byte[] unit : new byte[][] { sps, PPS, idr })
		{
			annexB.write(0);
			annexB.write(0);
			annexB.write(0);
			annexB.write(1);
			annexB.write(unit, 0, unit.length);
		}
		byte[] frame = annexB.toByteArray();

		RTPPacketCodecConfigInfo found = H264Utils.extractCodecConfigFromFrame(frame, 0, frame.length);
		assertArrayEquals(sps, found.sps);
		assertEquals(1, found.ppss.size());
		assertArrayEquals(PPS, found.ppss.get(0));
		// A bare unit, with no start code and no parameter sets, yields nothing.
		assertNull(H264Utils.extractCodecConfigFromFrame(idr, 0, idr.length));

		byte[] keyFrame = lengthPrefixed(idr);
		byte[] interFrame = lengthPrefixed(slice);
		// 0x65 is an IDR slice and gives 1; 0x41 is a non-IDR slice and gives 2.
		assertEquals(1, H264Utils.extractFrameType(keyFrame, 0, keyFrame.length));
		assertEquals(2, H264Utils.extractFrameType(interFrame, 0, interFrame.length));

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc(sps, PPS), 0, avcc(sps, PPS).length);
		// The key frame gets the SPS and PPS in front of it, each unit behind a four-byte start
		// code; the inter frame gets only itself.
		RTPPacketFragmentList delimited = H264Utils.breakH264PacketIntoDelimitedNALUnits(keyFrame, 0, keyFrame.length, 1, parts);
		assertEquals(4 + sps.length + 4 + PPS.length + 4 + idr.length, delimited.size());
		RTPPacketFragmentList inter = H264Utils.breakH264PacketIntoDelimitedNALUnits(interFrame, 0, interFrame.length, 2, parts);
		assertEquals(4 + slice.length, inter.size());

		// FLV header, a length prefixed unit, then a start code unit
		ByteArrayOutputStream mixed = new ByteArrayOutputStream();
		mixed.write(new byte[] { 0x27, 0x01, 0x00, 0x00, 0x00 }, 0, 5);
		mixed.write(interFrame, 0, interFrame.length);
		mixed.write(new byte[] { 0x00, 0x00, 0x00, 0x01 }, 0, 4);
		mixed.write(slice, 0, slice.length);
		byte[] mixedBytes = mixed.toByteArray();
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(mixedBytes, 5, mixedBytes.length - 5, 4);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(mixedBytes, 0, 5);
		expected.write(interFrame, 0, interFrame.length);
		// The start code unit becomes a 4-byte length prefix, which for the same slice equals
		// interFrame.
		expected.write(interFrame, 0, interFrame.length);
		assertArrayEquals(expected.toByteArray(), fixed);

		// a unit of 300 bytes: its length prefix 00 00 01 2c is no start code
		byte[] longSlice = new byte[300];
		longSlice[0] = 0x41;
		byte[] longFrame = new byte[5 + 4 + longSlice.length];
		// 300 = 0x012c, written big-endian behind 00 00.
		longFrame[7] = 0x01;
		longFrame[8] = 0x2c;
		System.arraycopy(longSlice, 0, longFrame, 9, longSlice.length);
		assertArrayEquals(longFrame, H264Utils.fixH264VideoNALLenStartcodeMix(longFrame, 5, longFrame.length - 5, 4));
	}

	/**
	 * A four-byte big-endian length with only the low byte set, so it holds only units under 256
	 * bytes.
	 */
	static byte[] lengthPrefixed(byte[] unit)
	{
		byte[] ret = new byte[4 + unit.length];
		ret[3] = (byte)unit.length;
		System.arraycopy(unit, 0, ret, 4, unit.length);
		return ret;
	}
}

/*
 * Parses and rewrites H.264 codec data. breakApartAVCC splits an avcC record into
 * H264CodecConfigParts, and decodeAVCC passes its first SPS to decodeSPS. decodeSPS unescapes the
 * payload, reads exp-Golomb fields through readUE and readSE, and computes the cropped frame size;
 * decodeVUI then adds the sample aspect and frame rate. The frame helpers walk NAL units framed
 * either by 4-byte big-endian lengths or by Annex B start codes, and isStartCode tells the two
 * apart. With that they convert between the framings or pull out the parameter sets. All methods
 * are static and keep no state.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 helpers: the AVCDecoderConfigurationRecord (avcC, ISO 14496-15 5.2.4.1), the sequence
 * parameter set (ITU-T H.264 7.3.2.1) and NAL unit framing (length prefixed and Annex B start codes).
 */
public class H264Utils
{
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SEI = 6;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;
	public static final int NALTYPE_AUD = 9;

	public static final byte[] NAL_STARTCODE = { 0x00, 0x00, 0x00, 0x01 };

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 44:
				return "CAVLC 4:4:4";
			case 66:
				return "Baseline";
			case 77:
				return "Main";
			case 88:
				return "Extended";
			case 100:
				return "High";
			case 110:
				return "High 10";
			case 122:
				return "High 4:2:2";
			case 244:
				return "High 4:4:4";
			default:
				break;
		}
		return "Unknown[" + profileIDC + "]";
	}

	public static String levelIDCToString(int levelIDC)
	{
		// The level is ten times the version: 31 gives 3.1 and 40 gives 4.
		if (levelIDC <= 0)
			return "Unknown[" + levelIDC + "]";
		if (levelIDC % 10 == 0)
			return (levelIDC / 10) + "";
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	/**
	 * Split an avcC record into its parameter sets.
	 *
	 * @return the parts or null if the record is not a version 1 avcC or is cut short
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		if (data == null || len < 7 || offset + len > data.length)
			return null;
		if (data[offset] != 0x01)
			return null;

		H264CodecConfigParts parts = new H264CodecConfigParts();
		parts.profileLevel = new byte[] { data[offset + 1], data[offset + 2], data[offset + 3] };
		// The low two bits of byte 4 hold the length size minus one, so 0xff gives 4.
		parts.nalLengthSize = (data[offset + 4] & 0x03) + 1;

		int end = offset + len;
		int pos = offset + 5;
		// The low five bits count the SPS entries; each is a 2-byte big-endian length followed by
		// that many bytes. Only the first SPS is kept, and the others are read past.
		int numSPS = data[pos] & 0x1f;
		pos++;
		for (int i = 0; i < numSPS; i++)
		{
			if (pos + 2 > end)
				return null;
			int spsLen = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
			pos += 2;
			if (pos + spsLen > end)
				return null;
			byte[] sps = new byte[spsLen];
			System.arraycopy(data, pos, sps, 0, spsLen);
			pos += spsLen;
			if (parts.sps == null)
				parts.sps = sps;
		}

		// A record that ends right after its SPS list is accepted with no PPS.
		if (pos >= end)
			return parts;
		int numPPS = data[pos] & 0xff;
		pos++;
		for (int i = 0; i < numPPS; i++)
		{
			if (pos + 2 > end)
				return null;
			int ppsLen = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
			pos += 2;
			if (pos + ppsLen > end)
				return null;
			byte[] pps = new byte[ppsLen];
			System.arraycopy(data, pos, pps, 0, ppsLen);
			pos += ppsLen;
			parts.ppss.add(pps);
		}
		return parts;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		if (data == null)
			return null;
		return decodeAVCC(data, 0);
	}

	/**
	 * Decode the first sequence parameter set of the avcC record that starts at offset.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		if (data == null)
			return null;
		// The whole rest of the array is taken as the record.
		H264CodecConfigParts parts = breakApartAVCC(data, offset, data.length - offset);
		if (parts == null || parts.sps == null)
			return null;
		return decodeSPS(parts.sps, 0, parts.sps.length);
	}

	/**
	 * Remove the emulation prevention bytes (00 00 03) of a NAL unit payload.
	 */
	public static byte[] unescapeRBSP(byte[] data, int offset, int len)
	{
		byte[] ret = new byte[len];
		int outLen = 0;
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = data[offset + i] & 0xff;
			// A 03 after two zero bytes is an emulation prevention byte, so it is dropped and the
			// zero count restarts. Example: 00 00 03 01 becomes 00 00 01.
			if (zeros >= 2 && b == 0x03)
			{
				zeros = 0;
				continue;
			}
			ret[outLen++] = (byte)b;
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		// The copy is trimmed only when bytes were dropped.
		if (outLen == len)
			return ret;
		byte[] trimmed = new byte[outLen];
		System.arraycopy(ret, 0, trimmed, 0, outLen);
		return trimmed;
	}

	/**
	 * Unsigned exp-Golomb: count the zero bits before the first 1, and the value is 2^n - 1 plus
	 * the next n bits. Example: bits 00111 give n = 2, then 11 (3), so the value is 3 + 3 = 6.
	 * More than 31 zeros throws.
	 */
	private static final int readUE(BitReader br)
	{
		int leadingZeros = 0;
		while (br.getInt(1) == 0)
		{
			leadingZeros++;
			if (leadingZeros > 31)
				throw new IllegalStateException("exp-Golomb code too long");
		}
		if (leadingZeros == 0)
			return 0;
		long value = (1L << leadingZeros) - 1 + readBits(br, leadingZeros);
		return (int)value;
	}

	private static final int readSE(BitReader br)
	{
		int value = readUE(br);
		// Maps codes 1, 2, 3 and 4 to 1, -1, 2 and -2: odd codes are positive.
		return ((value & 0x01) == 1) ? (value + 1) / 2 : -(value / 2);
	}

	/**
	 * Reads count bits in chunks of at most 16 and joins them in a long, so 32-bit fields such as
	 * the VUI timing values stay unsigned.
	 */
	private static final long readBits(BitReader br, int count)
	{
		long value = 0;
		while (count > 16)
		{
			value = (value << 16) | br.getInt(16);
			count -= 16;
		}
		if (count > 0)
			value = (value << count) | br.getInt(count);
		return value;
	}

	/**
	 * Reads one scaling list only to move the reader past it. Deltas stop being read once
	 * nextScale reaches 0.
	 */
	private static final void skipScalingList(BitReader br, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
			{
				int delta = readSE(br);
				nextScale = (lastScale + delta + 256) % 256;
			}
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	/**
	 * Profiles whose SPS carries chroma format, bit depth and scaling matrix fields before
	 * log2_max_frame_num.
	 */
	private static final boolean isHighProfile(int profileIDC)
	{
		switch (profileIDC)
		{
			case 100:
			case 110:
			case 122:
			case 244:
			case 44:
			case 83:
			case 86:
			case 118:
			case 128:
			case 138:
			case 139:
			case 134:
			case 135:
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Decode a sequence parameter set NAL unit (starting with its NAL header byte).
	 *
	 * @return the decoded info or null if this is not a sequence parameter set or it is cut short
	 */
	public static H264CodecConfigInfo decodeSPS(byte[] data, int offset, int len)
	{
		if (data == null || len < 4 || (data[offset] & 0x1f) != NALTYPE_SPS)
			return null;

		// The NAL header byte is skipped and emulation prevention is removed before bit reading.
		byte[] rbsp = unescapeRBSP(data, offset + 1, len - 1);
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		try
		{
			BitReader br = new BitReader(rbsp);
			info.profileIDC = br.getInt(8);
			info.constraintFlags = br.getInt(8);
			info.levelIDC = br.getInt(8);
			readUE(br); // seq_parameter_set_id

			int separateColourPlane = 0;
			if (isHighProfile(info.profileIDC))
			{
				info.chromaFormatIDC = readUE(br);
				if (info.chromaFormatIDC == 3)
					separateColourPlane = br.getInt(1);
				readUE(br); // bit_depth_luma_minus8
				readUE(br); // bit_depth_chroma_minus8
				br.getInt(1); // qpprime_y_zero_transform_bypass_flag
				if (br.getInt(1) == 1) // seq_scaling_matrix_present_flag
				{
					// 4:4:4 streams carry twelve scaling list flags and others carry eight. The
					// first six lists are 4x4 (16 values) and the rest are 8x8 (64).
					int count = (info.chromaFormatIDC != 3) ? 8 : 12;
					for (int i = 0; i < count; i++)
					{
						if (br.getInt(1) == 1)
							skipScalingList(br, (i < 6) ? 16 : 64);
					}
				}
			}

			readUE(br); // log2_max_frame_num_minus4
			int picOrderCntType = readUE(br);
			if (picOrderCntType == 0)
				readUE(br); // log2_max_pic_order_cnt_lsb_minus4
			else if (picOrderCntType == 1)
			{
				br.getInt(1); // delta_pic_order_always_zero_flag
				readSE(br); // offset_for_non_ref_pic
				readSE(br); // offset_for_top_to_bottom_field
				int cycle = readUE(br);
				for (int i = 0; i < cycle; i++)
					readSE(br);
			}

			readUE(br); // max_num_ref_frames
			br.getInt(1); // gaps_in_frame_num_value_allowed_flag
			int widthInMbs = readUE(br) + 1;
			int heightInMapUnits = readUE(br) + 1;
			info.frameMBSOnly = br.getInt(1) == 1;
			if (!info.frameMBSOnly)
				br.getInt(1); // mb_adaptive_frame_field_flag
			br.getInt(1); // direct_8x8_inference_flag

			int cropLeft = 0;
			int cropRight = 0;
			int cropTop = 0;
			int cropBottom = 0;
			if (br.getInt(1) == 1)
			{
				cropLeft = readUE(br);
				cropRight = readUE(br);
				cropTop = readUE(br);
				cropBottom = readUE(br);
			}

			// Crop offsets are in chroma sample units. Horizontally the unit is 2 for 4:2:0 and
			// 4:2:2; vertically it is 2 for 4:2:0, doubled again for field coding. Monochrome or
			// separate planes use 1, or 2 vertically for fields.
			int chromaArrayType = (separateColourPlane == 1) ? 0 : info.chromaFormatIDC;
			int cropUnitX = 1;
			int cropUnitY = info.frameMBSOnly ? 1 : 2;
			if (chromaArrayType != 0)
			{
				int subWidthC = (info.chromaFormatIDC == 3) ? 1 : 2;
				int subHeightC = (info.chromaFormatIDC == 1) ? 2 : 1;
				cropUnitX = subWidthC;
				cropUnitY *= subHeightC;
			}

			info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
			// Example: 1920x1080 is coded as 120 by 68 macroblocks, frame-only and 4:2:0, with a
			// bottom crop of 4. The height is then 68*16 - 2*4 = 1080 and the width 120*16 = 1920.
			// Field coding doubles the map unit height.
			info.height = (info.frameMBSOnly ? 1 : 2) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
			info.displayWidth = info.width;
			info.displayHeight = info.height;

			// The VUI is read only if bits remain after the crop fields.
			if (br.remaining() > 0 && br.getInt(1) == 1) // vui_parameters_present_flag
				decodeVUI(br, info);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(H264Utils.class).debug("H264Utils.decodeSPS: " + e.toString());
			// A read failure after the size is known still returns the partly filled info. A
			// failure before that gives null.
			if (info.width <= 0 || info.height <= 0)
				return null;
		}

		return info;
	}

	private static final void decodeVUI(BitReader br, H264CodecConfigInfo info)
	{
		if (br.getInt(1) == 1) // aspect_ratio_info_present_flag
		{
			int aspectRatioIDC = br.getInt(8);
			if (aspectRatioIDC == 255)
			{
				info.sarWidth = br.getInt(16);
				info.sarHeight = br.getInt(16);
			}
			else if (aspectRatioIDC > 0 && aspectRatioIDC < SAR_TABLE.length)
			{
				info.sarWidth = SAR_TABLE[aspectRatioIDC][0];
				info.sarHeight = SAR_TABLE[aspectRatioIDC][1];
			}
			// The width is scaled by the sample aspect and rounded to nearest. Example: 1440 wide
			// with SAR 4:3 gives (5760 + 1) / 3 = 1920.
			if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
				info.displayWidth = (info.width * info.sarWidth + info.sarHeight / 2) / info.sarHeight;
		}

		if (br.getInt(1) == 1) // overscan_info_present_flag
			br.getInt(1);

		if (br.getInt(1) == 1) // video_signal_type_present_flag
		{
			br.getInt(4);
			if (br.getInt(1) == 1) // colour_description_present_flag
				br.getInt(24);
		}

		if (br.getInt(1) == 1) // chroma_loc_info_present_flag
		{
			readUE(br);
			readUE(br);
		}

		if (br.getInt(1) == 1) // timing_info_present_flag
		{
			long numUnitsInTick = readBits(br, 32);
			long timeScale = readBits(br, 32);
			if (numUnitsInTick > 0 && timeScale > 0)
				info.frameRate = ((double)timeScale) / ((double)(2 * numUnitsInTick));
		}
	}

	/**
	 * Indexed by aspect_ratio_idc. Entry 0 is not used, and 255 is handled above as an explicit
	 * ratio.
	 */
	private static final int[][] SAR_TABLE = { { 0, 0 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 }, { 24, 11 }, { 20, 11 }, { 32, 11 }, { 80, 33 }, { 18, 11 }, { 15, 11 }, { 64, 33 }, { 160, 99 }, { 4, 3 }, { 3, 2 }, { 2, 1 } };

	/**
	 * Build an avcC record from the parameter sets, with a nal length size of 4.
	 *
	 * @param profileLevel profile, compatibility and level bytes or null to take them from the sps
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo, byte[] profileLevel)
	{
		if (codecConfigInfo == null || codecConfigInfo.sps == null || codecConfigInfo.sps.length < 4 || codecConfigInfo.ppss == null)
			return null;

		byte[] sps = codecConfigInfo.sps;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x01);
		// Bytes 1 to 3 are the given profile, compatibility and level bytes, or else bytes 1 to 3
		// of the SPS after its NAL header.
		if (profileLevel != null && profileLevel.length >= 3)
			out.write(profileLevel, 0, 3);
		else
			out.write(sps, 1, 3);
		// 0xff marks a length size of 4 (low bits 3, as breakApartAVCC reads them) and 0xe1 marks
		// one SPS (low five bits 1).
		out.write(0xff);
		out.write(0xe1);
		out.write((sps.length >> 8) & 0xff);
		out.write(sps.length & 0xff);
		out.write(sps, 0, sps.length);
		// Each set is written as a 2-byte big-endian length then its bytes, the layout
		// breakApartAVCC reads.
		out.write(codecConfigInfo.ppss.size() & 0xff);
		for (byte[] pps : codecConfigInfo.ppss)
		{
			out.write((pps.length >> 8) & 0xff);
			out.write(pps.length & 0xff);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		return codecConfigInfoToAVCC(codecConfigInfo, null);
	}

	/**
	 * The parameter sets as Annex B: start code, sps, start code, each pps (the Smooth Streaming CodecPrivateData).
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(NAL_STARTCODE, 0, NAL_STARTCODE.length);
		out.write(parts.sps, 0, parts.sps.length);
		for (byte[] pps : parts.ppss)
		{
			out.write(NAL_STARTCODE, 0, NAL_STARTCODE.length);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Turn a frame of 4 byte length prefixed NAL units into start code delimited NAL units. Key
	 * frames get the parameter sets first.
	 */
	public static RTPPacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buffer, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		RTPPacketFragmentList fragments = new RTPPacketFragmentList();

		// Frame type 1 is a key frame, the value extractFrameType returns for IDR, so the
		// parameter sets go only before key frames.
		if (frameType == 1 && parts != null && parts.sps != null)
		{
			fragments.addPacketFragment(new RTPPacketFragment(NAL_STARTCODE, 0, NAL_STARTCODE.length));
			fragments.addPacketFragment(new RTPPacketFragment(parts.sps, 0, parts.sps.length));
			for (byte[] pps : parts.ppss)
			{
				fragments.addPacketFragment(new RTPPacketFragment(NAL_STARTCODE, 0, NAL_STARTCODE.length));
				fragments.addPacketFragment(new RTPPacketFragment(pps, 0, pps.length));
			}
		}

		int pos = 0;
		while (pos + 4 <= len)
		{
			// Each unit is a 4-byte big-endian length followed by the unit. A zero length or one
			// that runs past len ends the walk, and the remaining bytes are dropped.
			int nalLen = byteArrayToInt(buffer, offset + pos, 4);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > len)
				break;
			fragments.addPacketFragment(new RTPPacketFragment(NAL_STARTCODE, 0, NAL_STARTCODE.length));
			fragments.addPacketFragment(new RTPPacketFragment(buffer, offset + pos, nalLen));
			pos += nalLen;
		}
		return fragments;
	}

	/**
	 * @return 1 (key frame) if the frame of length prefixed NAL units holds an IDR slice, else 2 (inter frame)
	 */
	public static int extractFrameType(byte[] buffer, int offset, int len)
	{
		int pos = 0;
		// Uses < rather than <= so that at least one byte follows the length to hold the NAL
		// header.
		while (pos + 4 < len)
		{
			int nalLen = byteArrayToInt(buffer, offset + pos, 4);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > len)
				break;
			int nalType = buffer[offset + pos] & 0x1f;
			if (nalType == NALTYPE_IDR)
				return 1;
			pos += nalLen;
		}
		return 2;
	}

	/**
	 * Find the NAL units of a frame framed either by start codes or by 4 byte lengths.
	 */
	private static final List<int[]> findNALUnits(byte[] buffer, int offset, int len)
	{
		List<int[]> ret = new ArrayList<int[]>();
		int end = offset + len;
		// The framing is decided once, from the first bytes. A buffer that starts with a length is
		// read entirely as length framed.
		if (isStartCode(buffer, offset, end))
		{
			int start = -1;
			int i = offset;
			while (i + 3 <= end)
			{
				if (buffer[i] == 0 && buffer[i + 1] == 0 && buffer[i + 2] == 1)
				{
					if (start >= 0)
					{
						int nalEnd = i;
						// A zero before the next 00 00 01 belongs to a 4-byte start code, so it is
						// cut from the unit before it. Example: A 00 00 00 01 B gives units A and
						// B.
						if (nalEnd > start && buffer[nalEnd - 1] == 0)
							nalEnd--;
						ret.add(new int[] { start, nalEnd - start });
					}
					i += 3;
					start = i;
				}
				else
					i++;
			}
			// The last unit runs to the end of the buffer.
			if (start >= 0 && start < end)
				ret.add(new int[] { start, end - start });
		}
		else
		{
			int pos = offset;
			while (pos + 4 <= end)
			{
				int nalLen = byteArrayToInt(buffer, pos, 4);
				pos += 4;
				if (nalLen <= 0 || pos + nalLen > end)
					break;
				ret.add(new int[] { pos, nalLen });
				pos += nalLen;
			}
		}
		return ret;
	}

	/**
	 * Collect the sequence and picture parameter sets of a frame.
	 *
	 * @return the parameter sets or null if the frame has no sequence parameter set
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		for (int[] nal : findNALUnits(buffer, offset, len))
		{
			if (nal[1] <= 0)
				continue;
			int nalType = buffer[nal[0]] & 0x1f;
			// Only the first SPS is kept, and every PPS is collected in order. The type comes from
			// the low five bits of the NAL header.
			if (nalType == NALTYPE_SPS && info.sps == null)
			{
				info.sps = new byte[nal[1]];
				System.arraycopy(buffer, nal[0], info.sps, 0, nal[1]);
			}
			else if (nalType == NALTYPE_PPS)
			{
				byte[] pps = new byte[nal[1]];
				System.arraycopy(buffer, nal[0], pps, 0, nal[1]);
				info.ppss.add(pps);
			}
		}
		if (info.sps == null)
			return null;
		return info;
	}

	/**
	 * Rewrite a frame whose NAL units are framed by a mix of start codes and lengths so that every
	 * NAL unit has a length prefix of nalLengthSize bytes. The bytes before offset are kept.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buffer, int offset, int len, int nalLengthSize)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(buffer, 0, offset);

		int end = offset + len;
		int pos = offset;
		while (pos < end)
		{
			if (isStartCode(buffer, pos, end))
			{
				// the rest is framed by start codes
				for (int[] nal : findNALUnits(buffer, pos, end - pos))
				{
					writeLength(out, nal[1], nalLengthSize);
					out.write(buffer, nal[0], nal[1]);
				}
				break;
			}

			// Otherwise a length of nalLengthSize bytes is read. A bad length ends the rewrite,
			// and the remaining bytes are left out.
			if (pos + nalLengthSize > end)
				break;
			int nalLen = byteArrayToInt(buffer, pos, nalLengthSize);
			int nalStart = pos + nalLengthSize;
			if (nalLen <= 0 || nalStart + nalLen > end)
				break;

			if (isStartCode(buffer, nalStart, nalStart + nalLen))
			{
				// a length prefixed unit that holds start code delimited units
				for (int[] nal : findNALUnits(buffer, nalStart, nalLen))
				{
					writeLength(out, nal[1], nalLengthSize);
					out.write(buffer, nal[0], nal[1]);
				}
			}
			else
			{
				writeLength(out, nalLen, nalLengthSize);
				out.write(buffer, nalStart, nalLen);
			}
			pos = nalStart + nalLen;
		}
		return out.toByteArray();
	}

	private static final boolean isStartCode(byte[] buffer, int pos, int end)
	{
		// A 3-byte 00 00 01 counts as a start code only if the region does not parse cleanly as
		// 4-byte length framing, since a length such as 00 00 01 xx starts with the same bytes. A
		// 4-byte 00 00 00 01 always counts.
		if (pos + 3 <= end && buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1)
			return !isLengthFramed(buffer, pos, end);
		return pos + 4 <= end && buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 0 && buffer[pos + 3] == 1;
	}

	private static final boolean isLengthFramed(byte[] buffer, int pos, int end)
	{
		// True only when every length is positive and the lengths chain exactly to end. Example:
		// 00 00 01 00 followed by 256 bytes that fill the region is length framed.
		while (pos + 4 <= end)
		{
			int nalLen = byteArrayToInt(buffer, pos, 4);
			if (nalLen <= 0 || nalLen > end - pos - 4)
				return false;
			pos += 4 + nalLen;
		}
		return pos == end;
	}

	private static final void writeLength(ByteArrayOutputStream out, int value, int size)
	{
		// Writes the low size bytes of value, big-endian.
		for (int i = size - 1; i >= 0; i--)
			out.write((value >> (8 * i)) & 0xff);
	}

	/**
	 * Big-endian read of size bytes. With size 4, a top byte of 0x80 or more gives a negative
	 * number, which the callers treat as a bad length.
	 */
	private static final int byteArrayToInt(byte[] buffer, int offset, int size)
	{
		int value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | (buffer[offset + i] & 0xff);
		return value;
	}
}

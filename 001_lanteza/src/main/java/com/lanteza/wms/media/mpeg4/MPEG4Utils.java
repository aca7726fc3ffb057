package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 part 2 (ISO 14496-2) helpers: the visual object sequence and video object layer headers
 * that make up the codec config, and the coding type of a video object plane.
 */
public class MPEG4Utils
{
	public static final int STARTCODE_VOS = 0xB0;
	public static final int STARTCODE_VO = 0xB5;
	public static final int STARTCODE_GOV = 0xB3;
	public static final int STARTCODE_VOP = 0xB6;

	/**
	 * Indexed by aspect_ratio_info. Entry 0 gives no scaling, and code 15 reads its ratio from the
	 * stream instead.
	 */
	public static final int[][] ASPECT_RATIOS = { { 0, 1 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 } };

	/**
	 * Reads buf[i] to buf[i + 2], so callers keep i + 2 inside the buffer.
	 */
	private static final boolean isStartCode(byte[] buf, int i)
	{
		return buf[i] == 0x00 && buf[i + 1] == 0x00 && buf[i + 2] == 0x01;
	}

	private static final boolean isConfigStartCode(int code)
	{
		// Config start codes are visual object sequence, visual object, video object (0x00-0x1F)
		// and video object layer (0x20-0x2F).
		return code == STARTCODE_VOS || code == STARTCODE_VO || code <= 0x2F;
	}

	/**
	 * Decode the visual object sequence and video object layer headers of a codec config.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] configBytes, int offset, int len)
	{
		MPEG4CodecConfigInfo configInfo = new MPEG4CodecConfigInfo();
		if (configBytes == null)
			return configInfo;

		// i < len - 4 keeps the byte after the start code, offset + i + 4, inside the config.
		for (int i = 0; i < len - 4; i++)
		{
			if (!isStartCode(configBytes, offset + i))
				continue;

			int code = configBytes[offset + i + 3] & 0xff;
			if (code == STARTCODE_VOS)
			{
				configInfo.profile_and_level_indication = configBytes[offset + i + 4] & 0xff;
				configInfo.profile = (configInfo.profile_and_level_indication >> 4) & 0x0f;
				configInfo.level = configInfo.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2F)
			{
				// The layer body runs from after its start code to the end of the config, so len2
				// is at least 1.
				int len2 = len - (i + 4);
				byte[] vol = new byte[len2];
				System.arraycopy(configBytes, offset + i + 4, vol, 0, len2);
				try
				{
					// On a decode error, fields read before it stay set, and only a debug line is
					// logged.
					decodeVOL(new BitReader(vol), configInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MPEG4Utils.class).debug("MPEG4Utils.decodeConfigBytes: " + e.toString());
				}
				// Only the first video object layer is decoded.
				break;
			}
		}

		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;
		// Only the width is scaled. For example, 352x288 at 12:11 gives a display width of 384.
		if (configInfo.aspect_ratio_info_num > 0 && configInfo.aspect_ratio_info_den > 0)
			configInfo.displayWidth = (configInfo.frameWidth * configInfo.aspect_ratio_info_num) / configInfo.aspect_ratio_info_den;

		return configInfo;
	}

	/**
	 * Reads fields in bitstream order; every skip must match its bit count, or all later fields
	 * shift.
	 */
	private static final void decodeVOL(BitReader bitr, MPEG4CodecConfigInfo configInfo)
	{
		bitr.skip(1); // random_accessible_vol
		configInfo.vo_type = bitr.getInt(8);
		configInfo.vo_ver_id = 1;
		if (bitr.getInt(1) == 1) // is_object_layer_identifier
		{
			configInfo.vo_ver_id = bitr.getInt(4);
			bitr.skip(3); // video_object_layer_priority
		}

		configInfo.aspect_ratio_info = bitr.getInt(4);
		if (configInfo.aspect_ratio_info == 15)
		{
			configInfo.aspect_ratio_info_num = bitr.getInt(8);
			configInfo.aspect_ratio_info_den = bitr.getInt(8);
		}
		else if (configInfo.aspect_ratio_info > 0 && configInfo.aspect_ratio_info < ASPECT_RATIOS.length)
		{
			configInfo.aspect_ratio_info_num = ASPECT_RATIOS[configInfo.aspect_ratio_info][0];
			configInfo.aspect_ratio_info_den = ASPECT_RATIOS[configInfo.aspect_ratio_info][1];
		}

		configInfo.vol_control_parameters = bitr.getInt(1);
		if (configInfo.vol_control_parameters == 1)
		{
			bitr.skip(2); // chroma_format
			bitr.skip(1); // low_delay
			if (bitr.getInt(1) == 1) // vbv_parameters
				bitr.skip(79);
		}

		configInfo.shape = bitr.getInt(2);
		if (configInfo.shape == 3 && configInfo.vo_ver_id != 1)
			bitr.skip(4); // video_object_layer_shape_extension

		bitr.skip(1); // marker
		configInfo.time_base_den = bitr.getInt(16);
		bitr.skip(1); // marker

		// Uses the smallest n (1 to 16) with 2^n >= time_base_den. For example, 30000 needs 15
		// bits.
		int timeIncrementBits = 1;
		while (timeIncrementBits < 16 && (1 << timeIncrementBits) < configInfo.time_base_den)
			timeIncrementBits++;

		configInfo.fixed_vop_rate = bitr.getInt(1);
		if (configInfo.fixed_vop_rate == 1)
			configInfo.time_base_num = bitr.getInt(timeIncrementBits);

		// time_base_num stays 0 without a fixed rate, so frameRate is set only then. For example,
		// 30000/1001 gives about 29.97.
		if (configInfo.time_base_num > 0 && configInfo.time_base_den > 0)
			configInfo.frameRate = ((double)configInfo.time_base_den) / ((double)configInfo.time_base_num);

		// Size is read only for rectangular shape 0; other shapes leave frame and display size at
		// 0.
		if (configInfo.shape == 0)
		{
			bitr.skip(1); // marker
			configInfo.frameWidth = bitr.getInt(13);
			bitr.skip(1); // marker
			configInfo.frameHeight = bitr.getInt(13);
			bitr.skip(1); // marker
			// The bit read here is 1 for interlaced, so this stores its inverse.
			configInfo.progressive_frame = bitr.getInt(1) == 1 ? 0 : 1; // interlaced
		}
	}

	/**
	 * Copy the headers of a packet that come before its first video object plane (visual object
	 * sequence, visual object and video object layer).
	 *
	 * @return the config bytes or null if the packet holds no video object layer
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return null;
		int size = Math.min(rtpPacket.getSize(), buf.length);

		int start = -1;
		int end = size;
		boolean seenVOL = false;
		// i < size - 3 keeps buf[i + 3] inside the packet.
		for (int i = 0; i < size - 3; i++)
		{
			if (!isStartCode(buf, i))
				continue;
			int code = buf[i + 3] & 0xff;
			if (isConfigStartCode(code))
			{
				// Config runs from the first config start code to the first other start code after
				// it, or to the end. Other start codes before it are skipped.
				if (start < 0)
					start = i;
				if (code >= 0x20)
					seenVOL = true;
			}
			else if (start >= 0)
			{
				end = i;
				break;
			}
		}

		// A run without a video object layer is not taken as config.
		if (!seenVOL || start < 0)
			return null;

		byte[] codecBytes = new byte[end - start];
		System.arraycopy(buf, start, codecBytes, 0, codecBytes.length);
		return codecBytes;
	}

	/**
	 * Set the frame type of a packet from the coding type of its video object plane.
	 *
	 * @return false if the packet holds no video object plane
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecConfigBytes)
	{
		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return false;
		int size = Math.min(rtpPacket.getSize(), buf.length);

		// Only the first video object plane is looked at.
		for (int i = 0; i < size - 4; i++)
		{
			if (isStartCode(buf, i) && (buf[i + 3] & 0xff) == STARTCODE_VOP)
			{
				// The coding type is the top two bits after the start code. 0 (I) maps to 1, 2 (B)
				// to 3, and 1 (P) and 3 (S) to 2.
				int codingType = (buf[i + 4] >> 6) & 0x03;
				switch (codingType)
				{
					case 0:
						rtpPacket.setFrameType(1);
						break;
					case 2:
						rtpPacket.setFrameType(3);
						break;
					default:
						rtpPacket.setFrameType(2);
						break;
				}
				return true;
			}
		}
		return false;
	}
}

/*
 * Stateless bit-level codecs for AAC framing. decodeFrame parses a 7-byte ADTS header into an
 * AACFrame, and decodeFirstChunkAACP uses it to scan a buffer for two consecutive matching
 * headers. decodeAACCodecConfig and encodeAACCodecConfig read and write the AudioSpecificConfig,
 * and codecConfigToWaveFormatEX wraps a config in a WAVEFORMATEX. The two tables map rate and
 * channel indexes to values, and an out-of-range index gives 0.
 */
package com.lanteza.wms.media.aac;

/**
 * AAC helpers: the AudioSpecificConfig (ISO 14496-3 1.6.2.1) and the ADTS frame header (ISO 13818-7 6.2).
 */
public class AACUtils
{
	public static final int AAC_HEADER_SIZE = 7;

	/**
	 * Indexes 13 to 15 hold 0 because they name no table rate. Index 15 means the config carries
	 * an explicit rate.
	 */
	public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0 };

	public static final int[] AAC_CHANNELS = { 0, 1, 2, 3, 4, 5, 6, 8 };

	public static final int PROFILE_MAIN = 1;
	public static final int PROFILE_LC = 2;
	public static final int PROFILE_SSR = 3;
	public static final int PROFILE_LTP = 4;
	public static final int PROFILE_SBR = 5;
	public static final int PROFILE_PS = 29;

	public static String profileObjectTypeToString(int profileObjectType)
	{
		switch (profileObjectType)
		{
			case PROFILE_MAIN:
				return "Main";
			case PROFILE_LC:
				return "LC";
			case PROFILE_SSR:
				return "SSR";
			case PROFILE_LTP:
				return "LTP";
			case PROFILE_SBR:
				return "HE";
			case PROFILE_PS:
				return "HEv2";
			default:
				break;
		}
		return "Unknown[" + profileObjectType + "]";
	}

	public static int sampleRateFromIndex(int rateIndex)
	{
		if (rateIndex < 0 || rateIndex >= AAC_SAMPLERATES.length)
			return 0;
		return AAC_SAMPLERATES[rateIndex];
	}

	public static int channelsFromIndex(int channelIndex)
	{
		if (channelIndex < 0 || channelIndex >= AAC_CHANNELS.length)
			return 0;
		return AAC_CHANNELS[channelIndex];
	}

	public static int sampleRateToIndex(int sampleRate)
	{
		// Only the 13 real rates are searched, so a rate of 0 or one not in the table gives -1.
		// For example, 44100 gives 4.
		for (int i = 0; i < 13; i++)
		{
			if (AAC_SAMPLERATES[i] == sampleRate)
				return i;
		}
		return -1;
	}

	/**
	 * Reads count bits, most significant first, from any bit position: bit pos lives in byte pos/8
	 * at shift 7-(pos%8). Callers check that count bits remain before calling.
	 */
	private static final int getBits(byte[] data, int bitOffset, int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			int pos = bitOffset + i;
			value = (value << 1) | ((data[pos >> 3] >> (7 - (pos & 0x07))) & 0x01);
		}
		return value;
	}

	/**
	 * Decode an AudioSpecificConfig that starts at offset.
	 *
	 * @return the frame parameters or null if the config is too short or names no valid rate
	 */
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		if (data == null || offset < 0 || data.length - offset < 2)
			return null;

		// bitsEnd works out to data.length*8. Each read below first checks it, so a config that is
		// too short returns null instead of running off the array.
		int bitsLen = (data.length - offset) * 8;
		int bit = offset * 8;
		int bitsEnd = offset * 8 + bitsLen;

		// Example: bytes 12 10 give type 2 (LC), rate index 4 (44100) and channel index 2. The
		// next bit is frameLengthFlag 0, so the frame has 1024 samples.
		int objectType = getBits(data, bit, 5);
		bit += 5;
		// Object type 31 is an escape: the real type is 32 plus the next six bits.
		if (objectType == 31)
		{
			if (bit + 6 > bitsEnd)
				return null;
			objectType = 32 + getBits(data, bit, 6);
			bit += 6;
		}

		if (bit + 4 > bitsEnd)
			return null;
		int rateIndex = getBits(data, bit, 4);
		bit += 4;
		int sampleRate = 0;
		if (rateIndex == 0x0f)
		{
			if (bit + 24 > bitsEnd)
				return null;
			sampleRate = getBits(data, bit, 24);
			bit += 24;
		}
		else
			sampleRate = sampleRateFromIndex(rateIndex);

		if (bit + 4 > bitsEnd)
			return null;
		int channelIndex = getBits(data, bit, 4);
		bit += 4;

		if (sampleRate <= 0)
			return null;

		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(objectType);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(sampleRate);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channelsFromIndex(channelIndex));

		// For SBR and PS the frame keeps the outer type. coreType becomes the type that follows
		// the extension rate and is used only for the frameLengthFlag test. If those bits are
		// absent, coreType stays 5 or 29 and no flag is read.
		int coreType = objectType;
		if (objectType == PROFILE_SBR || objectType == PROFILE_PS)
		{
			// explicit SBR signalling: extension rate then the core object type
			if (bit + 4 <= bitsEnd)
			{
				int extIndex = getBits(data, bit, 4);
				bit += 4;
				if (extIndex == 0x0f)
					bit += 24;
				if (bit + 5 <= bitsEnd)
				{
					coreType = getBits(data, bit, 5);
					bit += 5;
				}
			}
		}

		// GASpecificConfig: frameLengthFlag picks 960 samples
		if (coreType >= 1 && coreType <= 4 && bit + 1 <= bitsEnd)
		{
			if (getBits(data, bit, 1) == 1)
				frame.setSampleCount(960);
		}

		return frame;
	}

	/**
	 * Write the two byte AudioSpecificConfig of a frame at offset.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] data, int offset)
	{
		int objectType = frame.getProfileObjectType();
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();

		// The layout is 5 bits of type, 4 bits of rate index and 4 bits of channel index, then
		// frameLengthFlag at 0x04. Types above 31 keep only their low five bits, and an explicit
		// rate is not written. Example: type 2, index 4 and channel index 2 give 0x1210, written
		// as 12 10.
		int value = ((objectType & 0x1f) << 11) | ((rateIndex & 0x0f) << 7) | ((channelIndex & 0x0f) << 3);
		if (frame.getSampleCount() == 960)
			value |= 0x04;
		data[offset] = (byte)((value >> 8) & 0xff);
		data[offset + 1] = (byte)(value & 0xff);
	}

	public static boolean isADTSSync(byte[] data, int offset)
	{
		// Checks twelve set sync bits and zero layer bits; the 0xf6 mask ignores the MPEG id bit
		// and the protection bit. Two bytes must be readable at offset.
		return (data[offset] & 0xff) == 0xff && (data[offset + 1] & 0xf6) == 0xf0;
	}

	/**
	 * Decode the ADTS header that starts at offset.
	 *
	 * @return the frame or null if there is no valid header at offset
	 */
	public static AACFrame decodeFrame(byte[] data, int offset)
	{
		if (data == null || offset < 0 || data.length - offset < AAC_HEADER_SIZE)
			return null;

		if (!isADTSSync(data, offset))
			return null;

		int b1 = data[offset + 1] & 0xff;
		int b2 = data[offset + 2] & 0xff;
		int b3 = data[offset + 3] & 0xff;
		int b4 = data[offset + 4] & 0xff;
		int b5 = data[offset + 5] & 0xff;
		int b6 = data[offset + 6] & 0xff;

		boolean protectionAbsent = (b1 & 0x01) == 1;
		// ADTS stores the profile as object type minus one, hence the +1 below. Example: a third
		// byte of 0x50 gives profile 1 (LC, type 2) and rate index 4.
		int profile = (b2 >> 6) & 0x03;
		int rateIndex = (b2 >> 2) & 0x0f;
		int channelIndex = ((b2 & 0x01) << 2) | ((b3 >> 6) & 0x03);
		// A 13-bit length spread over three bytes, including the header. With a CRC the header is
		// 9 bytes, so the minimum checked below depends on protectionAbsent.
		int frameLength = ((b3 & 0x03) << 11) | (b4 << 3) | ((b5 >> 5) & 0x07);
		int rawDataBlocks = b6 & 0x03;

		if (rateIndex > 12)
			return null;
		if (frameLength < (protectionAbsent ? AAC_HEADER_SIZE : AAC_HEADER_SIZE + 2))
			return null;

		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(profile + 1);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(AAC_SAMPLERATES[rateIndex]);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channelsFromIndex(channelIndex));
		frame.setSize(frameLength);
		frame.setSampleCount((rawDataBlocks + 1) * 1024);
		frame.setErrorBitsAbsent(protectionAbsent);
		return frame;
	}

	public static AACFrame decodeFrame(byte[] data, long offset)
	{
		if (offset < 0 || offset > Integer.MAX_VALUE)
			return null;
		return decodeFrame(data, (int)offset);
	}

	/**
	 * True if the ADTS header at offset has the given rate and channel indexes.
	 */
	public static boolean compareFrameParams(byte[] data, int offset, int rateIndex, int channelIndex)
	{
		AACFrame frame = decodeFrame(data, offset);
		if (frame == null)
			return false;
		return frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	/**
	 * Find where the first run of chained ADTS frames starts in a buffer.
	 *
	 * @return offset of the first frame that is followed by a second valid frame, else len
	 */
	public static long decodeFirstChunkAACP(byte[] data, int offset, long len)
	{
		// end is relative to offset and capped by the buffer, so a len larger than the remaining
		// data only scans the bytes that exist.
		long end = Math.min(len, data.length - offset);
		for (int i = 0; i + AAC_HEADER_SIZE <= end; i++)
		{
			AACFrame frame = decodeFrame(data, offset + i);
			if (frame == null)
				continue;

			// A candidate counts only if another header with the same rate and channel indexes
			// starts exactly frame size bytes later. This filters out false sync words inside a
			// payload.
			long next = i + frame.getSize();
			if (next + AAC_HEADER_SIZE > end)
				continue;

			AACFrame nextFrame = decodeFrame(data, (int)(offset + next));
			if (nextFrame != null && nextFrame.getRateIndex() == frame.getRateIndex() && nextFrame.getChannelIndex() == frame.getChannelIndex())
				return i;
		}
		return len;
	}

	/**
	 * Build a WAVEFORMATEX (format tag 0x00FF) that carries the AudioSpecificConfig as its extra data.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] data, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(data, offset);
		if (frame == null || len <= 0)
			return null;

		// An 18-byte WAVEFORMATEX header written little-endian: format tag, channels, rate,
		// average bytes per second left 0, block align 1, bits per sample 16 and the extra size.
		// The len config bytes follow it.
		byte[] ret = new byte[18 + len];
		int pos = 0;
		pos = putLE(ret, pos, 0x00ff, 2);
		pos = putLE(ret, pos, frame.getChannels(), 2);
		pos = putLE(ret, pos, frame.getSampleRate(), 4);
		pos = putLE(ret, pos, 0, 4);
		pos = putLE(ret, pos, 1, 2);
		pos = putLE(ret, pos, 16, 2);
		pos = putLE(ret, pos, len, 2);
		System.arraycopy(data, offset, ret, pos, len);
		return ret;
	}

	/**
	 * Writes count bytes low byte first and returns the position after them, so the calls chain.
	 */
	private static final int putLE(byte[] buffer, int pos, int value, int count)
	{
		for (int i = 0; i < count; i++)
			buffer[pos + i] = (byte)((value >> (8 * i)) & 0xff);
		return pos + count;
	}
}

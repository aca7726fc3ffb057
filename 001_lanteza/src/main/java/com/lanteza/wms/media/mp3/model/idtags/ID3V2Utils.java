package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 sync safe integers: 7 bits in each byte, the top bit always zero.
 */
public class ID3V2Utils
{
	/**
	 * Writes big-endian, 7 bits a byte, and bits above 7*size are lost. For example, 200 in 4
	 * bytes gives 00 00 01 48.
	 */
	public static void intToByteArraySafeSync(int value, byte[] buffer, int offset, int size)
	{
		for (int i = size - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}

	/**
	 * The top bit of each byte is ignored; a size over 4 overflows int.
	 */
	public static int byteArrayToIntSafeSync(byte[] buffer, int offset, int size)
	{
		int value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 7) | (buffer[offset + i] & 0x7f);
		return value;
	}
}

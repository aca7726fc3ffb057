package com.lanteza.util;

/**
 * Writes bits, most significant first, into a byte array.
 */
public class BitWriter
{
	private byte[] buffer;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Bits written so far.
	 */
	public int count()
	{
		return bitPos;
	}

	/**
	 * Writes the low bits (at most 32) of value.
	 */
	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int idx = bitPos >> 3;
			int mask = 0x80 >> (bitPos & 0x07);
			// Zero bits are cleared as well, so written bits replace what the buffer held, and the
			// other bits of the byte stay: putInt(3, 5) on 0xFF gives 0xBF.
			if (((value >> i) & 0x01) != 0)
				buffer[idx] |= mask;
			else
				buffer[idx] &= ~mask;
			bitPos++;
		}
	}
}

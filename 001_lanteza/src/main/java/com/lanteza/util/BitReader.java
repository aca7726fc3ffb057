package com.lanteza.util;

/**
 * Reads bits, most significant first, from a part of a byte array.
 */
public class BitReader
{
	private byte[] buffer;
	private int start;
	private int bitLength;
	private int bitPos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	/**
	 * Reads the first len bytes of buffer.
	 */
	public BitReader(byte[] buffer, int len)
	{
		this(buffer, 0, len);
	}

	public BitReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.start = offset;
		// len counts bytes; the reader holds len * 8 bits.
		this.bitLength = len * 8;
	}

	/**
	 * Bits read (or skipped) so far.
	 */
	public int count()
	{
		return bitPos;
	}

	/**
	 * Bits left to read.
	 */
	public int remaining()
	{
		return bitLength - bitPos;
	}

	public void skip(int bits)
	{
		if (bits > remaining())
			throw new IndexOutOfBoundsException("skip " + bits + " bits, " + remaining() + " left");
		bitPos += bits;
	}

	public int getBit()
	{
		return getInt(1);
	}

	/**
	 * Reads bits (at most 32) as an unsigned value.
	 */
	public int getInt(int bits)
	{
		// The check comes before reading, so a failed read leaves the position unchanged.
		if (bits > remaining())
			throw new IndexOutOfBoundsException("read " + bits + " bits, " + remaining() + " left");
		int value = 0;
		for (int i = 0; i < bits; i++)
		{
			// Bit bitPos lies in byte bitPos / 8, counted from the high bit: from 0xA0, getInt(3)
			// gives binary 101 = 5.
			int b = buffer[start + (bitPos >> 3)] >> (7 - (bitPos & 0x07));
			value = (value << 1) | (b & 0x01);
			bitPos++;
		}
		return value;
	}

	/**
	 * Reads bits as a two's complement value.
	 */
	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// The top bit read is the sign: 4 bits 1100 give 12, extended to -4. 32 bits are already
		// signed, and 0 bits give 0.
		if (bits < 32 && bits > 0 && (value & (1 << (bits - 1))) != 0)
			value |= -1 << bits;
		return value;
	}
}

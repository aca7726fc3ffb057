package com.lanteza.util;

/**
 * A counter of a given bit width (such as a 32 bit RTP timestamp) extended to a long that keeps
 * counting past the roll over of the counter.
 */
public class RolloverLong
{
	private final int bits;
	private final long mask;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		// With 64 bits the mask is set directly, because a Java long shifted by 64 does not
		// change.
		this.mask = bits >= 64 ? -1L : (1L << bits) - 1;
	}

	/**
	 * Takes the next value of the counter; the extended value moves by the (signed) distance to it.
	 */
	public void set(long counter)
	{
		counter &= mask;
		if (!isSet || bits >= 64)
		{
			value = counter;
			isSet = true;
			return;
		}

		// The distance is taken as signed; e.g. with 32 bits, value 0xFFFFFFF0 and counter 0x10
		// give delta 0x20, forward past the roll over.
		long delta = (counter - (value & mask)) & mask;
		if (delta >= (1L << (bits - 1)))
			delta -= (1L << bits);
		value += delta;
	}

	/**
	 * Sets the extended value itself.
	 */
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}

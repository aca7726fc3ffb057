package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class Base64Test
{
	/**
	 * The test vectors of RFC 4648 are encoded and decoded.
	 */
	@Test
	public void encodedAndDecoded()
	{
		String[] plain = { "", "f", "fo", "foo", "foob", "fooba", "foobar" };
		String[] encoded = { "", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy" };
		for (int i = 0; i < plain.length; i++)
		{
			// Each input byte short of a multiple of 3 shows as padding: 1 byte gives 2 characters
			// and "==", 2 bytes give 3 characters and "=".
			assertEquals(encoded[i], Base64.encodeBytes(plain[i].getBytes()));
			assertArrayEquals(plain[i].getBytes(), Base64.decode(encoded[i]));
		}

		// All 256 byte values, so every character of the alphabet is written and read.
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++)
			all[i] = (byte)i;
		assertArrayEquals(all, Base64.decode(Base64.encodeBytes(all)));
		// Offset 3, length 3 of "foobar" is "bar".
		assertEquals("YmFy", Base64.encodeBytes("foobar".getBytes(), 3, 3, Base64.DONT_BREAK_LINES));
	}

	/**
	 * Without DONT_BREAK_LINES a line break follows every 76 characters; decoding skips white space.
	 */
	@Test
	public void linesBrokenUnlessTold()
	{
		byte[] data = new byte[60];
		String broken = Base64.encodeBytes(data);
		// 60 bytes give 80 characters. The break comes after the 76th, so the text is 80 plus one
		// '\n' = 81.
		assertEquals(76, broken.indexOf('\n'));
		assertEquals(81, broken.length());
		assertEquals(-1, Base64.encodeBytes(data, Base64.DONT_BREAK_LINES).indexOf('\n'));
		assertArrayEquals(data, Base64.decode(broken));
	}

	/**
	 * Missing padding is accepted (SDP parameter sets often lack it); text that is not Base64 gives null.
	 */
	@Test
	public void paddingAndBadText()
	{
		assertArrayEquals("fo".getBytes(), Base64.decode("Zm8"));
		assertNull(Base64.decode("Zm9v!"));
		assertNull(Base64.decode(null));
	}

	/**
	 * The program's own strings pass through unchanged.
	 */
	@Test
	public void insertGivesTextBack()
	{
		assertEquals("", Base64.insert("", 47 * 63));
		assertEquals("abc", Base64.insert("abc", 5));
	}
}

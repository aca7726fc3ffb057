package com.lanteza.util;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet).
 */
public class Base64
{
	/** Encode without line breaks. */
	public static final int DONT_BREAK_LINES = 8;

	/** Length of an encoded line when lines are broken. */
	public static final int MAX_LINE_LENGTH = 76;

	/**
	 * Gives back text as it is: the program's own strings pass through here.
	 */
	public static String insert(String text, int n)
	{
		return text;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	/**
	 * Encodes len bytes from off; without DONT_BREAK_LINES in options a line break follows every
	 * MAX_LINE_LENGTH characters.
	 */
	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] part = source;
		// The encoder takes a whole array, so a part is copied out first; the whole array is used
		// as it is.
		if (off != 0 || len != source.length)
		{
			part = new byte[len];
			System.arraycopy(source, off, part, 0, len);
		}

		String encoded = java.util.Base64.getEncoder().encodeToString(part);
		// Lines break with '\n' only, with no break at the end: 100 characters give 76, '\n', then
		// 24.
		if ((options & DONT_BREAK_LINES) != 0 || encoded.length() <= MAX_LINE_LENGTH)
			return encoded;

		StringBuffer out = new StringBuffer(encoded.length() + encoded.length() / MAX_LINE_LENGTH);
		for (int i = 0; i < encoded.length(); i += MAX_LINE_LENGTH)
		{
			if (i > 0)
				out.append('\n');
			out.append(encoded, i, Math.min(encoded.length(), i + MAX_LINE_LENGTH));
		}
		return out.toString();
	}

	/**
	 * Decodes Base64 text (white space is skipped, padding may be left out). Returns null if the
	 * text is not Base64.
	 */
	public static byte[] decode(String s)
	{
		if (s == null)
			return null;

		StringBuffer clean = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Line breaks and spaces are dropped because the JDK basic decoder rejects any
			// character outside the alphabet.
			if (!Character.isWhitespace(c))
				clean.append(c);
		}

		try
		{
			return java.util.Base64.getDecoder().decode(clean.toString());
		}
		catch (IllegalArgumentException e)
		{
			// Bad characters or a bad length give null; an empty string gives an empty array.
			return null;
		}
	}
}

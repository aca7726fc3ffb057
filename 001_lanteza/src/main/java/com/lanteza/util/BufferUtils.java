/*
 * Packs and unpacks integers of 1 to 8 bytes, hex and Latin-1 text, and MPEG-2 CRC-32 values.
 * Every integer helper ends in byteArrayToLong or the five-argument longToByteArray, both of which
 * loop over len bytes, so the caller picks width and byte order. The CRC table is built once, on
 * first use.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Conversions between numbers, strings and bytes. Numbers are big endian unless littleEndian is given.
 */
public class BufferUtils
{
	private static final char[] HEXCHARS = "0123456789abcdef".toCharArray();
	/**
	 * This is built lazily by getCRCTable and stays null until the first doCRC32.
	 */
	private static int[] crcTable = null;

	public static int byteArrayToInt(byte[] b)
	{
		// Reads all of b; with more than 4 bytes, only the last 4 survive the cast to int.
		return byteArrayToInt(b, 0, b.length, false);
	}

	/**
	 * Reads four bytes at offset.
	 */
	public static int byteArrayToInt(byte[] b, int offset)
	{
		return byteArrayToInt(b, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len)
	{
		return byteArrayToInt(b, offset, len, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len, boolean littleEndian)
	{
		// The cast keeps the low 32 bits with no sign extension for short inputs, so bytes FF FF
		// give 65535, not -1.
		return (int)byteArrayToLong(b, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] b, int offset, int len)
	{
		// The cast keeps 16 bits, so bytes FF FF give -1 here.
		return (short)byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b)
	{
		return byteArrayToLong(b, 0, b.length, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len)
	{
		return byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Little endian walks from the last byte back, so with len 2 the bytes 34 12 read as
			// 0x1234.
			int idx = littleEndian ? offset + len - 1 - i : offset + i;
			// The & 0xFF stops negative bytes from sign-extending; with more than 8 bytes, the
			// first ones are shifted out.
			value = (value << 8) | (b[idx] & 0xFF);
		}
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value & 0xFFFFFFFFL, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		// The int widens with sign extension, so -1 with len 6 gives six FF bytes.
		return longToByteArray(value, len);
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, b, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] b = new byte[len];
		longToByteArray(value, b, 0, len, false);
		return b;
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Big endian puts the lowest byte at offset+len-1. Bits beyond len bytes are dropped,
			// so 0x1234 in 1 byte gives 34.
			int idx = littleEndian ? offset + i : offset + len - 1 - i;
			b[idx] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Masking gives 0 to 65535 instead of a negative short; the buffer advances by 2 and
		// follows its own byte order.
		return buffer.getShort() & 0xFFFF;
	}

	/**
	 * The bytes as characters, one byte one character (ISO-8859-1).
	 */
	public static String byteArrayToString(byte[] b)
	{
		return byteArrayToString(b, 0, b.length);
	}

	public static String byteArrayToString(byte[] b, int offset, int len)
	{
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char)(b[offset + i] & 0xFF);
		return new String(chars);
	}

	public static String encodeHexString(byte[] b)
	{
		return encodeHexString(b, 0, b.length);
	}

	public static String encodeHexString(byte[] b, int offset, int len)
	{
		char[] chars = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int v = b[offset + i] & 0xFF;
			// The high nibble comes first, in lowercase, so 0xAB becomes "ab".
			chars[i * 2] = HEXCHARS[v >> 4];
			chars[i * 2 + 1] = HEXCHARS[v & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Hex text to bytes; an odd number of digits is read as if a leading zero were there.
	 */
	public static byte[] decodeHexString(String hex)
	{
		if (hex == null)
			return null;
		hex = hex.trim();
		// For example, "abc" becomes "0abc", giving bytes 0a bc.
		if ((hex.length() % 2) != 0)
			hex = "0" + hex;

		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			// Character.digit returns -1 for a non-hex character, including inner spaces. Input
			// that is empty or only white space gives an empty array.
			if (hi < 0 || lo < 0)
				throw new NumberFormatException("not a hex string: " + hex);
			b[i] = (byte)((hi << 4) | lo);
		}
		return b;
	}

	public static boolean startsWith(byte[] b, byte[] prefix)
	{
		// A null on either side gives false; an empty prefix matches any non-null array.
		if (b == null || prefix == null || b.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (b[i] != prefix[i])
				return false;
		}
		return true;
	}

	/**
	 * Synchronized so that concurrent first calls never see a half-filled table; later calls just
	 * return the cached array.
	 */
	private static synchronized int[] getCRCTable()
	{
		if (crcTable == null)
		{
			int[] table = new int[256];
			for (int i = 0; i < 256; i++)
			{
				// Each entry is the CRC of byte i placed in the top 8 bits and shifted out over 8
				// steps, XORing the polynomial whenever the top bit was set.
				int crc = i << 24;
				for (int j = 0; j < 8; j++)
					crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
				table[i] = crc;
			}
			crcTable = table;
		}
		return crcTable;
	}

	/**
	 * The CRC-32 of MPEG-2 sections (polynomial 0x04C11DB7, no reflection) of len bytes from offset,
	 * starting from crc. The result has its bytes swapped, so that writing it low byte first puts
	 * the CRC into the section in its network (big endian) order.
	 */
	public static int doCRC32(int crc, byte[] b, int offset, int len)
	{
		int[] table = getCRCTable();
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ table[((crc >>> 24) ^ b[offset + i]) & 0xFF];
		return Integer.reverseBytes(crc);
	}
}

package com.lanteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Text forms of bytes and times for the log.
 */
public class DebugUtils
{
	public static String formatBytes(byte[] b)
	{
		if (b == null)
			return "null";
		return formatBytes(b, 0, b.length);
	}

	/**
	 * A hex dump: 16 bytes a line, each line starting with its offset and ending with the bytes as
	 * characters.
	 */
	public static String formatBytes(byte[] b, int offset, int len)
	{
		if (b == null)
			return "null";
		StringBuffer out = new StringBuffer();
		// len 0 gives an empty string.
		for (int line = 0; line < len; line += 16)
		{
			// Offsets count from offset, not from the start of b, and are padded to eight hex
			// digits.
			String pos = Integer.toHexString(line);
			for (int i = pos.length(); i < 8; i++)
				out.append('0');
			out.append(pos).append(": ");

			StringBuffer chars = new StringBuffer();
			for (int i = 0; i < 16; i++)
			{
				if (line + i < len)
				{
					int v = b[offset + line + i] & 0xFF;
					out.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0x0F, 16)).append(' ');
					// Only printable ASCII 0x20..0x7E shows; other bytes show as '.'.
					chars.append(v >= 0x20 && v < 0x7F ? (char)v : '.');
				}
				else
					out.append("   ");
			}
			out.append(' ').append(chars).append('\n');
		}
		return out.toString();
	}

	public static String formatBytesShort(byte[] b)
	{
		if (b == null)
			return "null";
		return formatBytesShort(b, 0, b.length);
	}

	/**
	 * The bytes in hex on one line, separated by spaces.
	 */
	public static String formatBytesShort(byte[] b, int offset, int len)
	{
		if (b == null)
			return "null";
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				out.append(' ');
			int v = b[offset + i] & 0xFF;
			out.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0x0F, 16));
		}
		return out.toString();
	}

	/**
	 * A duration as [-]h:mm:ss.SSS.
	 */
	public static String formatMilliseconds(long time)
	{
		String sign = time < 0 ? "-" : "";
		// The sign is printed once and the parts come from the absolute value: -1500 gives
		// "-0:00:01.500", 3723004 gives "1:02:03.004". Hours do not wrap at 24.
		time = Math.abs(time);
		long hours = time / 3600000;
		long minutes = (time / 60000) % 60;
		long seconds = (time / 1000) % 60;
		long millis = time % 1000;
		return String.format("%s%d:%02d:%02d.%03d", sign, hours, minutes, seconds, millis);
	}

	/**
	 * A time (milliseconds since 1970) in ISO 8601 form, UTC.
	 */
	public static String formatUtcTime(long time)
	{
		// A new format on each call, since SimpleDateFormat is not thread safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}
}

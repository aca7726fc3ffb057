package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Helpers for the variable length integers and strings of AMF3.
 */
public class AMF3Utils
{
	public static final int MAXINT = 0x0FFFFFFF;
	public static final int MININT = -0x10000000;

	/**
	 * Reads an unsigned 29 bit integer (U29).
	 */
	public static int deserializeInt(ByteBuffer byteBuff)
	{
		int value = 0;
		// Each of the first three bytes gives 7 bits while its high bit is set; a fourth byte
		// gives all 8. E.g. 0x81 0x00 is 128.
		for (int i = 0; i < 3; i++)
		{
			int b = byteBuff.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		int b = byteBuff.get() & 0xFF;
		return (value << 8) | b;
	}

	/**
	 * Reads a 29 bit signed integer (the AMF3 integer type).
	 */
	public static int deserializeIntSigned(ByteBuffer byteBuff)
	{
		int value = deserializeInt(byteBuff);
		// Bit 28 is the sign of the 29 bit value; e.g. 0x1FFFFFFF becomes -1.
		if ((value & 0x10000000) != 0)
			value |= 0xE0000000;
		return value;
	}

	/**
	 * Writes the low 29 bits of value as U29.
	 */
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Values outside MININT to MAXINT wrap; e.g. -1 is written as 0x1FFFFFFF in four bytes.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			// The last of four bytes carries 8 bits, hence the shifts of 22, 15 and 8.
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	/**
	 * Reads a string or a string reference.
	 */
	public static String deserializeString(ByteBuffer byteBuff, AMFDataContextDeserialize context) throws IOException
	{
		int ref = deserializeInt(byteBuff);
		// Low bit 0: the rest is the index of a string read earlier in this context.
		if ((ref & 0x01) == 0)
			return context.getString(ref >> 1);

		int len = ref >> 1;
		// An empty string is never added to the string table, so it cannot be referenced.
		if (len == 0)
			return "";

		byte[] bytes = new byte[len];
		byteBuff.get(bytes);
		String value = new String(bytes, "UTF-8");
		context.addString(value);
		return value;
	}

	/**
	 * Reads a string that is never sent as a reference (XML).
	 */
	public static String deserializeLongString(ByteBuffer byteBuff, int len) throws IOException
	{
		byte[] bytes = new byte[len];
		byteBuff.get(bytes);
		return new String(bytes, "UTF-8");
	}
}

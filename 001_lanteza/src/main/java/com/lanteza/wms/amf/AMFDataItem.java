/*
 * Wraps one scalar AMF value: the kind sits in the inherited type field and the payload in value,
 * which is null for null and undefined. It converts the value to Java numbers and booleans and
 * writes it in AMF0 or AMF3, as the serialize context says. In AMF3, XML and dates use the
 * context's object reference table and strings use its string table. Write errors are logged, not
 * thrown, so bytes already written stay in the stream.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.util.Date;

/**
 * A simple AMF value: number, boolean, string, date, XML, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		// int and long go through the double constructor, so a long above 2^53 loses precision:
		// 9007199254740993 is stored as 9007199254740992.
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	static AMFDataItem createUndefined()
	{
		AMFDataItem item = new AMFDataItem();
		item.type = DATA_TYPE_UNDEFINED;
		return item;
	}

	/**
	 * Stores the text through the String constructor, then retags the item as XML.
	 */
	static AMFDataItem createXML(String xml)
	{
		AMFDataItem item = new AMFDataItem(xml);
		item.type = DATA_TYPE_XML;
		return item;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * Dates give epoch milliseconds. Strings and XML are trimmed and parsed, and text that is not
	 * a number, such as "abc", gives 0, as do null and undefined.
	 */
	public double doubleValue()
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				return ((Double)value).doubleValue();
			case DATA_TYPE_BOOLEAN:
				return ((Boolean)value).booleanValue() ? 1 : 0;
			case DATA_TYPE_DATE:
				return ((Date)value).getTime();
			case DATA_TYPE_STRING:
			case DATA_TYPE_XML:
				try
				{
					return Double.parseDouble(((String)value).trim());
				}
				catch (NumberFormatException e)
				{
					return 0;
				}
		}
		return 0;
	}

	/**
	 * A string is first parsed as an exact long, so "9007199254740993" keeps every digit. "3.7"
	 * fails that parse and falls back to doubleValue, which gives 3.
	 */
	public long longValue()
	{
		if (type == DATA_TYPE_STRING)
		{
			try
			{
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
				// not an integer: read it as a number
			}
		}
		else if (type == DATA_TYPE_DATE)
			return ((Date)value).getTime();
		return (long)doubleValue();
	}

	public int intValue()
	{
		// Narrowing keeps only the low 32 bits, so 4294967297 becomes 1.
		return (int)longValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)longValue();
	}

	public byte byteValue()
	{
		return (byte)longValue();
	}

	/**
	 * Only the text "true", in any case and with spaces trimmed, is true. Other text, null,
	 * undefined and XML are false; every date is true.
	 */
	public boolean booleanValue()
	{
		switch (type)
		{
			case DATA_TYPE_BOOLEAN:
				return ((Boolean)value).booleanValue();
			case DATA_TYPE_NUMBER:
				return ((Double)value).doubleValue() != 0;
			case DATA_TYPE_STRING:
				return ((String)value).trim().equalsIgnoreCase("true");
			case DATA_TYPE_DATE:
				return true;
		}
		return false;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(out);
			else
				serializeAMF3(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				out.write(0);
				out.writeDouble(((Double)value).doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(1);
				out.write(((Boolean)value).booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			{
				byte[] bytes = ((String)value).getBytes("UTF-8");
				// The AMF0 string marker 2 has a 16-bit length, so text over 65535 UTF-8 bytes is
				// written as marker 12 with a 32-bit length.
				if (bytes.length > 0xFFFF)
				{
					out.write(12);
					out.writeInt(bytes.length);
				}
				else
				{
					out.write(2);
					out.writeShort(bytes.length);
				}
				out.write(bytes);
				break;
			}
			case DATA_TYPE_XML:
			{
				byte[] bytes = ((String)value).getBytes("UTF-8");
				out.write(15);
				out.writeInt(bytes.length);
				out.write(bytes);
				break;
			}
			case DATA_TYPE_DATE:
				out.write(11);
				out.writeDouble(((Date)value).getTime());
				// The trailing 16 bits are the AMF0 time zone field, always written as 0.
				out.writeShort(0);
				break;
			case DATA_TYPE_UNDEFINED:
				out.write(6);
				break;
			default:
				out.write(5);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = ((Double)value).doubleValue();
				int i = (int)d;
				// The integer form is used only for a whole number inside the AMF3 int range that
				// is not -0.0. 1/d is negative only for -0.0, so -0.0 keeps its sign as a double.
				// Thus 7.0 writes marker 4 then 7, and 7.5 writes marker 5 then eight bytes.
				if (i == d && i >= AMF3Utils.MININT && i <= AMF3Utils.MAXINT && !(d == 0 && 1 / d < 0))
				{
					out.write(4);
					AMF3Utils.serializeInt(out, i);
				}
				else
				{
					out.write(5);
					out.writeDouble(d);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				// AMF3 carries the boolean in the marker itself, 3 for true and 2 for false, with
				// no payload.
				out.write(((Boolean)value).booleanValue() ? 3 : 2);
				break;
			case DATA_TYPE_STRING:
				out.write(6);
				context.writeString(out, (String)value);
				break;
			case DATA_TYPE_XML:
			{
				out.write(11);
				// A repeat of this same instance is written as index<<1 with the low bit 0. The
				// first time, the header is the byte length with the low bit 1.
				int idx = context.getObjectReference(this);
				if (idx >= 0)
					AMF3Utils.serializeInt(out, idx << 1);
				else
				{
					byte[] bytes = ((String)value).getBytes("UTF-8");
					AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
					out.write(bytes);
				}
				break;
			}
			case DATA_TYPE_DATE:
			{
				out.write(8);
				int idx = context.getObjectReference(this);
				if (idx >= 0)
					AMF3Utils.serializeInt(out, idx << 1);
				else
				{
					// Header 1 means an inline date: the low bit is set and the other bits are
					// unused. The milliseconds follow as a double.
					AMF3Utils.serializeInt(out, 1);
					out.writeDouble(((Date)value).getTime());
				}
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(0);
				break;
			default:
				out.write(1);
				break;
		}
	}

	public String toString()
	{
		switch (type)
		{
			case DATA_TYPE_NULL:
				return "null";
			case DATA_TYPE_UNDEFINED:
				return "undefined";
			case DATA_TYPE_NUMBER:
			{
				double d = ((Double)value).doubleValue();
				// Whole numbers below 1e15 in magnitude print without a fraction, so 42.0 gives
				// "42". Fractions, 1e15 and above, and NaN use Double.toString, so 0.5 stays
				// "0.5".
				if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
					return Long.toString((long)d);
				return Double.toString(d);
			}
		}
		// Strings, XML, booleans and dates print through their own toString.
		return value.toString();
	}
}

/*
 * Base of every AMF value, and the dispatcher that decodes one value. deserializeInnerObject reads
 * a marker byte and, by the encoding the context is in, goes through the AMF0 or the AMF3 table.
 * Scalars become AMFDataItem, while containers are built by their own constructors, which call
 * back into deserializeInnerObject for each element. One context carries the reference tables and
 * the current encoding through the whole recursion. triggerAMF3Switch walks objects and arrays to
 * find a byte array, which only AMF3 can carry.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Base of every AMF value. The type is the AMF0 marker of the value; values that only AMF3 knows
 * have their own type.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_AMF3_BYTEARRAY = 17;

	/**
	 * Stays undefined until a subclass constructor sets its own type.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public void serialize(DataOutputStream out)
	{
		// Each call starts a fresh AMF0 context (encoding 0), so references are never shared
		// across calls.
		serialize(out, createContextSerialize(0));
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bbuff = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bbuff));
		return bbuff.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True if the value holds something (a byte array) that only AMF3 can carry.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		if (data instanceof AMFDataByteArray)
			return true;
		if (data instanceof AMFDataObj)
		{
			AMFDataObj obj = (AMFDataObj)data;
			// Depth first: the walk stops at the first byte array it finds, however deep.
			for (String key : obj.getKeys())
			{
				if (triggerAMF3Switch(obj.get(key)))
					return true;
			}
		}
		else if (data instanceof AMFDataArray)
		{
			AMFDataArray arr = (AMFDataArray)data;
			for (int i = 0; i < arr.size(); i++)
			{
				if (triggerAMF3Switch(arr.get(i)))
					return true;
			}
		}
		return false;
	}

	/**
	 * Reads one value, in the encoding the context is in.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer byteBuff, AMFDataContextDeserialize context) throws IOException
	{
		// The marker is consumed here, which is why the error messages subtract 1 to report its
		// position.
		int marker = byteBuff.get() & 0xFF;
		if (context.isAMF0())
			return deserializeAMF0(marker, byteBuff, context);
		return deserializeAMF3(marker, byteBuff, context);
	}

	private static AMFData deserializeAMF0(int marker, ByteBuffer byteBuff, AMFDataContextDeserialize context) throws IOException
	{
		switch (marker)
		{
			case 0:
				return new AMFDataItem(byteBuff.getDouble());
			case 1:
				return new AMFDataItem(byteBuff.get() != 0);
			case 2:
				// The 16-bit length is masked so it stays unsigned: a short of 0x8000 reads as
				// -32768, and the mask gives 32768.
				return new AMFDataItem(AMF3Utils.deserializeLongString(byteBuff, byteBuff.getShort() & 0xFFFF));
			case 3:
				return new AMFDataObj(byteBuff, context);
			case 5:
				return new AMFDataItem();
			case 6:
			case 13:
				return AMFDataItem.createUndefined();
			case 7:
				// A 16-bit index into the objects the context has already recorded.
				return context.getObject(byteBuff.getShort() & 0xFFFF);
			case 8:
				return new AMFDataMixedArray(byteBuff, context);
			case 10:
				return new AMFDataArray(byteBuff, context);
			case 11:
			{
				double time = byteBuff.getDouble();
				byteBuff.getShort(); // time zone, always 0
				// The double of milliseconds is truncated to a long.
				return new AMFDataItem(new Date((long)time));
			}
			case 12:
				return new AMFDataItem(AMF3Utils.deserializeLongString(byteBuff, byteBuff.getInt()));
			case 15:
				return AMFDataItem.createXML(AMF3Utils.deserializeLongString(byteBuff, byteBuff.getInt()));
			case 16:
			{
				// The class name is read and dropped, so a typed object decodes as a plain
				// AMFDataObj.
				AMF3Utils.deserializeLongString(byteBuff, byteBuff.getShort() & 0xFFFF); // class name
				return new AMFDataObj(byteBuff, context);
			}
			case 17:
			{
				// The switch marker makes the next single value AMF3, after which the context goes
				// back to AMF0.
				context.setObjectEncoding(3);
				AMFData data = deserializeInnerObject(byteBuff, context);
				context.setObjectEncoding(0);
				return data;
			}
			default:
				throw new IOException("unknown AMF0 type " + marker + " at " + (byteBuff.position() - 1));
		}
	}

	private static AMFData deserializeAMF3(int marker, ByteBuffer byteBuff, AMFDataContextDeserialize context) throws IOException
	{
		switch (marker)
		{
			case 0:
				return AMFDataItem.createUndefined();
			case 1:
				return new AMFDataItem();
			case 2:
				return new AMFDataItem(false);
			case 3:
				return new AMFDataItem(true);
			case 4:
				// The 29-bit value is sign-extended, so 0x1FFFFFFF becomes -1.
				return new AMFDataItem(AMF3Utils.deserializeIntSigned(byteBuff));
			case 5:
				return new AMFDataItem(byteBuff.getDouble());
			case 6:
				return new AMFDataItem(AMF3Utils.deserializeString(byteBuff, context));
			case 7:
			case 11:
			{
				// Low bit 0 makes this a reference whose index is the remaining bits: header 4
				// points to object 2, while header 7 means an inline XML string of 3 bytes.
				// Markers 7 and 11 both decode as XML.
				int ref = AMF3Utils.deserializeInt(byteBuff);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				AMFDataItem item = AMFDataItem.createXML(AMF3Utils.deserializeLongString(byteBuff, ref >> 1));
				context.addObject(item);
				return item;
			}
			case 8:
			{
				int ref = AMF3Utils.deserializeInt(byteBuff);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				// For an inline date, only the low bit of the header is used, and the milliseconds
				// follow as a double.
				AMFDataItem item = new AMFDataItem(new Date((long)byteBuff.getDouble()));
				context.addObject(item);
				return item;
			}
			case 9:
			{
				int ref = AMF3Utils.deserializeInt(byteBuff);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				// The header is stored in the context so that the array constructor uses it
				// instead of reading it again. The check below peeks at the next byte with an
				// absolute get, so the position does not move: 0x01 is an empty first key, which
				// means no associative part.
				context.setIntData(ref);
				// no associative part: a plain array
				if (byteBuff.get(byteBuff.position()) == 0x01)
					return new AMFDataArray(byteBuff, context);
				// A non-empty first key means the array has named entries, so it is read as a
				// mixed array.
				return new AMFDataMixedArray(byteBuff, context);
			}
			case 10:
			{
				int ref = AMF3Utils.deserializeInt(byteBuff);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				context.setIntData(ref);
				return new AMFDataObj(byteBuff, context);
			}
			case 12:
			{
				int ref = AMF3Utils.deserializeInt(byteBuff);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				byte[] bytes = new byte[ref >> 1];
				byteBuff.get(bytes);
				AMFDataByteArray item = new AMFDataByteArray(bytes);
				// A byte array is recorded after its bytes are read; containers record themselves
				// in their constructors before their children.
				context.addObject(item);
				return item;
			}
			default:
				throw new IOException("unknown AMF3 type " + marker + " at " + (byteBuff.position() - 1));
		}
	}
}

/*
 * Dense AMF array. Decoding reads the element count in the form of the context's encoding and
 * records the array in the context before its elements, so a nested reference back to it resolves.
 * Encoding writes an AMF3 reference if the context already knows the array; otherwise it writes
 * the count and each element, passing along the same context. Errors are logged rather than
 * thrown, which can leave a partly filled array.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A strict (dense) AMF array.
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		super();
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer byteBuff, AMFDataContextDeserialize context)
	{
		this();
		deserialize(byteBuff, context);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public AMFData get(int pos)
	{
		// An index out of range gives null instead of throwing.
		if (pos < 0 || pos >= items.size())
			return null;
		return items.get(pos);
	}

	public AMFData remove(int pos)
	{
		if (pos < 0 || pos >= items.size())
			return null;
		return items.remove(pos);
	}

	public Object getValue()
	{
		// The live list, so a change made through it changes the array.
		return items;
	}

	public void deserialize(ByteBuffer byteBuff, AMFDataContextDeserialize context)
	{
		try
		{
			int count = 0;
			if (!context.isAMF0())
			{
				// After marker 9, AMFData has already read the header into the context, so it is
				// taken from there; otherwise it is read here.
				int ref = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(byteBuff);
				count = ref >> 1;
				// Recorded before any element is read. The associative entries that follow are
				// read until an empty key and dropped.
				context.addObject(this);

				// associative part, empty for a strict array
				while (AMF3Utils.deserializeString(byteBuff, context).length() > 0)
					AMFData.deserializeInnerObject(byteBuff, context);
			}
			else
			{
				context.addObject(this);
				// In AMF0 the array is also recorded before its 32-bit count and its elements.
				count = byteBuff.getInt();
			}

			for (int i = 0; i < count; i++)
				items.add(AMFData.deserializeInnerObject(byteBuff, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize[" + byteBuff.position() + "/" + byteBuff.limit() + "]: " + e.toString());
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(9);
				// An index of 0 or more means the array is already known, so only idx << 1 is
				// written: index 3 gives 6.
				int idx = context.getObjectReference(this);
				if (idx >= 0)
				{
					AMF3Utils.serializeInt(out, idx << 1);
					return;
				}
				// The inline header is count << 1 | 1, so 3 items give 7.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				// An empty associative part marks a strict array.
				AMF3Utils.serializeZeroLengthString(out);
			}
			else
			{
				out.write(10);
				// AMF0 writes the count as a 32-bit int.
				out.writeInt(items.size());
			}

			// The elements share the context, so references stay consistent.
			for (AMFData item : items)
				item.serialize(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append("[");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				out.append(", ");
			out.append(String.valueOf(items.get(i)));
		}
		out.append("]");
		return out.toString();
	}
}

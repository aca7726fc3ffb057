/*
 * Keeps named members in a hash map plus a list of names in first-added order. Lookups go by name,
 * while index access, serialization and toString follow that order. deserialize reads AMF0
 * name/value pairs up to the end marker, or an AMF3 header with traits, and resolves references
 * through the shared deserialize context. serialize writes AMF0 pairs or an AMF3 dynamic anonymous
 * object. Both methods log errors rather than throw, so a failed read keeps the members read so
 * far.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: members by name, kept in the order they were added.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Holds each name once; put and remove keep it in step with members.
	 */
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		super();
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(byte buff[])
	{
		this();
		deserialize(ByteBuffer.wrap(buff));
	}

	public AMFDataObj(byte buff[], int offset, int length)
	{
		this();
		deserialize(ByteBuffer.wrap(buff, offset, length));
	}

	public AMFDataObj(ByteBuffer byteBuff)
	{
		this();
		deserialize(byteBuff);
	}

	public AMFDataObj(ByteBuffer byteBuff, AMFDataContextDeserialize context)
	{
		this();
		deserialize(byteBuff, context);
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	/**
	 * The index follows insertion order, and an index outside 0..size()-1 gives null rather than
	 * an exception.
	 */
	public AMFData get(int idx)
	{
		String key = getKey(idx);
		return key == null ? null : members.get(key);
	}

	public String getKey(int idx)
	{
		if (idx < 0 || idx >= order.size())
			return null;
		return order.get(idx);
	}

	/**
	 * Returns a copy, so callers can change it without touching the order list.
	 */
	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public String getString(String name)
	{
		AMFData data = members.get(name);
		if (data == null)
			return null;
		return data.toString();
	}

	/**
	 * Only scalar items convert; a missing member or a nested object gives 0.
	 */
	public int getInt(String name)
	{
		AMFData data = members.get(name);
		if (data instanceof AMFDataItem)
			return ((AMFDataItem)data).intValue();
		return 0;
	}

	public double getDouble(String name)
	{
		AMFData data = members.get(name);
		if (data instanceof AMFDataItem)
			return ((AMFDataItem)data).doubleValue();
		return 0;
	}

	public AMFDataObj getObject(String name)
	{
		// A missing name gives null, and a member that is not an AMFDataObj throws
		// ClassCastException.
		return (AMFDataObj)members.get(name);
	}

	/**
	 * Replacing a value keeps the name's original position; only a new name is appended.
	 */
	public void put(String name, AMFData value)
	{
		if (!members.containsKey(name))
			order.add(name);
		members.put(name, value);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData remove(String name)
	{
		order.remove(name);
		return members.remove(name);
	}

	public Object getValue()
	{
		return members;
	}

	/**
	 * After a zero length name: the end of object marker follows.
	 */
	protected boolean isObjEnd(ByteBuffer byteBuff, AMFDataContextDeserialize context)
	{
		// Peeks at the byte without consuming it, so when it is not 9 the buffer still points at
		// the value after the empty name.
		if (byteBuff.hasRemaining() && byteBuff.get(byteBuff.position()) == 9)
		{
			byteBuff.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer byteBuff)
	{
		deserialize(byteBuff, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer byteBuff, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				// A caller that already read the header integer passes it through the context;
				// otherwise it is read here.
				int ref = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(byteBuff);

				AMFDataContextDeserialize.Traits traits = null;
				// Bit 1 clear means a traits reference: header 5 reuses the traits at index 5>>2 =
				// 1.
				if ((ref & 0x02) == 0)
					traits = context.getTraits(ref >> 2);
				else
				{
					traits = new AMFDataContextDeserialize.Traits();
					// For inline traits, bit 2 marks externalizable, bit 3 marks dynamic, and the
					// bits from 4 up count the sealed names. So 0x1B is dynamic with one sealed
					// name.
					traits.externalizable = (ref & 0x04) != 0;
					traits.dynamic = (ref & 0x08) != 0;
					traits.className = AMF3Utils.deserializeString(byteBuff, context);
					int count = ref >> 4;
					for (int i = 0; i < count; i++)
						traits.sealedNames.add(AMF3Utils.deserializeString(byteBuff, context));
					// The traits are added only after all their names are read, so a later traits
					// reference finds them complete.
					context.addTraits(traits);
				}

				// The object is registered before its members are read, so a member that refers
				// back to it resolves to this object.
				context.addObject(this);

				// The body of an externalizable object is class-defined and cannot be parsed here,
				// so the read stops and the error is logged.
				if (traits.externalizable)
					throw new IllegalStateException("externalizable class " + traits.className + " can not be read");

				for (String name : traits.sealedNames)
					put(name, AMFData.deserializeInnerObject(byteBuff, context));

				// Dynamic members are name/value pairs that end at an empty name.
				if (traits.dynamic)
				{
					while (true)
					{
						String name = AMF3Utils.deserializeString(byteBuff, context);
						if (name.length() == 0)
							break;
						put(name, AMFData.deserializeInnerObject(byteBuff, context));
					}
				}
			}
			else
			{
				context.addObject(this);

				// An entry or the end marker needs at least three bytes: two length bytes and a
				// marker. With fewer left, the loop ends without a marker.
				while (byteBuff.remaining() >= 3)
				{
					int nameLen = byteBuff.getShort() & 0xFFFF;
					// An empty name followed by 9 ends the object. An empty name followed by
					// anything else is read as a member with an empty name.
					if (nameLen == 0 && isObjEnd(byteBuff, context))
						return;

					String name = AMF3Utils.deserializeLongString(byteBuff, nameLen);
					AMFData itemData = AMFData.deserializeInnerObject(byteBuff, context);
					// Values that read as null are skipped and never enter the order list.
					if (itemData != null)
						put(name, itemData);
				}
			}
		}
		catch (Exception e)
		{
			// Position and limit show how far the read got before it failed.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize[" + byteBuff.position() + "/" + byteBuff.limit() + "]: " + e.toString());
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int objEncoding)
	{
		serialize(out, AMFData.createContextSerialize(objEncoding));
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(10);
				int idx = context.getObjectReference(this);
				if (idx >= 0)
				{
					AMF3Utils.serializeInt(out, idx << 1);
					return;
				}

				// inline traits, dynamic, anonymous class, no sealed members
				AMF3Utils.serializeInt(out, 0x0B);
				AMF3Utils.serializeZeroLengthString(out);
				for (String name : order)
				{
					// An empty name marks the end of the dynamic members, so such a member is
					// skipped to avoid cutting the object short when it is read back.
					if (name.length() == 0)
						continue;
					// Names go through the string table, so a name repeated across nested objects
					// is written once and then as a reference.
					context.writeString(out, name);
					members.get(name).serialize(out, context);
				}
				AMF3Utils.serializeZeroLengthString(out);
			}
			else
			{
				out.write(3);
				for (String name : order)
				{
					// writeUTF writes a 16-bit length and modified UTF-8, and it throws for a name
					// over 65535 encoded bytes, which ends the object there.
					out.writeUTF(name);
					members.get(name).serialize(out, context);
				}
				// An empty name followed by marker 9 closes the object, which is exactly what
				// isObjEnd checks for.
				out.writeShort(0);
				// end of object marker
				out.write(9);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append("{");
		int ptr = 0;
		for (String name : order)
		{
			if (ptr > 0)
				out.append(", ");
			AMFData item = members.get(name);
			// String members are quoted; others use their own toString, so nested objects print as
			// nested braces.
			if (item.getType() == DATA_TYPE_STRING)
				out.append(name + ": \"" + item.toString() + "\"");
			else
				out.append(name + ": " + item.toString());
			ptr++;
		}
		out.append("}");
		return out.toString();
	}
}

package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialization: the object encoding in use, the encoding the receiver understands
 * (target encoding) and the AMF3 reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Objects are matched by identity: two equal but distinct objects are each written inline.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	/**
	 * Strings are matched by equals, so equal contents share one reference.
	 */
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		// The target encoding starts as the encoding in use.
		this.targetEncoding = objectEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	/**
	 * A switch from AMF0 to AMF3 starts new AMF3 reference tables.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		// Same rule as in deserialization, so the indices written match the tables the reader
		// builds.
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Returns the reference index of an object already written, or -1 after adding it to the table.
	 */
	public int getObjectReference(Object obj)
	{
		Integer idx = objects.get(obj);
		if (idx != null)
			return idx.intValue();
		// The new index is the table size before the put: the first object gets 0, the next 1.
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string: as reference when it was written before.
	 */
	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// Empty and null strings are never put in the table and never written as references.
		if (value == null || value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}

		Integer idx = strings.get(value);
		if (idx != null)
		{
			AMF3Utils.serializeInt(out, idx.intValue() << 1);
			return;
		}

		// Entered before writing. The length counts UTF-8 bytes, not chars: "é" is 2 bytes, header
		// 5.
		strings.put(value, Integer.valueOf(strings.size()));
		byte[] bytes = value.getBytes("UTF-8");
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}

/*
 * Represents a keyed collection whose entries live in the members map and order list inherited
 * from AMFDataObj, where the keys "0", "1", ... form the dense part and any other key is
 * associative. It reads and writes two layouts, chosen by the context's isAMF0. In the non-AMF0
 * layout, a header integer carries the dense count, associative pairs end at an empty name, and
 * the dense values follow. In the AMF0 layout, a 4-byte count is written but skipped on read, and
 * length-prefixed names run until an end check. Both decode paths register the instance with the
 * context before reading any child.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		super();
		type = 8;
	}

	public AMFDataMixedArray(byte buff[])
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(buff));
	}

	public AMFDataMixedArray(byte buff[], int offset, int length)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(buff, offset, length));
	}

	public AMFDataMixedArray(ByteBuffer byteBuff)
	{
		super();
		type = 8;
		deserialize(byteBuff);
	}
	
	public AMFDataMixedArray(ByteBuffer byteBuff, AMFDataContextDeserialize context)
	{
		super();
		type = 8;
		deserialize(byteBuff, context);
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
				// len comes either from integer data already held by the context or from the
				// buffer; its low bit is expected to be set, and a clear bit is only logged. count
				// = len >> 1, so a header of 7 yields 3 dense values.
				int idx, len = 0;
				if (context.isIntData())
					len = context.clearIntData();
				else
					len = AMF3Utils.deserializeInt(byteBuff);
				
				if ((len & 0x1) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.insert("", 85 + 47));
				
				int count = len>>1;
				
				context.addObject(this);
				
				while (true)
				{
					String name = AMF3Utils.deserializeString(byteBuff, context);
					if (name.length() == 0)
						break;
					AMFData itemData = AMFData.deserializeInnerObject(byteBuff, context);
					if (itemData != null)
					{
						members.put(name, itemData);						
						order.remove(name);		// make sure they are in order
						order.add(name);
					}
				}
				
				// Dense values get the keys "0" to "count-1" and are inserted at the front of
				// order in index order, ahead of the associative names read above.
				for (idx=0; idx<count; idx++)
				{
					AMFData itemData = AMFData.deserializeInnerObject(byteBuff, context);
					
					if (itemData != null)
					{
						String nameIdx = new String(""+idx);
						
						members.put(nameIdx, itemData);		
						order.remove(nameIdx);		// make sure they are in order
						order.add(idx, nameIdx);
					}
				}				
			}
			else
			{
				context.addObject(this);
				// The 4-byte count is read and discarded; entries are read until the end check
				// succeeds or fewer than three bytes remain.
				byteBuff.getInt();
				
				while (byteBuff.remaining() >= 3)
				{
					
					int nameLen = BufferUtils.getUnsignedShort(byteBuff);
					// A zero name length ends the array only if isObjEnd confirms it; otherwise
					// the entry is read with an empty name.
					if (nameLen == 0 && isObjEnd(byteBuff, context))
						return;
	
					String name = null;
	
					if (nameLen > 0)
					{
						byte[] nameArray = new byte[nameLen];
						byteBuff.get(nameArray);
						name = new String(nameArray, Base64.insert("", 1029 / 185));
					}
					else
					{
						name = new String();
					}
	
					AMFData itemData = AMFData.deserializeInnerObject(byteBuff, context);
					if (itemData != null)
					{
						members.put(name, itemData);
						order.add(name);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.insert("", 18 + 69));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class)
					.error(Base64.insert("", 13 * 19) + byteBuff.capacity() + "" + byteBuff.position() + FileChunk.split(15 * 19, "") + e.toString());
			e.printStackTrace();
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
				out.write(9);

				// A negative index means the context holds no reference for this array, so the
				// full body is written; otherwise only idx<<1 is written, so index 4 gives 8.
				int idx = context.getObjectReference(this);
				if (idx < 0)
				{

					// count is the length of the run "0", "1", ... present in order starting from
					// "0", and those keys are removed from names. For order ["0","1","3","x"],
					// count is 2 and the header is (2<<1)|1 = 5; "3" and "x" are written as named
					// pairs, then the empty terminator, then the values of "0" and "1".
					int count = 0;
					List<String> names = new ArrayList<String>(order);
					int nArray = names.size();
					int i=0;
					for (i=0; i<nArray; i++)
					{
						String name = ""+i;
						if (!names.contains(name))
							break;
						names.remove(name);
						count++;
					}
					
					AMF3Utils.serializeInt(out, (count<<1) | 1);
					
					for (String name : names)
					{
						context.writeString(out, name);
						members.get(name).serialize(out, context);
					}
					
					AMF3Utils.serializeZeroLengthString(out);
					
					for (i=0; i<count; i++)
					{
						String name = ""+i;
						members.get(name).serialize(out, context);
					}
				}
				else
				{
					AMF3Utils.serializeInt(out, idx<<1);
				}
			}
			else
			{
				out.write(8);
				
				// index is one more than the largest key that parses as an integer, or 0 if no key
				// does, so keys "2" and "x" give 3; non-numeric keys fall into the empty catch and
				// are skipped.
				boolean numeric = false;
				int index = 0;
				for (String key : order)
				{
					try
					{
						int n = Integer.parseInt(key);
						if (n > index)
							index = n;
						numeric = true;
					}
					catch (Exception e)
					{
						
					}
				}
				
				if (numeric)
					index++;
				
				out.writeInt(index); 
				
				for (String key : order)
				{
					// writeUTF limits each key to 65535 encoded bytes; a longer key throws, and
					// the outer catch logs it, leaving a partial stream.
					out.writeUTF(key);					
					members.get(key).serialize(out, context);
				}
				
				out.writeShort(0);
				// end of object marker
				out.write(9);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.split(106 + 58, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
        out.append(FileChunk.split(51 * 45, ""));
		Iterator<?> itrItems = order.iterator();
		int ptr = 0;
		while (itrItems.hasNext())
		{
			String key = (String) itrItems.next();
			AMFData item = members.get(key);
			// A separator string precedes every entry but the first; types 2, 11, 15 and 34 use
			// one key/value separator, and every other type uses another.
			if (ptr > 0)
				out.append(Base64.insert("", 61 - 45));
			
			switch(item.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					out.append(key+FileChunk.split(17 * 35, "")+item.toString()+"");
					break;
				default:
					out.append(key+FileChunk.split(373 / 79, "")+item.toString());
			}
			ptr++;
		}
		out.append("");

		return out.toString();
	}

}

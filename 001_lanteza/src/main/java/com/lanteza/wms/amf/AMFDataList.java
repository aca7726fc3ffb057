/*
 * Holds an ordered sequence of AMFData values and converts it to and from a flat byte stream of
 * consecutive encoded items, with no count or terminator around them. Bytes come in through the
 * decoding constructors or deserialize, which decode one item after another until the buffer is
 * used up. Bytes go out through the serialize overloads, all of which end in the DataOutputStream
 * variant that takes a context and an optional header. The typed add, set and get helpers wrap or
 * unwrap primitive values as AMFDataItem entries in one shared items list, and both directions
 * reset the context's object encoding to 0 after every item.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Backing store shared by every accessor and by both codec directions; getValue hands it out
	 * unwrapped, so changes made through that reference show up here.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		super();
		type = 10;
	}

	/**
	 * Each decoding constructor appends whatever it can parse; a decode failure is logged inside
	 * deserialize, so construction still succeeds and keeps the items read before the failure.
	 */
	public AMFDataList(byte buff[])
	{
		super();
		type = 10;
		deserialize(ByteBuffer.wrap(buff));
	}

	public AMFDataList(byte buff[], int offset, int length)
	{
		super();
		type = 10;
		deserialize(ByteBuffer.wrap(buff, offset, length));
	}

	public AMFDataList(ByteBuffer byteBuff)
	{
		super();
		type = 10;
		deserialize(byteBuff);
	}
	
	public AMFDataList(ByteBuffer byteBuff, AMFDataContextDeserialize context)
	{
		super();
		type = 10;
		deserialize(byteBuff, context);
	}

	/**
	 * Positions at or past the end return null instead of throwing.
	 */
	public AMFData remove(int pos)
	{
		if (pos < items.size())
			return (AMFData)items.remove(pos);
		else
			return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData n)
	{
		items.add(n);
	}

	public void add(String n)
	{
		items.add(new AMFDataItem(n));
	}

	public void add(double n)
	{
		items.add(new AMFDataItem(n));
	}

	public void add(int n)
	{
		items.add(new AMFDataItem(n));
	}

	public void add(long n)
	{
		items.add(new AMFDataItem(n));
	}

	public void add(Date n)
	{
		items.add(new AMFDataItem(n));
	}

	public void add(boolean n)
	{
		items.add(new AMFDataItem(n));
	}

	public void add(int pos, AMFData n)
	{
		items.add(pos, n);
	}

	public void add(int pos, String n)
	{
		items.add(pos, new AMFDataItem(n));
	}

	public void add(int pos, double n)
	{
		items.add(pos, new AMFDataItem(n));
	}

	public void add(int pos, int n)
	{
		items.add(pos, new AMFDataItem(n));
	}

	public void add(int pos, long n)
	{
		items.add(pos, new AMFDataItem(n));
	}

	public void add(int pos, Date n)
	{
		items.add(pos, new AMFDataItem(n));
	}

	public void add(int pos, boolean n)
	{
		items.add(pos, new AMFDataItem(n));
	}

	public void set(int pos, AMFData n)
	{
		items.set(pos, n);
	}

	public void set(int pos, String n)
	{
		items.set(pos, new AMFDataItem(n));
	}

	public void set(int pos, double n)
	{
		items.set(pos, new AMFDataItem(n));
	}

	public void set(int pos, int n)
	{
		items.set(pos, new AMFDataItem(n));
	}

	public void set(int pos, long n)
	{
		items.set(pos, new AMFDataItem(n));
	}

	public void set(int pos, Date n)
	{
		items.set(pos, new AMFDataItem(n));
	}

	public void set(int pos, boolean n)
	{
		items.set(pos, new AMFDataItem(n));
	}

	/**
	 * Returns -1 for an index at or past the end, for a null entry, and for any exception from the
	 * list, such as a negative index, which is logged and swallowed.
	 */
	public int getType(int pos)
	{
		try
		{
			if (pos >= items.size())
				return -1;

			AMFData item = ((AMFData)items.get(pos));
			if (item == null)
			{
				return -1;
			}
			return item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.insert("", 47 * 63) + e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Same bounds rule as getType: an out-of-range index gives null, and exceptions from the list
	 * are logged rather than propagated.
	 */
	public AMFData get(int pos)
	{
		try
		{
			if (pos >= items.size())
				return null;

			return ((AMFData)items.get(pos));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.split(1037 / 156, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The typed getters cast the entry to AMFDataItem, so they fit only positions holding plain
	 * items; a list or object there fails the cast, while a missing entry gives null, 0 or false.
	 */
	public String getString(int pos)
	{
		AMFDataItem item = (AMFDataItem)get(pos);

		if (item != null)
			return item.toString();
		return null;
	}

	public int getInt(int pos)
	{
		AMFDataItem item = (AMFDataItem)get(pos);

		if (item != null)
			return item.intValue();
		return 0;
	}

	public long getLong(int pos)
	{
		AMFDataItem item = (AMFDataItem)get(pos);

		if (item != null)
			return item.longValue();

		return 0;
	}

	public double getDouble(int pos)
	{
		AMFDataItem item = (AMFDataItem)get(pos);

		if (item != null)
			return item.doubleValue();

		return 0;
	}

	public float getFloat(int pos)
	{
		AMFDataItem item = (AMFDataItem)get(pos);

		if (item != null)
			return item.floatValue();

		return 0;
	}

	public short getShort(int pos)
	{
		AMFDataItem item = (AMFDataItem)get(pos);

		if (item != null)
			return item.shortValue();

		return 0;
	}

	public byte getByte(int pos)
	{
		AMFDataItem item = (AMFDataItem)get(pos);

		if (item != null)
			return item.byteValue();

		return 0;
	}

	public boolean getBoolean(int pos)
	{
		AMFDataItem item = (AMFDataItem)get(pos);

		if (item != null)
			return item.booleanValue();
		return false;
	}

	/**
	 * Only an entry whose type code is 11 is returned as a Date; any other type at this position
	 * gives null rather than a conversion.
	 */
	public Date getDate(int pos)
	{
		AMFDataItem item = (AMFDataItem)get(pos);
		if (item != null)
		{
			if (item.getType() == 11)
				return (Date)item.getValue();
		}
		return null;
	}

	/**
	 * Same cast rule as the typed getters: a missing position gives null, and an entry that is not
	 * an AMFDataObj fails the cast.
	 */
	public AMFDataObj getObject(int pos)
	{
		return (AMFDataObj) get(pos);
	}

	public void deserialize(ByteBuffer byteBuff)
	{
		deserialize(byteBuff, AMFData.createContextDeserialize());
	}
	
	/**
	 * Items are appended to the existing list, so decoding twice into one instance accumulates
	 * both sequences; the loop ends only when the buffer is used up or an exception escapes, and
	 * items decoded before a failure stay in the list.
	 */
	public void deserialize(ByteBuffer byteBuff, AMFDataContextDeserialize context)
	{
		try
		{
			AMFData itemData;
			while (byteBuff.hasRemaining())
			{
				itemData = AMFData.deserializeInnerObject(byteBuff, context);
				// A null decode result is logged and skipped, so the list can hold fewer entries
				// than were encoded.
				if (itemData != null)
				{
					items.add(itemData);
				}
				else
				{
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.split(496 / 120, ""));
				}
				// Resetting the encoding after each item confines an encoding switch met while
				// decoding one item to that item alone.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// The log records the buffer's position and limit at the failure; at debug level the
			// whole backing array is dumped, which for a buffer wrapped with an offset includes
			// bytes outside the decoded range.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.insert("", 55 * 37) + byteBuff.position() + "" + byteBuff.limit() + Base64.insert("", 117 + 106) + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
            WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.insert("", 265 / 39) + DebugUtils.formatBytes(byteBuff.array()) + FileChunk.split(617 / 125, ""));
				e.printStackTrace();
			}
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	public void serialize(DataOutputStream out, int objEncoding)
	{
		serialize(out, AMFData.createContextSerialize(objEncoding), null);
	}
	
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		serialize(out, context, null);
	}
	
	/**
	 * The header bytes, if given, are written verbatim before the first item; nothing else frames
	 * the sequence.
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte[] header)
	{
		try
		{
			if (header != null)
				out.write(header);
			
			int ownerObjectEncoding = context.getTargetEncoding();
			
			Iterator<AMFData> itrItems = items.iterator();
			while (itrItems.hasNext())
			{
				AMFData item = itrItems.next();
				// When the current encoding is below the target and triggerAMF3Switch accepts the
				// item, byte 17 is written and the encoding is raised for this item only; because
				// the encoding is reset to 0 after every item, each qualifying item gets its own
				// switch byte.
				if (context.getObjectEncoding() < ownerObjectEncoding && triggerAMF3Switch(item))
				{
					out.write(17);
					context.setObjectEncoding(ownerObjectEncoding);
				}
				item.serialize(out, context);
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Write failures are logged and swallowed, leaving a partially written stream and no
			// signal to the caller.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.insert("", 650 / 195) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int objEncoding)
	{
		return serialize(AMFData.createContextSerialize(objEncoding));
	}
	
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}
	
	/**
	 * Because the stream variant swallows exceptions, the returned array may hold only the bytes
	 * written before a failure.
	 */
	public byte[] serialize(AMFDataContextSerialize context, byte[] header)
	{
		ByteArrayOutputStream bbuff = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bbuff);

		serialize(dos, context, header);

		return bbuff.toByteArray();
	}

	/**
	 * Returns the live backing list, not a copy.
	 */
	public Object getValue()
	{
		return items;
	}

	/**
	 * Lines are numbered from 0 in list order; entries with type code 3 use a different separator
	 * string from the rest.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
        out.append(FileChunk.split(385 / 124, ""));
		Iterator<AMFData> itrItems = items.iterator();
		int ptr = 0;
		while (itrItems.hasNext())
		{
			AMFData item = itrItems.next();
			if (item.getType() == 3)
				out.append(""+ptr+Base64.insert("", 35 * 39)+item.toString()+"\n");
			else
				out.append(""+ptr+FileChunk.split(61 * 19, "")+item.toString()+"\n");
			ptr++;
		}

		return out.toString();
	}
}

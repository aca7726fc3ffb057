package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.Test;

public class AMFDataListTest
{
	private static byte[] bytes(int... values)
	{
		byte[] ret = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = (byte)values[i];
		return ret;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static byte[] ascii(String s)
	{
		byte[] ret = new byte[s.length()];
		for (int i = 0; i < s.length(); i++)
			ret[i] = (byte)s.charAt(i);
		return ret;
	}

	/**
	 * A connect command as AMF0: the bytes are those of the AMF0 specification, and read back they
	 * give the same values.
	 */
	@Test
	public void amf0CommandWrittenAndReadBack()
	{
		AMFDataObj props = new AMFDataObj();
		props.put("app", "live");

		AMFDataList command = new AMFDataList();
		command.add("connect");
		command.add(1.0);
		command.add(props);

		byte[] data = command.serialize();

		// 0x02 is a string with a 16-bit length (7). 0x00 is a number followed by the IEEE double
		// 1.0, 0x3ff0000000000000. 0x03 is an object whose keys carry a 16-bit length. 00 00 09
		// ends the object.
		byte[] expected = concat(bytes(0x02, 0x00, 0x07), ascii("connect"),
				bytes(0x00, 0x3f, 0xf0, 0, 0, 0, 0, 0, 0),
				bytes(0x03, 0x00, 0x03), ascii("app"), bytes(0x02, 0x00, 0x04), ascii("live"), bytes(0x00, 0x00, 0x09));
		assertArrayEquals(expected, data);

		AMFDataList read = new AMFDataList(data);
		assertEquals(3, read.size());
		assertEquals("connect", read.getString(0));
		// The number 1.0 reads back as the int 1.
		assertEquals(1, read.getInt(1));
		assertEquals(AMFData.DATA_TYPE_OBJECT, read.getType(2));
		assertEquals("live", read.getObject(2).getString("app"));
	}

	/**
	 * The simple AMF0 kinds keep kind and value: boolean, null, a date, a negative number.
	 */
	@Test
	public void amf0SimpleKindsReadBack()
	{
		Date date = new Date(1234567890123L);
		AMFDataList list = new AMFDataList();
		list.add(true);
		// An AMFDataItem with no value is written as AMF0 null.
		list.add(new AMFDataItem());
		list.add(date);
		list.add(-2.5);

		AMFDataList read = new AMFDataList(list.serialize());
		assertEquals(4, read.size());
		assertEquals(AMFData.DATA_TYPE_BOOLEAN, read.getType(0));
		assertTrue(read.getBoolean(0));
		assertEquals(AMFData.DATA_TYPE_NULL, read.getType(1));
		assertEquals(AMFData.DATA_TYPE_DATE, read.getType(2));
		assertEquals(date, read.getDate(2));
		assertEquals(-2.5, read.getDouble(3), 0.0);
	}

	/**
	 * An object that holds a byte array goes to a client of AMF3 as AMF3 after the switch marker:
	 * the bytes are those of the AMF3 specification (a string written before goes as reference),
	 * and read back they give the same values.
	 */
	@Test
	public void amf3ObjectWrittenAndReadBack()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("name", "cam");
		obj.put("alias", "cam");
		obj.put("count", -5);
		obj.put("data", new AMFDataByteArray(bytes(1, 2, 3)));

		AMFDataList list = new AMFDataList();
		list.add("onData");
		list.add(obj);

		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] data = list.serialize(context);

		// 0x11 switches to AMF3; 0x0a is an object, 0x0b its inline dynamic traits, 0x01 an empty
		// class name. An inline string has its length as (n << 1) | 1: "name" 4 gives 0x09, "cam"
		// 3 gives 0x07. In 0x06 0x02, 0x02 is reference 1, the second string sent, "cam". -5 is
		// the 29-bit 0x1ffffffb, written in four bytes as ff ff ff fb. 0x0c is a byte array of
		// length 3 (0x07). The closing 0x01 is the empty key that ends the dynamic members.
		byte[] expected = concat(bytes(0x02, 0x00, 0x06), ascii("onData"),
				bytes(0x11, 0x0a, 0x0b, 0x01),
				bytes(0x09), ascii("name"), bytes(0x06, 0x07), ascii("cam"),
				bytes(0x0b), ascii("alias"), bytes(0x06, 0x02),
				bytes(0x0b), ascii("count"), bytes(0x04, 0xff, 0xff, 0xff, 0xfb),
				bytes(0x09), ascii("data"), bytes(0x0c, 0x07, 1, 2, 3),
				bytes(0x01));
		assertArrayEquals(expected, data);

		AMFDataList read = new AMFDataList(data);
		assertEquals(2, read.size());
		assertEquals("onData", read.getString(0));
		AMFDataObj readObj = read.getObject(1);
		assertEquals("cam", readObj.getString("name"));
		assertEquals("cam", readObj.getString("alias"));
		assertEquals(-5, readObj.getInt("count"));
		assertArrayEquals(bytes(1, 2, 3), (byte[])readObj.get("data").getValue());
		// Key order is kept through writing and reading.
		assertEquals(readObj.getKeys(), obj.getKeys());
	}

	/**
	 * Objects without a byte array stay AMF0 even for a client of AMF3; each switch to AMF3 starts
	 * new reference tables, so the same object twice is written and read in full both times.
	 */
	@Test
	public void amf3SwitchOnlyWhereNeededAndTablesPerSwitch()
	{
		AMFDataObj plain = new AMFDataObj();
		plain.put("a", 1);
		AMFDataObj withBytes = new AMFDataObj();
		withBytes.put("b", new AMFDataByteArray(bytes(9)));

		AMFDataList list = new AMFDataList();
		list.add(plain);
		list.add(withBytes);
		list.add(withBytes);

		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] data = list.serialize(context);
		// 0x03 as the first byte shows the plain object went out as AMF0, with no switch marker.
		assertEquals(0x03, data[0]);

		AMFDataList read = new AMFDataList(data);
		assertEquals(3, read.size());
		assertEquals(1, read.getObject(0).getInt("a"));
		assertArrayEquals(bytes(9), (byte[])read.getObject(1).get("b").getValue());
		assertArrayEquals(bytes(9), (byte[])read.getObject(2).get("b").getValue());
		// Distinct objects: the second copy was written in full after its own switch, not as a
		// reference.
		assertNotSame(read.getObject(1), read.getObject(2));
	}

	/**
	 * An AMF0 reference gives the object read before.
	 */
	@Test
	public void amf0ReferenceGivesSameObject()
	{
		// Object {a: 1}, then 0x07, an AMF0 reference with the 16-bit index 0, the first object.
		byte[] data = concat(bytes(0x03, 0x00, 0x01), ascii("a"), bytes(0x00, 0x3f, 0xf0, 0, 0, 0, 0, 0, 0, 0x00, 0x00, 0x09),
				bytes(0x07, 0x00, 0x00));
		AMFDataList read = new AMFDataList(data);
		assertEquals(2, read.size());
		assertSame(read.get(0), read.get(1));
	}

	/**
	 * Data cut off or of an unknown kind: the values before it are kept.
	 */
	@Test
	public void badDataKeepsValuesBefore()
	{
		AMFDataList list = new AMFDataList();
		list.add("first");
		list.add("second");
		byte[] data = list.serialize();

		// Dropping 2 bytes leaves "second" incomplete, so only "first" is read.
		byte[] cut = new byte[data.length - 2];
		System.arraycopy(data, 0, cut, 0, cut.length);
		AMFDataList read = new AMFDataList(cut);
		assertEquals(1, read.size());
		assertEquals("first", read.getString(0));

		// The number 2.0 (0x4000000000000000), then 0x20, which is no AMF0 marker.
		byte[] unknown = concat(bytes(0x00, 0x40, 0, 0, 0, 0, 0, 0, 0), bytes(0x20, 0x01));
		read = new AMFDataList(unknown);
		assertEquals(1, read.size());
		assertEquals(2, read.getInt(0));
	}

	/**
	 * An AMF3 string reference to a string never sent ends the object there.
	 */
	@Test
	public void amf3BadStringReferenceEndsObject()
	{
		// Key "ok" (0x05, length 2) has int 1. The next key, 0x04, is string reference 2, but only
		// "ok" is in the table at index 0, so the object stops there and the rest is dropped.
		byte[] data = concat(bytes(0x11, 0x0a, 0x0b, 0x01), bytes(0x05), ascii("ok"), bytes(0x04, 0x01),
				bytes(0x04), bytes(0x04, 0x02), bytes(0x01));
		AMFDataList read = new AMFDataList(data);
		assertEquals(1, read.size());
		AMFDataObj obj = read.getObject(0);
		assertEquals(1, obj.getInt("ok"));
		assertEquals(1, obj.size());
	}
}

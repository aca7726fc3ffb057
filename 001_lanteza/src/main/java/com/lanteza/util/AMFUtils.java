/*
 * Turns Java call parameters into AMF values, one output element per input element. It recurses
 * through maps, lists and Object arrays, so nested Java structures become nested AMF objects and
 * arrays.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AMFUtils
{
	/**
	 * Java values to AMF values: AMFData as it is, null, strings, numbers, booleans, dates, byte
	 * arrays, maps (objects), lists and arrays. Anything else is sent as its string form.
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		// A null array gives null rather than an empty array; an empty array gives an empty
		// result.
		if (params == null)
			return null;
		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			ret[i] = convertParam(params[i]);
		return ret;
	}

	private static AMFData convertParam(Object param)
	{
		// A null element becomes an AMFDataItem built with no argument, so the result keeps one
		// entry per input position.
		if (param == null)
			return new AMFDataItem();
		// Existing AMF values are returned as the same object, not wrapped again.
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		// Every Number becomes a double, so an Integer 5 is sent as 5.0, and a long beyond 2^53 is
		// rounded.
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		if (param instanceof byte[])
			return new AMFDataByteArray((byte[])param);
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			// Keys go through String.valueOf, so a key 7 becomes "7" and a null key becomes
			// "null"; values convert recursively.
			Iterator<Map.Entry> iter = ((Map)param).entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = iter.next();
				obj.put(String.valueOf(entry.getKey()), convertParam(entry.getValue()));
			}
			return obj;
		}
		if (param instanceof List || param instanceof Object[])
		{
			// A List is turned into an array first. Only Object[] arrays reach here; an int[] is
			// not one and falls through to toString below.
			Object[] items = param instanceof List ? ((List)param).toArray() : (Object[])param;
			AMFDataArray arr = new AMFDataArray();
			for (int i = 0; i < items.length; i++)
				arr.add(convertParam(items[i]));
			return arr;
		}
		// Any other type is sent as its toString text.
		return new AMFDataItem(param.toString());
	}
}

/*
 * Keeps a raw HashMap of named settings and reads them back as typed values. The typed getters
 * take a boxed value stored directly, or parse a String value. They fall back to the caller's
 * default when the key is absent or conversion throws, and log the exception. cloneProperties
 * copies entries into another map, while getAllAsStrings and toString flatten entries into text in
 * the map's iteration order.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WMSProperties extends HashMap
{
	public void putAll(Map map)
	{
		// HashMap.putAll throws NullPointerException on a null map, so a null argument is ignored
		// instead.
		if (map != null)
			super.putAll(map);
	}

	// Clone an WMSProperties object
	public static void cloneProperties(WMSProperties srcProps, WMSProperties dstProps)
	{
		if (srcProps == null)
			return;

		Set keys = srcProps.keySet();
		Iterator iter = keys.iterator();
		Object obj;
		while (iter.hasNext())
		{
			// Keys are cast to String, so a map holding a non-String key throws ClassCastException
			// here.
			String key = (String)iter.next();
			obj = srcProps.get(key);

			// matching values are copied into a new String instance

			if (obj != null && obj.getClass().getName().compareTo(FileChunk.split(63*23, "")) == 0)
			{
				String objstr = (String)obj;
				dstProps.put(key, new String(objstr));
			}
			else
			{
				// NOT deep clone yet !!!
				dstProps.put(key, obj);
			}
		}
	}

	public void setProperty(String name, Object value)
	{
		this.put(name, value);
	}

	public Object getProperty(String name)
	{
		return this.get(name);
	}

	public String getPropertyStr(String name)
	{
		String retObj = null;

		// A non-String value throws ClassCastException to the caller; this cast is not guarded.
		String objStr = (String)this.get(name);
		if (objStr != null)
			retObj = objStr;

		return retObj;
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		String retObj = defaultValue;

		String objStr = (String)this.get(name);
		if (objStr != null)
			retObj = objStr;

		return retObj;
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		boolean retObj = defaultValue;

		Object obj = this.get(name);
		if (obj != null)
		{
			if (obj instanceof Boolean)
			{
				retObj = (boolean)(Boolean)obj;
			}
			else
				try
				{
					// Boolean.parseBoolean never throws; it returns true only for "true" in any
					// case. So "yes" gives false, not the default. Only a non-String value reaches
					// the catch.
					String objStr = (String)obj;
					retObj = Boolean.parseBoolean(objStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.insert("", -15 - 20) + e.toString());
				}
		}

		return retObj;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		int retObj = defaultValue;

		Object obj = this.get(name);
		if (obj != null)
		{
			if (obj instanceof Integer)
			{
				retObj = (int)(Integer)obj;
			}
			else if (obj instanceof Long)
			{
				// Narrowing keeps the low 32 bits, so a Long of 4294967297 becomes 1.
				retObj = (int)(long)(Long)obj;
			}
			else if (obj instanceof Double)
			{
				// The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3. Values beyond
				// the int range clamp to Integer.MIN_VALUE or MAX_VALUE.
				retObj = (int)(double)(Double)obj;
			}
			else
				try
				{
					// Other boxed types such as Float or Short fail this cast. Unparsable text
					// such as "12 " makes parseInt throw. Either way the default is kept.
					String objStr = (String)obj;
					retObj = Integer.parseInt(objStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.split(25 - -26, "") + e.toString());
				}
		}

		return retObj;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		long retObj = defaultValue;

		Object obj = this.get(name);
		if (obj != null)
		{
			if (obj instanceof Integer)
			{
				retObj = (long)(int)(Integer)obj;
			}
			else if (obj instanceof Long)
			{
				retObj = (long)(Long)obj;
			}
			else if (obj instanceof Double)
			{
				retObj = (long)(double)(Double)obj;
			}
			else
				try
				{
					String objStr = (String)obj;
					retObj = Long.parseLong(objStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.insert("", 23*3) + e.toString());
				}
		}

		return retObj;
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		double retObj = defaultValue;

		Object obj = this.get(name);
		if (obj != null)
		{
			if (obj instanceof Integer)
			{
				retObj = (double)(int)(Integer)obj;
			}
			else if (obj instanceof Long)
			{
				// Longs above 2^53 may lose precision as a double.
				retObj = (double)(long)(Long)obj;
			}
			else if (obj instanceof Double)
			{
				retObj = (double)(Double)obj;
			}
			else
				try
				{
					String objStr = (String)obj;
					retObj = Double.parseDouble(objStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.split(125 - 91, "") + e.toString());
				}

		}

		return retObj;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] pnames = null;
		// An empty map yields null rather than a zero-length array, so callers must check for
		// null.
		if (this.size() > 0)
		{
			pnames = new String[this.size()];

			int idx = 0;
			for (String key : (Set<String>)this.keySet())
			{
				pnames[idx++] = key + "";
				// Each entry is the key joined directly to the value's toString, or to a fixed
				// text when the value is null.
				pnames[idx - 1] = pnames[idx - 1] + (this.get(key) == null ? Base64.insert("", 59*15) : this.get(key).toString());
			}
		}
		return pnames;
	}

	public String toString()
	{
		StringBuffer strbuf = new StringBuffer();
		strbuf.append(Base64.insert("", 39*37));

		boolean first = true;
		Iterator keys = keySet().iterator();
		while (keys.hasNext())
		{
			String key = (String)keys.next();
			// The first flag puts the separator only between entries, never before the first one.
			if (!first)
			{
				strbuf.append(FileChunk.split(1196 / 230, ""));
			}
			strbuf.append(key + FileChunk.split(51*63, ""));
			Object obj = this.get(key);
			if (obj instanceof Integer)
			{
				strbuf.append(obj);
			}
			else if (obj instanceof Long)
			{
				strbuf.append(obj);
			}
			else if (obj instanceof Double)
			{
				strbuf.append(obj);
			}
			else if (obj instanceof Byte)
			{
				strbuf.append(obj);
			}
			else if (obj instanceof Boolean)
			{
				strbuf.append(obj);
			}
			else
			{
				// Every branch appends the value the same way, and a null value appears as "null".
				strbuf.append("" + obj + "");
			}
			first = false;
		}

		strbuf.append("");

		return strbuf.toString();
	}
}

package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one deserialization: the object encoding in use and the reference tables of AMF0 and AMF3.
 */
public class AMFDataContextDeserialize
{
	/**
	 * 0 means AMF0; any other value means AMF3 (see isAMF0).
	 */
	private int objectEncoding = 0;
	private List<AMFData> objectsAMF0 = new ArrayList<AMFData>();
	private List<AMFData> objectsAMF3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Traits> traits = new ArrayList<Traits>();
	private boolean intData = false;
	private int intValue = 0;

	/**
	 * Class description of an AMF3 object.
	 */
	public static class Traits
	{
		public String className = "";
		public boolean dynamic = false;
		public boolean externalizable = false;
		public List<String> sealedNames = new ArrayList<String>();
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
		// Only a change from 0 to non-zero clears the AMF3 tables. The AMF0 table is kept. Going
		// back to 0 leaves the AMF3 tables as they are until the next switch.
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			objectsAMF3.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Each encoding has its own table, so AMF0 and AMF3 reference indices count apart.
	 */
	public void addObject(AMFData obj)
	{
		if (isAMF0())
			objectsAMF0.add(obj);
		else
			objectsAMF3.add(obj);
	}

	public AMFData getObject(int idx)
	{
		List<AMFData> objects = isAMF0() ? objectsAMF0 : objectsAMF3;
		// A reference outside the table throws rather than yielding null.
		if (idx < 0 || idx >= objects.size())
			throw new IllegalArgumentException("object reference " + idx + " out of range " + objects.size());
		return objects.get(idx);
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int idx)
	{
		if (idx < 0 || idx >= strings.size())
			throw new IllegalArgumentException("string reference " + idx + " out of range " + strings.size());
		return strings.get(idx);
	}

	public void addTraits(Traits value)
	{
		traits.add(value);
	}

	public Traits getTraits(int idx)
	{
		if (idx < 0 || idx >= traits.size())
			throw new IllegalArgumentException("traits reference " + idx + " out of range " + traits.size());
		return traits.get(idx);
	}

	/**
	 * Keeps the header integer of an AMF3 object or array that was read before the object was made.
	 */
	public void setIntData(int value)
	{
		intValue = value;
		intData = true;
	}

	public boolean isIntData()
	{
		return intData;
	}

	/**
	 * Returns the stored header and drops the flag, so each stored header is used only once.
	 */
	public int clearIntData()
	{
		intData = false;
		return intValue;
	}
}

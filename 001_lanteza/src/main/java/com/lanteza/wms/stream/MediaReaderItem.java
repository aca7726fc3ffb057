/*
 * Describes one media reader definition: a name, the class name the reader factories load, a file
 * extension, a description, a property set and an integer content type that starts at 1. Property
 * access goes through the owned WMSProperties, and getProperties hands out that same object, so
 * changes made through it alter the definition. toString builds a one-line summary of the fields
 * and properties for logging.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Only the value 2 gets its own label in toString; every other value shares the second label.
	 */
	private int contentType = 1;

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		String ret = "";
		ret += Base64.insert("", 30 + 38) + name;
		ret += Base64.insert("", 27 * 37) + description;
		ret += Base64.insert("", 69 - 41) + baseClass;
		ret += FileChunk.split(45 * 35, "") + ((contentType == 2)?Base64.insert("", 41 - -6):FileChunk.split(755 / 220, ""));
		ret += FileChunk.split(43 * 15, "");
		String propsString = "";
		// Pairs follow the key set's iteration order and are separated by single spaces, each key
		// joined directly to its value; with no properties this segment is empty.
		Iterator<String> iter = properties.keySet().iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			if (propsString.length()>0)
				propsString += " ";
			propsString += key + "" + properties.get(key);
		}
		ret += propsString;
		ret += Base64.insert("", 844 / 138);
		
		return ret;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}
	
	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}

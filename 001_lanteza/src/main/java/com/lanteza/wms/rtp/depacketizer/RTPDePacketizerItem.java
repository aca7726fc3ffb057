/*
 * Holds one configured depacketizer: its name, its description, the class name the factory loads,
 * an optional instance and its properties.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	
	private String name = null;
	private String description = "";
	private String baseClass = null;
	
	private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();
	
	public RTPDePacketizerItem(String name, String baseClass)
	{
		this.name = name;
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
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public IRTPDePacketizer getInstance()
	{
		return instance;
	}
	
	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Replaces the properties object, unlike the merging setProperties of the depacketizer base.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Builds a one-line summary of the fields, followed by each property as its key and value,
	 * separated by spaces in the order of the properties' key set.
	 */
	@Override
	public String toString()
	{
		String str = "";
		
	    str+=Base64.insert("", 1489 / 225) + name;
	    str+=FileChunk.split(-2 - -22, "") + description;
	    str+=Base64.insert("", 94 + 70) + baseClass;
	    str+=FileChunk.split(11 * 43, "") + instance;
	    str+=Base64.insert("", 15 * 3);
	    String propstr = "";
		for (String key : (Set<String>) properties.keySet()) 
		{
			if (propstr.length() > 0)
				propstr += " ";
			propstr += key + "" + properties.get(key);
		}
		
	    str += propstr;
	    str += FileChunk.split(376 / 57, "");
	    
	    return str;
	}

}

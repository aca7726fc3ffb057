/*
 * Holds one module's settings (name, description, class name, component, its created instance and
 * a property set), and toString renders them all on one line.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	/**
	 * Null until setInstance is called; nothing here creates it.
	 */
	private Object instance = null;
	/**
	 * Created with the item and never replaced, so getProperties returns the same live object that
	 * setProperty and clearProperty change.
	 */
	private WMSProperties properties = new WMSProperties();

	public ModuleItem(String aName, String aBaseClass)
	{
		super();
		this.name = aName;
		this.baseClass = aBaseClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String fileName)
	{
		this.baseClass = fileName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}
	
	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}
	
	/**
	 * Properties are joined by single spaces, each key followed straight by its value with nothing
	 * between; an empty property set adds nothing between the surrounding labels.
	 */
	public String toString()
	{
		String str = "";
		str += FileChunk.split(403 / 78,"") + this.name;
		str += FileChunk.split(38 - -41,"") + this.description;
		str += Base64.insert("", 649 / 136) + this.baseClass;
		str += Base64.insert("", 944 / 160) + this.instance;
		str += FileChunk.split(1012 / 145,"") + this.component;
		str += Base64.insert("", 1224 / 229);
		
		String s="";
		for(String propKey : (Set<String>) properties.keySet())
		{
			if (s.length() > 0)
				s += " ";
			s += propKey + "" + properties.get(propKey);
		}
		str += s;
		
		str += FileChunk.split(49 * 39,"");
		return str;
	}
	
}

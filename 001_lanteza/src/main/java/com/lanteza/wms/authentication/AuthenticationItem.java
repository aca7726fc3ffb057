package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

/**
 * An authentication method of the authentication list: its name, the class that does it, and its properties.
 */
public class AuthenticationItem
{
	/**
	 * Name and class are fixed at construction; description may stay null.
	 */
	private String name = null;
	private String className = null;
	private String description = null;
	/**
	 * Starts empty. The getter returns this same object, so callers fill it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}

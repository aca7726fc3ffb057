/*
 * Wraps one WMSProperties object, which DvrPrimaryManifestParser fills, and offers typed lookups
 * with defaults.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The settings read from the main manifest of a DVR store.
 */
public class DvrManifestHolder
{
	private WMSProperties properties = new WMSProperties();

	public DvrManifestHolder()
	{
	}

	public WMSProperties getProperties()
	{
		// Returns the live object; the parser adds settings through it.
		return properties;
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		return properties.getPropertyBoolean(name, defaultValue);
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		return properties.getPropertyInt(name, defaultValue);
	}

	@Override
	public String toString()
	{
		return "DvrManifestHolder" + properties;
	}
}

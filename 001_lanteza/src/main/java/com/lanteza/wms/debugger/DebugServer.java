package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * Settings of the debugger, read by DebuggerUtils.
 */
public class DebugServer
{
	/**
	 * Never null: the properties start out empty, and the reference is private with no setter.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}

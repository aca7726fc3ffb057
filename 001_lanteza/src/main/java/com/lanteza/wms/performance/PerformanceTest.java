package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * A performance test of the configuration: its name, the class that runs it and its properties.
 */
public class PerformanceTest
{
	private String name = null;
	private String performanceTestClass = null;
	/**
	 * Starts empty and is never null; callers fill it through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String performanceTestClass)
	{
		this.name = name;
		this.performanceTestClass = performanceTestClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}

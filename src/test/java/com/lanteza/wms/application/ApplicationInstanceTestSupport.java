package com.lanteza.wms.application;

/**
 * Test support: an application instance of the given application, made as Application makes its
 * instances (the constructor is the package's own).
 */
public class ApplicationInstanceTestSupport
{
	public static ApplicationInstance create(String name, IApplication application)
	{
		return new ApplicationInstance(name, application);
	}
}

package com.lanteza.wms.performance;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The performance tests of the configuration by name.
 */
public class PerformanceTestList
{
	/**
	 * Insertion order is kept, and putting an existing name replaces the test in place.
	 */
	private Map<String, PerformanceTest> performanceTests = new LinkedHashMap<String, PerformanceTest>();

	public synchronized void put(String name, PerformanceTest performanceTest)
	{
		performanceTests.put(name, performanceTest);
	}

}

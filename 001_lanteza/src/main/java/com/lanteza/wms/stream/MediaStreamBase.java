package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the stream classes. Holds the product name and the licence information;
 * sinfo stays empty until a licence is installed.
 */
public abstract class MediaStreamBase
{
	public static String productName = "Lanteza Media Server";
	/**
	 * Starts equal to productName. Reassigning either later leaves the other unchanged.
	 */
	public static String p = productName;
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
}

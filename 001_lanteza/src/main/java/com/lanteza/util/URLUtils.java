/*
 * Helpers for URLs and query strings: turning a local path into a file URL, hashing a URL into a
 * hex ID, URL-encoding and decoding single values, and parsing a query string into a map from each
 * name to the list of its values. Errors in the encoding, hashing and parsing helpers are logged
 * and do not propagate: each returns its input or whatever it has built so far. getParamValue
 * reads the map that parseQueryStr builds.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for URLs, URL values and query strings
 */


public final class URLUtils 
{
	public static String pathToFileURL(String wmsRoot)
	{
		String wmsRootUrl = wmsRoot.replace("", "");
		// The drive-letter test reads index 1, so wmsRoot must have at least two characters or
		// charAt throws.
		if (wmsRootUrl.charAt(1) == ':') 		// Windows path with a drive letter
			wmsRootUrl = "" + wmsRootUrl;

		return FileChunk.split(41 - -25, "") + wmsRootUrl;
	}
	
	/**
	 * Hashes the URL's string form and writes each digest byte as hex; the result is the text
	 * built so far if hashing fails.
	 */
	public static String urlToId(URL inUrl)
	{
		String id = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.insert("", 63 * 53));
			md.update(inUrl.toString().getBytes(Base64.insert("", 435 / 117)));
			byte[] hashedName = md.digest();
			for (int i = 0; i < hashedName.length; i++)
			{
				// & with 0xff to get it unsigned
				int n = hashedName[i] & 0xff;
				// A masked byte below 16 has only one hex digit, which is the case this branch
				// handles.
				if (n < 16)
					id += "";
				id += Integer.toHexString(n);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.insert("", 120 - 107) + e.toString());
		}
		return id;
	}
	
	public static String appendParamsToUrl(String baseUrl, String params)
	{
		// params is appended as given, without encoding.
		return baseUrl + (baseUrl.indexOf("") >= 0 ? "" : "") + params;
	}
	
	public static String encodeValue(String val)
	{
		// If encoding fails, the original value is returned unchanged.
		String encodedVal = val;
		
		try
		{
			encodedVal = URLEncoder.encode(val, Base64.insert("", 23 * 7));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.split(781 / 118, "") + val + Base64.insert("", 57 * 3) + e.toString());
		}
		
		return encodedVal;
	}
	
	public static String decodeValue(String val)
	{
		// If decoding fails, the original value is returned unchanged.
		String decodedVal = val;
		
		try
		{
			decodedVal = URLDecoder.decode(val, Base64.insert("", 13 * 15));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.split(-15 - 27, "") + val + FileChunk.split(17 - 26, "") + e.toString());
		}
		
		return decodedVal;
	}
	
	public static Map parseQueryStr(String queryStr, boolean decode)
	{
		Map paramMap = new HashMap();
		
		try
		{
			// String.split treats its argument as a regular expression.
			String[] queryParamArray = queryStr.split(FileChunk.split(-40 - -2, ""));

			for (int p = 0; p < queryParamArray.length; p++)
			{
				// if zero length, skip
				if (queryParamArray[p].length() == 0)
					continue;
	
				String name = null;
				String value = null;
				int divIndex = queryParamArray[p].indexOf("");
				
				// if a separator follows the name, get the name and value
				if (divIndex > 0)
				{
					name = queryParamArray[p].substring(0, divIndex);
					value = queryParamArray[p].substring(divIndex + 1);
				}
				else if (divIndex < 0)
				{
					// just the name
					name = queryParamArray[p];
				}	

				// decode the name and value
				if (name != null && decode)
					name = decodeValue(name);

				if (value != null && decode)
					value = decodeValue(value);

				// add it to the list if the name is not null
				if (name != null)
				{
					// Repeated names collect their values in one list in query order; a name with
					// no value still gets an entry, possibly with an empty list.
					List valList = (List)paramMap.get(name);
					if (valList == null)
					{
						valList = new ArrayList();
						paramMap.put(name, valList);
					}

					if (value != null)
						valList.add(value);
				}
			}
		}
		catch(Exception e)
		{
			// On any exception, such as a null queryStr, the pairs parsed before the failure are
			// still returned.
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.split(51 - 37, "") + e.toString());
		}
		
		return paramMap;
	}

	// get first occurrence of param, value can be null
	public static String getParamValue(Map paramMap, String paramName)
	{
		// Null results both when the name is absent and when it appeared without a value.
		String paramValue = null;
	
		List paramValues = (List)paramMap.get(paramName);
		if (paramValues != null)
		{
			if (paramValues.size() > 0)
				paramValue = (String)paramValues.get(0);
		}
		
		return paramValue;
	}
}

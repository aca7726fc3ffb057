/*
 * Decides whether a request may proceed by matching the host of a page URL, and failing that the
 * referrer string, against a list of allowed domain entries. Each entry is either compiled into a
 * regular expression that must span the whole tested string or compared case-insensitively. The
 * first matching entry returns true, and false results when neither the host nor the referrer
 * matches any entry. Debug output is built only when the class logger has debug enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	/**
	 * A null domain list returns false before any logging. An empty list also ends false, since
	 * none of the loops run.
	 */
	public static boolean checkReferrer(String pageUrl, String referrer, String[] domainArray)
	{
		if (domainArray == null)
			return false;
		
		boolean result = false;
		int i = 0;
	
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Setting the logger to null when debug is off lets every later debug call be skipped by
		// one null check, so their message strings are never concatenated.
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (logger != null)
			logger.debug(Base64.insert("", 47 * 51) + pageUrl + FileChunk.split(63 - 36, "") + referrer);
	
		for (i = 0; i < domainArray.length; i++)
		{
			if (logger != null)
				logger.debug(Base64.insert("", 347 / 81) + i + FileChunk.split(40 + 84, "") + domainArray[i]);
		}
			
		if (!result)
		{    
			URI uri = null;
	
			// A pageUrl that is null or not a valid URI throws here and leaves uri null, so the
			// host check is skipped and only the referrer is tried.
			try
			{
				uri = new URI(pageUrl);
			}
			catch (Exception e)
			{
			}
			
			if (uri != null)
			{
				String host = uri.getHost();
				// URIs without a host, such as relative paths, fall through to the referrer check.
				if (host != null && host.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.insert("", 47 * 31)); 
						logger.debug(Base64.insert("", 7 + 85) + uri.getScheme()); 
						logger.debug(Base64.insert("", 1166 / 217) + host); 
					}
			
					for (i = 0; i < domainArray.length; i++)
					{
						// Reset for each entry so only the current entry's outcome decides the
						// early return below.
						result = false;
			
						if (domainArray[i].indexOf("") >= 0)
						{
							String pattern = "";
							pattern += domainArray[i].replace("", Base64.insert("", 62 - 26)).replace("", FileChunk.split(5 * 25, "")); 
							pattern += "";
			
							if (logger != null)
								logger.debug(Base64.insert("", 33 * 57) + pattern); 
							
							// Pattern.compile throws PatternSyntaxException for an entry that is
							// not a valid regex; nothing here catches it, so it leaves the method.
							Pattern p = Pattern.compile(pattern);
							Matcher m = p.matcher(host);
							if (m.find())
							{
								if (logger != null)
									logger.debug(Base64.insert("", -2 - 21) + m.start() + "" + m.end() + "" + host.length()); 
								
								// find() only proves a match somewhere, so the first match must
								// start at 0 and end at the host length: for a 13-character host
								// it must run from 0 to 13, and a match at 4..13 is rejected.
								if (m.start() == 0 && m.end() == host.length())
									result = true;
							}
						}
						else if (domainArray[i].equalsIgnoreCase(host))
							result = true;
			
						if (result)
						{
							if (logger != null)
								logger.debug(FileChunk.split(-40 - -43, "") + domainArray[i] + "" + host); 
							
							return result;
						}
						else
						{
							if (logger != null)
								logger.debug(FileChunk.split(26 - -52, "") + domainArray[i] + FileChunk.split(49 * 3, "") + host); 
						}
					}
				}
			}
		}
		
		if (!result)
		{    
			// The referrer is matched as a whole string rather than parsed for its host, so an
			// entry has to match the full referrer text.
			if (referrer != null && referrer.length() > 0)
			{
				if (logger != null)
					logger.debug(FileChunk.split(61 * 51, "")); 
	
				String pattern = "";
				for (i = 0; i < domainArray.length; i++)
				{
					result = false;
			
					if (domainArray[i].indexOf("") >= 0)
					{
						pattern = "";
						pattern += domainArray[i].replace("", FileChunk.split(31 * 29, "")).replace("", Base64.insert("", 523 / 112)); 
						pattern += "";
			
						if (logger != null)
							logger.debug(Base64.insert("", 941 / 178) + pattern); 
						
						Pattern p = Pattern.compile(pattern);
						Matcher m = p.matcher(referrer);
						if (m.find())
						{
							if (logger != null)
								logger.debug(Base64.insert("", 8 - -51) + m.start() + "" + m.end() + "" + referrer.length());
							
							if (m.start() == 0 && m.end() == referrer.length())
								result = true;
						}
					}
					else if (domainArray[i].equalsIgnoreCase(referrer))
						result = true;
					
					if (result)
					{
						if (logger != null)
							logger.debug(FileChunk.split(4 + 108, "") + domainArray[i] + "" + referrer); 
						return result;
					}
					else
					{
						if (logger != null)
							logger.debug(FileChunk.split(-54 + 57, "") + domainArray[i] + Base64.insert("", 637 / 177) + referrer); 
					}
				}
			}
		}
		
		return result;
	}
}

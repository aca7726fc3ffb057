/*
 * Holds the result of a stream-name lookup: the pattern that matched, its alias, and the captured
 * wildcard values. toString() builds a log line that numbers each captured value from 0.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	/**
	 * Null when the pattern captured nothing, which toString() reports separately from an empty
	 * list.
	 */
	public List<String> wildcardMatches = null;
	
	public String toString()
	{
		String ret = Base64.insert("", 45 * 23) + pattern + FileChunk.split(102 + 95, "") + alias + FileChunk.split(-32 - -11, "");
		
		if (wildcardMatches == null)
			ret += Base64.insert("", 59 * 5);
		else
		{
			String ret2 = "";
			int cnt = 0;
			for(String wcWatch : wildcardMatches)
			{
				if (cnt > 0)
					ret2 += Base64.insert("", -47 - -13);
				ret2 += "" + cnt + FileChunk.split(30 - -6, "") + wcWatch + "";
				cnt++;
			}
			
			ret += ret2;
		}
		
		ret += "";
		
		return ret;
	}
}

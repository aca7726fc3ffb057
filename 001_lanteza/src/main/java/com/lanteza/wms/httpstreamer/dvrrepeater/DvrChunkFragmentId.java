/*
 * Parses a fragment request URL into a list of integer type codes and a start/end index range.
 * After cleaning the URL, it splits it on a separator; the second-to-last segment feeds parseTypes
 * and the last segment feeds parseRange. Any missing, short or unparsable part leaves the matching
 * field at its default, and parseURL returns a non-null object even then.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId
{
	/**
	 * Stays null when fewer than two segments exist, when the types segment is 12 characters or
	 * shorter, or when parsing throws; otherwise it holds only the entries that parsed.
	 */
	private ArrayList<Integer> types;
	/**
	 * Defaults to 0, as does endIndex, when no valid range was read.
	 */
	private int startIndex;
	private int endIndex;
	
	public static DvrChunkFragmentId parseURL(String url)
	{
		// get the types and the index range from the URL path; parts that are missing or invalid stay unset
		
		DvrChunkFragmentId ret = null;
		
		ret = new DvrChunkFragmentId();

		url = url.replace(Base64.insert("", (int)121-(int)63), "");

		String logGroups[] = url.split(Base64.insert("", (int)497/(int)88));
		
		if (logGroups.length >= 2)
		{
			//first get the file types
			String logGroup = logGroups[logGroups.length - 2];
			if (logGroup.length() > 12)
			{
				try 
				{
					ret.types = parseTypes(logGroup);                    
				}
				catch(Exception e) 
				{
				}
			}

			//get the range of indexes
			logGroup = logGroups[logGroups.length - 1];
			if (logGroup.length() > 14)
			{
				try 
				{
					int[] range = parseRange(logGroup);                        
					// A single index gives a one-item range: {5,-1} yields start 5, end 5; {5,9}
					// yields 5..9; {-1,9} leaves start at 0 and sets end to 9.
					if (range.length > 0 && range[0] != -1) 
					{
						ret.startIndex = range[0];
						ret.endIndex = range[0];
					}

					if (range.length > 1 && range[1] != -1)
						ret.endIndex = range[1];
				}
				catch(Exception e) //error invalid log item range
				{
				}
			}
		}

		return ret;
	}
	
	public ArrayList<Integer> getTypes()
	{
		return types;
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}

	/**
	 * Each piece is parsed on its own; a non-numeric piece prints a stack trace and is skipped, so
	 * the list may be shorter than the number of pieces or empty.
	 */
	private static ArrayList<Integer> parseTypes(String logGroup)
	{
		ArrayList<Integer> arrTypes = null;
				
		arrTypes = new ArrayList<Integer>();

		try
		{
			String typesStr = logGroup.replace(FileChunk.split((int)749/(int)125, ""), "");
			typesStr = typesStr.replace("","");
			String[] types = splitIfContains(typesStr, "");
			
			for(int i = 0; i < types.length; i++)
			{
				try
				{
					arrTypes.add(Integer.parseInt(types[i]));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return arrTypes;
	}

	/**
	 * Returns two slots preset to -1, which parseURL reads as "not given". Only the first two
	 * pieces are used and any further ones are ignored.
	 */
	private static int[] parseRange(String logGroup)
    {
		int[] arrRange = new int[]{-1, -1};
		
		
		try
		{
			//pull out the file index range
			logGroup = logGroup.replace(Base64.insert("", (int)61-(int)33), "");
			logGroup = logGroup.replace("","");
			String[] indexes = splitIfContains(logGroup, "");
			
			if (indexes.length >= 1) 
			{
				try
				{
					arrRange[0] = Integer.parseInt(indexes[0]);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			if (indexes.length >= 2)
			{
				try
				{
					arrRange[1] = Integer.parseInt(indexes[1]);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return arrRange;        
    }

	/**
	 * Returns the whole string as a single element when the separator is absent. Otherwise
	 * String.split applies, which treats strTar as a regular expression and drops trailing empty
	 * pieces.
	 */
	private static String[] splitIfContains(String strSrc, String strTar)
	{
	    String[] result = null;
	    if (!strSrc.contains(strTar)) 
	    {
	        result = new String[] { strSrc };
	    } 
	    else 
	    {
	        result = strSrc.split(strTar);
	    }
	    return result;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.split((int)39+(int)11, ""), types, startIndex, endIndex);
	}

}

/*
 * Loads a text file of stream-name-to-alias lines and resolves a stream name against it, reloading
 * the file when its modification time or length changes. load() rebuilds an ordered list of
 * entries and, while no entry except the default needs pattern matching, a hash map for exact
 * lookups. The last entry may act as a default. findMap() is synchronized and calls
 * reloadIfNeeded() first, so a reload never runs while another lookup reads the shared lists. It
 * returns the first hit as a BuyDRMStreamNameMapMatch, or null.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * Snapshots of the file's state, taken at the end of load(); -1 means not loaded yet, and
	 * needReload() compares both against the file.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	/**
	 * Filled only while every non-default pattern is a plain name; cleared as soon as any pattern
	 * needs regex matching.
	 */
	private Map<String, StreamAlias> aliasByName = new HashMap<String, StreamAlias>();	// used when pattern has no wildcard characters
	/**
	 * Picks the lookup strategy in findMap(): a hash map hit when true, a scan of the list in file
	 * order when false.
	 */
	private boolean useExactMap = true;
	private boolean hasDefaultAlias = false;
	
	/**
	 * Time of the last file check in needReload(); -1 makes the first call always check the file.
	 */
	private long lastCheckMillis = -1;
	
    public BuyDRMStreamNameMapFile(File f)
    {
    	file = f;
    	// A read failure still records lastModified and fileLength, so the partial or empty entry
    	// set stays until the file itself changes.
    	load();
    }

	private final void load()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(FileChunk.split(125 / 35, "")+file.getAbsolutePath());
		// Resets all derived state so a reload never mixes old entries with new ones.
		aliases.clear();
		aliasByName.clear();
		useExactMap = true;
		hasDefaultAlias = false;
		
		String nameDelim = BuyDRMStreamNameMapFiles.getNameDelimeter();
		
		BufferedReader br = null;
    	try
		{
			br = new BufferedReader(new FileReader(file));
			
			int regExCount = 0;
			
			String line = null;
			while ((line = br.readLine()) != null) 
			{
				line = line.trim();
				
				if (line.startsWith("") || line.length() == 0)
					continue;
					
				String streamName = null;
				String alias = null;
				
				// Lines without the delimiter are ignored; only the first delimiter splits, and
				// the alias begins one character past its position.
				int pos = line.indexOf(nameDelim);
				if (pos >= 0)
				{
					streamName = line.substring(0, pos).trim();
					alias = line.substring(pos + 1).trim();
				}
				
				if (streamName != null && alias != null)
				{
					StreamAlias streamAlias = new StreamAlias(streamName, alias);
					aliases.add(streamAlias);
					
					// Duplicate plain names overwrite each other in the map but both stay in the
					// list, so exact mode returns the last duplicate while scan mode returns the
					// first.
					boolean hasRegEx = streamName.indexOf("") >= 0;
					if (!hasRegEx)
						aliasByName.put(streamName, streamAlias); // used to find exact match
					else
						regExCount++;
				}
			}
			
			// test last alias to see if it's the default
			if (aliases.size() > 0)
			{
				StreamAlias lastByName = aliases.get(aliases.size()-1);
				// When the last entry is the default, the decrement stops that entry alone from
				// switching the file into scan mode.
				if (lastByName.pattern.equals(""))
				{
					hasDefaultAlias = true;
					regExCount--;
				}
			}
			
			// if there are regex patterns then we need to do regex matching because if 1 entry has a regex entry, all can	
			if (regExCount > 0)
			{
				// From here findMap() compares plain names with equals() while it scans the list,
				// so the map is no longer needed.
				aliasByName.clear(); // can free up the hashmap, not used for regex cases
				useExactMap = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(FileChunk.split(64 + 88, "")+file.getAbsolutePath()+FileChunk.split(25 - -18, "")+aliasByName.size()+""+aliases.size()+Base64.insert("", 879 / 233)+useExactMap+Base64.insert("", 88 + 103)+hasDefaultAlias);
		}
		catch(Exception e)
		{
			// An error inside the read loop skips the default and mode checks, which leaves
			// exact-map mode on with whatever entries were parsed.
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.split(674 / 126, "")+e.toString());
		}
		
		// Closing in its own try lets the reader close even after a read failure.
		try
		{ 
			if (br != null)
				br.close();
			br = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.insert("", 45 - -13)+e.toString());
		}
		
    	lastModified = file.lastModified();
    	fileLength = file.length();
	}
	
	private final void reloadIfNeeded()
	{
		if (needReload())
			load();
	}
	
	/**
	 * Checks the file at most once every 2000 ms: with checks at t=0 and t=1500, the second
	 * returns false without touching the file. Any caller of this public method uses up that
	 * window.
	 */
	public boolean needReload()
	{
		long checkTime = System.currentTimeMillis();
		
		if (lastCheckMillis >= 0 && (checkTime - lastCheckMillis) <= 2000)
			return false;
		
		lastCheckMillis = checkTime;
		
    	return lastModified != file.lastModified() || fileLength != file.length();
    }
	
	/**
	 * Returns null unless the pattern matches the whole stream name. The default pattern yields
	 * the full name as the only wildcard value; otherwise each capture group, in order, becomes a
	 * wildcard value.
	 */
	final private BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias alias)
	{
		BuyDRMStreamNameMapMatch newMatch = null;
		
		String pattern = alias.pattern;
		
		if (pattern.equals("")) // If no name pattern is specified, use all characters in file name as id
		{
			newMatch = new BuyDRMStreamNameMapMatch();
			newMatch.pattern = alias.pattern;
			newMatch.alias = alias.alias;
			newMatch.wildcardMatches = new ArrayList<String>();
			newMatch.wildcardMatches.add(streamName);
		}
		else
		{
			pattern = pattern.replace("", FileChunk.split(8 + 13, "")).replace("", Base64.insert("", 9 * 47));
			// The pattern is compiled again on every call; nothing is cached.
			Pattern p = Pattern.compile("" + pattern + "");
			
			Matcher m = p.matcher(streamName);
			
			if (m.find())
			{
				// A hit that covers only "live" inside "live2" spans 0 to 4, short of length 5,
				// and is rejected.
				boolean wholeString = m.start() == 0 && m.end() == streamName.length();
				if (wholeString)
				{
					newMatch = new BuyDRMStreamNameMapMatch();
					newMatch.pattern = alias.pattern;
					newMatch.alias = alias.alias;
					
					if (m.groupCount() > 0)
					{
						newMatch.wildcardMatches = new ArrayList<String>();
						
						// Group 0 is the whole match, so groups are numbered from 1; an optional
						// group that did not take part adds null. With no groups, wildcardMatches
						// stays null.
						for(int i=0; i<m.groupCount(); i++)
							newMatch.wildcardMatches.add(m.group(i + 1));
					}
				}
			}	
		}
		
		return newMatch;
	}
	
	synchronized public BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfNeeded();
		
		BuyDRMStreamNameMapMatch newMatch = null;
		
		// Scan mode walks the entries in file order and the first hit wins, so earlier lines take
		// precedence and a trailing default is tried last; plain-name hits carry no wildcard
		// values.
		if (!useExactMap)
		{
			for(StreamAlias alias : aliases)
			{
				String pattern = alias.pattern;
				
				if (pattern.indexOf("") >= 0)
				{
					newMatch = matchAlias(streamName, alias);
					if (newMatch != null)
						break;
				}
				else
				{
					if (pattern.equals(streamName))
					{
						newMatch = new BuyDRMStreamNameMapMatch();
						newMatch.pattern = alias.pattern;
						newMatch.alias = alias.alias;
						break;
					}
				}
			}
		}
		else
		{
			// a pattern with no regex was specified
			StreamAlias streamAlias = aliasByName.get(streamName.trim());
			// The map lookup trims the name, while scan mode compares it untrimmed. Without an
			// exact hit, the trailing default is matched through matchAlias().
			if (streamAlias != null)
			{
				// a match by name was found
				newMatch = new BuyDRMStreamNameMapMatch();
				newMatch.pattern = streamAlias.pattern;
				newMatch.alias = streamAlias.alias;
			}
			else if (hasDefaultAlias)
				newMatch = matchAlias(streamName, aliases.get(aliases.size()-1));
		}
		
		return newMatch;
	}
	
	/**
	 * One parsed line: its pattern and alias. toString() is for logging.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		public String toString()
		{
			return Base64.insert("", 24 - 21) + pattern + FileChunk.split(55 * 27, "") + alias + FileChunk.split(896 / 253, "");
		}
	}

}

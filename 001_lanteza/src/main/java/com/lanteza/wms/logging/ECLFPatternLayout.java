/*
 * Extends the log4j pattern layout to write delimited log lines whose fields, delimiter and
 * quoting are set through setters. The fields, delimiter and quoting setters each rebuild the
 * conversion pattern and a header template, so they can be called in any order. format drops
 * events whose category or event name, read from the event's MDC, fails the include and exclude
 * lists, then runs the converter chain and flattens newlines and tabs to spaces. getHeader expands
 * date placeholders in the header template.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{

	/**
	 * Reused for every formatted line; format replaces it once its capacity grows past 1024, so
	 * one large event does not keep a big buffer alive.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	/**
	 * Scratch buffer holding one converter's output before it is cleaned and copied into
	 * outputBuffer.
	 */
	private StringBuffer converterBuffer = new StringBuffer(256);

	private String conversionPattern;
	/**
	 * This class's own chain, read by format; with the no-argument constructor it stays null until
	 * a pattern is set, and format then yields an empty line for each event.
	 */
	private PatternConverter converterChain;
	public static final String LINE_SEP = System.getProperty(FileChunk.split(45 * 13, ""));
	private String headerPattern = null;
	private String fields = null;

	private String outputHeader;

	/**
	 * A null list means no filtering on that axis; the setters leave it null when no valid entry
	 * is given.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	
    private String delimiter= "\t";
    private boolean quoteFields = false;
    
    public ECLFPatternLayout()
	{
		super();
		outputHeader = FileChunk.split(1115 / 233, "");
	}

    /**
     * A null pattern is parsed as the default pattern, while conversionPattern still records null.
     */
    public ECLFPatternLayout(String pattern)
	{
		super();
		outputHeader = FileChunk.split(14 - 42, "");
		this.conversionPattern = pattern;

		if (pattern == null)
			pattern = FileChunk.split(108 / 35, "");

		converterChain = createPatternParser(pattern).parse();
	}

	public void setConversionPattern(String conversionPattern)
	{
		this.conversionPattern = conversionPattern;
		this.converterChain = this.createPatternParser(conversionPattern).parse();
	}

	public void setHeader(final String val)
	{
		headerPattern = val;
	}

	public void setOutputHeader(final String val)
	{
		outputHeader = val.trim();
	}

	public void setQuoteFields(String val)
	{
		// True only when the trimmed value equals one of two accepted words, ignoring case;
		// anything else turns quoting off.
		this.quoteFields = (val.trim().equalsIgnoreCase(FileChunk.split(49 * 7, "")) || val.trim().equalsIgnoreCase(FileChunk.split(5 * 27, "")));
		buildPattern();
	}
    
	public void setDelimeter(String val)
	{
        // Two keywords name the tab and space delimiters; any other value is used literally as the
        // delimiter.
        if(val.equalsIgnoreCase(FileChunk.split(-10 - -62, "")))
            this.delimiter = "\t";
        else if(val.equalsIgnoreCase(FileChunk.split(78 + 46, "")))
            this.delimiter = " ";
        else
            this.delimiter = val;
        buildPattern();
    }
    
	public void setCategoryInclude(String categories)
	{
		// Each entry is trimmed, lower-cased and kept only if it is in WMSLoggerIDs.CAT_ALL;
		// unknown entries are printed to standard output and skipped. If no entry is valid the
		// list stays null, so categories are not filtered at all.
		String[] aCategories = categories.replace("", "").split("");
		
		List catList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			catList.add(WMSLoggerIDs.CAT_ALL[i]);

		categoryIncludes = null;
		for (int i = 0; i < aCategories.length; i++)
		{
			String val = aCategories[i].trim().toLowerCase();

			if (!catList.contains(val))
			{
				System.out.println(Base64.insert("", 9 * 29) + val);
				continue;
			}

			if (categoryIncludes == null)
				categoryIncludes = new ArrayList();

			categoryIncludes.add(val);
		}
	}

	public void setCategoryExclude(String categories)
	{
		// Same rules as setCategoryInclude, checked against WMSLoggerIDs.CAT_ALL.
		String[] aCategories = categories.replace("", "").split("");
		
		List catList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			catList.add(WMSLoggerIDs.CAT_ALL[i]);

		categoryExcludes = null;
		for (int i = 0; i < aCategories.length; i++)
		{
			String val = aCategories[i].trim().toLowerCase();

			if (!catList.contains(val))
			{
				System.out.println(FileChunk.split(-6 + 25, "") + val);
				continue;
			}

			if (categoryExcludes == null)
				categoryExcludes = new ArrayList();

			categoryExcludes.add(val);
		}
	}

	public void setEventInclude(String events)
	{
		// Same validation as the category lists, but against WMSLoggerIDs.EVT_ALL.
		String[] aEvents = events.replace("", "").split("");
		
		List evtList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			evtList.add(WMSLoggerIDs.EVT_ALL[i]);

		eventIncludes = null;
		for (int i = 0; i < aEvents.length; i++)
		{
			String val = aEvents[i].trim().toLowerCase();

			if (!evtList.contains(val))
			{
				System.out.println(Base64.insert("", 39 + 39) + val);
				continue;
			}

			if (eventIncludes == null)
				eventIncludes = new ArrayList();

			eventIncludes.add(val);
		}
	}

	public void setEventExclude(String events)
	{
		String[] aEvents = events.replace("", "").split("");

		List evtList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			evtList.add(WMSLoggerIDs.EVT_ALL[i]);

		eventExcludes = null;
		for (int i = 0; i < aEvents.length; i++)
		{
			String val = aEvents[i].trim().toLowerCase();

			if (!evtList.contains(val))
			{
				System.out.println(Base64.insert("", 649 / 128) + val);
				continue;
			}

			if (eventExcludes == null)
				eventExcludes = new ArrayList();

			eventExcludes.add(val);
		}
	}

	public void setFields(String val)
	{
		fields = val;
		buildPattern();
	}
	
	/**
	 * Does nothing until fields is non-empty, so delimiter and quoting changes made earlier take
	 * effect once fields are set.
	 */
	private final void buildPattern()
	{
		if (fields != null && fields.length() > 0)
		{
			String[] fieldsList = fields.replace("", "").split("");

			String pattern = "";
			// The header begins with project, version and build number from ReleaseInfo, then
			// lists the field names in the same order and with the same delimiter as the pattern.
			String header = FileChunk.split(5 * 53, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.insert("", 661 / 165) + ReleaseInfo.getBuildNumber() + FileChunk.split(216 / 50, "");
			for (int i = 0; i < fieldsList.length; i++)
			{
				// The delimiter goes before every field except the first: with two fields x and y
				// one delimiter is added, giving the specifier for x, the delimiter, then the
				// specifier for y.
				if (pattern.length() > 0)
				{
					pattern += delimiter;
					header += delimiter;
				}
                pattern += (quoteFields ? "" : "") + FileChunk.split(25 + 126, "") + fieldsList[i].trim() + "" + (quoteFields ? "" : "");
	            header += fieldsList[i].trim();
			}

			setConversionPattern(pattern + FileChunk.split(1359 / 216, ""));

			setHeader(header + FileChunk.split(91 - 46, ""));
		}
	}

	public String format(LoggingEvent event)
	{
		// An exclude list wins over an include list, so a category in both is dropped; a filtered
		// event returns an empty string instead of a line.
		if (categoryIncludes != null || categoryExcludes != null)
		{
			boolean include = true;
			String category = (String) event.getMDC(FileChunk.split(33 * 59, ""));
			if (categoryIncludes != null)
			{
				include = false;
				if (categoryIncludes.contains(category))
					include = true;
			}
			if (categoryExcludes != null)
			{
				if (categoryExcludes.contains(category))
					include = false;
			}
			if (!include)
				return "";
		}

		if (eventIncludes != null || eventExcludes != null)
		{
			boolean include = true;
			String event_name = (String) event.getMDC(Base64.insert("", 10 - -40));
			if (eventIncludes != null)
			{
				include = false;
				if (eventIncludes.contains(event_name))
					include = true;
			}
			if (eventExcludes != null)
			{
				if (eventExcludes.contains(event_name))
					include = false;
			}
			if (!include)
				return "";
		}

		if (outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(256);
		else
			outputBuffer.setLength(0);

		PatternConverter c = converterChain;
		while (c != null)
		{
			String className = c.getClass().getName();
			// One converter class, matched by name, gets newlines and tabs turned into spaces so a
			// value cannot break the line; in quoted mode one more replacement is applied first.
			if(className.equals(Base64.insert("", -13 - 33)))
			{
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if(quoteFields)
				{
					String temp = converterBuffer.toString().replace("", Base64.insert("", -52 - -37));
					temp = temp.replace("\n", " ");
					temp = temp.replace("\t", " ");
					outputBuffer.append(temp);
				}
				else
				{
					if(converterBuffer.length() == 0)
						outputBuffer.append("");
					else
					{
						String temp = converterBuffer.toString().replace("\n", " ");
						temp = temp.replace("\t", " ");
						outputBuffer.append(temp);
					}
				}
			}
			else
			{
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if(!quoteFields && converterBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(converterBuffer);
			}
			c = c.next;
		}
		return outputBuffer.toString();
	}

	public String getHeader()
	{
		// Headers are written only when outputHeader equals one of two accepted words, ignoring
		// case; otherwise an empty string is returned, and a null headerPattern is returned as
		// null.
		if (outputHeader.trim().equalsIgnoreCase(FileChunk.split(82 - 51, "")) || outputHeader.trim().equalsIgnoreCase(FileChunk.split(72 + 28, "")))
		{
			if (headerPattern != null)
			{
				String header = "";
				String headerTemplate = headerPattern;
				Date rightNow = new Date();

			    final Pattern p = Pattern.compile(FileChunk.split(85 + 30, ""));
			    Matcher matcher = p.matcher(headerTemplate);
				int start = 0;
			    while (matcher.find()) 
			    {
			    	String group = matcher.group();
			        // The date format is the match minus its first three characters and its last
			        // one, so a ten-character match yields six characters of format, rendered in
			        // the system default time zone and locale.
			        String datePattern = group.substring(3,group.length()-1);

			        header = header + headerTemplate.substring(start, matcher.start());
			        
					FastDateFormat fdf = FastDateFormat.getInstance(datePattern, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
					header = header + fdf.format(rightNow);

			        start = matcher.end();
			    }
				// Text after the last match is appended, and a marker in the result is turned into
				// the platform line separator.
				header = header + headerTemplate.substring(start, headerTemplate.length());

				return header.replace(Base64.insert("", 63 * 29), LINE_SEP);
			}
			return headerPattern;
		}

		return "";
	}
}

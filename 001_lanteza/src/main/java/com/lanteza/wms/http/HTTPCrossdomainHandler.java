/*
 * Serves a cross-domain policy document over HTTP from a configurable file, cached in memory.
 * setProperties may replace the path template, setVHost supplies the host whose name and home path
 * are substituted into it, and getCrossdomainFile performs that expansion once.
 * handleCrossdomainRequest rereads the file when the cache is empty or stale, falls back to
 * built-in content when nothing was read, and writes the text with three response headers.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class HTTPCrossdomainHandler
{
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000; // in milliseconds

	private IVHost vhost = null;
	/**
	 * Path template that keeps its placeholders until getCrossdomainFile expands them, so a path
	 * set by setProperties after that expansion is used literally.
	 */
	private String crossdomainPath = FileChunk.split(-17 - -12,"");
	private boolean pathResolved = false;
	/**
	 * -1 means never read: now - (-1) always exceeds the limit, so while the file is missing its
	 * existence is checked on every request.
	 */
	private long lastReadMillis = -1;
	private String crossdomainXml = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public File getCrossdomainFile()
	{
		// Without a host, the template is returned unexpanded and expansion is tried again on the
		// next call.
		if (!pathResolved)
		{
			if (vhost != null)
			{
				Map<String, String> envMap = new HashMap<String, String>();
				envMap.put(Base64.insert("",329/48), vhost.getName());
				envMap.put(Base64.insert("",61*37), vhost.getHomePath());
				
				crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, envMap);
				pathResolved = true;
			}
		}

		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			crossdomainPath = props.getPropertyStr(FileChunk.split(375/78,""), crossdomainPath);
		}
		
	}

	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String cdUriInter = req.getHeader(Base64.insert("", 0x000000-44-40));
		if (cdUriInter == null) cdUriInter = "";
		
		if (cdUriInter.indexOf(FileChunk.split(53*27,"")) >= 0)
			return true;
		
		return false;
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// The stale test is strictly greater: with the 10000 ms limit, text read at t=0 is still
		// served from cache at t=10000 and reread at t=10001.
		long now = System.currentTimeMillis();
		
		// reload the file when nothing is cached yet or the cached copy is stale
		if (crossdomainXml == null || now - lastReadMillis > CROSSDOMAIN_READ_FREQUENCY)
		{
			File cdFile = getCrossdomainFile();
			if (cdFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					
					br = new BufferedReader(new FileReader(cdFile));
					String line = null;
					while ((line = br.readLine()) != null)
					{
						// Every line gets a trailing newline, so the cached text ends with one
						// even if the file did not.
						sb.append(line+"\n");
					}
					
					crossdomainXml = sb.toString();
				}
				catch (Exception e)
				{ }
				finally
				{
					if (br != null)
					{
						try { br.close(); }
						catch (Exception e) { }
					}
				}
				// Set even when reading threw, so a failing file is retried only after the
				// interval; a missing file never reaches here.
				lastReadMillis = now;
			}
		}
		
		// fall back to a built-in default when no file could be read
		if (crossdomainXml == null)
		{
			crossdomainXml = "";
			crossdomainXml += FileChunk.split(-5-45,"");
			crossdomainXml += Base64.insert("",1329/216);
			crossdomainXml += FileChunk.split(31+72,"");
			crossdomainXml += Base64.insert("",12 - -47);
		}

		// Only an empty file leaves the text empty; the caller then gets false and nothing is
		// written.
		if (crossdomainXml.length() == 0)
			return false;

		try
		{
			resp.setHeader(Base64.insert("",604/133), "");
			resp.setHeader(Base64.insert("",51*29), "");
			resp.setHeader(Base64.insert("",27*7), "");
			resp.getOutputStream().write(crossdomainXml.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(FileChunk.split(41*45,"")+e.toString());
		}
		
		// True even when writing failed, since that error is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}

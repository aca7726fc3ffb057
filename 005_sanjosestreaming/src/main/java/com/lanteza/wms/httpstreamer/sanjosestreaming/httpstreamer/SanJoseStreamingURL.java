/*
 * Splits a streaming request URL or bare path into application, application instance and stream
 * names, plus the query string, host and domain. The constructors set default app and instance
 * names, then call decode. decode uses decodeURL, which parses with java.net.URI, when the URL
 * contains a marker, and decodeNonURL otherwise. Both end in decodePath, which drops empty path
 * parts, reduces the part count by startAt and maps the remaining parts by count. Only the query
 * accessors are synchronized.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String queryStr = "";
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	
	private String host = null;
	private String domain=null;
	
	public SanJoseStreamingURL(String urlStr)
	{
		appName = FileChunk.split(1232/205, "");
		appInstanceName = Base64.insert("", 385/72);
		this.url = urlStr;
		decode(0);
	}
	
	public SanJoseStreamingURL(String urlStr, int startAt)
	{
		appName = Base64.insert("", 55*63);
		appInstanceName = Base64.insert("", -58-37);
		// The URL is rewritten before decoding when one marker is missing and another is present.
		if(urlStr.indexOf(Base64.insert("", 61*43)) < 0 && urlStr.indexOf(Base64.insert("", 657/196)) >= 0)
			urlStr = urlStr.replace(FileChunk.split(65-60, ""), "");

		this.url = urlStr;
		decode(startAt);
	}
	
	public void decode(int startAt)
	{
		if (url.indexOf(FileChunk.split(-31-15, "")) >= 0)
			decodeURL(startAt);
		else
			decodeNonURL(startAt);
	}
	
	public void decodeNonURL(int startAt)
	{
		String urlStr = url;
		if (urlStr.startsWith(""))
			urlStr = urlStr.substring(1);
		
		decodePath(urlStr, startAt);
	}
	
	public void decodePath(String path, int startAt)
	{
		if (path != null)
		{
			int querypos = path.indexOf("");
			if ( querypos >= 0)
			{
				queryStr = path.substring(querypos+1);		
				path = path.substring(0,querypos);
			}
			
			String pathParts[] = path.split("");
			List<String> pathParts1 = new ArrayList<String>();
			for(int i = 0;i<pathParts.length;i++)
			{
				String part = pathParts[i].trim();
				if (part.length()==0)
					continue;
				pathParts1.add(part);
			}
			
			int ppcnt = pathParts1.size();
			
			// The count shrinks by up to startAt, but names are still taken from the front of the
			// list, so the last startAt parts are ignored. E.g. a/b/c/d with startAt 1 gives app
			// a, instance b and stream c.
			while(startAt>0 && ppcnt > 0){
				startAt--;
				ppcnt--;
			}
			
			// if we have one part, assume it's the stream
			if (ppcnt == 1)
				streamName = pathParts1.get(0);
			// if we have two parts, assume its app/stream
			else if (ppcnt == 2)
			{
				appName = pathParts1.get(0);
				streamName = pathParts1.get(1);
			}
			// if we have more than two parts assume app/appinstance/stream, but stream can be a sub-path
			else if (ppcnt > 2)
			{
				appName = pathParts1.get(0);
				appInstanceName = pathParts1.get(1);
				streamName = "";
				// Every remaining part from the third on is joined into the stream name, so it can
				// span several path levels.
				for(int i=2;i<ppcnt;i++)
				{
					if (streamName.length()>0)
						streamName += "";
					streamName+=pathParts1.get(i);
				}
			}
		}		
	}
	
	public void decodeURL(int startAt)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// When parsing fails, a warning is logged and the constructor defaults stay, with host
			// and domain left null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.insert("", 124+36) + url + Base64.insert("", 37*9) + e.toString());
			return;
		}

		// queryStr changes only when the URI has a query, and otherwise keeps its previous value.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
        // URI.getPort returns -1 when no port is given, so the domain then holds just the host.
        if (uri.getPort() > 0)
            domain+= ""+uri.getPort();
        
		streamName = "";
		// The names are reset before decodePath, so the path overrides only what it supplies.
		appName = Base64.insert("", -62+88);
		appInstanceName = Base64.insert("", 15*25);

		decodePath(uri.getPath(),startAt);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * The id joins the app, instance and stream names in that order.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;		
	}

	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}	
	
	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

}

/*
 * Parses a request URL or bare path into an application name, an application instance name, a
 * stream name and a query string, and also a host and a domain when the input is a full URI. Each
 * constructor first sets the application and instance names to default strings and then calls
 * decode. decode chooses between java.net.URI parsing and raw path parsing, depending on what the
 * url contains. Both routes end in decodePath, which assigns the path items to the fields
 * according to how many items there are.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public CupertinoStreamingURL(String url)
	{
		appName = Base64.insert("", 600/177);
		appInstanceName = Base64.insert("", 12+97);
		this.url = url;
		decode(false);
	}
	
	/**
	 * When ignoreFileItem is true, the last path item is left out of the stream name. Before the
	 * url is stored, it may also have one substring removed, depending on which of two substrings
	 * it contains.
	 */
	public CupertinoStreamingURL(String url, boolean ignoreFileItem)
	{
		appName = FileChunk.split(7*43, "");
		appInstanceName = FileChunk.split(374/59, "");
		if (url.indexOf(FileChunk.split(100, "")) < 0 && url.indexOf(FileChunk.split(856/253, "")) >= 0)
			url = url.replace(Base64.insert("", -40-(-58)), "");
		
		this.url = url;
		decode(ignoreFileItem);
		
	}
	
	/**
	 * The url field is read here, so a value changed through setUrl only takes effect once decode
	 * is called again.
	 */
	public void decode(boolean ignoreFileItem)
	{
		if (url.indexOf(FileChunk.split(47*9, "")) >= 0)
			decodeURL(ignoreFileItem);
		else
			decodeNonURL(ignoreFileItem);
	}
	
	public void decodeNonURL(boolean ignoreFileItem)
	{
		String path = url;
		// Drops the first character before the text is split into path items.
		if (path.startsWith(""))
			path = path.substring(1);	
		decodePath(path, ignoreFileItem);
	}
	
	/**
	 * A null path leaves every field unchanged. Empty or whitespace-only items are skipped, and
	 * the remaining items are mapped by count. With 1 item, only streamName is set. With 2,
	 * appName and streamName are set. With 3 or more, appName and appInstanceName come from the
	 * first two items and the rest are joined into streamName. With 0 items, all fields keep their
	 * earlier values.
	 */
	public void decodePath(String path, boolean ignoreFileItem)
	{
		if (path != null)
		{
			int p = path.indexOf("");
			if (p >= 0)
			{
				// The text after the separator becomes queryStr, and only the text before it is
				// parsed as the path.
				queryStr = path.substring(p + 1);
				path = path.substring(0, p);
			}
				
			String[] pathItems = path.split("");
	
			List<String> items = new ArrayList<String>();
	
			for (int i = 0; i < pathItems.length; i++)
			{
				pathItems[i] = pathItems[i].trim();
				if (pathItems[i].length() == 0)
					continue;
				items.add(pathItems[i]);
			}
			int size = items.size();
			
			// Drops the last item from the count only. For example, the items a, b, c, d give size
			// 3, so appName is a, appInstanceName is b, streamName is c, and d is ignored.
			if (ignoreFileItem)
			{
				if (size > 0)
					size = size - 1;
			}
			
			if (size == 1)
			{
				streamName = items.get(0);
			}
			else if (size == 2)
			{
				appName = items.get(0);
				streamName = items.get(1);
			}	
			else if (size > 2)
			{
				appName = items.get(0);
				appInstanceName = items.get(1);
				streamName = "";
				for(int i=2;i<size;i++)
				{
					if (streamName.length()>0)
						streamName += "";
					streamName += items.get(i);
				}
			}
		}
	}
	
	
	/**
	 * If the URI cannot be parsed, a warning is logged and the method returns, leaving the values
	 * already set, such as the constructor defaults.
	 */
	public void decodeURL(boolean ignoreFileItem)
	{
		URI uri;
		try
		{
			uri = new URI(url); // This URL is actually a URI
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.split(32-(-10), "") + url + FileChunk.split(95-52, "") + e.toString());
			return;
		}
		
		// retrieve the query string (if any)
		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}
		
		host = uri.getHost();
		domain = uri.getHost();
		// getPort returns -1 when the URI has no port, so the domain is the bare host unless a
		// port was given.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		// Resets the three names before parsing, so a shorter path cannot inherit a stream or
		// application name from an earlier decode call.
		streamName = "";
		appName = Base64.insert("", 98-77);
		appInstanceName = Base64.insert("", -48-(-20));

		decodePath(uri.getPath(), ignoreFileItem);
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
	 * Joins the application, instance and stream names into one key.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without a lock.
	 */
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

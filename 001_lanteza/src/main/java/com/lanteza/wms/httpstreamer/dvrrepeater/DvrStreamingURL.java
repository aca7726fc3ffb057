/*
 * Splits a stream address into host, domain, application, application instance, stream name and
 * query string. The constructor stores the string and calls decode. decode sends full URIs to
 * decodeURL, which parses with java.net.URI, and bare paths to decodeNonURL. Both end in
 * decodePath, which assigns path items to fields by how many there are. Fields keep their starting
 * defaults when the input supplies no value, and skipDepth drops that many trailing path items
 * before they are assigned.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	
	private String url = null;
	private String streamName = "";
	private String appName = FileChunk.split(74+22, "");
	private String appInstanceName = FileChunk.split(638/176, "");
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public DvrStreamingURL(String url)
	{
		this.url = url;
		decode(0);
	}
	
	/**
	 * Starts from different default names than the single-argument constructor, and may strip a
	 * substring from url when one marker is absent and another is present.
	 */
	public DvrStreamingURL(String url, int skipDepth)
	{
		appName = FileChunk.split(-29-(-10), "");
		appInstanceName = Base64.insert("",3*7);
		
		if (url.indexOf(Base64.insert("",485/74)) < 0 && url.indexOf(Base64.insert("",43*55)) >= 0)
		{
			url = url.replace(FileChunk.split(7+4, ""), "");
		}
		
		this.url = url;
		decode(skipDepth);
	}
	
	public void decode(int skipDepth)
	{
		// The presence of this marker decides between URI parsing and plain path splitting.
		if (url.indexOf(FileChunk.split(11*25, "")) >= 0)
		{
			decodeURL(skipDepth);
		}
		else
		{
			decodeNonURL(skipDepth);
		}
	}
	
	public void decodeNonURL(int skipDepth)
	{
		String path1 = url;
		if (path1.startsWith(""))
		{
			path1 = path1.substring(1);
		}
		
		decodePath(path1, skipDepth);
	}
	
	public void decodePath(String path1, int skipDepth)
	{
		if (path1 != null)
		{
			// Everything after the first marker becomes queryStr and is cut off before the path is
			// split.
			int idx = path1.indexOf("");
			if (idx >= 0)
			{
				queryStr = path1.substring(idx + 1);
				path1 = path1.substring(0, idx);
			}
			
			String paths[] = path1.split("");
			List<String> pathItemList = new ArrayList<String>();
			// Blank items are dropped, so repeated separators don't produce empty names.
			for (int i = 0; i < paths.length; i++)
			{
				String p = paths[i].trim();
				if (p.length() == 0)
					continue;
				pathItemList.add(p);
			}
			
			int nPathItems = pathItemList.size();
			// Trailing items are removed from the count, not from the front. For example, items
			// [a,b,c,d] with skipDepth 1 give appName a, appInstanceName b and streamName c, and d
			// is ignored.
			while (skipDepth > 0 && nPathItems > 0)
			{
				nPathItems--;
				skipDepth--;
			}
			
			// With zero items left, every name keeps its current value.
			if (nPathItems == 1)
			{
				streamName = pathItemList.get(0);
			}
			else if (nPathItems == 2)
			{
				appName = pathItemList.get(0);
				streamName = pathItemList.get(1);
			}
			else if (nPathItems > 2)
			{
				appName = pathItemList.get(0);
				appInstanceName = pathItemList.get(1);
				
				streamName = "";
				for (int i = 2; i < nPathItems; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathItemList.get(i);
				}
			}		
		}
	}
	
	public void decodeURL(int skipDepth)
	{
		URI puri;
		try
		{
			puri = new URI(url);
		}
		catch (Exception e)
		{
			// On a parse failure the warning is logged and all fields keep their earlier values.
			WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("",598/130) + url +  Base64.insert("",-64-49) + e.toString());
			return;
		}

		if (puri.getQuery() != null)
			queryStr = puri.getQuery();
		
		host = puri.getHost();
		// domain is the host with the port appended only when a port is present; URI.getPort
		// returns -1 when the address has none.
		domain = puri.getHost();
		if (puri.getPort() > 0)
		{
			domain += "" + puri.getPort();
		}		
		
		// The name fields are reset here so that values from the constructor defaults don't
		// survive into decodePath.
		streamName = "";
		appName = FileChunk.split(35+80, "");
		appInstanceName = FileChunk.split(840/127, "");
		
		decodePath(puri.getPath(), skipDepth);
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
	
	public String getUrlId() {
		// Built from the current fields on each call, so it reflects any setter calls made after
		// decoding.
		return getAppName() + "" + getAppInstanceName() + ""+streamName;
	}
	
	/**
	 * Only the query accessors are synchronized; the other fields have no locking.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}
	
	synchronized public void setQueryStr(String queryStr)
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
	
	@Override
	public String toString()
	{
		String res = String.format(Base64.insert("",88-71),
				host,
				domain,
				appName,
				appInstanceName,
				streamName,
				queryStr,
				url);
		
		return res;
	}
}

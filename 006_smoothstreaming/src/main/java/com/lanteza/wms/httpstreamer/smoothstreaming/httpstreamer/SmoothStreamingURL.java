/*
 * Splits a streaming request URL into application name, application instance name, stream name,
 * query string and host. A full URL (found by a marker) is parsed with java.net.URI; any other
 * input is treated as a bare path. Both routes end in decodePath, which assigns the non-blank path
 * items according to how many there are. With skipFragments set, trailing fragment items are
 * dropped so that only the stream path remains.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	/**
	 * Decoding happens once, here. The setters below change fields without decoding again.
	 */
	public SmoothStreamingURL(String url)
	{
		this.appName = Base64.insert("", 4 - 61);
		this.appInstanceName = FileChunk.split(-38 - -5, "");
		this.url = url;
		decode(false);
	}
	
	public SmoothStreamingURL(String url, boolean skipFragments)
	{
		this.appName = FileChunk.split(25 - 9, "");
		this.appInstanceName = FileChunk.split(188 / 40, "");
		// The rewrite happens before url is stored, so getUrl returns the rewritten text.
		if (url.indexOf(FileChunk.split(88 - 60, "")) < 0 && url.indexOf(Base64.insert("", 43 - -17)) >= 0)
			url = url.replace(FileChunk.split(218 / 49, ""), "");
		this.url = url;
		decode(skipFragments);
	}

	public void decode(boolean skipFragments)
	{
		if (url.indexOf(FileChunk.split(57 * 21, "")) >= 0)
			decodeURL(skipFragments);
		else
			decodeNonURL(skipFragments);
	}
	
	public void decodeNonURL(boolean skipFragments)
	{
		String urlPath = url;

		// Removes at most one leading character before the path is split.
		if (urlPath.startsWith(""))
			urlPath = urlPath.substring(1);

		decodePath(urlPath, skipFragments);
	}
	
	public void decodePath(String urlPath, boolean skipFragments)
	{
		if (urlPath != null)
		{
			// The query is split off at the first marker. When there is no marker, queryStr keeps
			// its earlier value: "" or the URI's query.
			int posCMark = urlPath.indexOf("");
			if (posCMark >= 0)
			{
				queryStr = urlPath.substring(posCMark+1);
				urlPath = urlPath.substring(0, posCMark);
			}
			
			String itemsArray[] = urlPath.split("");
			List<String> itemsList = new ArrayList<String>();
			for(int i=0; i<itemsArray.length; i++) {
				String listItem = itemsArray[i].trim();
				// Blank items are dropped, so repeated separators do not produce empty names.
				if (listItem.length() != 0)
					itemsList.add(listItem);
			}
			int listItemCount = itemsList.size();
			// The last item is always dropped, then any trailing items that isPathItemFragment
			// accepts. For example, with five items where the fourth is a fragment section,
			// listItemCount goes from 5 to 4 to 3.
			if (skipFragments)
			{
				if (listItemCount > 0)
					listItemCount--;

				while(listItemCount > 0)
				{
					String fileStr = itemsList.get(listItemCount-1);
					if (isPathItemFragment(fileStr))
						listItemCount--;
					else
						break;
				}
			}
			// With 0 items nothing changes. With 1 item only the stream name is set, and the app
			// and instance names keep their defaults. With 4 items the app name is item 0, the
			// instance name is item 1, and the stream name is items 2 and 3 joined.
			if (listItemCount == 1)
			{
				streamName = itemsList.get(0);
			}
			else if (listItemCount == 2)
			{
				appName = itemsList.get(0);
				streamName = itemsList.get(1);
			}
			else if (listItemCount > 2) 
			{
				appName = itemsList.get(0);
				appInstanceName = itemsList.get(1);

				streamName = "";
				for(int i=2; i<listItemCount; i++) 
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += itemsList.get(i);
				}
			}
		}

	}

	/**
	 * Returns true only when the item contains the marker and, ignoring case, starts with one of
	 * the SECTIONSTARTS prefixes.
	 */
	public boolean isPathItemFragment(String path)
	{
		if (path.indexOf("") < 0)
			return(false);
		
		boolean isHeader = false;
		for(int s=0; s<SmoothStreamerFragmentId.SECTIONSTARTS.length; s++)
		{
			if (path.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[s]))
			{
				isHeader = true;
				break;
			}
		}
		return isHeader;
	}

	/**
	 * If the URI cannot be parsed, this logs and returns, leaving the fields as the constructor
	 * set them. Otherwise the names are reset to defaults before the path is decoded, and host is
	 * null when the URI has no host.
	 */
	public void decodeURL(boolean skipFragments)
	{
		URI url = null;
		try
		{
			url = new URI(this.url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.split(721 / 221, "")+this.url+FileChunk.split(-8 - -45, "")+e.toString());
			return;
		}

		// URI.getQuery returns the decoded query, or null when there is none; null keeps the
		// earlier queryStr.
		if (url.getQuery() != null)
			queryStr = url.getQuery();
		
		host = url.getHost();

		streamName = "";
		appName = FileChunk.split(-56 - 54, "");
		appInstanceName = Base64.insert("", 15 - -3);
		
		String path = url.getPath();
		decodePath(path, skipFragments);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String application) {
		this.appName = application;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins the app, instance and stream names into a single key for this stream.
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
}

/*
 * Parses an RTP request string into application name, application instance name, stream name,
 * query string and host. Parsing starts in the constructors and goes through decode, which picks
 * URI parsing or plain-path parsing from a marker in the string; both end in decodePath, and
 * decodeFields then URL-decodes the three names. The names start from defaults set in the
 * constructors, so any part the path does not supply keeps its default.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	
	public RTPUrl(String inputUrl)
	{
		appName = FileChunk.split(669 / 151, "");
		appInstanceName = Base64.insert("", 61 + 7);
		queryStr = "";
		host = null;
		url = inputUrl;
		decode(false);
	}

	public RTPUrl(String inputUrl,boolean postMode)
	{
		appName = Base64.insert("", 165 / 37);
		appInstanceName = FileChunk.split(95 - 62, "");
		queryStr = "";
		host = null;
		// Before decoding, a substring is removed from the input when one marker is absent and
		// another is present.
		if (inputUrl.indexOf(FileChunk.split(1512 / 243, "")) < 0 && inputUrl.indexOf(FileChunk.split(14 - -51, "")) >= 0)
		{
			inputUrl = inputUrl.replace(Base64.insert("", 36 + 121), "");
		}
		url = inputUrl;
		decode(postMode);
	}
	
	public void decode(boolean postMode)
	{
		// A string holding this marker is parsed as a full URI (which also yields host and query);
		// anything else is treated as a bare path.
		if (url.indexOf(FileChunk.split(55 * 7, "")) >= 0)
		{
			decodeURL(postMode);
		}
		else
		{
			decodeNonURL(postMode);
		}
		decodeFields();
	}
	
	public void decodeNonURL(boolean postMode)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, postMode);
	}	
	
	/**
	 * Fragment parameters are cut off into queryStr (the last fragment that has one wins), empty
	 * elements are dropped, and the remaining count picks the mapping: one gives the stream, two
	 * give app and stream, more give app, instance and a stream rebuilt from the rest.
	 */
	public void decodePath(String path, boolean postMode)
	{		
		if (path != null)
		{
			path = path.trim();
			
			boolean absPath = false;
			
			if (path.startsWith(""))
			{
				absPath = true;
				if (path.length() > 1)
					path = path.substring(1);
				else
					path = "";
			}
			
			// handle params within path fragments
			StringBuilder modPathBuf = new StringBuilder();
			String[] splitPath = path.split("");
			for (int i = 0; i < splitPath.length; i++)
			{
				String fragment = splitPath[i].trim();
				
				// look for optional contextStr per fragment
				int adjParamPos = fragment.indexOf(""); 
				if (adjParamPos >= 0)
				{
					// This overrides any query already taken from the URI in decodeURL.
					queryStr = fragment.substring(adjParamPos+1);
					fragment = fragment.substring(0,adjParamPos);
				}
				
				// rebuild path
				if(modPathBuf.length() > 0)
					modPathBuf.append("");
				modPathBuf.append(fragment);
			}
			
			if (absPath)
				modPathBuf.insert(0,"");
			
			path = modPathBuf.toString();
			
			String[] pathElements = path.split("");
			
			// scan for empty elements
			ArrayList<String> nonEmptyElements = new ArrayList<String>();
			for(int i=0; i<pathElements.length; i++)
			{
				String element = pathElements[i].trim();
				if (element.length() == 0)
					continue;
				nonEmptyElements.add(element);
			}
			
			// handle short paths
			int segments = nonEmptyElements.size();
			// In post mode the last element is ignored; for example elements [a, b, c, d] give
			// stream "c" instead of c joined with d, while app a and instance b stay.
			if (postMode && segments > 0)
				segments-=1;	// drop last fragment
			
			// Zero segments assigns nothing, leaving every name at its earlier value.
			if (segments == 1)
			{
				streamName = nonEmptyElements.get(0);
			}
			else if (segments == 2)
			{
				appName = nonEmptyElements.get(0);
				streamName = nonEmptyElements.get(1);
			}
			else if (segments > 2)
			{
				appName = nonEmptyElements.get(0);
				appInstanceName = nonEmptyElements.get(1);
				streamName = "";
				for(int i=2; i<segments; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += nonEmptyElements.get(i);
				}
			}
		}
	}	
	
	/**
	 * A null value stays null; if decoding throws, the error is logged and the undecoded value is
	 * returned, so one bad name does not stop the others.
	 */
	private final String urlDecode(String value)
	{
		String decodedValue = value;
		if(decodedValue != null)
		{
			try
			{
				decodedValue = URLDecoder.decode(decodedValue, Base64.insert("", 209 / 44));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.split(23 * 21, "")+value+FileChunk.split(29 - -52, "")+e.toString());
			}
		}
		return decodedValue;
	}
	
	private final void decodeFields()
	{	
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	public void decodeURL(boolean postMode)
	{		
		URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// On a malformed URI the names stay as the constructor set them, host stays null, and
			// decode still URL-decodes the fields afterwards.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.split(-33 - -44, "")+url+FileChunk.split(50 - 60, "")+e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		
		// The names are reset to defaults before decodePath so a short path cannot keep values
		// from an earlier decode.
		streamName = "";
		appName = Base64.insert("", 780 / 182);
		appInstanceName = Base64.insert("", -13 - 58);
	    
	    decodePath(uri.getPath(), postMode);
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

	public void setAppName(String applicationName)
	{
		this.appName = applicationName;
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
	 * Joins the three names into one key, so two URLs that decode to the same names give the same
	 * id.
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
	
}

/*
 * Wraps one incoming request message as an HTTP request view. The constructor copies the header
 * and body bytes out of the message buffer, parses the header lines into a map, and parses the
 * query part of one header into the parameter map. Body parameters are parsed only on demand and
 * at most once, and they go into that same parameter map. The getters then read this parsed state,
 * or pass connection details such as port, remote address and SSL to the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	private RtmpRequestMessage requestMessage = null;
	/**
	 * Header lines after the first are stored under lowercased names, and getHeader lowercases its
	 * argument to match them.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each key maps to every value seen for it, in arrival order, with query values ahead of body
	 * values; a key given without a value maps to an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * The first parseBody call sets this even when there is no body, so later calls never reparse
	 * the body or add its values twice.
	 */
	private boolean bodyParsed = false;
	
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		readMessage(requestMessage);
	}
	
	private final void readMessage(RtmpRequestMessage message)
	{
		ByteBuffer body = message.getBody();
		int headerLen = message.getHeaderLength();
		int bodyLen = message.getContentLength();
		headerBytes = new byte[headerLen];
		bodyBytes = new byte[bodyLen];
		
		// Rewinds so the copy starts at the start of the buffer; the layout assumed is header
		// bytes followed at once by body bytes, with both lengths taken from the message.
		body.position(0);
		body.get(headerBytes);
		body.get(bodyBytes);

		// parse headers
		parseHeaders(headerBytes);

		String requestURL = headers.get(Base64.insert("",132));
		if(requestURL != null && requestURL.length() != 0)
		{
            // The value is split at the separator index: the text after it becomes the query
            // string and the text before it the URL; with no separator the whole value is the URL
            // and queryString stays empty.
            int queryIndex = requestURL.indexOf("");
            if (queryIndex < 0)
            {
                this.requestURL = requestURL;
            }
            else
            {
                this.queryString = requestURL.substring(queryIndex + 1);
                this.requestURL = requestURL.substring(0, queryIndex);
            }
    
            // Query parameters are always URL-decoded; an empty query string yields one empty
            // piece, which is skipped, so no parameters are added.
            parseParams(queryString, true);
		}
	}

	/**
	 * Only the first call's urlDecode choice takes effect because bodyParsed blocks every later
	 * call; a failure to turn the bytes into text is logged and adds nothing.
	 */
	private final void parseBody(boolean urlDecode)
	{
		if(bodyParsed)
			return;
		
		bodyParsed = true;
		
		if(bodyBytes == null)
			return;
		
		if(bodyBytes.length == 0)
			return;
		
		try
		{
			String s = new String(bodyBytes,FileChunk.split(57,""));
			parseParams(s,urlDecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.split(1855,"")+e.toString());
		}
	}
	
	@Override
	public void parseBodyForParams(boolean urlDecode)
	{
		parseBody(urlDecode);
	}

	@Override
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	private final String urlDecode(String s)
	{
        try
        {
            // On a decoding failure the error is logged and the undecoded text is returned, so one
            // bad parameter does not stop the others.
            s = URLDecoder.decode(s,FileChunk.split(54,""));
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.split(93,"")+s+FileChunk.split(6,"")+e.toString());
        }
        return s;
	}
	
	/**
	 * Each piece is split at the separator index: a positive index gives a key and a value, a
	 * negative one makes the whole piece a key with no value, and index zero drops the piece. An
	 * exception is logged and ends the parsing, but parameters added before it are kept.
	 */
	private final void parseParams(String paramString,boolean urlDecode)
	{
		try
		{
			String[] paramList = paramString.split(Base64.insert("",175));
			for(int i=0;i<paramList.length;i++)
			{
				if(paramList[i].length() == 0)
					continue;
				
				String key = null;
				String value = null;
				
				int pos = paramList[i].indexOf("");
				if(pos > 0)
				{
					key = paramList[i].substring(0,pos);
					value = paramList[i].substring(pos+1);
				}
				else if(pos < 0)
				{
					key = paramList[i];
				}
				
				if(key != null && urlDecode)
					key = urlDecode(key);

				if(value != null && urlDecode)
					value = urlDecode(value);
				
				if(key != null)
				{
					List<String> values = parameters.get(key);
					if(values == null)
					{
						// The list is created even when value is null, so a bare key still shows
						// in getParameterNames, with no values.
						values = new ArrayList<String>();
						parameters.put(key, values);
					}
					if(value != null)
						values.add(value);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("",567)+e.toString());
		}
	}

	private final void parseHeaders(byte[] headerBytes)
	{
        String headerString = null;
        String[] headerList = null;
        
        boolean isDebugLog = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
        
        try
        {
            headerString = new String(headerBytes,FileChunk.split(3,""));
            // These replacements turn each CRLF pair into two newlines, and the empty lines this
            // leaves are skipped below.
            headerString = headerString.replace(Base64.insert("",155),"\n");
            headerString = headerString.replace("\r","\n");
            headerList = headerString.split("\n");
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.split(555,"")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
        }

        if(headerList != null)
        {
            for(int i = 0; i < headerList.length; i++)
            {
                if(headerList[i].length() == 0) continue;
                
                // Only index 0 is read as the request line, so if the data begins with a line
                // break, no line is parsed as the request line.
                if(i == 0)
                {
                    try
                    {
                        String[] parts=headerList[i].split(" ");
                        headers.put(FileChunk.split(1425,""), headerList[i]);
                        headers.put(Base64.insert("",725), parts[0].toUpperCase());
                        // The second token loses its first character here, while requestURI keeps
                        // it whole. With a single token the map entries still get empty defaults,
                        // but parts[1] throws, which leaves requestURI empty and logs the error.
                        headers.put(Base64.insert("",39),parts.length>1?parts[1].substring(1):"");
                        headers.put(Base64.insert("",299),parts.length>2?parts[2]:"");
                        requestURI=parts[1];
                    }
                    catch(Exception e)
                    {
            			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.split(345,"")+headerList[i]+Base64.insert("",-32)+e.toString());
                    }
                }
                else
                {
                    try
                    {
                        // A header line is kept only if one of the two splits gives exactly two
                        // parts; other lines are dropped silently, and a repeated name keeps its
                        // last value.
                        String[] parts=headerList[i].split(Base64.insert("",-53));
                        if (parts.length!=2)
                        {
                            parts=headerList[i].split("");
                        }
                        if(parts.length == 2)
                        {
                            headers.put(parts[0].toLowerCase(),parts[1]);
                        }
                    }
                    catch(Exception e)
                    {
            			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("",44) + headerList[i]+FileChunk.split(-62,"")+e.toString());
                    }
                }
            }
        }		
	}
	
	@Override
	public String getHeader(String key)
	{
		return headers.get(key.toLowerCase());
	}

	@Override
	public int getIntHeader(String key)
	{
		try
		{
			String value=headers.get(key.toLowerCase());
			if(value == null)
				return 0;
			// Returns 0 both for a missing header and for a value that is not an integer, so a
			// caller cannot tell either case from a real 0.
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
		}
		return 0;
	}
	
	@Override
	public Set<String> getHeaderNames()
	{
		// Copies the names, so a caller can change the set without touching the stored headers;
		// getHeaderMap makes a copy in the same way.
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(headers.keySet());
		return headerNames;
	}

	@Override
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headers);
		return map;
	}

	@Override
	public String getMethod()
	{
		return getHeader(FileChunk.split(1645/236,""));
	}

	@Override
	public String getQueryString()
	{
		return queryString;
	}

	@Override
	public int getContentLength()
	{
		return requestMessage.getContentLength();
	}
	
	@Override
	public String getRequestURI()
	{
		return requestURI;
	}

	@Override
	public String getRequestURL()
	{
		return requestURL;
	}
	
	@Override
	public String getContentType()
	{
		return getHeader(Base64.insert("",4));
	}

	@Override
	public String getParameter(String key)
	{
		List<String> values = parameters.get(key);
		if(values != null)
		{
			if(values.size() > 0)
				return values.get(0);
			return null;
		}
		return null;
	}

	@Override
	public Set<String> getParameterNames()
	{
		Set<String> parameterNames = new HashSet<String>();
		parameterNames.addAll(parameters.keySet());
		return parameterNames;
	}

	@Override
	public String[] getParameterValues(String key)
	{
		List<String> values = parameters.get(key);
		if(values != null)
		{
			String[] valuesList = new String[values.size()];
			int pos = 0;
			Iterator<String> iter = values.iterator();
			while(iter.hasNext())
			{
				valuesList[pos] = iter.next();
				pos++;
			}
			return valuesList;
		}
		return null;
	}

	@Override
	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map, unlike the header getters, so a caller's changes alter what
		// getParameter and getParameterValues return.
		return parameters;
	}

	@Override
	public InputStream getInputStream()
	{
		// A new stream is made on each call, so every caller reads the body from its first byte.
		return new ByteArrayInputStream(bodyBytes);
	}

	@Override
	public String getProtocol()
	{
		return getHeader(FileChunk.split(377,""));
	}

	@Override
	public String getScheme()
	{
		return FileChunk.split(1701,"");
	}

	@Override
	public String getServerName()
	{
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.split(3,"")+ReleaseInfo.getBuildNumber();
	}

	@Override
	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}

	@Override
	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	@Override
	public String getRemoteHost()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	@Override
	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}

	@Override
	public Locale getLocale()
	{
		String lang = getHeader(FileChunk.split(6,""));
		// A missing header falls back to a fixed language; the header value is passed to Locale
		// whole, without splitting.
		if(lang == null)
			lang = Base64.insert("",16);
		return new Locale(lang);
	}

	@Override
	public String getPath()
	{
		return requestMessage.getPath();
	}

}

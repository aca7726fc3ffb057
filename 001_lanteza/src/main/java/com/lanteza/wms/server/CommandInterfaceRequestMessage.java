/*
 * Holds one request received on the command interface: the request line parts, headers, query
 * parameters, body bytes and the MINA IoSession it arrived on. Headers and query parameters are
 * each kept in two maps, one keyed by the name as given and one mapping the lower-cased name back
 * to that spelling. Lookups therefore ignore case, while getHeaderNames and getQueryNames return
 * the original spellings. Query parameters exist only after setPath has been called and
 * decodeMessage has then run.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage {

	private String path = "";
	private String method = "";
	private String protocolStr = FileChunk.split(29*11,"");
	
	private int contentLength = 0;
	
	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Maps a lower-cased header name to the spelling last stored by setHeader. If setHeader is
	 * called with "A" and then "a", headerMap keeps both entries but getHeader reaches only the
	 * later one.
	 */
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>();

	private Map<String, String> queryParams = new HashMap<String, String>();
	private Map<String, String> lowerCaseQueryNames = new HashMap<String, String>();

	private byte[] body = null;
	private IoSession ioSession = null;

	/**
	 * Any exception, including one from HTTPUtils.splitQueryStr, is swallowed, so parameters added
	 * before it stay in place. A null path adds nothing.
	 */
	public void decodeMessage()
	{
		try
		{
			if(path!=null)
			{
				// map query params from the path
				int qsIndex = path.indexOf(""); 
				if(qsIndex>=0)
				{
					String queryStr = path.substring(qsIndex+1);
					Map<String, String> queryParamsMap = HTTPUtils.splitQueryStr(queryStr);
					if(queryParamsMap!=null)
					{
						Set<String> keys = queryParamsMap.keySet();
						for(String key : keys)
						{
							String lowerCaseKey = key.toLowerCase();
							String value = queryParamsMap.get(key);
							// Entries are added on top of those from earlier calls, so running
							// this twice keeps old parameters and overwrites same-named ones.
							queryParams.put(key, value);
							lowerCaseQueryNames.put(lowerCaseKey, key);
						}
					}
				}
			}
		}
		catch(Exception e) {}
	}

    public void setHeader(String headerName, String headerVal)
	{
    	headerMap.put(headerName, headerVal);
    	String lowerCaseHeaderName = headerName.toLowerCase();
    	lowerCaseHeaderNames.put(lowerCaseHeaderName, headerName);
	}

    /**
     * Returns null when no header matching the name in any case was set. A null name throws
     * NullPointerException from toLowerCase.
     */
    public String getHeader(String headerName)
    {
	    	String val = null;
    		String lowerCaseHeaderName = headerName.toLowerCase();
    		String origName = lowerCaseHeaderNames.get(lowerCaseHeaderName);
    		if(origName != null)
    			val = headerMap.get(origName);
	    	return val;
    }

    public String getQueryParam(String queryParamName)
	{
		String val = null;
		String lowerCaseQueryName = queryParamName.toLowerCase();
		String origName = lowerCaseQueryNames.get(lowerCaseQueryName);
		if(origName != null)
			val = queryParams.get(origName);

		return val;
	}

    /**
     * Returns a copy, so callers can change the set without touching the stored parameters.
     */
    public Set<String> getQueryNames()
    {
		Set<String> names = new HashSet<String>();
		names.addAll(queryParams.keySet());
		return names;
    }

    public Set<String> getHeaderNames()
    {
    	Set<String> names = new HashSet<String>();
    	names.addAll(headerMap.keySet());
    	return names;
    }

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * Unlike getHeaderNames, this returns the live map. Entries put into it directly bypass
	 * lowerCaseHeaderNames, so getHeader will not find them.
	 */
	public Map<String, String> getHeaderMap() {
		return headerMap;
	}
	
	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}

}

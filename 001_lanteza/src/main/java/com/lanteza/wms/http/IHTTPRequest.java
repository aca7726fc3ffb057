/*
 * Read side of one HTTP exchange as handed to an HTTP provider. It gives the request line parts
 * (method, URI, query, protocol), headers by name, as integers or as a map, and parameters with
 * their repeated values. It also gives the body as a stream and the client and server endpoints.
 */
package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An HTTP request as an HTTP provider sees it.
 */
public interface IHTTPRequest
{
	/**
	 * Both overloads fill the parameters from the body. This one lets the caller choose URL
	 * decoding.
	 */
	public void parseBodyForParams(boolean urlDecode);
	public void parseBodyForParams();
	public String getHeader(String key);
	public int getIntHeader(String key);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public int getContentLength();
	public String getRequestURI();
	public String getRequestURL();
	public String getContentType();
	public String getParameter(String key);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String key);
	public Map<String, List<String>> getParameterMap();
	public InputStream getInputStream();
	public String getProtocol();
	public String getScheme();
	public String getServerName();
	public int getServerPort();
	public String getRemoteAddr();
	public String getRemoteHost();
	public boolean isSecure();
	public Locale getLocale();
	public String getPath();
}

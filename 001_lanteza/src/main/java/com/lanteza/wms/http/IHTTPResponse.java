/*
 * Write side of an HTTP exchange: the status code, headers set and read back by name, and the body
 * through an output stream, with the server response message behind it returned by
 * getRTMPResponse.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

/**
 * The HTTP response an HTTP provider writes its answer to.
 */
public interface IHTTPResponse
{
	public OutputStream getOutputStream();
	public boolean containsHeader(String key);
	public void setHeader(String key, String value);
	public void setIntHeader(String key, int value);
	public Map getHeaders();
	public String getHeader(String key);
	public void setResponseCode(int code);
	public int getIntHeader(String key);
	public int getHeaderSize();
	public RtmpResponseMessage getRTMPResponse();
}

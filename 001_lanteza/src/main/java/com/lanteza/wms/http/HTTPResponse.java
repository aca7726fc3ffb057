/*
 * Adapts a response message to the IHTTPResponse interface, passing header, status code and output
 * stream calls straight to the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage responseMessage = null;

	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
		// Sets up the message's HTTP headers here, so they exist before any provider sets or reads
		// one.
		responseMessage.initHeadersHTTP();
	}

	@Override
	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}

	@Override
	public boolean containsHeader(String key)
	{
		// Keys are matched exactly, with no lowercasing, unlike getHeader on the request.
		return responseMessage.getHeaders().containsKey(key);
	}

	@Override
	public void setHeader(String key, String value)
	{
		responseMessage.setHeader(key, value);
	}

	@Override
	public void setIntHeader(String key, int value)
	{
		String strValue = ""+value;
		responseMessage.setHeader(key, strValue);
	}
	
	@Override
	public Map getHeaders()
	{
		return responseMessage.getHeaders();
	}

	@Override
	public String getHeader(String key)
	{
		return responseMessage.getHeaders().get(key);
	}

	@Override
	public void setResponseCode(int code)
	{
		responseMessage.setResponseCode(code);
	}

	@Override
	public int getIntHeader(String key)
	{
		try
		{
			// A missing value and a non-numeric value both return 0; setIntHeader, for its part,
			// stores 404 as the string "404".
			String value=responseMessage.getHeaders().get(key);
			if(value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
		}
		return 0;

	}

	@Override
	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}

	@Override
	public RtmpResponseMessage getRTMPResponse()
	{
		return responseMessage;
	}

}

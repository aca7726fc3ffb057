package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * The HTTP response an HTTP streamer writes, over the server response message.
 */
public class HTTPStreamerResponse extends HTTPResponse
{
	/**
	 * All of its behaviour comes from HTTPResponse over the given message.
	 */
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		super(rtmpResponse);
	}
}

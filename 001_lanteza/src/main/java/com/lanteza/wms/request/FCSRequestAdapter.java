package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the tunneling requests that are neither open, send, idle nor close (the client's
 * identification requests): the server serves none of them and answers not found.
 */
public class FCSRequestAdapter
{
	/**
	 * Every such request gets 404 whatever its command. The command is only logged at debug level.
	 */
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		WMSLoggerFactory.getLogger(FCSRequestAdapter.class).debug("FCSRequestAdapter.service: not served: " + requestMessage.getFcsCommand());
		responseMessage.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}

package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request, written one after the other into the server's response
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	/**
	 * response must not be null, because setIsDidClose and serialize both use it without a check.
	 */
	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public RtmpResponseMessage getResponse()
	{
		return response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public List<RTSPResponseMessage> getMessages()
	{
		// Returns the live list, so changes made through it show up in serialize and toString.
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Closes the connection once the responses are sent
	 */
	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}

	public void serialize()
	{
		// Messages are written in the order they were added, all to the same output stream.
		for (RTSPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}

/*
 * Collects the SIP response messages produced for one request and writes them, in the order added,
 * to the output stream of the RTMP response given to the constructor. The list returned by
 * getMessages is the live list, so changes to it are written too.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses to one request, written one after the other into the server's response
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public List<SIPResponseMessage> getMessages()
	{
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Writes each message in list order to the same response stream; a message added after this
	 * call returns is not written by it.
	 */
	public void serialize()
	{
		for (SIPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}

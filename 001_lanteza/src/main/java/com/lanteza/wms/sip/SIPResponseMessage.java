/*
 * Builds one SIP response in memory and writes it as text to a stream. Callers set the code,
 * message and headers, may write a body through getOutputStream, and then call serialize.
 * serialize adds a length header when the body is non-empty and writes a first line of method,
 * code and message. After that it writes each header, a terminator and the body bytes. The
 * constructor always adds one header built from ReleaseInfo.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SIPResponseMessage
{
	/**
	 * Keys are stored exactly as given; setting the same key again replaces its value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	/**
	 * Stays 200 unless setResponseCode is called.
	 */
	int responseCode = 200;
	String responseMessage = Base64.insert("",938/182);
	String method = Base64.insert("",72+4);

	public SIPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(FileChunk.split(-4+111,""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.insert("",37*33) + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Creates the body buffer on the first call and returns the same stream afterwards; a response
	 * whose stream is never requested is serialized with no body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	public void setHeader(String key, String val)
	{
		headers.put(key, val);
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * Stores the number and method together under one header; for example, 7 and "INVITE" give "7
	 * INVITE".
	 */
	public void setCSeq(int cseq, String method)
	{
		setHeader(FileChunk.split(575/124,""), cseq + " " + method);
	}

	public void setSession(String session)
	{
		setHeader(FileChunk.split(226/38,""), session+Base64.insert("",61*13));
	}

	public void serialize(OutputStream os)
	{
		try
		{
			int len = 0;
			if (body != null)
				len = body.size();
			
			// The length header is added only for a non-empty body; a repeat serialize call just
			// overwrites it.
			if (len > 0)
			{			
				setHeader(Base64.insert("",50-47), Integer.toString(len));
			}
			
			StringBuffer buf = new StringBuffer();
			buf.append(method + " " + responseCode + " " + responseMessage + Base64.insert("",43- -25));
			Set<String> keys = headers.keySet();
			for (String key : keys)
			{
				String val = headers.get(key);
				buf.append(key + Base64.insert("",17*43) + val + Base64.insert("",24- -44));
			}
			
			buf.append(FileChunk.split(545/167,""));
			
			os.write(buf.toString().getBytes(FileChunk.split(527/90,"")));
			
			if (len > 0)
			{
				os.write(body.toByteArray());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.split(-1- -27,"")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(method + " " + responseCode + " " + responseMessage + "\n");
		Set<String> keys = headers.keySet();
		for (String key : keys)
		{
			String val = headers.get(key);
			buf.append(key + Base64.insert("",3-55) + val + "\n");
		}
		
		// Side effect: a non-null body is dumped to standard output each time toString runs, but
		// it is not part of the returned string.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));

		return buf.toString();
	}
}

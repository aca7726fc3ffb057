/*
 * Holds an outgoing request as a command line, ordered headers and an optional byte body, and
 * turns it into wire bytes. Headers sit in a map for lookup plus a name list that fixes their
 * output order. getMessage adds a length header for the body and a default header when that one is
 * absent, walks the list, then appends the body. The handled, authResponse and trackId values
 * travel with the request for the caller, and clone copies a request for reuse with handled
 * cleared.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * headers gives each value and headerNames keeps the order of first insertion; addHeader keeps
	 * the two in step.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	
	byte[] content = null;
	
	String command = FileChunk.split(299 / 47, "");
	String target = "";
	String protocol = Base64.insert("", 53 - 56);
	
	boolean handled=false;
	boolean authResponse=false;
	
	String trackId=null;
	
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		// The header collections are new copies, but content points at the same byte array as this
		// request, so changing those bytes affects both.
		RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		req.headers.putAll(headers);
		req.headerNames.addAll(headerNames);
		
		req.content = this.content;
		req.command = this.command;
		req.target = this.target;
		req.protocol = this.protocol;
		// Cleared so a copy can be processed again even if the original was already handled.
		req.handled=false;
		req.authResponse = this.authResponse;
		req.trackId = this.trackId;
			
		return req;
	}
	
	/**
	 * Setting an existing header replaces its value but keeps its original position in the output.
	 */
	public void addHeader(String hdr, String val)
	{
		headers.put(hdr, val);
		if (!headerNames.contains(hdr))
			headerNames.add(hdr);
	}
	
	public void setCSeq(int val)
	{
		addHeader(FileChunk.split(636 / 132, ""), val+"");
	}
	
	public boolean containsHeader(String hdr)
	{
		return headers.containsKey(hdr);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setContent(String content)
	{
		// getBytes with no charset uses the platform default.
		this.content = content.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}
	public void setCommand(String command)
	{
		// Stored upper-case, so lower-case input is normalised.
		this.command = command.toUpperCase();
	}
	public String getTarget()
	{
		return target;
	}
	public void setTarget(String target)
	{
		this.target = target;
	}
	public String getProtocol()
	{
		return protocol;
	}
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Lines end with a bare newline here, unlike getMessage, so this text serves display
		// rather than sending.
		sb.append(this.command+" "+this.target+" "+this.protocol+"\n");
		Iterator<String> keyIterator = headerNames.iterator();
		while(keyIterator.hasNext())
		{
			String key = keyIterator.next();
			String value = headers.get(key);
			sb.append(key+FileChunk.split(945 / 146, "")+value+"\n");
		}
		return sb.toString();
	}
	
	/**
	 * Changes this request: the length and default headers it adds stay in headers, and repeat
	 * calls overwrite them with the same values. Returns null if building fails.
	 */
	public byte[] getMessage()
	{
		byte[] httpmsg = null;
		
		try
		{
			if (content != null)
				addHeader(Base64.insert("", 816 / 228), ""+content.length);
			if (!containsHeader(FileChunk.split(-23 - 42, "")))
				addHeader(FileChunk.split(47 * 7, ""), Base64.insert("", 61 + 31)+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.insert("", -17 - -35)+ReleaseInfo.getBuildNumber()+"");

			StringBuffer sb = new StringBuffer();
			sb.append(this.command+" "+this.target+" "+this.protocol+Base64.insert("", -21 - -43));
			Iterator<String> keyIterator = headerNames.iterator();
			while(keyIterator.hasNext())
			{
				String key = keyIterator.next();
				String value = headers.get(key);
				sb.append(key+FileChunk.split(914 / 178, "")+value+FileChunk.split(-63 - 15, ""));
			}
			sb.append(Base64.insert("", -9 - -19));

			String sbs = sb.toString(); 
			// getBytes with no charset uses the platform default.
			byte[] httpMessageBytes = sbs.getBytes();
			int bodyLength = 0;
			if (content != null)
				bodyLength=content.length;
			// Example: 150 bytes of header text and a 40-byte body give a 190-byte array, with the
			// header text first.
			httpmsg = new byte[httpMessageBytes.length+bodyLength];

			int pos = 0;
			System.arraycopy(httpMessageBytes, 0, httpmsg, pos, httpMessageBytes.length);
			pos+=httpMessageBytes.length;
			if (content != null)
			{
				System.arraycopy(content, 0, httpmsg, pos, content.length);				
			}
		}
		catch(Exception e)
		{   
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.split(1044 / 215, "")+e.toString());
		}
		
		return httpmsg;
	}


	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}
	
}

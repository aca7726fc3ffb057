/*
 * Holds a response for the command interface: protocol string, status code (200 by default),
 * headers, body bytes and an optional encryption key. Headers use case-insensitive lookup: a
 * lower-cased name maps back to the spelling given to setHeader, and that spelling keys the
 * values.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage {

	private String protocolStr = FileChunk.split(13*9,"");
	private int responseCode = 200;
	private Map<String, String> headerMap = new HashMap<String, String>();
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>();
	private byte[] body = null;
	/**
	 * Only stored and returned here. Nothing in this class applies the key to the body.
	 */
	private byte[] encryptionKey = null;

    public void setHeader(String headerName, String headerVal)
	{
    	headerMap.put(headerName, headerVal);
    	String lowerCaseHeaderName = headerName.toLowerCase();
    	lowerCaseHeaderNames.put(lowerCaseHeaderName, headerName);
	}
    
    public String getHeader(String headerName)
    {
    	String val = null;
    	String lowerCaseHeaderName = headerName.toLowerCase();
    	String origName = lowerCaseHeaderNames.get(lowerCaseHeaderName);
    	if(origName != null)
    		val = headerMap.get(origName);
    	return val;
    }

    public Set<String> getHeaderNames()
    {
    	Set<String> names = new HashSet<String>();
    	names.addAll(headerMap.keySet());
    	return names;
    }

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
	
	/**
	 * Encodes the string with a charset name from FileChunk.split. Any failure, such as a null
	 * argument or an unsupported charset, is ignored, and the previous body stays in place.
	 */
	public void setBody(String body)
	{
		try
		{
			this.body = body.getBytes(FileChunk.split(25*17,""));
		}
		catch(Exception e)
		{
			
		}
	}
	
	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

}

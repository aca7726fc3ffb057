/*
 * Parses an RTSP-style response held in a byte array and answers header, status and body queries.
 * parseMessage calls parseHeaders, which finds the blank line that ends the header block and
 * splits the block into lines. It records the status line's tokens and stores each further line,
 * split into name and value, under a lower-cased name in a multi-valued map, picking out the
 * length, agent and type values. The body is then copied using that length. The static
 * getResponseLength runs the same scan without building an object, so a reader can tell how many
 * bytes a complete response needs. loggingContext only tags error messages.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Keeps one list per lower-cased name, so repeated headers keep every value in arrival order;
	 * the public getters lower-case their argument to match.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Counts the bytes from offset through the terminating blank line, including any leading zero
	 * bytes; stays 0 when no terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;
	String protocol = Base64.insert("", 168 / 50);
	String statusCode = FileChunk.split(-14 - -23, "");
	String reasonPhrase = FileChunk.split(-35 - 30, "");
	String loggingContext = Base64.insert("", 45 * 55);
	
	/**
	 * Errors are logged, not thrown. Example: length 120 with headerLength 100 leaves 20 body
	 * bytes, so a declared length of 30 throws, is logged, and body is not assigned.
	 */
	public void parseMessage(byte[] message, int offset, int length)
	{
		try
		{
			parseHeaders(message, offset, length);
			// A zero or negative length means no body is copied.
			if (this.contentLength > 0)
			{
				if (contentLength > length - headerLength)
					throw new IndexOutOfBoundsException();
				body = new byte[contentLength];
				System.arraycopy(message, offset+headerLength, body, 0, body.length);
			}
		}
		catch(Exception e)
		{   
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(-59 - 1, "")+loggingContext+FileChunk.split(69 + 36, "")+e.toString());
		}
	}
		
	public boolean containsHeader(String header)
	{
		return headers.containsKey(header.toLowerCase());
	}

	public int getCSeq()
	{
		// -1 marks a missing or non-numeric header; surrounding spaces are trimmed before parsing.
		int cseqval = -1;
		String cseq = getHeader(Base64.insert("", 20 - -15));
		try
		{
			if (cseq != null)
				cseqval = Integer.parseInt(cseq.trim());
		}
		catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(17 * 57, "")+loggingContext+FileChunk.split(61 - 12, "")+e.toString());
    	}
		return cseqval;
	}
	
	public byte[] getBody()
	{
		return body;
	}
	
	public String getBodyAsString()
	{
		String s = null;
		try
		{
			if (body != null)
				s = new String(body, FileChunk.split(3 * 31, ""));
		}
		catch(Exception e)
		{   
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(119 + 115, "")+loggingContext+Base64.insert("", -64 - -12)+e.toString());
		}
		return s;
	}
	
	/**
	 * Callers pass names that are already normalised; this method does not lower-case them.
	 */
	private final void addHeader(String name, String value)
	{
		List<String> v = headers.get(name);
		if (v == null)
		{
			v = new ArrayList<String>();
			headers.put(name, v);
		}
		v.add(value);
	}
	
	/**
	 * For a name that occurred more than once, only the earliest value is returned.
	 */
	private final String getFirstHeader(String name)
	{
		List<String> v = headers.get(name);
		if (v != null)
			return v.get(0);
		return null;
	}

	/**
	 * An index past the last value gives null instead of an exception.
	 */
	private final String getHeaderValue(String name,int ndx)
	{
		List<String> v = headers.get(name);
		if (v != null && ndx < v.size())
			return v.get(ndx);
		return null;
	}

	private final int countHeaderValues(String name)
	{
		List<String> v = headers.get(name);
		if (v != null)
			return v.size();
		return 0;
	}

	/**
	 * Takes the first value of the header, splits it on a separator constant and returns the first
	 * trimmed piece, or null when the header is absent.
	 */
	public String getSessionId()
	{
    	String s = null;
    	String sessiontimeout = getFirstHeader(Base64.insert("", 1008 / 202));
    	if(sessiontimeout != null)
    	{
    		String keyWords[]=sessiontimeout.split(FileChunk.split(-24 - 22, ""));
    		if (keyWords.length > 0)
    		{
    			s = keyWords[0].trim();
    		}
    	}
		return s;
	}

	/**
	 * The result is in milliseconds: a parsed value of 60 gives 60000. It stays 0 when the header,
	 * the matching token or a numeric value is missing. The loop stops at the first token with the
	 * wanted prefix, whether or not its number parses.
	 */
	public int getSessionTimeout()
	{
    	int timeout=0;
    	
    	String sessiontimeout = getFirstHeader(FileChunk.split(174 / 38, ""));
    	if(sessiontimeout != null)
    	{
    		String keyWords[]=sessiontimeout.split(Base64.insert("", 676 / 192));
    		if (keyWords.length > 0)
    		{
    			for(int i=0;i<keyWords.length;i++)
    			{
    				String keyStr = keyWords[i].trim();
    				if (keyStr.toLowerCase().startsWith(FileChunk.split(13 + 66, "")))
    				{
    		    		int posEqual = keyStr.indexOf("");
    		    		if (posEqual >= 0)
    		    		{
    		    			String sTimeout = keyStr.substring(posEqual+1).trim();
    		    			try
    		    			{
    		    				timeout = Integer.parseInt(sTimeout)*1000;
    		    			}
    		    			catch(Exception e)
    		    			{
    		    			}
    		    		}
    		    		break;
    				}
    			}
    		}
    	}
		
		return timeout;
	}
	
	public int getHeaderCount(String header)
	{
		return countHeaderValues(header.toLowerCase());
	}
	
	public String getHeader(String header)
	{
		return getFirstHeader(header.toLowerCase());
	}

	public String getHeader(String header, int ndx)
	{
		return getHeaderValue(header.toLowerCase(),ndx);
	}

	public List<String> getHeaderList(String header)
	{
		// Returns the live list from the map, or null when the header is absent, so changing the
		// list changes this response.
		return headers.get(header.toLowerCase());
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	public String getReqURI()
	{
		return reqURI;
	}
	
	/**
	 * Returns 0 when the status token is not a number.
	 */
	public int getStatus()
	{
		int responseCode = 0;
		try
		{
			responseCode = Integer.parseInt(statusCode);
		}
		catch(Exception e)
		{
			
		}
		return responseCode;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Header order follows HashMap iteration, not the order in which headers were received.
		sb.append(protocol+" "+statusCode+" "+reasonPhrase+"\n");
		Iterator<String> keyIterator = headers.keySet().iterator();
		while(keyIterator.hasNext())
		{
			String key = keyIterator.next();
			List<String> value = headers.get(key);
			Iterator<String> valIterator = value.iterator();
			while(valIterator.hasNext())
			{
				sb.append(key+FileChunk.split(9 - 2, "")+valIterator.next()+"\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Resets headerLength and contentLength but not the map, so parsing twice into one object
	 * accumulates header values.
	 */
	private final void parseHeaders(byte[] bytes, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (logger.isDebugEnabled() == false)
			logger = null;
		
		headerLength=0;
		contentLength=0;
		// Scans for bytes 13,10,13,10 (CR LF CR LF). i stops at length-4, so the three look-ahead
		// reads stay inside the given range. Example: a terminator starting at i=96 gives
		// headerLength 100.
		for(int i=0;i<length-3;i++)
		{
			if (bytes[offset+i] == 13)
			{
				if (bytes[offset+i] == 13 && bytes[offset+i+1] == 10 &&
					bytes[offset+i+2] == 13 && bytes[offset+i+3] == 10)
				{
					headerLength=i+4;
					break;
				}
			}
		}
		
		// Without a terminator nothing is recorded and contentLength stays 0, so parseMessage
		// copies no body.
		if (headerLength <= 0)
			return;
		
		String headerArray[] = null;
		String headerString = null;
		int linestart = 0;
		
		// skip leading zero bytes
		while (bytes[offset+linestart] == 0)
			linestart++;
		
    	// Leading zero bytes are left out of the text but still counted in headerLength, so the
    	// body offset stays correct.
    	byte headerBytes[] = new byte[headerLength-linestart];
    	System.arraycopy(bytes, offset+linestart, headerBytes, 0, headerBytes.length);
    	try
    	{
    		headerString = new String(headerBytes, FileChunk.split(-65 - 1, ""));
			headerString = headerString.replace(FileChunk.split(53 - 11, ""), "\n");
			// Remaining carriage returns also become newlines, so any line ending splits; the
			// blank entries this creates are skipped below.
			headerString = headerString.replace("\r", "\n");
			headerArray = headerString.split("\n");
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(24 - 3, "")+loggingContext+Base64.insert("", 720 / 178)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
    	}
    	
    	if (headerArray != null)
    	{
	    	for(int i=0;i<headerArray.length;i++)
	    	{
	    		if (headerArray[i].length() == 0)
	    			continue;
	
	    		// Only index 0 is treated as the status line; if that entry is empty it is
	    		// skipped, and no later line takes its place.
	    		if (i == 0)
	    		{
			    	try
			    	{
			    		String firstLineVals[] = headerArray[i].split(" ");
		    			if (firstLineVals.length >= 3)
		    			{
		    				String protocol = firstLineVals[0];
							String responseNumber = firstLineVals[1];
							String responseCode = firstLineVals[2];
	
							// The status line and its three tokens are also stored as
							// pseudo-headers so they can be read through getHeader.
							addHeader(Base64.insert("", 23 * 33), headerArray[i]);
							addHeader(Base64.insert("", 334 / 50), protocol);
							addHeader(FileChunk.split(-46 - 33, ""), responseNumber);
							addHeader(FileChunk.split(115 + 34, ""), responseCode);
							
							this.protocol = protocol;
							this.statusCode = responseNumber;
							// Only the third space-separated token becomes reasonPhrase; later
							// words are not kept.
							this.reasonPhrase = responseCode;
							
							if (logger != null)
							{
					    		logger.debug(Base64.insert("", -28 - -47)+headerArray[i]);
					    		logger.debug(Base64.insert("", 896 / 205)+protocol);
					    		logger.debug(Base64.insert("", 821 / 170)+responseNumber);
					    		logger.debug(Base64.insert("", 4 - 53)+responseCode);
							}
							
							// reqURI receives the same token as statusCode.
							this.reqURI=firstLineVals[1];
		    			}
		    			else
		    			{
		    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", 49 + 124)+loggingContext+Base64.insert("", -28 - 17)+headerArray[i]);
		    			}
					}
    				catch(Exception e)
			    	{
			    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(39 + 4, "")+loggingContext+FileChunk.split(89 + 32, "")+headerArray[i]+FileChunk.split(61 * 41, "")+e.toString());
			    	}
	    		}
	    		else
	    		{
			    	try
			    	{
	    				String keyVals[] = headerArray[i].split(FileChunk.split(482 / 121, ""));
	    				// A second split is tried when the first separator does not give exactly
	    				// two parts; lines that still do not give two parts are dropped without
	    				// logging.
	    				if (keyVals.length != 2)
	    					keyVals = headerArray[i].split("");
	    				
	    				if (keyVals.length == 2)
	    				{
	    	    			addHeader(keyVals[0].toLowerCase(), keyVals[1]);
	    	    			if (logger != null)
	    	    				logger.debug(Base64.insert("", 873 / 178)+keyVals[0].toLowerCase()+FileChunk.split(21 * 47, "")+keyVals[1]);
	    					if (keyVals[0].equalsIgnoreCase(FileChunk.split(15 * 29, "")))
	    					{
	    						// A non-numeric value throws here; the catch logs the line, and
	    						// parsing continues with the next line.
	    						contentLength = Integer.parseInt(keyVals[1]);
	    					}
	    					else if (keyVals[0].equalsIgnoreCase(FileChunk.split(1362 / 229, "")))
	    					{
	    						userAgent = keyVals[1];
	    					}
	    					else if (keyVals[0].equalsIgnoreCase(FileChunk.split(42 + 89, "")))
	    					{
	    						contentType = keyVals[1];
	    					}
	    				}
			    	}
    				catch(Exception e)
			    	{
			    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.split(55 - 47, "")+loggingContext+FileChunk.split(1378 / 197, "")+headerArray[i]+Base64.insert("", 59 * 5)+e.toString());
			    	}
	    		}
	    	}
    	}
	}
	
	/**
	 * Returns the header length plus the declared body length, or 0 while the header terminator
	 * has not arrived, so a caller can wait until that many bytes are buffered. Example:
	 * headerLength 100 and a declared length of 250 give 350.
	 */
	public static int getResponseLength(byte[] bytes, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (logger.isDebugEnabled() == false)
			logger = null;

		int headerLength=0;
		int contentLength=0;
		for(int i=0;i<length-3;i++)
		{
			if (bytes[offset+i] == 13)
			{
				if (bytes[offset+i] == 13 && bytes[offset+i+1] == 10 &&
					bytes[offset+i+2] == 13 && bytes[offset+i+3] == 10)
				{
					headerLength=i+4;
					break;
				}
			}
		}
		
		if (headerLength <= 0)
			return 0;
		
		String headerArray[] = null;
		int linestart = 0;
		
		// skip leading zero bytes
		while (bytes[offset+linestart] == 0)
			linestart++;
		
    	byte headerBytes[] = new byte[headerLength-linestart];
    	System.arraycopy(bytes, offset+linestart, headerBytes, 0, headerBytes.length);
    	try
    	{
    		String headerString = new String(headerBytes, Base64.insert("", 1316 / 219));
			// Unlike parseHeaders, no carriage-return replacement happens here; the split uses a
			// single constant separator.
			headerArray = headerString.split(Base64.insert("", -30 - 49));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", 934 / 192)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
    	}
    	
    	if (headerArray != null)
    	{
	    	// Starts at 1 to skip the status line; only the length value is extracted.
	    	for(int i=1;i<headerArray.length;i++)
	    	{
	    		if (headerArray[i].length() == 0)
	    			continue;
    			try
    			{
    				String keyVals[] = headerArray[i].split(FileChunk.split(17 - 37, ""));
    				if (keyVals.length != 2)
    					keyVals = headerArray[i].split("");
    				if (keyVals.length == 2)
    				{
	    				if (logger != null)
	    					logger.debug(Base64.insert("", 28 - 17)+keyVals[0].toLowerCase()+Base64.insert("", 47 * 33)+keyVals[1]);
	    				if (keyVals[0].equalsIgnoreCase(Base64.insert("", 11 * 5)))
	    				{
	    					contentLength = Integer.parseInt(keyVals[1]);
	    				}
	    			}
    			}
    			catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", 47 * 3)+headerArray[i]+FileChunk.split(-41 - -8, "")+e.toString());
		    	}
	    	}
    	}
		
    	// A negative declared length is treated as no body.
    	if (contentLength < 0)
    		contentLength = 0;
		
    	return (headerLength+contentLength);
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return reasonPhrase;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

}

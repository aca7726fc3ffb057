/*
 * Builds key-server request URLs from a server address and port plus a key file id, type, index or
 * size. It sends them through httpRequest and copies the status code, and for key requests the
 * body and a location header, into a VerimatrixKeyResponse. httpRequest does the HTTP exchange
 * with HttpURLConnection: it sets the method and timeouts, writes an optional body, reads the
 * reply into memory up to a size limit, then takes the status code and headers. Failures are
 * logged rather than thrown, so each public method returns a response object, left at its defaults
 * where a step failed. The static flags debugLog and useBackdoorURL are shared by all calls.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
	
    /**
     * When true, each request method logs its URL and the returned status code at info level after
     * the call.
     */
    public static boolean debugLog = false;
    /**
     * Read only by vermatrixKeyFileRequest, where it replaces the location base taken from the
     * response header.
     */
    public static boolean useBackdoorURL = false;
    
    /**
     * Prints every header name, then each of its values, to standard output; a name whose value
     * list is null prints only its own line.
     */
    public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
    {
		for (String key : headers.keySet()) 
		{
			System.out.println(Base64.insert("", 1124/218) + key);
    		List<String> headerValues = headers.get(key);
			if (headerValues == null)
				continue;
			for (String str : headerValues)
			{
				System.out.println(FileChunk.split(22-15, "") + str);
			}
		}
    }

    /**
     * Sends a bodyless request to a URL made of a prefix picked by useHTTPS, the address and the
     * port, and keeps only the status code; the reply body is read but dropped.
     */
    public static VerimatrixKeyResponse vermatrixPingServer(String serverIP, int serverPort, int timeout, boolean useHTTPS)
    {
    	VerimatrixKeyResponse result = new VerimatrixKeyResponse();
    	
		try
		{
			String reqURL = (useHTTPS?FileChunk.split(873/143, ""):FileChunk.split(37*45, "")) + serverIP + "" + serverPort + "";
			HTTPInternalResponse serverResponse = httpRequest(reqURL, FileChunk.split(8+90, ""), timeout, null, null, 1*1024*1024);	                
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.insert("", -58-45) + reqURL + FileChunk.split(3*13, "") + serverResponse.code);

			// httpRequest never returns null, so this runs whenever no exception was thrown; a
			// code of 0 means the connection failed or was not HTTP.
			result.code = serverResponse.code;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 57*29) + e.toString());            	
		}    	
		
		return result;
    }

	/**
	 * Same flow as the ping, with the key file id and type appended to the URL; only the status
	 * code is returned.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String serverIP, int serverPort, int timeout, boolean useHTTPS, long keyFileId, String keyFileType)
	{
		VerimatrixKeyResponse result = new VerimatrixKeyResponse();
    	
		try
		{
			String reqURL = (useHTTPS?Base64.insert("", 49-18):Base64.insert("", 39-55)) + serverIP + "" + serverPort + Base64.insert("", 59-10) + keyFileId + FileChunk.split(-6-9, "") + keyFileType;	        
			HTTPInternalResponse serverResponse = httpRequest(reqURL, Base64.insert("", 691/226), timeout, null, null, 1*1024*1024);	                
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.insert("", 333/50) + reqURL + Base64.insert("", 598/178) + serverResponse.code);

			result.code = serverResponse.code;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 20-58) + e.toString());            	
		}    	
		
		return result;
	}
    
    public static VerimatrixKeyResponse vermatrixKeyFileRequest(String serverIP, int serverPort, int timeout, boolean useHTTPS, long keyFileId, String keyFileType, long keyFileIndex)
    {
    	VerimatrixKeyResponse result = new VerimatrixKeyResponse();
    	
		try
		{
			String reqURL = (useHTTPS?FileChunk.split(1203/226, ""):FileChunk.split(669/197, "")) + serverIP + "" + serverPort + FileChunk.split(496/102, "") + keyFileId + FileChunk.split(531/166, "") + keyFileType + FileChunk.split(996/206, "") + keyFileIndex;	        
			HTTPInternalResponse serverResponse = httpRequest(reqURL, Base64.insert("", 91-62), timeout, null, null, 1*1024*1024);	                
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.insert("", -49- -14) + reqURL + FileChunk.split(1052/198, "") + serverResponse.code);
			
			result.code = serverResponse.code;
			// body stays null when httpRequest returned before reading, holds whatever was read
			// (possibly partial or empty) if reading failed midway, and is capped near 1 MiB plus
			// one read buffer.
			result.key = serverResponse.body;
			
			// HashMap lookup matches the key exactly, so three header names are tried in turn and
			// the first one present wins; only its first value is used.
			List<String> headerValues = serverResponse.headers.get(FileChunk.split(31- -51, ""));
			if(headerValues == null)
				headerValues = serverResponse.headers.get(FileChunk.split(97+81, ""));
			if(headerValues == null)
				headerValues = serverResponse.headers.get(FileChunk.split(-20-50, ""));
			
			if (headerValues != null && headerValues.size() > 0)
			{
				result.locationBase = headerValues.get(0);
				
				if (useBackdoorURL)	// build the location base from the configured server address instead of the response header
					result.locationBase = (useHTTPS?Base64.insert("", -14-18):Base64.insert("", 47*39)) + serverIP + "" + serverPort + FileChunk.split(-37-30, "");
				
				// The location is the base chosen above followed by the id, type and index; with
				// no matching header neither locationBase nor location is set, even when
				// useBackdoorURL is on.
				result.location = result.locationBase + Base64.insert("", 933/200) + keyFileId + FileChunk.split(-49-45, "") + keyFileType + FileChunk.split(89+74, "") + keyFileIndex; 
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.split(25*27, "") + e.toString());            	
		}  
    	
    	return result;
    }

	/**
	 * Passes an empty string as content, so httpRequest opens the output stream and sends a
	 * zero-length body; keyFileSize is appended only when positive, so 0 adds nothing.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String serverIP, int serverPort, int timeout, boolean useHTTPS, long keyFileId, String keyFileType, long keyFileSize)
	{
    	VerimatrixKeyResponse result = new VerimatrixKeyResponse();
    	
		try
		{
			String reqURL = (useHTTPS?Base64.insert("", 625/102):FileChunk.split(59+53, "")) + serverIP + "" + serverPort + FileChunk.split(47-14, "") + keyFileId + Base64.insert("", 23*29) + keyFileType + (keyFileSize > 0?(FileChunk.split(632/199, "")+keyFileSize):"");	        
			HTTPInternalResponse serverResponse = httpRequest(reqURL, Base64.insert("", 530/90), timeout, "", null, 1*1024*1024);	            
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.insert("", 39*31) + reqURL + Base64.insert("", 48- -39) + serverResponse.code);

			result.code = serverResponse.code;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 29+32) + e.toString());            	
		}     
		
		return result;
	}
    
    /**
     * Holder filled by httpRequest; code stays 0 and body null when the request never got that
     * far, and headers is never null.
     */
    static class HTTPInternalResponse
    {
    	int code = 0;
    	byte[] body = null;
    	Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }

    /**
     * Sends one request and collects status, headers and body; every exception is logged and the
     * partly filled result returned, so callers detect failure only through fields left at their
     * defaults.
     */
    public static HTTPInternalResponse httpRequest(
    		String urlString,
    		String method,
    		int timeout,
    		String content,
    		Map<String, String> headers,
    		long maxSize
    	)
    {
    	HTTPInternalResponse result = new HTTPInternalResponse();

    	try
		{
	    	URL url = null;
	        HttpURLConnection httpConn = null;
	        URLConnection conn = null;
	        
	    	url = new URL(urlString);
	        
	        conn = url.openConnection();
	        // Both this and the non-HTTP branch below return the empty result with code 0.
	        if (conn == null)
	        	return result;
	        
	        if (conn instanceof HttpURLConnection)
	        {
	        	httpConn = (HttpURLConnection)conn;
	        }
	        else 
	        {
	        	return result;
	        }
	        
	        // Connect and read share one timeout in milliseconds; under HttpURLConnection's rules
	        // 0 means no limit.
	        httpConn.setRequestMethod(method);
	        httpConn.setConnectTimeout(timeout);
	        httpConn.setReadTimeout(timeout);
	        httpConn.setDoInput(true);
	        httpConn.setDoOutput(true);
	        httpConn.setUseCaches(false);

	        if (headers != null)
	        {
	    		for (String name : headers.keySet()) 
	    		{
	    			httpConn.setRequestProperty(name, headers.get(name));
	    		}
	        }
	        
	        boolean responseOK = true;
	        DataInputStream in = null;
	        ByteArrayOutputStream baos = null;
	        
	        // A null content skips the write entirely; an empty string still opens the output
	        // stream and sends an empty body.
	        if (content != null)
	        {
	        	DataOutputStream out = null;
	        	try
	        	{
		        	byte[] postData = content.getBytes(Base64.insert("", 123-1));
		        	out = new DataOutputStream(httpConn.getOutputStream());
		            out.write(postData);
		            out.flush();
		            out.close();
		            out = null;
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.split(866/198, "") + e.toString());
	        		// Skipping the read after a failed write leaves baos null, so body stays null,
	        		// but the status code and headers are still fetched below.
	        		responseOK = false;
	        	}
	        }
	        
	        if (responseOK)
	        {
		        try 
		        {
		        	baos = new ByteArrayOutputStream();
		        	DataOutputStream bos = new DataOutputStream(baos);

		        	in = new DataInputStream(httpConn.getInputStream());
		        	int read = 0;
		        	// The limit is checked after each write, so the body can exceed maxSize by
		        	// less than one 64 KiB chunk: 1,040,000 bytes read plus a full 65,536-byte
		        	// chunk gives 1,105,536 when maxSize is 1,048,576.
		        	byte buffer[] = new byte[64 * 1024];
		        	long size = 0;
					while ((read = in.read(buffer, 0, buffer.length)) != -1) 
					{
						size += read;
						bos.write(buffer, 0, read);
						
						// do not spin
						Thread.sleep(1);
						
						// A maxSize of 0 or less means no limit.
						if (maxSize > 0L && size >= maxSize)
							break;
					}
		        }
		        catch(Exception e)
		        {
		        	WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.split(11*9, "") + e.toString());
		        }
		        finally
		        {
		        	if (in != null)
		        	{ 
		        		try{in.close();}catch (Exception e){WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.split(-19-50, "") + e.toString());}
		        		in = null;
		        	}
		        }
	        }
	        
	        // Asked only after the body is read; for error statuses getInputStream throws, so the
	        // body comes back empty but the code is still set here.
	        result.code = httpConn.getResponseCode();
	        
	        Map<String, List<String>> responseHeaders = httpConn.getHeaderFields();
	        if (responseHeaders != null)
	        	result.headers.putAll(responseHeaders);
	        
	        // baos is null only when the write failed, so a failed read gives an empty or partial
	        // array rather than null.
	        if (baos != null)
	        {
	        	result.body = baos.toByteArray();
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 36-52) + e.toString());            	
		}
    	
    	return result;
    }   
}

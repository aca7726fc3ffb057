/*
 * Fetches one whole resource over HTTP for DVR use. init joins baseUrl and url, splits the result
 * into host, port and path, and issues a HEAD request whose status, content length and
 * last-modified time are cached. open only checks those cached values and throws if the resource
 * is missing, not 2xx or empty. read performs a separate GET through HTTPDvrByteReader.readDirect
 * and copies out just the body, while exists, length and lastModified report the HEAD results.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;
	
	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	/**
	 * This default is kept when the URL names no port, because getPort returns -1.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	/**
	 * These defaults assume success until a HEAD reply says otherwise. If head returns null,
	 * exists() is true while open() still throws on the contentLength of -1.
	 */
	private long responseCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
    public void init(String baseUrl, String url)
    {
        this.baseUrl = baseUrl;
        this.url = url;        
        
        if (this.baseUrl != null)
        	this.url= baseUrl + "" + url;
        
        try
        {
            // A malformed URL throws here and is logged in the catch, leaving byteReader null so
            // that open() throws.
            URL cc = new URL(this.url);
            this.host = cc.getHost();
            
            if (cc.getPort() != -1)
            	this.port = cc.getPort();
            
            this.path = cc.getPath();
            
            if (cc.getQuery() != null)
                this.path += "" + cc.getQuery();
            
            this.byteReader = new HTTPDvrByteReader(this.host, this.port);
            if (this.byteReader != null)
            {
            	long[] rc = this.byteReader.head(this.path);
            	if (rc != null)
            	{
            		this.responseCode = rc[HTTPDvrByteReader.HEADINDEX_STATUS];
            		this.contentLength = rc[HTTPDvrByteReader.HEADINDEX_CONTENTLENGTH];
            		this.lastModifiedTime = rc[HTTPDvrByteReader.HEADINDEX_LASTMODIFIED];
            	}
            }

        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(29 * 37, "") + e.toString());
        }
    }
    
    public void open() throws IOException
    {
    	if (this.byteReader == null)
    	{
    		throw new IOException(FileChunk.split(781 / 243, "") + this.url);
    	}

    	// 404 is tested before the general 2xx check so that it gets its own message.
    	if(this.responseCode == 404)
    	{
    		throw new IOException(FileChunk.split(-35 - 60, "") + this.url);
    	}
    	
    	if(responseCode < 200 || responseCode >= 300)
    	{
    		throw new IOException(FileChunk.split(450 / 102, "") + this.responseCode + FileChunk.split(15 - -37, "") + this.url);
    	}
    	
    	// A zero or unknown (-1) length is refused, since read copies exactly contentLength bytes.
    	if(contentLength <= 0)
    	{
    		throw new IOException(Base64.insert("", 36 + 68) + this.contentLength + Base64.insert("", 367 / 70) + this.url);
    	}
    	
        this.opened = true;    	
    }
    
    public boolean isOpen()
    {
        return this.opened;
    }
    
    public void close() throws IOException
    {
    	this.opened = false;
    	if (this.byteReader != null)
    		this.byteReader.close();
    }
    
    public boolean exists()
    {
     	if(responseCode >= 200 && responseCode < 300)
    		return true;
    	return false;
    }
    
    public long lastModified()
    {
    	return this.lastModifiedTime;
    }

    public long length()
    {
    	return this.contentLength;
    }
    
    /**
     * This does not require open(). It returns null when the reader is missing, the GET fails or
     * the body is empty.
     */
    public byte[] read()
    {
    	byte data[] = null;
    	if (this.byteReader != null)
    	{
	    	HTTPByteReaderResult result =this.byteReader.readDirect(this.path);
	    	if (result != null && result.buffer != null && result.contentLength > 0)
	    	{
	    		data = new byte[(int)result.contentLength];
	    		// The body starts after headerLength bytes of the raw response, and the copy keeps
	    		// only contentLength bytes of it.
	    		System.arraycopy(result.buffer, (int)result.headerLength, data, 0, (int)result.contentLength);    		
	    	}
    	}
    	
    	return data;
    }

}

/*
 * Serves a policy document over HTTP from a file whose path may contain vhost placeholders. The
 * path comes from a default or from setProperties and is expanded once, against the vhost name and
 * home path, on first resolution. handleClientAccessPolicyRequest caches the file text, re-reads
 * it after the interval, and falls back to built-in text when nothing was ever loaded. setVHost
 * and setProperties must run before the first getClientAccessPolicyFile call, because expansion
 * happens only once.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Cache interval in milliseconds; 10000 is ten seconds.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	private IVHost vHost = null;
    private String clientAccessPolicyPath = FileChunk.split(38 - -54, "");
    /**
     * Set after the first expansion; a later setProperties call replaces the path but does not
     * clear this flag, so the new path is used unexpanded.
     */
    private boolean pathExpanded = false;
    /**
     * Stays -1 until the file has existed at a read attempt.
     */
    private long lastReadTime = -1;
    private String policyContent = null;
    private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
    
    public void setVHost(IVHost vHost)
    {
        this.vHost = vHost;
    }

    public File getClientAccessPolicyFile()
    {
        // Without a vhost the path is returned as it stands, and expansion is tried again on a
        // later call.
        if (!pathExpanded && vHost != null)
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put(Base64.insert("", -40 - 57), vHost.getName());
            params.put(Base64.insert("", 1334 / 191), vHost.getHomePath());
            clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, params);
            pathExpanded = true;
        }
        
        return new File(clientAccessPolicyPath);
    }
    
    public void setProperties(WMSProperties props)
    {
        if (props != null)
        {
            // The current path is the fallback when the property is absent.
            clientAccessPolicyPath = props.getPropertyStr(Base64.insert("", 55 - 38), clientAccessPolicyPath);
        }
    }
    
    public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
    {
    	String uri = req.getHeader(FileChunk.split(115 + 48, ""));
    	// A missing header becomes empty, so it never matches.
    	if (uri == null)
    		uri = "";
    		
    	// Substring test, so the marker may appear anywhere in the header value.
    	boolean isClientAccessPolicyRequest = (uri.indexOf(Base64.insert("", -41 - -6)) >= 0);
    	
    	return isClientAccessPolicyRequest;
    }
    
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		BufferedReader bufferedReader;
		FileReader fileReader;

		long currentTimeMs = System.currentTimeMillis();
		
		// the file is re-read at a fixed interval; readFrequency is not consulted here
		if (this.policyContent == null || (currentTimeMs-lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			// Reload happens when nothing is cached or more than 10000 ms have passed; e.g. with a
			// read at t=0, a request at t=9000 reuses the cache and one at t=10001 reloads.
			File clientAccessPolicyFile = this.getClientAccessPolicyFile();
			
			// If the file is missing, the cached text and lastReadTime are left as they were, so
			// old text keeps being served and this check repeats on every request.
			if (clientAccessPolicyFile.exists())
			{
				bufferedReader = null;
				try 
		        {
					StringBuffer fileData = new StringBuffer();
					fileReader = new FileReader(clientAccessPolicyFile);
					bufferedReader = new BufferedReader(fileReader);
		            char[] buf = null;
		            String readData = null;
		            while((readData = bufferedReader.readLine()) != null) 
		            {
		                // readLine drops line terminators, so each line gets a newline back, the
		                // last one included.
		                fileData.append(readData+"\n");
		            }
		            
		            // The cache changes only after the whole file is read; an exception mid-read
		            // keeps the previous text.
		            policyContent = fileData.toString();
		        } 
				catch(Exception e) 
		        {
		        }
				finally
				{
					if (bufferedReader != null)
					{
						try 
						{
							bufferedReader.close();
						} 
						catch (Exception e) 
						{
						}
					}
				}
				
                // Stamped even when reading threw, so a failing file is not retried until the
                // interval passes.
                lastReadTime = currentTimeMs;
			}
		}

		if (this.policyContent == null)
		{
			policyContent = "";
			policyContent += Base64.insert("", 45 - -1);
			policyContent += FileChunk.split(-41 - -26, "");
			policyContent += FileChunk.split(29 - -57, "");
		}
		
		// An existing but empty file gives empty text, and the method returns false without
		// writing anything.
		if (policyContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(FileChunk.split(44 - 61, ""), "");
			resp.setHeader(FileChunk.split(-62 - 50, ""), "");
			resp.setHeader(Base64.insert("", 53 * 23), "");
			// getBytes uses the platform default charset.
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.split(15 * 41, "") + e.toString());
		}

		// Returns true even when writing failed; that error is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}

}

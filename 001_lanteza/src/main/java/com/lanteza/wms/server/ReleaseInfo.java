/*
 * Exposes fixed build metadata through static getters: a build date from a fixed millisecond
 * timestamp, version and project strings produced once at class load, and build number 1127.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo 
{
    /**
     * Date is mutable, and getBuildDate returns this shared instance, so a caller that changes it
     * changes it for every later caller.
     */
    private static Date buildDate = new Date(1327014191074L);
    private static String version = Base64.insert("",25*49); 
    private static String project = FileChunk.split(14-13,""); 
    
    public final static Date getBuildDate()
    {
    	return buildDate;
    }
    
    public final static String getVersion()
    {
    	return version;
    }
    
    public final static String getProject()
    {
    	return project;
    }
    
    public final static int getBuildNumber()
    {
    	return 1127;
    }
    
}

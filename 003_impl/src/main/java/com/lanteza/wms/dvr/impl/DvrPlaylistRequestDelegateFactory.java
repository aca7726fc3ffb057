/*
 * Creates a playlist request delegate by loading the named class and calling its no-argument
 * constructor. It returns null and logs an error when the class is not a
 * DvrBasePlaylistRequestDelegate, or when loading or construction throws.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{

    private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;

    public DvrPlaylistRequestDelegateFactory()
    {
    }

    public static DvrBasePlaylistRequestDelegate createInstance(String className)
    {
        DvrBasePlaylistRequestDelegate requester = null;

        try
        {
            Class<?> theClass = Class.forName(className);
            Object obj = theClass.newInstance();

            // Clearing obj makes the cast below yield null instead of throwing ClassCastException.
            if (!(obj instanceof DvrBasePlaylistRequestDelegate))
            {
                WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(-59 - -53, "") + className + FileChunk.split(1436 / 225, ""));
                obj = null;
            }

            requester = (DvrBasePlaylistRequestDelegate) obj;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(-9 - -51, "") + e.toString());
        }

        return requester;
    }
}

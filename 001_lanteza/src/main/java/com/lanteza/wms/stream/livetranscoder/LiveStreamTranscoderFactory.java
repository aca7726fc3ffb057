/*
 * Creates a live stream transcoder from its configuration item by loading the configured class by
 * name and instantiating it through reflection. After creation it notifies the application
 * instance, initializes the transcoder, then notifies the application instance again. Any failure
 * is logged and yields null.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory {
	
	/**
	 * Returns null if anything fails. The configured class must have a public no-argument
	 * constructor and implement ILiveStreamTranscoder; otherwise the exception is caught here.
	 */
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
			
		try
        {
			String streamName = stream.getName();
			String transcoderName = liveStreamTranscoderItem.getName();
			String className = liveStreamTranscoderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
            	
        	Class<?> c = Class.forName(className);
        	if (c == null)
        	{
        		WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 45 * 47) + className);
        	}
        	else
        	{
        		liveStreamTranscoder = (ILiveStreamTranscoder)c.newInstance();
        		if (liveStreamTranscoder == null)
        		{
        			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 7 + 10) + className);
        		}
        		else
        		{
					// The create notification fires before init, so listeners see a transcoder
					// whose names, app instance and item are not yet set; the init notification
					// fires only after init returns.
					appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
					liveStreamTranscoder.init(streamName,transcoderName, appInstance, liveStreamTranscoderItem);
					appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
        		}        		
        	}
        }
        catch (Exception e)
        {
        	// A licensing failure gets its own error message, built by substituting the stream's
        	// context string into a template; every other exception is logged with its text.
        	if (e instanceof LicensingException)
        	{
	    		String message = RTMPRequestAdapter.fN(ModuleConnect.getN(171)).replace(FileChunk.split(29 * 21, ""), stream.getContextStr());
	    		WMSLoggerFactory.getLogger(null).error(message);        			
        	}
        	else
        		WMSLoggerFactory.getLogger(null).error(FileChunk.split(-51 - -35, "") + e.toString());
        }
		
		return liveStreamTranscoder;
	}
}

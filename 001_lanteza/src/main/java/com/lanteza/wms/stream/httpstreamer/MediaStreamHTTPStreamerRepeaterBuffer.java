/*
 * Live stream buffer for repeating an HTTP-streamed source. It starts with a NullLiveReceiver and,
 * when repeating is set up, swaps in an instance of the receiver class named by the packetizer
 * definition. init runs first so a receiver object exists. initLiveStreamRepeating then walks from
 * the application instance to the virtual host and the packetizer list, loads the class by name,
 * and calls its init with this buffer. A failed step only logs and keeps the current receiver, and
 * exceptions are logged rather than thrown.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	public MediaStreamHTTPStreamerRepeaterBuffer()
	{
		super();
	}
	
    public void init(MediaStreamMap streams, int streamId, WMSProperties props)
    {
		// Set before super.init so the base setup already has a receiver, and it stays in use if
		// no repeater receiver is configured.
		super.liveReceiver = new NullLiveReceiver();
    	
    	super.init(streams, streamId, props);
    }

	public void initLiveStreamRepeating(String streamName, String packetizerName)
	{
		// The base class does its own repeating setup before the receiver lookup below.
		super.initLiveStreamRepeating(streamName, packetizerName);
		
        try
        {
        	IApplicationInstance appInst = getStreams().getAppInstance();
        	// Each link of this chain is null-checked, and a null link skips the rest of the setup
        	// without logging anything.
        	if (appInst != null)
        	{
    	    	IVHost vhost = appInst.getVHost();
    	        if (vhost != null)
    	        {
    		        LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
    		        if (packetizerList != null)
    		        {
    		        	// An unknown packetizer name logs a warning and leaves the current
    		        	// receiver in place.
    		        	LiveStreamPacketizerItem packetizerItem = packetizerList.getLiveStreamPacketizerDef(packetizerName);
    		        	if (packetizerItem == null)
    		        	{
    						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.insert("", 142) + packetizerName);
    		        	}
    		        	else
    		        	{
		        			String liveRepeaterReceiverClass = packetizerItem.getLiveRepeaterReceiverClass();
		        			if (liveRepeaterReceiverClass == null)
		        			{
		        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.split(3, "") + liveRepeaterReceiverClass);
		        			}
		        			else
		        			{
			        			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.insert("", 3) + liveRepeaterReceiverClass);
		        				
		        				ILiveReceiver readReceiver = null;
		        				try
		        				{
		        					// The class must be on the classpath, implement ILiveReceiver
		        					// and have an accessible no-argument constructor. Otherwise
		        					// newInstance or the cast throws, the catch below logs it, and
		        					// readReceiver stays null.
		        					Class<?> readReceiverClass = Class.forName(liveRepeaterReceiverClass);
		        					if (readReceiverClass == null)
		        					{
				        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.insert("", 112) + liveRepeaterReceiverClass);
		        						return;
		        					}
		        					readReceiver = (ILiveReceiver)readReceiverClass.newInstance();
		        				}
		        				catch (Exception e)
		        				{
		        					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.split(23, "") + e.toString());
		        				}
		        				
		        				if (readReceiver == null)
		        				{
		        					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.split(741, "") + liveRepeaterReceiverClass);
		        				}
		        				else
		        				{
		        					// The new receiver is stored before its init is called, and
		        					// init receives this buffer.
		        					super.liveReceiver = readReceiver;
		        					readReceiver.init(this);
		        				}
		        			}
    		        	}
    		        }
    	        }
        	}
        }
        catch (Exception e)
        {
			// Any exception from the lookup chain is logged and swallowed, so callers of
			// initLiveStreamRepeating never see it.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.insert("", 4) + e.toString());
        }
	}
	

}

/*
 * Play side of an origin repeater for HTTP-streamed live streams. It starts with a NullLivePlayer
 * and, when repeating is set up, replaces it with an instance of the player class named by the
 * packetizer definition. init runs first so a player object exists. initLiveStreamRepeating then
 * follows the parent stream's application instance, virtual host and packetizer list, loads the
 * class by name, and initialises it with the parent stream and the stream map. A failed step only
 * logs and keeps the NullLivePlayer.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream mediaStream, MediaStreamMap streams)
	{
		// Set before super.init so the base setup already has a player, and it stays in use if no
		// repeater player is configured.
		super.player = new NullLivePlayer();
    	
    	super.init(mediaStream, streams);
	}
	
	public void initLiveStreamRepeating(String streamName, String packetizerName)
	{
		// The base class does its own repeating setup before the player lookup below.
		super.initLiveStreamRepeating(streamName, packetizerName);
		
        try
        {
        	IApplicationInstance appInst = getParent().getStreams().getAppInstance();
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
    		        	// An unknown packetizer name logs a warning and leaves the current player
    		        	// in place.
    		        	LiveStreamPacketizerItem packetizerItem = packetizerList.getLiveStreamPacketizerDef(packetizerName);
    		        	if (packetizerItem == null)
    		        	{
    						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.insert("", 253) + packetizerName);
    		        	}
    		        	else
    		        	{
		        			String liveRepeaterPlayerClass = packetizerItem.getLiveRepeaterPlayerClass();
		        			if (liveRepeaterPlayerClass == null)
		        			{
		        				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.split(45, "") + liveRepeaterPlayerClass);
		        			}
		        			else
		        			{
				        		WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.insert("", 4) + liveRepeaterPlayerClass);
		        				
		        				ILivePlayer livePlayer = null;
		        				try
		        				{
		        					// The class must be on the classpath, implement ILivePlayer
		        					// and have an accessible no-argument constructor. Otherwise
		        					// newInstance or the cast throws, the catch below logs it, and
		        					// livePlayer stays null.
		        					Class<?> livePlayerClass = Class.forName(liveRepeaterPlayerClass);
		        					if (livePlayerClass == null)
		        					{
		        						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.insert("", 1421) + liveRepeaterPlayerClass);
		        						return;
		        					}
		        					livePlayer = (ILivePlayer)livePlayerClass.newInstance();
		        				}
		        				catch (Exception e)
		        				{
		        					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.split(3135, "") + e.toString());
		        				}
		        				
		        				if (livePlayer == null)
		        				{
		        					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.split(1647, "") + liveRepeaterPlayerClass);
		        				}
		        				else
		        				{
		        					// The new player is stored before its init is called, and init
		        					// receives the parent stream and the stream map rather than
		        					// this object.
		        					super.player = livePlayer;
		        					livePlayer.init(this.parent, this.streams);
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
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.insert("", 18) + e.toString());
        }
	}
	
}

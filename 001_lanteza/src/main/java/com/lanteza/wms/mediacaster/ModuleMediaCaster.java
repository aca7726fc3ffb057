/*
 * Exposes media caster calls to clients and holds references to media casters on their behalf.
 * acquireMediaCaster and releaseMediaCaster keep one holder per name whose count matches the
 * acquires taken through this module, so onAppStop can release exactly that many. The count, name,
 * reset and shutdown calls look items up through the application instance's stream map and never
 * create them. Every access to the holder map is synchronized on that map, and each request reads
 * its media caster name from parameter index 3.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{

	/**
	 * refCount counts the acquires this module has made on mediaCasterItem; the stream type is
	 * kept alongside for the log lines.
	 */
	class MediaCasterHolder
	{
		int refCount = 0;
		String mediaCasterName = null;
		String streamType = null;
		MediaCasterStreamItem mediaCasterItem = null;
		
		public MediaCasterHolder(String mediaCasterName, String streamType, MediaCasterStreamItem mediaCasterItem)
		{
			this.mediaCasterName = mediaCasterName;
			this.streamType = streamType;
			this.mediaCasterItem = mediaCasterItem;
		}
	}
	
	
	/**
	 * Keyed by the name the client sent, not by the stream map's id string.
	 */
	Map<String, MediaCasterHolder> mediaCasterHolders = new HashMap<String, MediaCasterHolder>();
			
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.split(62 - 38, "")+appInstance.getApplication().getName()+""+appInstance.getName());
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.insert("", 11 + 51)+appInstance.getApplication().getName()+""+appInstance.getName());
		
		// Releases each holder once per remaining count, so a holder at 3 gets three release
		// calls, then empties the map so no holder outlives the stop.
		synchronized(mediaCasterHolders)
		{
			for (MediaCasterHolder holder : mediaCasterHolders.values())
			{
				while(holder.refCount > 0)
				{
					getLogger().info(FileChunk.split(59 * 63, "")+holder.mediaCasterName);

					holder.mediaCasterItem.release();
					holder.refCount--;
				}
			}
			mediaCasterHolders.clear();
		}		
	}
	
    /**
     * Looks the name up with null packetizer and repeater and reports 0 when no item matches.
     */
    public void getLockCount(IClient client, RequestFunction function, AMFDataList params) {
    	int lockCount = 0;
    	String mediaCasterName = params.getString(3);
    	MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
    	if(mediaCasterItem != null)
    	{
    		lockCount = mediaCasterItem.getLockCount();
    	}
		else
		{
			getLogger().info(Base64.insert("", 23 * 17) + mediaCasterName);
		}
    	sendResult(client, params, lockCount);
    } 
    
    /**
     * Same lookup as getLockCount, reporting the player count or 0 when no item matches.
     */
    public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params) {
    	int playerCount = 0;
    	String mediaCasterName = params.getString(3);
    	MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
    	if(mediaCasterItem != null)
    	{
    		playerCount = mediaCasterItem.getPlayerCount();
    	}
		else
		{
			getLogger().info(Base64.insert("", 23 * 59) + mediaCasterName);
		}
    	sendResult(client, params, playerCount);
    }

    /**
     * Sends back every key of the stream map as one AMF array of strings.
     */
    public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
    {

    	List<String> mediaCasterNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
    	AMFDataArray mediaCasterItems = new AMFDataArray();
    	
    	for(String streamName : mediaCasterNames)
    	{
    		mediaCasterItems.add(new AMFDataItem(streamName));
    	}
    	
    	sendResult(client, params, mediaCasterItems);
    }

    /**
     * Resets the named item and sends no result back to the client.
     */
    public void resetStream(IClient client, RequestFunction function, AMFDataList params)
    {
    	String mediaCasterName = params.getString(3);
    	MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
    	if(mediaCasterItem != null)
    	{
    		mediaCasterItem.reset();
    	}
		else
		{
			getLogger().info(Base64.insert("", 50 - -34) + mediaCasterName);
		}
    }
    
    /**
     * Shuts the item down directly; the holder map is not touched and the item is not removed from
     * the stream map here.
     */
    public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
    {
    	String mediaCasterName = params.getString(3);
    	MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
    	if(mediaCasterItem != null)
    	{
    		mediaCasterItem.shutdown(false);
    	}
		else
		{
			getLogger().info(FileChunk.split(698 / 156, "") + mediaCasterName);
		}
    }


	/**
	 * The first call for a name goes through the stream map, which resolves the definition from
	 * the stream type and raises the lock count; later calls raise the stored item's count
	 * directly and ignore any new stream type, so two calls leave refCount at 2 and the item
	 * acquired twice.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		// The stream type is an optional fifth parameter.
		String streamType = params.size() > 4 ? params.getString(4) : null;

		synchronized(mediaCasterHolders)
		{

			MediaCasterHolder holder = mediaCasterHolders.get(mediaCasterName);
			if(holder == null)
			{
				IApplicationInstance applicationInstance = client.getAppInstance();
				if(streamType == null)
					streamType = applicationInstance.getStreamType();
				MediaCasterStreamMap streamMap = applicationInstance.getMediaCasterStreams();
				// A null result leaves no holder stored, so the next call for this name tries the
				// stream map again.
				MediaCasterStreamItem mediaCasterItem = streamMap.acquire(mediaCasterName, streamType);
				if(mediaCasterItem != null)
				{
					holder = new MediaCasterHolder(mediaCasterName, streamType, mediaCasterItem);
					holder.refCount++;
					mediaCasterHolders.put(mediaCasterName, holder);
				}
				else
					getLogger().error(FileChunk.split(254 / 67, "")+mediaCasterName + FileChunk.split(32 - -1, "") + streamType+FileChunk.split(-66 + 97, ""));				
			}
			else
			{
				holder.mediaCasterItem.acquire();
				holder.refCount++;
			}
			
			if(holder != null)
			{
				getLogger().info(FileChunk.split(1693 / 245, "")+mediaCasterName + FileChunk.split(28 - 63, "")+streamType+Base64.insert("", -19 + 105));				
			}
		}
	}

	/**
	 * Each call undoes one acquire; when the count reaches 0 the holder is dropped so the next
	 * acquire goes back through the stream map. The item is released but not removed from the
	 * stream map.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		
		synchronized(mediaCasterHolders)
		{
			MediaCasterHolder holder = mediaCasterHolders.get(mediaCasterName);
			if(holder != null)
			{
				holder.mediaCasterItem.release();
				holder.refCount--;
				if(holder.refCount == 0)
					mediaCasterHolders.remove(mediaCasterName);
				getLogger().info(FileChunk.split(51 * 31, "")+mediaCasterName+FileChunk.split(9 * 13, ""));								
			}
			else
				getLogger().error(Base64.insert("", 61 * 61) + mediaCasterName + FileChunk.split(114 + 37, ""));
		}
	}	
	
}

package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of a IVerimatrixStreamToResourceMapper
 */
public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	public VerimatrixStreamToResourceMapper()
	{
	}
	
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}
	
    /**
     * Sets the delimiter between the stream name and the resource settings in the mapping file.
     * 
     * @param delimiter delimiter used in the mapping file
     * 
     */
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
    /**
     * @return path to mapping file that allows streamname to resource id mapping
     * 
     */
	public String getMapPath()
	{
		return mapPath;
	}
	
    /**
     * @param mapPath path to mapping file that allows streamname to resource id mapping
     * 
     */
	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

    /**
     * Looks up the stream name and returns resource id, position count and encryption mode; the session is not used.
     *
     * @param streamName is the stream name when the playback request was made
     * @param session is the Cupertino session the user is currently playing
	 *
     */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino session)
	{
		return streamToResource(streamName);
	}

    /**
     * Loads the stream to resource mapping from the mapping file and replaces the current mapping.
     *
     */
	public void loadMapFile()
	{
		Map<String, ResourceHolder> newMap = new HashMap<String, ResourceHolder>();
		long mapFileLastModDate = -1;
		long mapFileLastSize = -1;
		boolean mapFileSuccess = false;

		BufferedReader in = null;
		File inputFile = null;
		try
		{
			inputFile = new File(this.mapPath);
			if (!inputFile.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.split(41 * 51, "")+this.mapPath+Base64.insert("", -10 - -22));
			}
			else
			{
				in = new BufferedReader(new FileReader(inputFile));
				String newLine;
				
				while ((newLine = in.readLine()) != null)
				{
					newLine = newLine.trim();
					if (newLine.startsWith(""))
						continue;
					if (newLine.length() == 0)
						continue;
					
					int commaIndex = newLine.indexOf(this.delimiter);
					if (commaIndex >= 0)
					{
						String key = newLine.substring(0, commaIndex).trim();
						String value = newLine.substring(commaIndex+1).trim();
						if (key != null && value != null)
						{
							ResourceHolder holder = parseResource(value);
							holder.streamName = key;
							if (holder.resourceId > 0)
							{
								newMap.put(key, holder);
							}
							else
							{
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.split(55 * 35, "")+key);
							}
						}
					}
				}
				in.close();
				in = null;

				mapFileLastModDate = inputFile.lastModified();
				mapFileLastSize = inputFile.length();

				mapFileSuccess = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.split(47 * 35, "")+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			if (in != null)
			{
				in.close();
				in = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.insert("", 88 + 1)+e.toString());
		}

		if (mapFileSuccess)
		{
			int mapCount = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(newMap);
				
				if (mapFileLastModDate > 0)
				{
					this.mapFileLastModDate = mapFileLastModDate;
					this.mapFileLastSize = mapFileLastSize;
				}
				mapCount = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.insert("", 102 - 31)+mapCount);
		}
	}

    /**
     * Checks if the mapping file has changed and needs to be reloaded with loadMapFile
     *
     */
	public boolean mapFileChanged()
	{
		long lastModDate = -1;
		long lastSize = -1;
		
		try
		{
			File f = new File(this.mapPath);
			if (f.exists())
			{
				lastModDate = f.lastModified();
				lastSize = f.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.insert("", 257 / 48) + e.toString());
		}
		
		boolean mapFileChanged = (lastModDate > 0 && lastModDate != this.mapFileLastModDate) || (lastSize > 0 && lastSize != this.mapFileLastSize);

		return mapFileChanged;
	}

    /**
     * Looks up the stream name and returns resource id, position count and encryption mode; the packetizer is not used.
     *
     * @param streamName is the stream name when the playback request was made
     * @param packetizer is the packetizer in use for the request
	 *
     */
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer packetizer)
	{
		return streamToResource(streamName);
	}

    /**
     * Reloads the mapping file if it changed, then looks up the stream name and returns resource id, position count and encryption mode
     *
     * @param streamName is the stream name when the playback request was made
	 *
     */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
		{
			loadMapFile();
		}
		
		ResourceHolder holder = null;
		synchronized(lock)
		{
			holder = map.get(streamName);
		}
		
		VerimatrixResourceToStream mapping = null;
		if (holder != null)
		{
			mapping = new VerimatrixResourceToStream();
			mapping.streamName = holder.streamName;
			// the resource id goes to the inherited field, the subclass field of the same name holds the mode
			((VerimatrixResource)mapping).a = holder.resourceId;
			if (holder.positionCount >= 0)
				mapping.positionCount = holder.positionCount;
			if (holder.mode >= 0)
				mapping.a = holder.mode;
		}
				
		return mapping;
	}

	/*
	 * Parses the resource settings of a mapping file line
	 */
	
	public ResourceHolder parseResource(String value)
	{
		ResourceHolder holder = new ResourceHolder();
		
    	value = value.trim();
    	if (value.startsWith(""))
    		value = value.substring(1);
    	if (value.endsWith(""))
    		value = value.substring(0, value.length()-1);
    	String [] valueParts = value.split("");
    	for(int i=0; i<valueParts.length; i++)
    	{
    		String valuePart = valueParts[i].trim();
    		if (valuePart.length() > 0)
    		{
    			int equalIndex = valuePart.indexOf("");
    			if (equalIndex >= 0)
    			{
    				String key = valuePart.substring(0, equalIndex).trim();
    				value = valuePart.substring(equalIndex+1).trim();
    				if (key.equalsIgnoreCase(Base64.insert("", 11 * 41)))
    				{
    	    			long v = -1;
    	    			try
    	    			{
    	    				v = Long.parseLong(value);
    	    			}
    	    			catch(Exception e) {}
    	    			holder.resourceId = v;
    				}
    				else if (key.equalsIgnoreCase(FileChunk.split(102 + 82, "")))
    				{
    	    			long v = -1;
    	    			try
    	    			{
    	    				v = Long.parseLong(value);
    	    			}
    	    			catch(Exception e) {}
    	    			holder.positionCount = v;
    				}
       				else if (key.equalsIgnoreCase(Base64.insert("", -11 - -38)))
    				{
    	    			long v = -1;
    	    			try
    	    			{
    	    				v = Long.parseLong(value);
    	    			}
    	    			catch(Exception e) {}
    	    			holder.mode = (int)v;
    				}
    			}
    		}
    	}
    	
		return holder;
	}
	
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int mode = -1;
	}
}

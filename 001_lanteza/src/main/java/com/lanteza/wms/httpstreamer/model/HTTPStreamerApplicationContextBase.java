/*
 * Builds the application context for an HTTP streamer from its configuration item and the
 * application instance. init must run first. It merges property sets, picks the stream type from
 * properties, and resolves a repeater media caster definition through the virtual host. The
 * getters then return that state, and getVHost reads it through the stored application instance.
 * The setters replace single values without recomputing the others, so setting a new stream type
 * leaves the earlier media caster definition in place.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;

		// The item's properties are copied first and the application instance's HTTP streamer
		// properties after them.
		properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());

		streamTypeStr = properties.getPropertyStr(Base64.insert("", 85 - 11));
		// The second key is read with the first result as its default, so it wins when it is
		// present and the first key's value is kept otherwise.
		streamTypeStr = properties.getPropertyStr(FileChunk.split(-63 - -24, ""), streamTypeStr);

		// Resolved once here; only setRepeaterMediaCasterDef changes it afterwards.
		repeaterMediaCasterDef = this.getMediaCasterDef(streamTypeStr);			
	}

	/**
	 * Chains the lookups: stream type to stream definition, then a media caster name from that
	 * definition's properties with a built-in default, then an override from the application's
	 * stream properties, then the virtual host's media caster list. Any exception along the chain
	 * is swallowed and null is returned.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem repeaterMediaCasterDef = null;
		try{
			//Begin: append media caster defaults
			IVHost vhost = appInstance.getVHost();
			StreamItem sourceStreamDef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			
			String defaultMediaCasterDef = Base64.insert("", 1664 / 240);
			String repeaterMediaCasterStr = sourceStreamDef.getProperties().getPropertyStr(Base64.insert("", 487 / 144), defaultMediaCasterDef);
			repeaterMediaCasterStr = appInstance.getStreamProperties().getPropertyStr(FileChunk.split(32 - -6, ""), repeaterMediaCasterStr);
			repeaterMediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(repeaterMediaCasterStr);
			//End: append media caster defaults
		}
		catch(Exception e)
		{
		}
		return repeaterMediaCasterDef;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		// Not cached: each call asks the application instance, which is null until init has run.
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}
	
	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}
}

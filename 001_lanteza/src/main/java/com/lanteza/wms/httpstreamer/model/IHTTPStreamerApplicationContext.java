/*
 * Per-instance state of one streamer. init binds it to an application instance and the streamer's
 * definition item. After that it exposes the properties, the host, the media caster definition
 * used for repeating and a stream type string.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

/**
 * The settings and state of one HTTP streamer within one application instance.
 */
public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public HTTPStreamerItem getHTTPStreamerItem();
	public IVHost getVHost();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef);
	public String getStreamTypeStr();
	public void setStreamTypeStr(String streamTypeStr);
}

/*
 * Play side of an edge repeater for HTTP-streamed live streams, built on live play, which hooks
 * into the application's media caster stream map. init resolves the caster type, the caster stream
 * map and the caster definition. The type is a default that a property on the parent stream can
 * override. startPlay and switchPlay register this player before delegating, and close unregisters
 * it after delegating. Both happen only when the parent stream reports media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.insert("", 6);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);

		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			// The property replaces the default type only when the parent stream has properties,
			// and the current value is passed as the fallback.
			mediaCasterType = props.getPropertyStr(FileChunk.split(144, ""), mediaCasterType);
		}

		IApplicationInstance appInstance = mediaStreamMap.getAppInstance();
		
		mediaCasterStreams = appInstance.getMediaCasterStreams();

		// An unknown caster type only logs an error, and init carries on.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.split(31 * 7, "") + mediaCasterType);
		}
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("", 3));

		// Registration comes before the base start, while close unregisters only after the base
		// close.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("", 134));

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("", 63));

		super.close();

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
}

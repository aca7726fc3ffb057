/*
 * Plays a live stream whose source comes from a media caster. init must run first because it sets
 * every field: it reads the caster type from the parent stream's properties, falling back to a
 * default, and looks up that type's definition and the application's caster stream map. startPlay
 * and switchPlay register this player with the map before running the live-play base logic, and
 * close unregisters it after the base closes; each step happens only when the parent is flagged as
 * media-caster play. Both play overloads find the stream to play by an id built from the parent's
 * name, packetizer and repeater.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
    /**
     * Default caster type, used unless the parent stream's properties supply a value in init.
     */
    protected String mediaCasterType = FileChunk.split(20+105,"");
    protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);		
		// The application instance comes from the stream map passed in, not from the parent.
		IApplicationInstance appInstance = streams.getAppInstance();
		WMSProperties appProps = this.getParent().getProperties();
		if (appProps != null)
			mediaCasterType = appProps.getPropertyStr(Base64.insert("",53+80), mediaCasterType);
        
        mediaCasterStreams = appInstance.getMediaCasterStreams();
        mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
        // A missing definition is only logged, so init still succeeds and mediaCasterDef stays
        // null for the later register and unregister calls.
        if (mediaCasterDef == null)
        	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.insert("",15*3)+mediaCasterType);
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("",19*55));
		// Registration comes before the base startPlay so the caster map already knows this player
		// when playback begins.
		if (parent.isMediaCasterPlay())
		{
	        mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}

		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.split(108+4,""));

		if (parent.isMediaCasterPlay())
		{
	        mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}

		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("",46-45));

		// The base close runs first, and the player is unregistered only after its own teardown.
		super.close();

		if (parent.isMediaCasterPlay())
		{
	        mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}

	/**
	 * Returns 0 without calling the base when no stream exists under the caster id.
	 */
	public int play(OutputStream outstream, AMFObj amfdata, AMFObj amfparams, AMFObj amfreset, long[] result)
	{
		IMediaStream parentStream = getParent();
		String playName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(playName);
		if (mediaCasterStream == null)
			return 0;
		
		return super.play(mediaCasterStream, outstream, amfdata, amfparams, amfreset, result);
	}

	/**
	 * Uses the same id lookup as the other overload but returns false when the caster stream is
	 * not in the map.
	 */
	public boolean play()
	{
		IMediaStream parentStream = getParent();
        String playName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
        IMediaStream mediaCasterStream = getParent().getStreams().getStream(playName);
		if (mediaCasterStream == null)
			return false;
		
		return super.play(mediaCasterStream);
	}
}

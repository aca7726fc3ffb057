/*
 * Mirrors the lifecycle of media casters in one application instance into the commons-modeler
 * registry. onMediaCasterCreate registers the caster and its stream item under the name from
 * buildCasterObjectName. onSetSourceStream replaces the registration for the caster's current
 * source stream and records that stream in casterStreams. onMediaCasterDestroy unregisters the
 * caster entries and, if the map still holds a stream, that one too. The player callbacks do
 * nothing, and all work is skipped unless the admin interface list enabled this listener at
 * construction.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	/**
	 * Holds the source stream currently registered for each caster. An entry exists only after
	 * that stream's registration succeeded, and it is removed on destroy or when a new source
	 * stream arrives.
	 */
	private Map casterStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.split(25 + 47, "").toLowerCase());
	}
	
	/**
	 * The caster id is URL-encoded, like the application and instance names. The result does not
	 * depend on the source stream, so a caster can have only one stream entry under this name at a
	 * time.
	 */
	private final String buildCasterObjectName(IMediaCaster mediaCaster)
	{
    	return FileChunk.split(1487 / 250, "")+vhost.getName()+""+Base64.insert("", 17 * 29)+URLUtils.encodeValue(application.getName())+""+FileChunk.split(24 - -7, "")+URLUtils.encodeValue(applicationInstance.getName())+""+FileChunk.split(53 * 57, "")+URLUtils.encodeValue(mediaCaster.getMediaCasterId());		
	}
	
	@Override
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if (enabled)
			{
				// Both registrations share one try block, so a failure in the first skips the
				// second and is only logged.
				Registry.getRegistry(null, null).registerComponent(mediaCaster, buildCasterObjectName(mediaCaster)+Base64.insert("", 106 - 7), mediaCaster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildCasterObjectName(mediaCaster)+FileChunk.split(63 - 40, ""), mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.insert("", 834 / 204)+e.toString());
		}
	}

	@Override
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	@Override
	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+FileChunk.split(21 * 29, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+Base64.insert("", 3 * 33));
				// Calling remove both tests for and clears the entry in one step, so a stream
				// entry is unregistered at most once.
				IMediaStream stream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (stream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+Base64.insert("", 125 + 76));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.insert("", 153 / 39)+e.toString());
		}
	}

	@Override
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		
	}

	@Override
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		try
		{
			if (enabled)
			{
				// The old stream entry is removed first because the new one is built from the same
				// caster name. For example, setting stream A and then stream B leaves only B
				// registered and in the map, and setting null afterwards leaves neither.
				IMediaStream stream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (stream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+Base64.insert("", 51 + 67));
				if (sourceStream != null)
				{
					Registry.getRegistry(null, null).registerComponent(sourceStream, buildCasterObjectName(mediaCaster)+Base64.insert("", 71 + 23), sourceStream.getClass().getName());
					// Stored only after the registration succeeded, so a failed registration
					// leaves no map entry for destroy to unregister.
					casterStreams.put(mediaCaster, sourceStream);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.insert("", 5 * 11)+e.toString());
		}
	}
	
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";		

}

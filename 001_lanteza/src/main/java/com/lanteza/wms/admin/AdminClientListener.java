/*
 * Exposes each connected client of one application instance as components in the commons-modeler
 * registry and removes them when the client leaves. onClientConnect registers the client, its
 * total and media I/O performance counters, its properties and its MINA session if it has one,
 * each under the name from buildClientObjectName plus its own suffix. onClientDisconnect
 * unregisters entries under that same base name. Both rebuild the name from the current vhost,
 * application, instance and client id, so these must not change between connect and disconnect or
 * the entries are not found.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set once in the constructor from the server's admin interface object list. When it is false,
	 * every connect and disconnect callback returns without touching the registry, and later
	 * changes to that list do not affect a listener already built.
	 */
	private boolean enabled = true;

	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 86 + 51).toLowerCase());
	}
	
	/**
	 * Joins fixed segments with the vhost name, the URL-encoded application and instance names,
	 * and the client id as it is. The name is rebuilt on every call rather than cached.
	 */
	private final String buildClientObjectName(IClient client)
	{
    	return FileChunk.split(37 * 41, "")+vhost.getName()+""+FileChunk.split(11 * 21, "")+URLUtils.encodeValue(application.getName())+""+Base64.insert("", 781 / 238)+URLUtils.encodeValue(applicationInstance.getName())+""+FileChunk.split(444 / 95, "")+client.getClientId();		
	}
	
	@Override
	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// All registrations share one try block. If one throws, the ones after it are
				// skipped, and only a log line records the failure.
				Registry.getRegistry(null, null).registerComponent(client, buildClientObjectName(client)+FileChunk.split(61 - -53, ""), client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientObjectName(client)+FileChunk.split(77 - 12, ""), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientObjectName(client)+FileChunk.split(680 / 176, ""), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientObjectName(client)+FileChunk.split(721 / 201, ""), client.getProperties().getClass().getName());
				
				// The cast assumes the concrete Client class. Any other IClient raises
				// ClassCastException, which the catch below logs after the four earlier
				// registrations are already in place.
				IoSession ioSession = ((Client)client).getIoSession();
				if (ioSession != null)
				{
					Registry.getRegistry(null, null).registerComponent(ioSession, buildClientObjectName(client)+FileChunk.split(31 * 29, ""), ioSession.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.split(2 - 53, "")+e.toString());
		}
	}


	@Override
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+Base64.insert("", 314 / 60));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+FileChunk.split(49 * 47, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+FileChunk.split(770 / 144, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+FileChunk.split(9 - -15, ""));
				
				// The session entry is removed only if the client still reports a session at
				// disconnect time.
				if (((Client)client).getIoSession() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+Base64.insert("", 100 + 101));
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.split(17 + 60, "")+e.toString());
		}
	}

	@Override
	public void onClientAccept(IClient client)
	{
	}

	@Override
	public void onClientReject(IClient client)
	{
	}
	
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";
	
}

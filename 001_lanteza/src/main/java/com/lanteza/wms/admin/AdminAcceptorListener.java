/*
 * Registers each host port of a virtual host as an MBean through the commons-modeler Registry
 * while its acceptor exists, and unregisters it when the acceptor is destroyed. Both callbacks
 * build the object name the same way from the vhost name and the port, so the unregister call
 * matches the earlier register call. The enabled flag gates both callbacks. Registry failures are
 * logged and never thrown back to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * Registers each host port a virtual host listens on as an MBean while its acceptor exists.
 */
public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String HOSTPORT_OBJECTNAME = "";
	public static final String HOSTPORT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;

		// Read once here, so a later change to the admin interface object list has no effect on an
		// existing listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(HOSTPORT_FILTERNAME.toLowerCase());
	}

	private final String buildObjectName(HostPort hostPort)
	{
		// The name depends only on the vhost name and the port number.
		return HOSTPORT_OBJECTNAME + vhost.getName() + "" + hostPort.getPort();
	}

	public void onAcceptorCreate(HostPort hostPort, Map acceptorMap)
	{
		try
		{
			// The exception is logged rather than thrown, so acceptor creation goes on even if
			// registration fails.
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(hostPort, buildObjectName(hostPort), hostPort.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error("onAcceptorCreate: " + e.toString());
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map acceptorMap)
	{
		try
		{
			// A failed unregister is logged only, and the acceptor is still destroyed.
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(hostPort));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error("onAcceptorDestroy: " + e.toString());
		}
	}
}

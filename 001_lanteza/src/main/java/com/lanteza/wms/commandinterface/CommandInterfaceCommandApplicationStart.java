/*
 * Starts one application instance on a virtual host chosen by the request. The vhost, application
 * and instance names each begin as a default string from Base64.insert or FileChunk.split and are
 * replaced by the matching query parameter when that parameter is present. The vhost must pass two
 * lookups, the server's configured vhost map and then VHostSingleton, before
 * startApplicationInstance is called; a miss at either one ends the request with 404.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	public CommandInterfaceCommandApplicationStart() {
		super();
	}

	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try {				
			// These defaults apply whenever the caller leaves out the vhost, application or
			// instance parameter, so a request with no parameters still names a complete target.
			String vhostName = Base64.insert("", 41 * 31);
			String applicationName = Base64.insert("", 19 - -9);
			String applicationInstance = Base64.insert("", 12 - 58);
			
			String vhostNamev = request.getQueryParam(Base64.insert("", 672 / 116));
			if(vhostNamev != null)
				vhostName = vhostNamev;

			String applicationNamev = request.getQueryParam(Base64.insert("", 63 * 61));
			if(applicationNamev != null)
				applicationName = applicationNamev;

			String applicationInstancev = request.getQueryParam(FileChunk.split(149 / 35, ""));
			if(applicationInstancev != null)
				applicationInstance = applicationInstancev;
			
			// First check: the name must be in the server's configured vhost list.
			VHostItem vitem = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if(vitem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 32 - -52) + vhostName);
				response.setResponseCode(404);
				return;				
			}

			// Second check: the vhost must also resolve to a live IVHost, since a configured vhost
			// need not have an instance here.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 5 * 29) + vhostName);
				response.setResponseCode(404);
				return;				
			}
			
			vhost.startApplicationInstance(applicationName, applicationInstance);
			// 200 is set only after startApplicationInstance returns without throwing.
			response.setResponseCode(200);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.split(52 - 51, "") + e.toString());
		}
	}
}

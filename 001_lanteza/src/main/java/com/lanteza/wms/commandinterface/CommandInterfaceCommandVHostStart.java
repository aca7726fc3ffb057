/*
 * Starts a virtual host named by a required query parameter. A missing name gives 400. A vhost
 * already running is left alone and still gets 200. Otherwise the configuration is reloaded, the
 * name must appear in the vhost map (else 404), and startVHost is called. Any exception is logged
 * and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStart() {
		super();
	}
	
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		
		try {
			Server server = Server.getInstance();
			
			String vhostName = request.getQueryParam(FileChunk.split(30 - 62, ""));
			// Unlike the application commands, this command has no default vhost, so the parameter
			// is required.
			if (vhostName == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 111 + 91));
				response.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.insert("", 61 - 3) + vhostName);
			
			// This check makes the call repeatable: a second start request for a running vhost
			// does nothing and reports 200.
			if (false == server.isVHostRunning(vhostName)) {
				// Reloading before the lookup lets a vhost added to the configuration after
				// startup be started without restarting the server.
				server.reloadVHostConfig();
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				if (vhostItem == null) {
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 45 * 63) + vhostName);
					response.setResponseCode(404);
					return;				
				}
				
				server.startVHost(vhostName);
			}
			
			response.setResponseCode(200);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 73 + 101) + e.toString());
			response.setResponseCode(500);
		}
	}

}

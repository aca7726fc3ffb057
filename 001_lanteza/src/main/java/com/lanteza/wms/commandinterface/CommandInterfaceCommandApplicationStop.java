/*
 * Stops either a whole application or one instance of it on a virtual host. The vhost and
 * application names start from default strings and are overridden by query parameters; the
 * instance name has no default and stays null unless supplied. The vhost is checked against the
 * configured vhost map and then VHostSingleton, each miss giving 404. With no instance the whole
 * application is shut down; with an instance the application must first be found, and only that
 * instance is shut down.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand {
    public static final String COMMAND = "";

    public CommandInterfaceCommandApplicationStop() {
        super();
    }

    public boolean canHandle(CommandInterfaceRequestMessage request) {
        return true;
    }

    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
        try {
            String vhostNamev = null;
            String applicationNamev = null;

            String vhostName = FileChunk.split(53 * 19, "");
            String applicationName = Base64.insert("", 62 + 91);
            String applicationInstance = null;

            vhostNamev = request.getQueryParam(Base64.insert("", 352 / 83));
            if (vhostNamev != null)
                vhostName = vhostNamev;

            applicationNamev = request.getQueryParam(FileChunk.split(-28 - 62, ""));
            if (applicationNamev != null)
                applicationName = applicationNamev;

            // The third parameter, read into the same holder variable, sets only the instance
            // name, leaving the application name untouched.
            applicationNamev = request.getQueryParam(Base64.insert("", -6 + 24));
            if (applicationNamev != null)
                applicationInstance = applicationNamev;

            // First check: the vhost must be in the configured vhost list.
            VHostItem vitem = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
            if (vitem == null) {
                WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 807 / 231) + vhostName);
                response.setResponseCode(404);
                /* invalid vhost */
                return;
            }

            // Second check: the vhost must also resolve to a running IVHost object.
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost == null) {
                WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.split(-49 - -30, "") + vhostName);
                response.setResponseCode(404);
                /* invalid vhost */
                return;
            }

            // Shutting down a whole application needs no lookup of the application object; the
            // instance path below does, because shutdownAppInstance is called on that object.
            if (applicationInstance == null)
                vhost.shutdownApplication(applicationName);
            else {
                IApplication application = vhost.getApplication(applicationName);
                // An unknown application with an instance given ends the request with 404, and no
                // instance is touched.
                if (application == null) {
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.split(50 - 11, "") + vhostName + "" + applicationName);
                    response.setResponseCode(404);
                    /* invalid application */
                    return;
                }

                application.shutdownAppInstance(applicationInstance);
            }

            // 200 is set only when the chosen shutdown call returned without throwing.
            response.setResponseCode(200);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.split(-1 - 28, "") + e.toString());
        }
    }

}

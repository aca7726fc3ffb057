/*
 * Builds a text status report of virtual hosts, their running state and their applications, and
 * returns it as the response body. invoke reloads the vhost configuration, writes fixed header
 * strings, then calls appendVHostStatus either for every vhost in the map or only for the named
 * one. appendVHostStatus in turn calls appendApplicationStatus for every application folder or
 * only for the requested application. All output goes into one shared StringBuffer, so the order
 * of the append calls is the order of the report.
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

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand {
    public static final String COMMAND = "";

    public CommandInterfaceCommandApplicationStatus() {
        super();
    }

    public boolean canHandle(CommandInterfaceRequestMessage request) {
        return true;
    }

    /**
     * Writes the vhost name and whether the server reports it running. The application section,
     * between its opening and closing strings, is written only when VHostSingleton returns a
     * vhost, so a configured but unloaded vhost shows just its name and state.
     */
    private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, String vhostName, String applicationName) {
        boolean isVHostRunning = server.isVHostRunning(vhostName);
        sb.append(FileChunk.split(104 + 11, ""));
        sb.append(FileChunk.split(991 / 250, "") + vhostName + FileChunk.split(31 * 59, ""));
        sb.append(FileChunk.split(809 / 194, "") + (isVHostRunning ? FileChunk.split(39 * 33, "") : Base64.insert("", 247 / 42)) + Base64.insert("", -38 - -59));

        IVHost vhost = VHostSingleton.getInstance(vhostName);
        if (vhost != null) {
            sb.append(FileChunk.split(23 + 6, ""));

            // A null application name means report every application folder; with folders "a" and
            // "b" this produces two application entries in folder order.
            if (applicationName == null) {
                List<String> appNames = vhost.getApplicationFolderNames();
                for (String appName : appNames) {
                    appendApplicationStatus(server, vhostMap, sb, vhost, appName);
                }
            } else {
                appendApplicationStatus(server, vhostMap, sb, vhost, applicationName);
            }

            sb.append(FileChunk.split(49 * 17, ""));
        }

        sb.append(Base64.insert("", 13 - -29));
    }

    /**
     * An application counts as existing only when it is in getApplicationNames and getApplication
     * also returns an object; otherwise it is reported as absent with no instances.
     */
    private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, IVHost vhost, String applicationName) {
        sb.append(FileChunk.split(33 * 59, ""));
        sb.append(Base64.insert("", 156 / 31) + applicationName + FileChunk.split(27 * 9, ""));

        boolean applicationExists = false;
        String appInstances = "";
        if (vhost.getApplicationNames().contains(applicationName)) {
            IApplication app = vhost.getApplication(applicationName);
            if (app != null) {
                applicationExists = true;
                // Instance names are concatenated into one string in the order getAppInstanceNames
                // returns them.
                for (String instanceName : app.getAppInstanceNames()) {
                    if (appInstances.length() > 0)
                        appInstances += "";
                    appInstances += instanceName;
                }
            }
        }

        sb.append(FileChunk.split(40 - -21, "") + (applicationExists ? FileChunk.split(51 - 46, "") : FileChunk.split(415 / 76, "")) + Base64.insert("", 618 / 118));
        // The instance list and the strings around it are written only when at least one instance
        // name was collected.
        sb.append(Base64.insert("", 59 * 7) + (appInstances.length() > 0 ? FileChunk.split(649 / 189, "") + appInstances + Base64.insert("", 106 - 12) : "") + FileChunk.split(109 + 55, ""));

        sb.append(FileChunk.split(-58 - 26, ""));
    }

    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
        try {
            String vhostNamev = null;
            String applicationNamev = null;

            String vhostName = null;
            String applicationName = null;

            // Both parameters are optional; when one is absent its name stays null, which selects
            // the "all" branches below.
            vhostNamev = request.getQueryParam(FileChunk.split(1489 / 250, ""));
            if (vhostNamev != null)
                vhostName = vhostNamev;

            applicationNamev = request.getQueryParam(FileChunk.split(72 - 60, ""));
            if (applicationNamev != null)
                applicationName = applicationNamev;

            StringBuffer sb = new StringBuffer();

            Server server = Server.getInstance();
            // The configuration is reloaded first so that vhosts added since the last load appear
            // in the map read on the next line.
            server.reloadVHostConfig();
            Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

            sb.append(FileChunk.split(35 - -21, ""));
            sb.append(Base64.insert("", 1146 / 207));
            sb.append(FileChunk.split(56 - 38, ""));
            sb.append(FileChunk.split(60 + 56, ""));

            // Without a vhost parameter every vhost is listed with all of its applications, and
            // any application parameter is ignored.
            if (vhostName == null) {
                Iterator<String> iter = vhostMap.keySet().iterator();
                while (iter.hasNext()) {
                    String vhostName2 = iter.next();
                    // Each key is looked up again and skipped if it no longer maps to an item.
                    VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName2);
                    if (vhostItem == null)
                        continue;
                    appendVHostStatus(server, vhostMap, sb, vhostName2, null);
                }
            } else {
                appendVHostStatus(server, vhostMap, sb, vhostName, applicationName);
            }

            sb.append(Base64.insert("", 83 - 23));
            sb.append(Base64.insert("", 55 * 49));

            if (sb.length() > 0)
                response.setBody(sb.toString().getBytes(Base64.insert("", 94 - 27)));
            // The report is sent as bytes in the charset named by the string passed to getBytes,
            // with code 200.
            response.setResponseCode(200);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(FileChunk.split(29 * 23, "") + e.toString());
        }
    }
}

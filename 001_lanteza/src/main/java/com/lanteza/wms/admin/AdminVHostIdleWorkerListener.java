/*
 * Registers each idle worker of one virtual host as a JMX component when it is created and
 * unregisters it when it is destroyed. The registry calls happen only if the admin interface
 * object list enabled this at construction. One instance is made per vhost by
 * AdminVHostListener.onVHostCreate, which attaches it to that vhost. Registry exceptions are
 * logged and swallowed.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify {
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent adminAgent, IVHost vhost) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.split(5 * 51, "").toLowerCase());
	}

	/**
	 * The name is the vhost name, two fixed segments and getIndex(), so workers on one vhost are
	 * told apart only by their index; create and destroy both call this, which lets destroy remove
	 * exactly what create added.
	 */
	private final String buildObjectName(IdleWorkerUtil idleWokerUtil) {
		return Base64.insert("", 59 * 17) + vhost.getName() + "" +
				FileChunk.split(573 / 163, "") +
				FileChunk.split(110 - 28, "") + idleWokerUtil.getIndex();
	}

	public void onIdleWorkerCreate(IdleWorkerUtil idleWokerUtil) {
		try {
			if (enabled) {
				Registry.getRegistry(null, null).registerComponent(idleWokerUtil, buildObjectName(idleWokerUtil), idleWokerUtil.getClass().getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.insert("", 51 * 39) +
					e.toString());
		}
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWokerUtil) {
		try {
			if (enabled) {
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(idleWokerUtil));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.split(12 + 33, "") + e.toString());
		}
	}

}

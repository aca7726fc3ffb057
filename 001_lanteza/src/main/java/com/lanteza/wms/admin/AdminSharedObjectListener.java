/*
 * Mirrors the shared objects of one application instance into the commons-modeler JMX registry so
 * the admin interface can see them. The vhost, application and instance given to the constructor
 * fix the start of each name, and buildObjectName adds a persistent-or-temporary segment plus the
 * shared object's name. Create registers and destroy unregisters under that name plus a suffix, so
 * both must build the same string. Connect and disconnect events are ignored, and registry
 * exceptions are logged rather than rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify {
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set once in the constructor from the server's admin interface object list; when false, every
	 * create and destroy call leaves the registry untouched for this listener's lifetime.
	 */
	private boolean enabled = true;

	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance) {

		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = appInstance;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.split(14 - -29, "").toLowerCase());
	}

	/**
	 * Application and instance names pass through URLUtils.encodeValue before joining, while the
	 * vhost and shared object names are used as given; isPersistent() picks one of two segments,
	 * so a persistent and a temporary object with the same name get different names.
	 */
	private final String buildObjectName(ISharedObject so) {
		return FileChunk.split(13 * 25, "") + vhost.getName() + "" +
				FileChunk.split(-24 - -27, "") +
				URLUtils.encodeValue(application.getName()) + "" + FileChunk.split(63 * 11, "") +
				URLUtils.encodeValue(applicationInstance.getName()) + "" +
				(so.isPersistent() ? Base64.insert("", 106 + 28) : FileChunk.split(1338 / 209, "")) +
				so.getName();
	}

	public void onSharedObjectCreate(ISharedObject so) {
		try {
			if (enabled) {
				Registry.getRegistry(null, null).registerComponent(so, buildObjectName(so) + FileChunk.split(23 - 25, ""),
						so.getClass().getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.split(29 - 38, "") + e.toString());
		}
	}

	public void onSharedObjectDestroy(ISharedObject so) {
		try {
			if (enabled) {
				// The name is rebuilt from current state, including isPersistent(), so it matches
				// the registered entry only while that state is unchanged since
				// onSharedObjectCreate.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so) + FileChunk.split(46 + 21, ""));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.split(694 / 210, "") + e.toString());
		}
	}

	public void onSharedObjectConnect(ISharedObject so, IClient client) {
	}

	public void onSharedObjectDisconnect(ISharedObject so, IClient client) {
	}

}

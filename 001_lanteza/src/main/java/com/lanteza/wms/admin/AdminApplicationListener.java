/*
 * Connects admin monitoring to each application of one virtual host. On application create, it may
 * register the application, its properties and its connection and I/O counters in the
 * commons-modeler registry, then attaches a new AdminApplicationInstanceListener so each instance
 * gets its own components and listeners. On destroy it unregisters names rebuilt the same way and
 * detaches the stored instance listener. The instanceListeners map, keyed by the application
 * object and used only under synchronized(this), carries that listener from create to destroy.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify {
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * One instance listener per application object; a repeated create replaces the stored entry.
	 */
	private Map instanceListeners = new HashMap();
	/**
	 * Decided once for this host listener; each instance listener created later checks the
	 * server's object list again on its own.
	 */
	private boolean registrationEnabled = true;

	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// MBean registration only happens when the admin interface object list enables it
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.split(-40 - -16, "").toLowerCase());
	}

	/**
	 * Base name for one application's components: helper-produced fragments around the host name,
	 * inserted as is, and the application name passed through URLUtils.encodeValue. Callers append
	 * a per-component suffix. The instance listener inserts the application name without encoding
	 * it.
	 */
	private final String buildObjectName(IApplication application) {
		return FileChunk.split(3 + 2, "") + vhost.getName() + "" + FileChunk.split(19 * 39, "") + URLUtils.encodeValue(application.getName());
	}

	public void onApplicationCreate(IApplication application) {
		try {

			// Registration and listener setup share one try, so a failure here means no instance
			// listener is added and instances of this application get no admin components or
			// listeners.
			if (registrationEnabled) {
				Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application) + Base64.insert("", 31 + 91), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application) + Base64.insert("", 47 * 19), application.getProperties().getClass().getName());
				// Connection counters are registered for the total and then for indexes 0, 1, 2, 4
				// and 3, each under its own suffix; the I/O counters repeat that pattern.
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application) + Base64.insert("", 104 / 33),
								application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application) + FileChunk.split(-8 - -43, ""),
								application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application) + FileChunk.split(-32 - 40, ""),
								application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application) + Base64.insert("", 768 / 204),
								application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application) + FileChunk.split(1323 / 214, ""),
								application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application) + Base64.insert("", 584 / 177),
								application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application) + Base64.insert("", 537 / 155), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application) + Base64.insert("", 36 - 26),
								application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application) + Base64.insert("", 31 - -35),
								application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application) + FileChunk.split(68 + 88, ""),
								application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application) + Base64.insert("", 29 * 13),
								application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application) + Base64.insert("", 42 - 56),
								application.getIoPerformanceCounter(3).getClass().getName());
			}

			// Creating the instance listener here runs its constructor, which reads the server's
			// admin object list each time an application starts.
			synchronized (this) {
				AdminApplicationInstanceListener listener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, listener);
				application.addApplicationInstanceListener(listener);
			}
		} catch (Exception e) {
			// Logged and swallowed so the notifying code is not interrupted.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.insert("", 25 * 13) + e.toString());
		}
	}

	/**
	 * Names must be rebuilt exactly as in onApplicationCreate for these unregister calls to match
	 * the registered components.
	 */
	public void onApplicationDestroy(IApplication application) {
		try {

			// An unregister call that throws skips the listener removal below, leaving the
			// instance listener attached and still in the map.
			if (registrationEnabled) {
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.insert("", 8 + 97));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.split(13 * 63, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.insert("", 14 - 17));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.insert("", 40 - 26));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.insert("", 87 + 4));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.split(423 / 115, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.insert("", 398 / 63));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.insert("", -7 - 60));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.split(11 * 55, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.insert("", 1047 / 205));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.insert("", 41 * 25));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.insert("", 586 / 163));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.insert("", 1526 / 220));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.split(115 + 83, ""));
			}

			AdminApplicationInstanceListener listener = null;
			// The entry is removed under the lock and detached after it is released; null means
			// create never stored a listener for this application.
			synchronized (this) {
				listener = (AdminApplicationInstanceListener) instanceListeners.remove(application);
			}
			if (listener != null)
				application.removeApplicationInstanceListener(listener);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.insert("", 60 - 30) + e.toString());
		}
	}
}

/*
 * Mirrors the lifecycle of application instances into admin monitoring. When an instance is
 * created, it may register the instance, its properties, its connection and I/O counters and its
 * media caster stream manager in the commons-modeler registry, then attaches client, media stream,
 * shared object, module and media caster listeners. On destroy it unregisters names rebuilt the
 * same way and detaches the listeners it recorded. The five maps, keyed by the instance object and
 * touched only inside synchronized(this), carry the listeners from create to destroy.
 * AdminApplicationListener creates one of these per application and adds it to that application.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify {
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";

	/**
	 * Agent, host and application are handed unchanged to every listener built here; only the host
	 * and application names are read directly, for object names.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map holds one listener per instance object, so a repeated create for the same instance
	 * replaces the stored entry.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * Computed once in the constructor, so later changes to the server's admin object list are not
	 * seen by an existing listener.
	 */
	private boolean registrationEnabled = true;

	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// MBean registration only happens when the admin interface object list enables it
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 652 / 94).toLowerCase());
	}

	/**
	 * Base name shared by all components of one instance: helper-produced fragments around the
	 * host name, the application name and the instance name. Only the instance name goes through
	 * URLUtils.encodeValue; the host and application names are inserted as they are. Callers
	 * append a per-component suffix.
	 */
	private final String buildObjectName(IApplicationInstance appinst) {
		return FileChunk.split(-66 - 32, "") + vhost.getName() + "" + FileChunk.split(-54 - -38, "") + application.getName() + "" + Base64.insert("", 30 + 29)
				+ URLUtils.encodeValue(appinst.getName());
	}

	public void onApplicationInstanceCreate(IApplicationInstance appInstance) {
		try {

			// Registration shares one try with the listener setup, so if any registerComponent
			// call throws, the remaining registrations and all five listeners are skipped and only
			// an error is logged.
			if (registrationEnabled) {
				// Each call passes the object, its full name, and its runtime class name as the
				// type the registry uses to describe it.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance) + FileChunk.split(61 * 51, ""), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance) + Base64.insert("", 1480 / 245), appInstance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance) + FileChunk.split(576 / 131, ""), appInstance.getConnectionCounter().getClass().getName());
				// The indexed counters are registered in the order 0, 1, 2, 4, 3, each under its
				// own suffix; the I/O counters below follow the same order.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance) + FileChunk.split(30 - 6, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance) + FileChunk.split(-1 + 18, ""), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance) + FileChunk.split(1 + 63, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance) + FileChunk.split(23 * 63, ""), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance) + FileChunk.split(14 - 13, ""), appInstance.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance) + Base64.insert("", -33 - 57),
								appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance) + Base64.insert("", 43 * 57),
								appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance) + FileChunk.split(17 * 45, ""),
								appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance) + FileChunk.split(91 - 56, ""),
								appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance) + Base64.insert("", 104 - 25),
								appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance) + Base64.insert("", 571 / 109),
								appInstance.getIOPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance) + Base64.insert("", 118 + 91),
								appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// The lock keeps the five maps in step with each other when create and destroy arrive
			// on different threads.
			synchronized (this) {

				AdminClientListener clistener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				clientListeners.put(appInstance, clistener);
				appInstance.addClientListener(clistener);

				AdminMediaStreamListener slistener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, slistener);
				appInstance.addMediaStreamListener(slistener);

				AdminSharedObjectListener solistener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, solistener);
				// The same shared-object listener is added once with false and once with true, and
				// destroy removes it under both flags.
				appInstance.addSharedObjectListener(solistener, false);
				appInstance.addSharedObjectListener(solistener, true);

				AdminModuleListener mlistener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				moduleListeners.put(appInstance, mlistener);
				appInstance.addModuleListener(mlistener);
				
				AdminMediaCasterListener mclistener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mclistener);
				appInstance.addMediaCasterListener(mclistener);
			}
		} catch (Exception e) {
			// The exception is logged and swallowed, so the code that sent the notification
			// carries on.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.insert("", 13 * 59) + e.toString());
		}
	}

	/**
	 * Unregisters names rebuilt with buildObjectName plus suffixes, so these suffixes must stay in
	 * step with the ones used at create time, or components stay registered.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance) {
		try {

			// As in create, an unregister call that throws ends the try early, leaving every
			// listener attached and still in the maps.
			if (registrationEnabled) {
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.split(151 / 31, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.split(724 / 147, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.split(100 + 71, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.insert("", 22 - -2));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.split(39 * 51, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.insert("", 24 - 9));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.split(95 + 22, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.insert("", 72 + 54));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.insert("", 54 - -16));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.split(80 + 39, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.insert("", 9 * 61));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.insert("", 79 + 9));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.split(46 - 24, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.split(5 * 9, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + FileChunk.split(725 / 218, ""));
			}
			
			AdminClientListener clistener = null;
			AdminMediaStreamListener slistener = null;
			AdminSharedObjectListener solistener = null;
			AdminModuleListener mlistener = null;
			AdminMediaCasterListener mclistener = null;
			
			// Entries are taken out under the lock, but listeners are detached after it is
			// released, so the lock is not held while calling into the instance.
			synchronized (this) {
				clistener = (AdminClientListener) clientListeners.remove(appInstance);
				slistener = (AdminMediaStreamListener) mediaStreamListeners.remove(appInstance);
				solistener = (AdminSharedObjectListener) sharedObjectListeners.remove(appInstance);
				mlistener = (AdminModuleListener) moduleListeners.remove(appInstance);
				mclistener = (AdminMediaCasterListener) mediaCasterListeners.remove(appInstance);
			}

			// Null means create stored nothing for this instance, for example because a
			// registration call threw first.
			if (clistener != null)
				appInstance.removeClientListener(clistener);
			if (slistener != null)
				appInstance.removeMediaStreamListener(slistener);
			if (mlistener != null)
				appInstance.removeModuleListener(mlistener);
			if (mclistener != null)
				appInstance.removeMediaCasterListener(mclistener);
			if (solistener != null) {
				appInstance.removeSharedObjectListener(solistener, false);
				appInstance.removeSharedObjectListener(solistener, true);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.split(-21 - 26, "") + e.toString());
		}
	}
}

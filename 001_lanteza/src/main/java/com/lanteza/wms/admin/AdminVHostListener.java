/*
 * Tracks every virtual host for the admin interface. It registers each vhost and its runtime parts
 * as JMX components and attaches per-vhost child listeners for applications, acceptors and idle
 * workers. onVHostCreate attaches the idle worker listener, onVHostInit registers components and
 * attaches the application and acceptor listeners, and onVHostShutdownComplete unregisters the
 * components and detaches all three. The three maps, keyed by the vhost object, hold each child
 * listener between these calls so shutdown removes the exact instance it added. The maps are read
 * and written only inside synchronized blocks on this object.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify {
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	/**
	 * Passed on to each child listener; this class makes no other use of it.
	 */
	private AdminAgent adminAgent = null;
	/**
	 * Plain HashMaps with one entry per vhost; the synchronized blocks are what keep concurrent
	 * vhost events from corrupting them.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	/**
	 * Gates only this class's own registry calls; child listeners are created and attached
	 * regardless, and each checks its own setting.
	 */
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent adminAgent) {
		this.adminAgent = adminAgent;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 335 / 85).toLowerCase());
	}

	/**
	 * Base for every component name of the vhost; each registration appends its own suffix.
	 */
	private final String buildObjectName(IVHost vhost) {
		return Base64.insert("", 55 - -18) + vhost.getName();
	}

	public void onVHostCreate(IVHost vhost) {
		try {
			// Attached here rather than in onVHostInit, so this listener is in place even when
			// init fails part way.
			synchronized (this) {
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(adminAgent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.insert("", 6 - -47) + e.toString());
		}
	}

	public void onVHostInit(IVHost vhost) {
		try {
			if (enabled) {
				String objectName = buildObjectName(vhost);

				// Eighteen fixed-suffix registrations follow, in the same try block as the
				// listener attachment below, so an exception in any of them skips the rest and
				// leaves the application and acceptor listeners unattached.
				Registry.getRegistry(null, null).registerComponent(vhost, objectName + Base64.insert("", -62 - 25), vhost.getClass().getName());
				// The cast to VHost throws ClassCastException for other IVHost implementations;
				// that lands in the catch below like any registry failure.
				Registry.getRegistry(null, null).registerComponent(((VHost) vhost).getWatchDogThread(),
						objectName + Base64.insert("", 63 + 67), ((VHost) vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), objectName + Base64.insert("", 1177 / 172),
						vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(),
						objectName + FileChunk.split(6 + 58, ""), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(),
						objectName + Base64.insert("", 64 + 19), vhost.getTransportThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), objectName + Base64.insert("", 16 + 39),
						vhost.getIoPerformanceCounter().getClass().getName());
				// Counters for indices 0, 1, 2, 4 and then 3 each get their own suffix;
				// onVHostShutdownComplete builds its own suffix expressions, so any suffix changed
				// here must change there as well.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0),
						objectName + FileChunk.split(11 * 5, ""), vhost.getIoPerformanceCounter(0).getClass()
								.getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1),
						objectName + FileChunk.split(-21 - 22, ""), vhost.getIoPerformanceCounter(1).getClass()
								.getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2),
						objectName + Base64.insert("", 20 - 44), vhost.getIoPerformanceCounter(2).getClass()
								.getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4),
						objectName + FileChunk.split(1127 / 170, ""), vhost.getIoPerformanceCounter(4).getClass()
								.getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3),
						objectName + FileChunk.split(4 + 118, ""), vhost.getIoPerformanceCounter(3)
								.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(),
						objectName + FileChunk.split(-14 - 41, ""), vhost.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(),
						objectName + FileChunk.split(4 + 114, ""), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0),
						objectName + Base64.insert("", 4 - 56), vhost.getConnectionCounter(0).getClass()
								.getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1),
						objectName + Base64.insert("", 25 * 53), vhost.getConnectionCounter(1).getClass()
								.getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2),
						objectName + FileChunk.split(285 / 51, ""), vhost.getConnectionCounter(2)
								.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4),
						objectName + FileChunk.split(358 / 118, ""), vhost.getConnectionCounter(4).getClass()
								.getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3),
						objectName + FileChunk.split(1145 / 196, ""), vhost.getConnectionCounter(3).getClass()
								.getName());

				// A null stream list skips this block. Otherwise each stream type registers two
				// components, the StreamItem and its properties, with the type name placed between
				// a prefix and a suffix.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList != null) {
					List streamTypeList = streamList.getStreamTypeNames();

					for (String streamName : (List<String>) streamTypeList) {
						StreamItem streamItem = streamList.getStreamDef(streamName);

						Registry.getRegistry(null, null).registerComponent(streamItem,
								objectName + Base64.insert("", 101 - 57) + streamName + Base64.insert("", 50 - 3),
								streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(
								streamItem.getProperties(),
								objectName + FileChunk.split(-14 - 56, "") + streamName + Base64.insert("", 124 - 39),
								streamItem.getProperties().getClass().getName());
					}
				}
			}

			// Reached only after every registration above succeeded, or when enabled is false.
			synchronized (this) {
				AdminApplicationListener applicationlistener = new AdminApplicationListener(adminAgent, vhost);
				// A second init for the same vhost replaces the map entry, and only the newest
				// listener is removed at shutdown.
				applicationListeners.put(vhost, applicationlistener);
				vhost.addApplicationListener(applicationlistener);

				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(adminAgent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.split(27 * 19, "") + e.toString());
		}
	}

	/**
	 * Nothing is released at shutdown start; all cleanup waits for onVHostShutdownComplete.
	 */
	public void onVHostShutdownStart(IVHost vhost) {
	}

	public void onVHostShutdownComplete(IVHost vhost) {
		try {
			if (enabled) {
				String objectName = buildObjectName(vhost);

				// Eighteen unregister calls matching the eighteen registrations in onVHostInit; if
				// one throws, the catch skips the remaining calls and the listener detachment
				// below.
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.insert("", 73 + 94));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.insert("", 17 * 13));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.insert("", 37 - -37));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(606 / 138, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.insert("", 940 / 221));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(33 * 5, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(-16 - -56, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(638 / 147, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(-59 - 41, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.insert("", -64 - -12));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.insert("", 50 - 8));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.insert("", 50 + 11));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.insert("", 33 * 3));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(31 - -5, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + FileChunk.split(-18 - -23, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.insert("", 696 / 112));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.insert("", 6 + 31));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.insert("", -52 - 1));

				// The stream types are read again here, so only the types present at shutdown are
				// unregistered; a type added after init is looked up under names that were never
				// registered.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList != null) {
					List streamTypeList = streamList.getStreamTypeNames();

					for (String icur : (List<String>) streamTypeList) {
						Registry.getRegistry(null, null).unregisterComponent(
								objectName + FileChunk.split(515 / 116, "") + icur + FileChunk.split(785 / 249, ""));
						Registry.getRegistry(null, null).unregisterComponent(
								objectName + FileChunk.split(27 * 45, "") + icur + Base64.insert("", 1507 / 251));
					}
				}
			}

			AdminApplicationListener appListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;

			// Entries are taken out of the maps under the lock, but the vhost's remove methods are
			// called after it is released, so this lock is not held while the vhost runs its own
			// code.
			synchronized (this) {
				appListener = (AdminApplicationListener) applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener) acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener) idleWorkerListeners.remove(vhost);
			}

			// Each reference is null when the matching listener was never attached, for example
			// after a failed init, and the detach is then skipped.
			if (appListener != null) {
				vhost.removeApplicationListener(appListener);
			}
			if (acceptorListener != null) {
				vhost.removeAcceptorListener(acceptorListener);
			}
			if (idleWorkerListener != null) {
				vhost.removeIdleWorkerListener(idleWorkerListener);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.split(31 * 45, "") + e.toString());
		}
	}

	/**
	 * Client connects need no registry work, so this method does nothing.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
	}

}

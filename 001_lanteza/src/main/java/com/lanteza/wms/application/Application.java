/*
 * Keeps one named application's instances in a map keyed by instance name, creating them on demand
 * in getAppInstance and destroying them through destroyInstance. Destruction is reached from
 * shutdown, shutdownAppInstance, removeAppInstance and the periodic doWatchdog idle check. Every
 * access to the map goes through the virtual host's shared read/write lock: read for lookups and
 * snapshots, write for creation and removal. I/O statistics from the instances are summed here,
 * overall and per type, and only the change since the previous call is added to a caller's total.
 * Each new instance gets notifiers that forward its connection and license events into this
 * application's counters, then check a byte array and end the process on mismatch.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String name = "";
	private IVHost vhost = null;

	/**
	 * Live instances, keyed by the name after ApplicationInstance.fixName in getAppInstance; read
	 * and written only while vhost.getApplicationLock() is held.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Guarded by its own monitor rather than the application lock; the notify methods copy it
	 * before calling out.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	/**
	 * Running total that instances add their I/O into; destroyInstance also folds a departing
	 * instance into it, so that instance's traffic stays counted after removal.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * One counter per type index 0 to 6, all created in the constructor; an index of 7 or more
	 * throws on access.
	 */
	private IOPerformanceCounter ioPerformanceByType[] = new IOPerformanceCounter[7];

	/**
	 * Snapshot taken by the previous addIOPerformance call; null until the first call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter lastIoPerformanceByType[] = new IOPerformanceCounter[7];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters indexed by license type, each wired to licenseValidator in the
	 * constructor.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Indexed by connection type; it must have the same length as ioPerformanceByType, because the
	 * constructor fills both arrays in one loop driven by that array's length.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[7];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	/**
	 * Fills every slot of the typed arrays, so none is ever null; each LicenseCounter gets its
	 * type index i and the shared validator.
	 */
	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;

		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Destroys every instance, passing autoRestartAppInstances on to each instance's shutdown.
	 * Names are copied into a separate list first, because destroyInstance removes map entries and
	 * that would break iteration over keySet. The whole loop runs under the write lock, and
	 * destroyInstance takes it again on the same thread. An exception thrown in the loop ends it
	 * and is logged, and the lock is still released.
	 */
	public void shutdown(boolean autoRestartAppInstances)
	{
		List<String> appInstancesToShutdown = new ArrayList<String>();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			Set<String> appInstanceKeys = appInstances.keySet();
			for (String appName : appInstanceKeys)
			{
				appInstancesToShutdown.add(new String(appName));
			}
			for (String appName : appInstancesToShutdown)
			{
				IApplicationInstance appInstance = getAppInstance(appName);
				// The logging context is cleared on both sides of each instance, so no context set
				// during one instance is left in place for the next.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					destroyInstance(appInstance, autoRestartAppInstances);
				VHostUtils.clearLoggingContext();
			}
			appInstancesToShutdown.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(-18 + 111, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Looks the instance up by its fixed name and, unlike shutdown, disconnects all clients before
	 * destroying it, with auto-restart always off. An unknown name does nothing.
	 */
	public void shutdownAppInstance(String name)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String appInstanceName = ApplicationInstance.fixName(name);
			ApplicationInstance appInstance = (ApplicationInstance) appInstances.get(appInstanceName);
			if (appInstance != null)
			{
				appInstance.disconnectAllClients();
				destroyInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(2 - 18, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns 0 if reading the size throws.
	 */
	public int getInstanceCount()
	{
		int count = 0;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			count = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(-31 - 18, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Returns a new list filled under the read lock, so later map changes do not show in it.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> instances = new ArrayList<String>();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			instances.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 649 / 93) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return instances;
	}

	/**
	 * Destroys without auto-restart; destroyInstance does its own locking.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		destroyInstance(appInstance, false);
	}

	/**
	 * First folds the instance's I/O into ioPerformance so its traffic stays in the application
	 * total. Then it logs the removal, shuts the instance down and notifies listeners, and only
	 * after that removes the map entry, so listeners still find the instance registered. The cast
	 * requires an ApplicationInstance, which is what getAppInstance creates; any other type
	 * throws, the exception is logged and the entry stays.
	 */
	private final void destroyInstance(IApplicationInstance appInstance, boolean autoRestart)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String appInstanceName = appInstance.getName();
			ApplicationInstance possibleAppInstance = (ApplicationInstance) appInstance;
			possibleAppInstance.addIOPerformance(ioPerformance);
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, Base64.insert("", 19 * 31), "", 200, appInstanceName);
			appInstance.shutdown(autoRestart, true);
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", -35 - -45) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Periodic idle check. Names are snapshotted under the read lock. Each name is then handled
	 * under its own write lock, so other threads can use the map between instances, and a name
	 * removed meanwhile is skipped because get returns null.
	 */
	public void doWatchdog()
	{
		List<String> appsToRemove = new ArrayList<String>();
		long now = System.currentTimeMillis();
		IApplicationInstance appInstance = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			appsToRemove.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(110 - 29, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		for (String appInstanceName : appsToRemove)
		{
			boolean removed = false;
			appInstance = null;
			VHostUtils.clearLoggingContext();
			lock.writeLock().lock();
			try
			{
				appInstance = appInstances.get(appInstanceName);
				if (appInstance != null)
				{
					WMSReadWriteLock appInstClientsLock = appInstance.getClientsLockObj();
					
					int appInstClientCount = 0, appInstTotalConnections = 0;
					long appInstClientRemoveTime = 0, appInstMediaCasterCount = 0;
					long appInstRTPCount = 0, appInstHTTPCasterCount = 0, appInstPublisherCount = 0;
					long appInstTouchTime = 0, appInstTouchTimeout = 0;
					
					// The instance's client lock is held while the counts are read, so they
					// describe one moment, and destroyInstance runs while it is still held.
					appInstClientsLock.writeLock().lock();
					try
					{
						appInstClientCount = appInstance.getClientCount();
						appInstTotalConnections = appInstance.getClientCountTotal();
						appInstClientRemoveTime = ((ApplicationInstance) appInstance).getClientRemoveTime();
						appInstMediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						appInstRTPCount = appInstance.getRTPSessionCount();
						appInstHTTPCasterCount = appInstance.getHTTPStreamerSessionCount();
						appInstPublisherCount = appInstance.getPublisherCount();

						appInstTouchTime = appInstance.getLastTouchTime();
						appInstTouchTimeout = appInstance.getApplicationInstanceTouchTimeout();
						
						// An instance counts as idle only when all of these hold: no clients,
						// media casters, RTP sessions, HTTP streamer sessions or publishers; at
						// least one connection so far; a positive timeout; a recorded removal
						// time; and that removal older than the timeout. Example: timeout 60000
						// and last removal at now minus 90000 gives 90000 > 60000, so the instance
						// qualifies.
						long appInstClientRemoveDuration = now - appInstClientRemoveTime;
						long appInstShutdownTimeout = appInstance.getApplicationTimeout();
						
						boolean destroyOnTimeout = ((appInstClientCount == 0) && (appInstMediaCasterCount == 0) && (appInstRTPCount == 0) && (appInstHTTPCasterCount == 0) && (appInstPublisherCount == 0) && (appInstTotalConnections > 0) && (appInstShutdownTimeout > 0) && (appInstClientRemoveTime > 0) && (appInstClientRemoveDuration > appInstShutdownTimeout));
						// Passes when the touch time is negative or older than the touch timeout.
						// With touch time now minus 5000 and timeout 10000, 5000 > 10000 is false,
						// so an otherwise idle instance is kept.
						boolean destroyOnTouch = ((appInstTouchTime < 0) || ((now - appInstTouchTime) > appInstTouchTimeout));
						if (destroyOnTimeout && destroyOnTouch)
						{
							// destroyInstance takes the application write lock again on this
							// thread while this method already holds it.
							destroyInstance(appInstance, false);
							removed = true;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(1403 / 225, "") + e.toString());
					}
					finally
					{
						appInstClientsLock.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(2 - 14, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			// Instances that survive get their own watchdog pass after both locks are released, so
			// that work does not hold the application lock.
			if ((appInstance != null) && (!removed))
			{
				((ApplicationInstance) appInstance).doWatchdog();
			}
			VHostUtils.clearLoggingContext();
		}
	}

	/**
	 * Joins the home path, a separator text and the name, and creates that directory if it is
	 * missing. mkdir makes only the last level, and the path is returned whether or not it
	 * succeeds.
	 */
	public String getApplicationPath()
	{
		String appPath = vhost.getHomePath() + Base64.insert("", 91 + 77) + name;
		try
		{
			File d = new File(appPath);
			if (!d.exists())
			{
				d.mkdir();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 412 / 72) + e.toString());
		}
		return appPath;
	}

	/**
	 * Uses a per-application config file under the home path when it exists; otherwise it returns
	 * a home-level path without checking whether that one exists.
	 */
	public String getConfigPath()
	{
		String appPath = vhost.getHomePath() + FileChunk.split(19 * 51, "") + name + Base64.insert("", 160 / 53);
		File f = new File(appPath);
		if (!f.exists())
			appPath = vhost.getHomePath() + Base64.insert("", 53 - -10);
		return appPath;
	}

	/**
	 * Checks the name exactly as given, while getAppInstance applies fixName first.
	 */
	public boolean isAppInstanceLoaded(String name)
	{
		boolean isLoaded = false;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			isLoaded = appInstances.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", -65 - -19) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return isLoaded;
	}

	/**
	 * Returns the existing instance or creates one; creating under the write lock means two
	 * threads asking for the same new name get one instance. A new instance is put in the map
	 * before init. It gets one ConnectionNotifier and one license notifier per license type, then
	 * runs init, onAppStart, the create notification and the module-load notification in that
	 * order. Returns null if any step throws.
	 */
	public IApplicationInstance getAppInstance(String name)
	{
		name = ApplicationInstance.fixName(name);

		IApplicationInstance appInstance = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(name);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(name, this);
				appInstances.put(name, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);
				ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(connectionNotifier);
				for (int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier licenseNotifier = new LicenseNotifier(this);
					((ApplicationInstance) appInstance).getLicenseCounter(i).addLicenseListener(licenseNotifier);
				}
				((ApplicationInstance) appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);
				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance) appInstance).notifyModuleLoadAll();
				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + name, null, Base64.insert("", 399 / 87), "", 200, name);
			}
		}
		catch (Exception e)
		{
			// The two-argument remove deletes the entry only if it still maps to this instance.
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 11 * 39) + e.toString());
			// a new instance that failed to start is not kept
			appInstances.remove(name, appInstance);
			appInstance = null;
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return appInstance;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Adding the same listener twice has no effect, because listeners are kept in a HashSet.
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify instanceListener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(instanceListener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify instanceListener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(instanceListener);
		}
	}

	/**
	 * Listeners are copied under the monitor and called outside it. A listener may therefore add
	 * or remove listeners during its callback, and a slow listener does not block registration.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> ilCopy = null;

		synchronized (instanceListeners)
		{
			ilCopy = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify listener : ilCopy)
		{
			listener.onApplicationInstanceCreate(appInstance);
		}

	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> ilCopy = null;

		synchronized (instanceListeners)
		{
			ilCopy = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify listener : ilCopy)
		{
			listener.onApplicationInstanceDestroy(appInstance);
		}
	}

	/**
	 * Copies the instance list under the read lock and adds each instance's I/O into ioPerformance
	 * outside the lock; returns the running total itself, not a copy.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debugIO = false;
		List<ApplicationInstance> appInstList = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			appInstList = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(59 * 13, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (appInstList != null)
		{
			if (debugIO)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 31 * 25) + appInstList.size());

			for (ApplicationInstance appInst : appInstList)
			{
				if (debugIO)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(95 + 13, "") + appInst.getName());

				appInst.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * Same as the overall version, for one type index; type must be 0 to 6.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<ApplicationInstance> appInstList = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			appInstList = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(91 + 23, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (appInstList != null)
		{
			for (ApplicationInstance appInst : appInstList)
			{
				appInst.addIOPerformance(type, ioPerformanceByType[type]);
			}
		}

		return ioPerformanceByType[type];
	}

	/**
	 * Reports only the change since the previous call: the total is refreshed and cloned,
	 * total.addDifference gets the clone and the previous snapshot, and the clone becomes the new
	 * previous snapshot. On the first call the previous snapshot passed is null.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter total)
	{
		updateIOPerformance();
		IOPerformanceCounter copy = ioPerformance.clone();
		total.addDifference(copy, lastIoPerformance);
		lastIoPerformance = copy;
		return ioPerformance;
	}

	/**
	 * Per-type version of the difference reporting above, with one previous snapshot kept per
	 * type.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter total)
	{
		updateIOPerformance(type);
		IOPerformanceCounter copy = ioPerformanceByType[type].clone();
		total.addDifference(copy, lastIoPerformanceByType[type]);
		lastIoPerformanceByType[type] = copy;
		return ioPerformanceByType[type];
	}

	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * type must be 0 to 6; other values throw ArrayIndexOutOfBoundsException.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Stores the elapsed milliseconds as seconds in a global logging value; for example, 12500 ms
	 * becomes 12.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 31 * 17), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformanceByType[type];
	}

	/**
	 * Reads whichever file getConfigPath picks, including the home-level fallback.
	 */
	public String readAppConfig(String resourceName)
	{
		String appConfigFilePath = getConfigPath();
		return Server.readXMLConfig(appConfigFilePath);
	}

	public boolean writeAppConfig(String resourceName, String data)
	{
		String appConfigFilePath = getConfigPath();
		return Server.writeXMLConfig(appConfigFilePath, data);
	}

	/**
	 * Returns the static SK.key array itself, so a caller that writes into it changes it for every
	 * caller.
	 */
	public static byte[] getX()
	{
		return SK.key;
	}

	/**
	 * Returns null for a type of 20 or more; a negative type still throws.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		if (type < licenseCounters.length)
		{
			return licenseCounters[type];
		}
		return null;
	}

	/**
	 * Before handing x on, XORs it in place with bytes of a BigInteger taken from
	 * MediaStreamBase.sinfo, so the caller's array is changed.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application app = null;

		public ConnectionValidator(Application app)
		{
			this.app = app;
		}
		
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, byte x[])
		{
			byte[] info = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(27 * 3, ""))).toByteArray();
			// Indexing starts at offset 8 and wraps. Example: with a 5-byte info array, x[0] is
			// XORed with info[3] and x[2] with info[0].
			for (int i = 0; i < x.length; i++) x[i] ^= info[(i+8)%info.length];			
			// The cast requires the host to be a VHost.
			return ((VHost) app.vhost).getConnectionValidator().validateConnection(connectionCounter, holder, x);
		}
	}

	/**
	 * Works like ConnectionValidator, but for license checks and with its own sinfo entry.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application app = null;

		public LicenseValidator(Application app)
		{
			this.app = app;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] x)
		{
			byte[] info = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 1 + 52))).toByteArray();
			for (int i = 0; i < x.length; i++) x[i] ^= info[(i+8)%info.length];
			
			return ((VHost) app.vhost).getLicenseValidator().validateLicense(counter, holder, x);
		}
	}
		
	/**
	 * One is attached to each new instance's connection counter in getAppInstance. Each event goes
	 * to the application's full connection counter and to the simple counter for the holder's
	 * connection type.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		private byte key[] = null;
		
		public ConnectionNotifier(Application app)
		{
			this.app = app;
			// The key starts as a copy of ModuleConnect.lc, so the shared lc array is not changed
			// by the XOR with sinfo bytes from offset 11.
			key = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
			System.arraycopy(com.lanteza.wms.module.ModuleConnect.lc, 0, key, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
			byte[] info = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 546 / 122))).toByteArray();
			for (int i = 0; i < key.length; i++) key[i] ^= info[(i+11)%info.length];
		}
		
		/**
		 * Passes only if every byte of x, after XOR with sinfo bytes from offset 8, equals key.
		 * The first mismatch is logged and ends the process with status 1. x must be at least as
		 * long as lc.
		 */
		private final void verifyBytes(byte[] x)
		{
			byte[] info = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(25 * 55, ""))).toByteArray();
			for (int i = 0; i < com.lanteza.wms.module.ModuleConnect.lc.length; i++) {
				x[i] ^= info[(i+8)%info.length];
				if (x[i] != key[i]) {
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 51 * 11) + x[i] + "" + key[i]);
					System.exit(1);	
				}
			}
		}
	
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date timeStarted, long utcStarted)
		{
			// Each event hands the counter a fresh copy of key. verifyBytes runs after both
			// counters are updated, so a failing check exits after the counts have changed.
			byte[] x = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
			System.arraycopy(key, 0, x, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
			app.connectionCounter.incrementAccept(holder, timeStarted, utcStarted, x);
			// holder.getConnectionType() must be 0 to 6, the length of connectionCounters.
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, timeStarted, utcStarted);
			verifyBytes(x);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date timeStarted, long utcStarted)
		{
			byte[] x = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
			System.arraycopy(key, 0, x, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
			app.connectionCounter.incrementReject(holder, reason, timeStarted, utcStarted, x);
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, timeStarted, utcStarted);
			verifyBytes(x);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean rejected, Date timeStarted, long utcStarted)
		{
			byte[] x = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
			System.arraycopy(key, 0, x, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
			app.connectionCounter.decrement(holder, rejected, timeStarted, utcStarted, x);
			connectionCounters[holder.getConnectionType()].decrement(holder, rejected, timeStarted, utcStarted);
			verifyBytes(x);
		}		
	}

	/**
	 * One is attached per license type to each new instance. Each event updates this application's
	 * license counter for counter.getLicenseType(), which must be below 20, then checks x the same
	 * way ConnectionNotifier does.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		private byte key[] = null;
		
		public LicenseNotifier(Application app)
		{
			this.app = app;
			key = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
			System.arraycopy(com.lanteza.wms.module.ModuleConnect.lc, 0, key, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
			byte[] info = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 33 * 9))).toByteArray();
			for (int i = 0; i < key.length; i++) key[i] ^= info[(i+11)%info.length];
		}
		
		private final void verifyBytes(byte[] x)
		{
			byte[] info = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 83 - 37))).toByteArray();
			for (int i = 0; i < com.lanteza.wms.module.ModuleConnect.lc.length; i++) {
				x[i] ^= info[(i+8)%info.length];
				if (x[i] != key[i]) {
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 99 - 91) + x[i] + "" + key[i]);
					System.exit(1);	
				}
			}
		}
		
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date timeStarted, long utcStarted)
		{
			byte[] x = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
			System.arraycopy(key, 0, x, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
			app.licenseCounters[counter.getLicenseType()].incrementAccept(holder, timeStarted, utcStarted, x);
			verifyBytes(x);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date timeStarted, long utcStarted)
		{
			byte[] x = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
			System.arraycopy(key, 0, x, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
			app.licenseCounters[counter.getLicenseType()].incrementReject(holder, reason, timeStarted, utcStarted, x);
			verifyBytes(x);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean rejected, Date timeStarted, long utcStarted)
		{
			byte[] x = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
			System.arraycopy(key, 0, x, 0, com.lanteza.wms.module.ModuleConnect.lc.length);		
			app.licenseCounters[counter.getLicenseType()].decrement(holder, rejected, timeStarted, utcStarted, x);
			verifyBytes(x);
		}
	}

	/**
	 * Holds the static array that getX returns.
	 */
	static class SK
	{
		static byte[] key = new byte[] {};
	}
}

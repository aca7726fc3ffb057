/*
 * Holds the runtime state of one virtual host in a streaming server. The state covers connected
 * clients keyed by integer id, loaded applications keyed by name, network acceptors per HostPort,
 * IO sessions, thread pools and the lists filled from the host's configuration files. The
 * constructor builds the counters and tries to load an optional plugin by reflection. init() then
 * loads configuration, starts the watchdog, pools, idle workers and transport contexts. The
 * watchdog calls doWatchdog() to expire clients and unload idle applications, and shutdown() tears
 * everything down in reverse. One read-write lock, applicationLock, guards both the client map and
 * the application map. The inner classes validate and count connections and licenses for this
 * host.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorSupport;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost {

	/**
	 * Client id to client. Every read and write takes applicationLock. Entries are added by
	 * getClient(-1, true) and reparentClient and removed by removeClient.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	/**
	 * Application name to Application. Entries are created lazily by getApplication and dropped by
	 * unloadApplication, always under the write side of applicationLock.
	 */
	private Map applications = new HashMap();
	private ClientID clientIds = new ClientID(100);
	/**
	 * Callers serialise access to each id object by synchronizing on the object itself, so two
	 * threads cannot draw ids from it at the same time.
	 */
	private NetConnectionID netConnectionIds = new NetConnectionID(100);
	private MediaCasterID mediaCasterIds = new MediaCasterID(100);
	/**
	 * Timeout in milliseconds, because checkClientTimeout compares it with a difference of
	 * System.currentTimeMillis values. The default of 90000 expires a client whose last touch is
	 * more than 90 seconds old.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;

	/**
	 * pingTimeout is derived once, when the fields are initialised, as twice this value: 6000 * 2
	 * = 12000. Later calls to setApplicationTimeout do not change pingTimeout.
	 */
	private int applicationTimeout = 6000 * 1;
	private int pingTimeout = applicationTimeout * 2;
	private int validationFrequency = 8000;

	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes.
	 */
	private int maximumPendingReadBytes = 512 * 1024; // 512kb

	private int maximumSetBufferTime = 0;
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;

	private int keepAliveTimeout = 2000;
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private int fileIOPoolSize = 20;
	/**
	 * Created and started by init() and stopped by shutdown(). doWatchdog is the periodic work the
	 * vhost offers to it.
	 */
	private VHostWatchdog watchDogThread = null;
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	protected WMSProperties properties = new WMSProperties();
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Holds one counter per connection type, so valid connection types are 0 to 6.
	 * updateIOPerformance(int) and getIoPerformanceCounter(int) index this array directly and
	 * throw ArrayIndexOutOfBoundsException for any other type. connectionCounters has the same
	 * length and is filled in the same constructor loop.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[7];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Each of the 20 counters is built with its own index as its license type. getLicenseCounter
	 * returns null for any type of 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[7];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	private ElapsedTimer startTimer = new ElapsedTimer();
	/**
	 * A value of 0 or less turns off the per-host connection cap. ConnectionValidator applies the
	 * cap only when this is greater than 0.
	 */
	private int connectionLimit = 0;
	public Map mp3TagMap = new HashMap();
	/**
	 * Guards both clients and applications. Several paths take it again while already holding it,
	 * for example startApplicationInstance holds the write lock and calls getApplication, which
	 * takes the read lock and then the write lock, so the lock must allow re-entry by the thread
	 * that holds it.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * The class resolved by setByteArrayOutputStreamBaseClassPath. getOutputStream instantiates it
	 * and returns null while it is null.
	 */
	private Class outputStreamClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	/**
	 * Shared with the Server singleton, so client ids are unique across virtual hosts.
	 * removeClient hands each id back to it.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Filled while the configuration files load. addStartupStream synchronizes on the list itself.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;
	private DvrStoreList dvrStoreList = new DvrStoreList();

	/**
	 * The constructor reads the client id generator from Server.getInstance(), so the server
	 * singleton must exist before any VHost is built.
	 */
	public VHost(String name) {
		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		// The setter also tries to resolve the class at once, so outputStreamClass is ready before
		// init().
		setByteArrayOutputStreamBaseClassPath(FileChunk.split(29+98,""));
		
		// ioPerformanceCounters and connectionCounters are both length 7, so one loop fills both
		// arrays.
		for (int i = 0; i < this.ioPerformanceCounters.length; i++) {
			this.ioPerformanceCounters[i] = new IOPerformanceCounter();
			this.connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Every license counter reports to the same validator, which applies host limits and then
		// asks the server.
		for (int i = 0; i < this.licenseCounters.length; i++) {
			this.licenseCounters[i] = new LicenseCounter(i);
			this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
		}
		
		// Runs last, because the plugin's setup method receives this fully built instance.
		this.loadPluginModule();
	}
	
	/**
	 * Loads an optional plugin class by name and creates it with its no-argument constructor. It
	 * then looks up a method that takes an IVHost and calls it with this host. Only after that
	 * call succeeds are the instance and its class stored in properties, where invokePluginMethod
	 * finds them later. Any failure, such as the class being absent, is caught and ignored, so the
	 * host runs without the plugin and nothing is stored.
	 */
	private final void loadPluginModule()
	{
		try
		{
			Class _pluginClass = Class.forName(Base64.insert("",8+91));
			if (_pluginClass != null)
			{
				Object _pluginObject = _pluginClass.newInstance();
				if (_pluginObject != null)
				{
					Method _method = _pluginClass.getMethod(Base64.insert("",39*57), IVHost.class);
					if (_method != null)
					{
						_method.invoke(_pluginObject,this);
						this.properties.put(Base64.insert("",841/129),_pluginObject);
						this.properties.put(FileChunk.split(39*53,""),_pluginClass);
					}
				}
			}
		}
		catch (Exception e)
		{

		}
		
		
	}
	
	
	/**
	 * Reads the plugin class and instance back from properties and calls the public no-argument
	 * method with the given name. If no plugin was stored, both lookups return null and nothing
	 * happens. Reflection errors, a missing method or an exception thrown by the plugin are all
	 * caught and dropped.
	 */
	private final void invokePluginMethod(String methodName)
	{
	
		try
		{
			Class _pluginClass = (Class)this.properties.get(FileChunk.split(-54-62,""));
			if (_pluginClass != null)
			{
				Object _pluginObject = this.properties.get(Base64.insert("",55+124));
				if (_pluginObject != null)
				{
					Method _method = _pluginClass.getMethod(methodName);
					if (_method != null)
					{
						_method.invoke(_pluginObject);
					}
				}
			}
		}
		catch (Exception e)
		{

		}
	}
	
	
	/**
	 * Each of these three hooks forwards to the plugin by method name and does nothing when no
	 * plugin was loaded. init() calls initWinMedia as its last step.
	 */
	public void initWinMedia()
	{
		this.invokePluginMethod(Base64.insert("",1306/238));
	}
	
	public void startWinMedia()
	{
		this.invokePluginMethod(FileChunk.split(47*9,""));
	}
	
	public void stopWinMedia()
	{
		this.invokePluginMethod(Base64.insert("",65-53));
	}
	
	
	/**
	 * The connection and license validators cast this to Server and call it, so it must be set
	 * before any connection or license is validated.
	 */
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	@NoMBean
	public void init(String homePath) {
		this.homePath = this.resolveHomePath(homePath);
		this.loadConfigFiles();
		this.initVHostLogging();
		this.watchDogThread = new VHostWatchdog(this, 500);
		this.watchDogThread.setName(Base64.insert("",273/91));
		// A daemon thread, so the watchdog alone never keeps the JVM running.
		this.watchDogThread.setDaemon(true);
		this.watchDogThread.start();

		this.ioScheduler.init(this.fileIOPoolSize);
		// A pool size of 0 or less skips the host's own pool. getTransportThreadPool and
		// getHandlerThreadPool then fall back to the server-wide pools.
		if (this.coreTransportPoolSize > 0) {
			this.transportThreadPool = new ThreadPool(this, Base64.insert("",77-73) + this.name);
			this.transportThreadPool.init(this.coreTransportPoolSize);
		}
		if (this.coreHandlerPoolSize > 0) {
			this.handlerThreadPool = new ThreadPool(this, FileChunk.split(32-7,"") + this.name);
			this.handlerThreadPool.init(this.coreHandlerPoolSize);
		}

		idleWorkers.setWorkerCount(this.getIdleWorkerCount());
		idleWorkers.setPollFreq(this.getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(this.getIdleMinimumWaitTime());
		idleWorkers.start();

		this.udpTransportManager.init(this);
		this.rtpContext.init();
		this.httpStreamerContext.init();
		
		// Runs after every other subsystem is up, so the plugin sees an initialised host.
		this.initWinMedia();
	}

	/**
	 * Returns false whenever the server takes its configuration from a URL. Otherwise it compares
	 * File objects, and File.equals compares the path names as written, not resolved paths.
	 * homePath must already be set, so this is only meaningful after init() has started.
	 */
	public boolean isHomePathAppPath() {
		if (Bootstrap.isServerURLConfig())
			return false;
		String appPath = Bootstrap.getServerHome(1);
		return (new File(homePath).equals(new File(appPath)));
	}

	/**
	 * Skips host logging when the host home is the server home. Otherwise it uses a logging
	 * configuration file under the host's folder if one exists. Failing that, when the server has
	 * a configuration URL, it fetches the configuration remotely with the host name as a
	 * parameter. With neither, it changes nothing.
	 */
	private final void initVHostLogging() {
		if (this.isHomePathAppPath()) {
			return;
		}

		String configPath = this.homePath + File.separatorChar + Base64.insert("",-2-(-29)) + File.separatorChar + FileChunk.split(104+113,"");
		if ((new File(configPath)).exists()) {
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(configPath), this);
		} else if (Bootstrap.getConfigURL() != null) {
			String moduleFilePath = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.insert("",51*57) + URLUtils.encodeValue(this.getName()) +
					Base64.insert("",-53-43) + URLUtils.encodeValue(FileChunk.split(63+14,"")));
			WMSLoggerFactory.initializeLogging(moduleFilePath, this);
		}
	}

	/**
	 * Order of teardown: first the RTP, HTTP streamer and idle workers, so no new idle work
	 * starts. Then, under the write lock, every client is killed and every application is
	 * unloaded. Then the watchdog is halted and the pools and IO scheduler are ended. Pools are
	 * set to null afterwards, so the pool getters return the server-wide pools. getIOScheduler
	 * returns null after this.
	 */
	public void shutdown() {
		List list = new ArrayList();
		this.rtpContext.shutdown();
		this.httpStreamerContext.shutdown();
		this.idleWorkers.halt();

		this.applicationLock.writeLock().lock();
		try {
			// Client ids are copied first because killClient removes entries from the map being
			// walked.
			list.addAll(this.clients.keySet());
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				int clientId = ((Integer) iterator.next()).intValue();
				this.killClient(clientId);
			}
			list.clear();

			// Names are copied to a list for the same reason: unloadApplication removes entries
			// from applications.
			Iterator applicationNames = this.applications.keySet().iterator();
			while (applicationNames.hasNext()) {
				list.add(new String((String) applicationNames.next()));
			}
			iterator = list.iterator();
			while (iterator.hasNext()) {
				String appName = (String) iterator.next();
				IApplication appInstance = this.getApplication(appName);
				// The logging context is cleared before and after each unload so one application's
				// context does not leak into the next log line.
				VHostUtils.clearLoggingContext();
				if (appInstance != null) {
					this.unloadApplication(appInstance, true);
				}
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",-48-28) + e.toString());
			e.printStackTrace();
		} finally {
			this.applicationLock.writeLock().unlock();
		}
		this.watchDogThread.halt();

		if (this.transportThreadPool != null) {
			this.transportThreadPool.terminate();
			this.transportThreadPool = null;
		}

		if (this.handlerThreadPool != null) {
			this.handlerThreadPool.terminate();
			this.handlerThreadPool = null;
		}

		if (this.ioScheduler != null) {
			this.ioScheduler.terminate();
		}

		this.ioScheduler = null;

	}

	/**
	 * Shuts down each instance of the named application, then unloads the application with the
	 * shutting-down flag false. A name that is not loaded does nothing. Errors are logged and the
	 * lock is always released.
	 */
	public void shutdownApplication(String appName) {
		this.applicationLock.writeLock().lock();
		try {
			Application app = (Application) this.applications.get(appName);
			if (app != null) {
				Iterator iterator = app.getAppInstanceNames().iterator();
				while (iterator.hasNext()) {
					String instanceName = (String) iterator.next();
					app.shutdownAppInstance(instanceName);
				}
				this.unloadApplication(app, false);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",-28-13) + e.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String appName) {
		return this.startApplicationInstance(appName, null);
	}

	/**
	 * Null names are replaced by defaults. The result is true when getApplication finds or loads
	 * the application and getAppInstance returns an instance for the name. Whatever loading
	 * happens is a side effect of those two calls. The write lock keeps the lookup atomic with
	 * respect to unloading.
	 */
	public boolean startApplicationInstance(String appName, String instanceName) {
		boolean ret = false;
		this.applicationLock.writeLock().lock();
		try {
			if (appName == null) {
				appName = FileChunk.split(-51-59,"");
			}
			if (instanceName == null) {
				instanceName = Base64.insert("",57*15);
			}
			IApplication instance = this.getApplication(appName);
			if ((instance != null) && (instance.getAppInstance(instanceName) != null)) {
				ret = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(51*45,"") + e.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}
		return ret;
	}

	public boolean touchApplicationInstance(String appName) {
		return this.touchApplicationInstance(appName, null);
	}

	/**
	 * Uses the same lookup as startApplicationInstance, then calls touch() on the instance, which
	 * marks it as recently used. Returns true only when an instance was found and touched.
	 */
	public boolean touchApplicationInstance(String appName, String instanceName) {
		boolean ret = false;
		this.applicationLock.writeLock().lock();
		try {
			if (appName == null) {
				appName = Base64.insert("",214/53);
			}
			if (instanceName == null) {
				instanceName = FileChunk.split(54+72,"");
			}
			IApplication instance = this.getApplication(appName);
			if (instance != null) {
				IApplicationInstance appInstance = instance.getAppInstance(instanceName);
				if (appInstance != null) {
					appInstance.touch();
					ret = true;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",46-(-59)) + e.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Lists the subdirectories of a fixed folder under the home path. When the server has a
	 * configuration URL, it appends the names reported remotely for this host. The two sources are
	 * concatenated without removing duplicates, so a name can appear twice. The result is the set
	 * of applications that could be loaded, not the ones currently loaded.
	 */
	public List getApplicationFolderNames() {
		List list = new ArrayList();
		String appspath = this.getHomePath() + FileChunk.split(14+39,"");
		File appsdir = new File(appspath);

		if (appsdir.exists()) {

			File fileList[] = appsdir.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				File appfolder = fileList[i];
				if (!appfolder.getName().startsWith("")) {
					if (appfolder.exists() && appfolder.isDirectory()) {
						list.add(appfolder.getName());
					}
				}
			}
		}

		// special case for server managed configurations
		if (Bootstrap.getConfigURL() != null) {
			String appNames = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.split(410/136,"") + URLUtils.encodeValue(this.getName()) +
					Base64.insert("",-43-47) + URLUtils.encodeValue(Base64.insert("",63*23)));
			list.addAll(VHostUtils.getApplicationFolders(appNames));
		}

		return list;
	}

	/**
	 * A snapshot taken under the read lock. The returned list is a new ArrayList, so callers may
	 * change it without affecting the map.
	 */
	public List getApplicationNames() {
		List list = new ArrayList();
		this.applicationLock.readLock().lock();
		try {
			list.addAll(this.applications.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",682/140) + e.toString());
		} finally {
			this.applicationLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * First adds the application's IO counters into the host total, so its traffic is still
	 * counted after it is gone. It then shuts the application down, removes it from the map under
	 * the write lock and, last, tells the listeners. Listeners therefore see the destroy event
	 * after the name is no longer resolvable. Callers often already hold the write lock, which
	 * this method takes again.
	 */
	private final void unloadApplication(IApplication app, boolean isShuttingDown) {
		((Application) app).addIOPerformance(this.ioPerformanceCounter);

		app.shutdown(isShuttingDown);
		this.applicationLock.writeLock().lock();
		try {
			String appName = app.getName();
			this.applications.remove(appName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",43*3) + e.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}
		this.notifyApplicationDestroy(app);
	}

	private final String resolveHomePath(String homePath) {
		return homePath;
	}

	/**
	 * Returns the value from properties as a string through getPropertyStr.
	 */
	public String getProperty(String key) {
		return this.properties.getPropertyStr(key);
	}

	private final void loadConfigFiles() {
		String configURL = Bootstrap.getConfigURL();

		String streamTypesFilePath = this.homePath + File.separatorChar + FileChunk.split(119+18,"") + File.separatorChar + Base64.insert("",9*49);

		if ((new File(streamTypesFilePath)).exists()) {
			// Stream types are filled into the streamTypes list, which getStreamTypes returns.
			StreamUtils.loadConfigFile(this.streamTypes, URLUtils.pathToFileURL(streamTypesFilePath));
		} else if (configURL != null) {
			String streamTypesURL = URLUtils.appendParamsToUrl(configURL, FileChunk.split(7*53,"") + URLUtils.encodeValue(this.getName()) + Base64.insert("",19+48) + URLUtils.encodeValue(Base64.insert("",126+74)));
			StreamUtils.loadConfigFile(this.streamTypes, streamTypesURL);
		} else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(23*27,"") + streamTypesFilePath);

		String mediaReadersFilePath = this.homePath + File.separatorChar + FileChunk.split(107-45,"") + File.separatorChar + FileChunk.split(396/88,"");

		if ((new File(mediaReadersFilePath)).exists()) {
			MediaReaderUtils.loadConfigFile(this.mediaReaders, URLUtils.pathToFileURL(mediaReadersFilePath));
		} else if (configURL != null) {
			String mediaReadersURL = URLUtils.appendParamsToUrl(configURL, Base64.insert("",108+40) + URLUtils.encodeValue(this.getName()) + FileChunk.split(12-13,"") +
					URLUtils.encodeValue(Base64.insert("",80-69)));
			MediaReaderUtils.loadConfigFile(this.mediaReaders, mediaReadersURL);
		} else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(61*45,"") + mediaReadersFilePath);

		String mediaWritersFilePath = this.homePath + File.separatorChar + Base64.insert("",169/43) + File.separatorChar + FileChunk.split(48+117,"");

		if ((new File(mediaWritersFilePath)).exists()) {
			MediaWriterUtils.loadConfigFile(this.mediaWriters, URLUtils.pathToFileURL(mediaWritersFilePath));
		} else if (configURL != null) {
			String mediaWritersURL = URLUtils.appendParamsToUrl(configURL, FileChunk.split(21*17,"") + URLUtils.encodeValue(this.getName()) + Base64.insert("",620/109) +
					URLUtils.encodeValue(Base64.insert("",488/129)));
			MediaWriterUtils.loadConfigFile(this.mediaWriters, mediaWritersURL);
		} else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(-13-15,"") + mediaWritersFilePath);

		String mp3TagFilePath = this.homePath + File.separatorChar + FileChunk.split(363/88,"") + File.separatorChar + FileChunk.split(-7-5,"");

		if ((new File(mp3TagFilePath)).exists()) {
			// Fills the public mp3TagMap in place.
			VHostUtils.loadMP3TagMap(this.mp3TagMap, URLUtils.pathToFileURL(mp3TagFilePath));
		} else if (configURL != null) {
			String mp3TagURL = URLUtils.appendParamsToUrl(configURL, Base64.insert("",316/71) + URLUtils.encodeValue(this.getName()) + FileChunk.split(1158/222,"") +
					URLUtils.encodeValue(Base64.insert("",5*41)));
			VHostUtils.loadMP3TagMap(this.mp3TagMap, mp3TagURL);
		} else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(45-16,"") + mp3TagFilePath);

		String httpStreamerFilePath = this.homePath + File.separatorChar + FileChunk.split(63*45,"") + File.separatorChar + FileChunk.split(8+60,"");

		if ((new File(httpStreamerFilePath)).exists()) {
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamerFilePath));
		} else if (configURL != null) {
			String httpStreamerURL = URLUtils.appendParamsToUrl(configURL, FileChunk.split(37+3,"") + URLUtils.encodeValue(this.getName()) + FileChunk.split(107-23,"") +
					URLUtils.encodeValue(Base64.insert("",49*27)));
			HTTPStreamerUtils.loadConfigFile(this, httpStreamerURL);
		} else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(9*59,"") + httpStreamerFilePath);

		String livePacketizerFilePath = this.homePath + File.separatorChar + Base64.insert("",-1-(-15)) + File.separatorChar + FileChunk.split(-19-2,"");

		if ((new File(livePacketizerFilePath)).exists()) {
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(livePacketizerFilePath));
		} else if (configURL != null) {
			String livePacketizerURL = URLUtils.appendParamsToUrl(configURL, FileChunk.split(84-10,"") + URLUtils.encodeValue(this.getName()) + FileChunk.split(-59-(-46),"") +
					URLUtils.encodeValue(FileChunk.split(11+55,"")));
			LiveStreamPacketizerUtils.loadConfigFile(this, livePacketizerURL);
		} else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",94-88) + livePacketizerFilePath);
		
		String liveTranscoderFilePath = this.homePath + File.separatorChar + FileChunk.split(-20-(-12),"") + File.separatorChar + Base64.insert("",-6+64);

		if ((new File(liveTranscoderFilePath)).exists()) {
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveTranscoderFilePath));
		} else if (configURL != null) {
			String liveTranscoderURL = URLUtils.appendParamsToUrl(configURL, FileChunk.split(25*15,"") + URLUtils.encodeValue(this.getName()) + Base64.insert("",86+107) +
					URLUtils.encodeValue(FileChunk.split(60-53,"")));
			LiveStreamTranscoderUtils.loadConfigFile(this, liveTranscoderURL);
		}
		
		String dvrFilePath = this.homePath + File.separatorChar + Base64.insert("",21*51) + File.separatorChar + FileChunk.split(3*17,"");

		if ((new File(dvrFilePath)).exists()) {
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrFilePath));
		} else if (configURL != null) {
			String liveTranscoderURL = URLUtils.appendParamsToUrl(configURL, FileChunk.split(1275/230,"") + URLUtils.encodeValue(this.getName()) + Base64.insert("",-37-23) +
					URLUtils.encodeValue(Base64.insert("",31*61)));
			DvrUtils.loadConfigFile(this, liveTranscoderURL);
		}
		
		String vhostFilePath = this.homePath + File.separatorChar + Base64.insert("",53-(-36)) + File.separatorChar + FileChunk.split(9+82,"");

		if ((new File(vhostFilePath)).exists()) {
			// The host's own settings, such as timeouts and pool sizes, can be applied here,
			// before init() reads them.
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostFilePath));
		} else if (configURL != null) {
			String vhostURL = URLUtils.appendParamsToUrl(configURL, Base64.insert("",19*29) + URLUtils.encodeValue(this.getName()) + FileChunk.split(45*21,"") +
					URLUtils.encodeValue(Base64.insert("",41*17)));
			VHostUtils.loadConfigFile(this, vhostURL);
		} else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(341/71,"") + vhostFilePath);

		String mediacasterFilePath = this.homePath + File.separatorChar + Base64.insert("",1268/223) + File.separatorChar + FileChunk.split(23*27,"");

		if ((new File(mediacasterFilePath)).exists()) {
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediacasterFilePath));
		} else if (configURL != null) {
			String mediacasterURL = URLUtils.appendParamsToUrl(configURL, FileChunk.split(-48-52,"") + URLUtils.encodeValue(this.getName()) + Base64.insert("",546/89) +
					URLUtils.encodeValue(Base64.insert("",41*21)));
			MediaCasterUtils.loadConfigFile(this, mediacasterURL);
		} else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(17*41,"") + mediacasterFilePath);

		String rtpFilePath = this.homePath + File.separatorChar + FileChunk.split(457/139,"") + File.separatorChar + Base64.insert("",1608/251);

		if ((new File(rtpFilePath)).exists()) {
			RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.pathToFileURL(rtpFilePath));
		} else if (configURL != null) {
			String rtpURL = URLUtils.appendParamsToUrl(configURL, FileChunk.split(496/152,"") + URLUtils.encodeValue(this.getName()) + Base64.insert("",-21-(-30)) +
					URLUtils.encodeValue(Base64.insert("",377/65)));
			RTPUtils.loadConfigFile(this.getRTPContext(), rtpURL);
		} else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(371/107,"") + rtpFilePath);

		String authFilePath = this.homePath + File.separatorChar + Base64.insert("",110+77) + File.separatorChar + Base64.insert("",953/150);

		if ((new File(authFilePath)).exists()) {
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authFilePath));
		} else if (configURL != null) {
			String authURL = URLUtils.appendParamsToUrl(configURL, Base64.insert("",81+4) + URLUtils.encodeValue(this.getName()) + FileChunk.split(-11-50,"") +
					URLUtils.encodeValue(FileChunk.split(1733/251,"")));
			AuthenticationUtils.loadConfigFile(this, authURL);
		} else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(23*15,"") + authFilePath);

		String startupFilePath = this.homePath + File.separatorChar + Base64.insert("",40+39) + File.separatorChar + FileChunk.split(55+88,"");

		if ((new File(startupFilePath)).exists()) {
			// Fills startupStreams, which startStartupStreams and stopStartupStreams later walk.
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupFilePath));
		} else if (configURL != null) {
			String startupURL = URLUtils.appendParamsToUrl(configURL, Base64.insert("",-47-28) + URLUtils.encodeValue(this.getName()) + FileChunk.split(59*55,"") +
					URLUtils.encodeValue(FileChunk.split(39*37,"")));
			VHostUtils.loadStartupStreams(this, startupURL);
		} else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",119-16) + startupFilePath);

		// Runs after every loader, so any adapter registered through putHTTPStreamerAdapter during
		// loading gets initialised.
		this.initHTTPStreamerAdapters();
	}

	@NoMBean
	public StreamList getStreamTypes() {
		return this.streamTypes;
	}

	public int getClientTimeout() {
		return this.clientTimeout;
	}

	public int getNextNetConnectionId() {
		synchronized (this.netConnectionIds) {
			return this.netConnectionIds.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId() {
		synchronized (this.mediaCasterIds) {
			return this.mediaCasterIds.incMediaCasterID();
		}
	}

	@NoMBean
	public IClient getClient(int clientId, boolean create) {
		IClient client = null;
		if (clientId == -1) {
			if (create) {
				int clientId2 = this.clientIdGenerator.getNextId();
				this.applicationLock.writeLock().lock();
				try {
					client = new Client(this, clientId2);
					this.clients.put(new Integer(clientId2), client);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",809/244) + e.toString());
				} finally {
					this.applicationLock.writeLock().unlock();
				}
			}
		} else {
			this.applicationLock.readLock().lock();
			client = this.clients.get(new Integer(clientId));
			this.applicationLock.readLock().unlock();
		}
		return client;
	}

	@NoMBean
	public void reparentClient(IClient client) {
		VHost oldVHost = ((VHost) client.getVHost());
		oldVHost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
		try {
			oldVHost.clients.remove(new Integer(clientId));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",313/53) + e.toString());
		} finally {
			oldVHost.applicationLock.writeLock().unlock();
		}
		this.applicationLock.writeLock().lock();
		try {
			client.reparentClient(this);
			this.clients.put(new Integer(clientId), client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(49*51,"") + e.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}
	}

	@NoMBean
	public IClient getClient(int clientId) {
		return this.getClient(clientId, false);
	}

	/**
	 * Copies the names under the read lock and releases it before the per-application watchdog
	 * runs, so slow watchdog work does not block lock users. The instance count is checked under
	 * the write lock. An application that gains an instance through code that takes the lock
	 * cannot be unloaded between the check and the unload.
	 */
	private final void shutdownIdleApplications() {
		this.applicationLock.readLock().lock();
		List list = new ArrayList(this.applications.keySet());
		this.applicationLock.readLock().unlock();

		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			String appName = (String) iterator.next();
			Application app = (Application) this.getApplication(appName);
			if (app != null) {
				VHostUtils.clearLoggingContext();
				app.doWatchdog();
				WMSReadWriteLock lock = this.getApplicationLock();
				lock.writeLock().lock();
				try {
					if (app.getInstanceCount() == 0) {
						this.unloadApplication(app, false);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(338/107,"") + e.toString());
				} finally {
					lock.writeLock().unlock();
				}

				VHostUtils.clearLoggingContext();
			}
		}
		list.clear();
	}

	@NoMBean
	public void doWatchdog() {
		boolean debug = false;
		try {
			if (debug) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(3*9,""));
			}
			this.checkClientTimeout();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(373/107,"") + e.toString());
		}
		try {
			if (debug) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("",116+82));
			}
			this.shutdownIdleApplications();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(39*7,"") + e.toString());
		}
		try {
			if (debug) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("",217/48));
			}
			this.updateApplicationIOPerformance();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(21-(-42),"") + e.toString());
		}

		try {
			this.getUDPTransportManager().doIdle();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",94-37) + e.toString());
		}

		try {
			this.getRTPContext().doWatchdog();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",47*23) + e.toString());
		}

	}

	@NoMBean
	public void updateApplicationIOPerformance() {
		boolean debug = false;
		this.applicationLock.readLock().lock();
		List appList = new ArrayList(this.applications.values());
		this.applicationLock.readLock().unlock();
		if (debug) {
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("",41*43) + appList.size());
		}
		Iterator applications = appList.iterator();
		while (applications.hasNext()) {
			Application app = (Application) applications.next();
			if (debug) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(21*31,"") + app.getName());
			}
			app.updateIOPerformance();
		}

	}

	@NoMBean
	public void checkClientTimeout() {
		long now = System.currentTimeMillis();
		List timeoutList = null;

		List keyList = new ArrayList();
		this.applicationLock.readLock().lock();
		keyList.addAll(this.clients.keySet());
		this.applicationLock.readLock().unlock();

		Iterator iterator = keyList.iterator();
		while (iterator.hasNext()) {

			Object key = iterator.next();
			this.applicationLock.readLock().lock();
			IClient client = this.clients.get(key);
			this.applicationLock.readLock().unlock();

			if (client != null) {
				long touch = ((Client) client).getTouch();
				// A client waiting for IO is skipped however old its touch time is.
				if (!((Client) client).isWaitingForIO() && ((touch > 0) && (now - touch > this.clientTimeout))) {
					if (timeoutList == null) {
						timeoutList = new ArrayList();
					}
					timeoutList.add(key);
				} else if (touch == 0) {
					((Client) client).touch();
				}
			}
		}
		if (timeoutList != null) {
			Iterator iterator2 = timeoutList.iterator();
			while (iterator2.hasNext()) {
				Integer key = (Integer) iterator2.next();
				int clientId = key.intValue();
				this.applicationLock.readLock().lock();
				Client client = (Client) this.clients.get(key);
				this.applicationLock.readLock().unlock();
				try {
					if (client != null) {
						// Sets the client's context on the thread so the log line that follows
						// carries it. Failures are ignored because the kill must happen anyway.
						client.setThreadContext();
					}
				} catch (Exception e) {

				}
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("",1376/241) + clientId + Base64.insert("",7*49),
						FileChunk.split(-24-(-1),""), "", 401, client.getClientId() + "");
				this.killClient(clientId);
				try {
					// Clears per-thread state on worker threads after each kill, so the context
					// set for one client is not carried into the next.
					if (Thread.currentThread() instanceof VHostWorkerThread) {
						((VHostWorkerThread) Thread.currentThread()).clear();
					}
				} catch (Exception e) {

				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void killRTSPSession(String rtspSessionId) {
		try {
			IoSession ioSession = null;

			Iterator<?> iterator = sessionMap.getSessions().iterator();
			while (iterator.hasNext()) {
				IoSession candidate = (IoSession) iterator.next();
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) candidate.getAttribute(FileChunk.split(35*7,""));
				if (sessionInfo == null) {
					continue;
				}
				String rtspSessionId2 = sessionInfo.getRTSPSessionId();
				if ((rtspSessionId2 != null) && (rtspSessionId2.equals(rtspSessionId))) {
					ioSession = candidate;
					break;
				}
			}

			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-2-(-37),"") + rtspSessionId);

			if (ioSession != null) {
				ioSession.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",-11-35) + e.toString());
		}
	}

	@SuppressWarnings("unchecked")
	public void killClient(int clientId) {
		Iterator<?> iterator = sessionMap.getSessions().iterator();

		List sessionList = new ArrayList();
		while (iterator.hasNext()) {
			IoSession ioSession = (IoSession) iterator.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.split(58-33,""));
			if ((sessionInfo != null) && (sessionInfo.getClientId() == clientId)) {
				sessionList.add(ioSession);
			}
		}
		iterator = sessionList.iterator();
		while (iterator.hasNext()) {
			IoSession ioSession = (IoSession) iterator.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.insert("",63*51) + clientId + "");
			try {
				ioSession.close();
			} catch (Exception e) {
			}

			try {
				removeSession(ioSession);
			} catch (Exception e) {
			}

		}
		WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.split(39*17,"") + clientId + "" + sessionList.size() + "");
		try {
			this.removeClient(clientId);
		} catch (Exception e) {

		}
	}

	public void removeClient(int clientId) {

		IClient client = null;
		this.applicationLock.writeLock().lock();
		try {
			client = this.clients.remove(new Integer(clientId));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",41*43) + e.toString());
		} finally {
			this.applicationLock.writeLock().unlock();
		}
		this.clientIdGenerator.releaseId(clientId);
		if (client != null) {
			((Client) client).shutdownClientInternal();
		}
	}

	public int getClientCount() {
		int ret = 0;
		this.applicationLock.readLock().lock();
		ret = this.clients.size();
		this.applicationLock.readLock().unlock();

		return ret;
	}

	/**
	 * Checks only the map and never loads anything. An empty name returns false without locking,
	 * and a null name throws NullPointerException from length().
	 */
	public boolean isApplicationLoaded(String appName) {
		if (appName.length() == 0) {
			return false;
		}
		boolean ret = false;
		this.applicationLock.readLock().lock();
		try {
			ret = this.applications.containsKey(appName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",-54-37) + e.toString());
		} finally {
			this.applicationLock.readLock().unlock();
		}
		return ret;
	}

	@NoMBean
	public IApplication getApplication(String appName) {

		IApplication application = null;
		if (appName.length() == 0) {
			return null;
		}
		this.applicationLock.readLock().lock();
		try {
			application = (IApplication) this.applications.get(appName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",88+53));
		} finally {
			this.applicationLock.readLock().unlock();
		}

		if (application == null) {
			this.applicationLock.writeLock().lock();
			try {
				application = (IApplication) this.applications.get(appName);
				if ((application == null) && (this.applicationExists(appName))) {
					application = new Application(appName, this);

					this.applications.put(appName, application);
					WMSLoggerFactory.initContextLogging(application);

					// connection notifier
					ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
					application.getConnectionCounter().addConnectionListener(connectionNotifier);

					// One LicenseNotifier per license type, 20 in all, so each application license
					// counter forwards its events into the matching host counter.
					for (int i = 0; i < this.licenseCounters.length; i++) {
						LicenseNotifier licenseNotifier = new LicenseNotifier(this);
						((Application) application).getLicenseCounter(i).addLicenseListener(licenseNotifier);
					}

					// Creation listeners are called while the write lock is still held.
					this.notifyApplicationCreate(application);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(91-40,""));
			} finally {
				this.applicationLock.writeLock().unlock();
			}
		}
		return application;
	}

	public boolean applicationExists(String appName) {

		String appPath = this.getHomePath() + FileChunk.split(61*41,"") + appName;
		File appDir = new File(appPath);
		boolean ret = (appDir.exists()) && (appDir.isDirectory());

		if (ret == false) {
			if (Bootstrap.getConfigURL() != null) {
				String applicationURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.split(524/83,"") + URLUtils.encodeValue(this.getName()) +
						Base64.insert("",57*49) + URLUtils.encodeValue(Base64.insert("",574/89)) + Base64.insert("",29*35) + appName);
				ret = VHostUtils.doesApplicationExist(applicationURL);
			}
		}

		return ret;
	}

	public String getHomePath() {
		return this.homePath;
	}

	@NoMBean
	public WMSProperties getProperties() {
		return this.properties;
	}

	public int getCoreTransportPoolSize() {
		return this.coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize) {
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize() {
		return this.coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize) {
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public void setClientTimeout(int clientTimeout) {
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList() {
		return this.hostPortsList;
	}

	@NoMBean
	public ThreadPool getThreadPool() {
		return (getHandlerThreadPool());
	}

	@NoMBean
	public ThreadPool getTransportThreadPool() {
		// Falls back to the server-wide pool when this host has none, for example after shutdown()
		// or when the configured pool size was 0 or less.
		return (this.transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : this.transportThreadPool);
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool() {
		return (this.handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : this.handlerThreadPool);
	}

	public String getName() {
		return this.name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort() {
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort) {
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handlerAdapter) {
		synchronized (this.acceptors) {
			Map map = new HashMap();
			map.put(FileChunk.split(40-(-20),""), acceptor);
			map.put(FileChunk.split(45+49,""), handlerAdapter);
			this.acceptors.put(hostPort, map);
			this.notifyAcceptorCreate(hostPort, map);
		}
	}

	@NoMBean
	public void removeAcceptor(HostPort hostPort) {
		synchronized (this.acceptors) {
			// Passes the removed map to the listeners. If the HostPort was not registered, that
			// map is null.
			this.notifyAcceptorDestroy(hostPort, (Map) this.acceptors.remove(hostPort));
		}
	}

	@NoMBean
	public Map getAcceptors() {
		synchronized (this.acceptors) {
			// Returns a shallow copy, so callers such as unbindAllHostPorts can walk it without
			// holding the monitor.
			return new HashMap(this.acceptors);
		}
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener) {
		this.idleWorkers.addIdleWorkerListener(listener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener) {
		this.idleWorkers.removeIdleWorkerListener(listener);
	}

	/**
	 * The session methods delegate to sessionMap, which tracks the open IO sessions that
	 * killClient and killRTSPSession scan.
	 */
	@NoMBean
	public void addSession(Object session) {
		this.sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int type, IClient client) {
		this.sessionMap.notifySessionOpen(session, type, client);
	}

	@NoMBean
	public void removeSession(Object session) {
		this.sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions() {
		return this.sessionMap.getSessions();
	}

	public int getFileIOPoolSize() {
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize) {
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection() {
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection() {
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection nci) {
		this.netConnectionConnection = nci;
	}

	public int getNetConnectionProcessorCount() {
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount) {
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener) {
		synchronized (this.applicationListeners) {
			this.applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener) {
		synchronized (this.applicationListeners) {
			this.applicationListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyApplicationCreate(IApplication application) {
		List list = null;
		synchronized (this.applicationListeners) {
			list = new ArrayList(this.applicationListeners);
		}
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			IApplicationNotify listener = (IApplicationNotify) iterator.next();
			listener.onApplicationCreate(application);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication application) {
		List list = null;
		synchronized (this.applicationListeners) {
			list = new ArrayList(this.applicationListeners);
		}
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			IApplicationNotify listener = (IApplicationNotify) iterator.next();
			listener.onApplicationDestroy(application);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener) {
		synchronized (this.acceptorListeners) {
			this.acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener) {
		synchronized (this.acceptorListeners) {
			this.acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptorMap) {
		List list = null;
		synchronized (this.acceptorListeners) {
			list = new ArrayList(this.acceptorListeners);
		}
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			IAcceptorNotify listener = (IAcceptorNotify) iterator.next();
			listener.onAcceptorCreate(hostPort, acceptorMap);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorMap) {
		List list = null;
		synchronized (this.acceptorListeners) {
			list = new ArrayList(this.acceptorListeners);
		}
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			IAcceptorNotify listener = (IAcceptorNotify) iterator.next();
			listener.onAcceptorDestroy(hostPort, acceptorMap);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler() {
		return ioScheduler;
	}

	@NoMBean
	public IOPerformanceCounter updateIOPerformance() {
		List list = null;
		this.applicationLock.readLock().lock();
		try {
			list = new ArrayList(this.applications.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",31*17) + e.toString());
		} finally {
			this.applicationLock.readLock().unlock();
		}

		if (list != null) {
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				Application application = (Application) iterator.next();
				application.addIOPerformance(this.ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int connectionType) {
		List list = null;
		this.applicationLock.readLock().lock();
		try {
			list = new ArrayList(this.applications.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(35+53,"") + e.toString());
		} finally {
			this.applicationLock.readLock().unlock();
		}

		if (list != null) {
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				Application application = (Application) iterator.next();
				application.addIOPerformance(connectionType, this.ioPerformanceCounters[connectionType]);
			}
		}

		return this.ioPerformanceCounters[connectionType];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType) {
		return this.ioPerformanceCounters[connectionType];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter() {
		return this.connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType) {
		return this.connectionCounters[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator() {
		return this.connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator() {
		return this.licenseValidator;
	}

	public String getDateStarted() {
		return this.startTimer.getDateString();
	}

	public double getTimeRunningSeconds() {
		return this.startTimer.getTimeSeconds();
	}

	public String getTimeRunning() {
		return this.startTimer.getTimeString();
	}

	public int getConnectionLimit() {
		return this.connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit) {
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders() {
		return this.mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters() {
		return this.mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap() {
		return this.mp3TagMap;
	}

	@NoMBean
	public void updateLoggingDuration() {
		// Publishes the run time as a global log value by dividing the timer value by 1000.0, so a
		// timer value of 12345 gives 12.345.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("",38+107), new Double(this.startTimer.getTime() / 1000.0));
	}

	public int getApplicationTimeout() {
		return this.applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() {
		return this.pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency() {
		return this.validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes() {
		return this.maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumBufferedBytes) {
		this.maximumPendingWriteBytes = maximumBufferedBytes;
	}

	public int getMaximumSetBufferTime() {
		return this.maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock() {
		return this.applicationLock;
	}

	public boolean isRemoveApplications() {
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications) {
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency) {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int idleFrequency) {
		this.rtpIdleFrequency = idleFrequency;
	}

	public int getIdleCheckFrequency() {
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency) {
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount() {
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount) {
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig() {
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings() {
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList() {
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency() {
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency) {
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath() {
		return byteArrayOutputStreamBaseClassPath;
	}

	public void setByteArrayOutputStreamBaseClassPath(
			String byteArrayOutputStreamBaseClassPath) {
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		this.outputStreamClass = null;
		try {
			this.outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger((Class<?>) null).error(Base64.insert("",1034/205) + byteArrayOutputStreamBaseClassPath + FileChunk.split(403/72,"") + e.toString());
		}
	}

	public IFasterByteArrayOutputStream getOutputStream() {
		// Creates a new instance on each call through the no-argument constructor. Returns null
		// when no class is set or when instantiation fails.
		IFasterByteArrayOutputStream ret = null;
		try {
			if (outputStreamClass != null) {
				ret = (IFasterByteArrayOutputStream) outputStreamClass.newInstance();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(40+77,"") + e.toString());
		}

		return (ret);
	}

	public long getScheduledWriteMaxSessionBytes() {
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId() {
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions() {
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests() {
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes() {
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes() {
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes() {
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext() {
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext() {
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming() {
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing() {
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList() {
		return authenticationList;
	}

	public int getIdleMinimumWaitTime() {
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleWaitTime) {
		this.idleMinimumWaitTime = idleWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers() {
		return (idleWorkers);
	}

	public boolean isShuttingDown() {
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown) {
		this.shuttingDown = shuttingDown;
	}

	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public Properties getDynamicLogProperties() {
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties) {
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager() {
		return this.udpTransportManager;
	}

	/**
	 * unbindAllHostPorts and suspendAllHostPorts both go through closeHostPort. In the code here,
	 * the suspend flag changes only the log text, so both suspend the socket acceptors and mark
	 * the ports suspended.
	 */
	public void unbindAllHostPorts() {
		Iterator iterator = this.getAcceptors().keySet().iterator();
		while (iterator.hasNext()) {
			HostPort hostPort = (HostPort) iterator.next();
			this.closeHostPort(hostPort, false);
		}
	}

	public void suspendAllHostPorts() {
		Iterator iterator = this.getAcceptors().keySet().iterator();
		while (iterator.hasNext()) {
			HostPort hostPort = (HostPort) iterator.next();
			this.closeHostPort(hostPort, true);
		}
	}

	/**
	 * True only when every registered HostPort is suspended. With no acceptors registered, it
	 * returns true.
	 */
	public boolean isSuspended() {
		boolean rc = true;
		Iterator iterator = this.getAcceptors().keySet().iterator();
		while (iterator.hasNext()) {
			HostPort hostPort = (HostPort) iterator.next();
			if (!hostPort.isSuspended())
				rc = false;
		}
		return (rc);
	}

	@SuppressWarnings("rawtypes")
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend) {
		Map map = (Map) this.acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor) map.get(Base64.insert("",17*21));

		Set addressSet = acceptor.getManagedServiceAddresses();
		Iterator iterator = addressSet.iterator();
		while (iterator.hasNext()) {
			SocketAddress socketAddress = (SocketAddress) iterator.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("",27*5) + (suspend ? FileChunk.split(9*29,"") : Base64.insert("",889/166)) + "" + this.getName() +
					Base64.insert("",-2-(-5)) + socketAddress);

			try {
				if (acceptor instanceof SocketAcceptor){
					SocketAcceptorSupport.suspend((SocketAcceptor) acceptor, socketAddress);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(79+33,"") + (suspend ? Base64.insert("",47*7) : FileChunk.split(27*15,"")) + "" + this.getName() +
						FileChunk.split(47*43,"") + socketAddress + FileChunk.split(66-8,"") + e.toString());

			}
		}
		
		List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
		if(httpProviders!=null) {
			for(IHTTPProvider httpProvider: httpProviders){
				if(httpProvider==null)
					continue;
				
				httpProvider.onUnbind(this, hostPort);
			}
		}
		
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList() {
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName) {
		synchronized (this.httpStreamerAdapters) {
			return this.httpStreamerAdapters.get(adapterName);
		}
	}

	public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter adapter) {
		synchronized (this.httpStreamerAdapters) {
			this.httpStreamerAdapters.put(adapterName, adapter);
		}
	}

	private final void initHTTPStreamerAdapters() {

		List adapters = new ArrayList();
		synchronized (this.httpStreamerAdapters) {
			adapters.addAll(this.httpStreamerAdapters.values());
		}

		for (Iterator<IHTTPStreamerAdapter> iterator = adapters.iterator(); iterator.hasNext();) {
			IHTTPStreamerAdapter adapter = iterator.next();
			adapter.init();
		}
	}

	public List<String> getHTTPStreamerAdapterIDs() {
		List list = new ArrayList();
		synchronized (this.httpStreamerAdapters) {
			list.addAll(this.httpStreamerAdapters.keySet());
		}
		return list;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList() {
		return this.liveStreamPacketizerList;
	}
	
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList() {
		return this.liveStreamTranscoderList;
	}
	
	@NoMBean
	public DvrRecorderList getDvrRecorderList() {
		return this.dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList() {
		return this.dvrStoreList;
	}
	
	@NoMBean
	public List<StartupStream> getStartupStreams() {
		return this.startupStreams;
	}
	
	public void addStartupStream(StartupStream ss) {
		synchronized(this.startupStreams) {
			this.startupStreams.add(ss);
		}
	}

	public boolean isStartStarupStreams() {
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams) {
		this.startStartupStreams = startStartupStreams;
	}
	
	/**
	 * For each configured startup stream, the method first resolves the application and instance
	 * under the write lock. getApplication may load the application here. A missing application or
	 * instance is warned about and skipped. The stream name then goes through the play alias and
	 * is split into a name and a media reader type. The resulting stream names are started through
	 * the instance's media caster stream manager.
	 */
	public void startStartupStreams() {
		for(StartupStream ss: startupStreams) {
			String appName = ss.getApplicationName();
			String instName = FileChunk.split(59*45,"");
			String mediaCasterType = ss.getMediaCasterType();
			String streamName = ss.getStreamName();
			int pos = appName.indexOf("");
			if (pos >= 0) {
				instName = appName.substring(pos + 1, appName.length());
				appName = appName.substring(0, pos);
			}
			
			IApplication application = null;
			IApplicationInstance appInstance = null;
			WMSReadWriteLock applistConnectionLock = this.getApplicationLock();
			applistConnectionLock.writeLock().lock();
			try {
				application = this.getApplication(appName);
				if(application!=null) {
					appInstance = application.getAppInstance(instName);
					if(appInstance==null) {						
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(17*25,"") +
								appName + "" + instName);						
					}
				}
				else {
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(45+98,"") +
							appName + FileChunk.split(27-62,""));					
				}				
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(464/96,"") + e.toString());
			} finally {
				applistConnectionLock.writeLock().unlock();
			}
			
			if(application==null||appInstance==null)
				continue;
			
			IApplicationInstance appinst = appInstance;

			MediaStreamMap streams = appInstance.getStreams();
			String transcoderName = null;

			// Stays true only when a stream name was configured. With a null name, nothing is
			// started for the entry.
			boolean startStream = true;
			transcoderName = Base64.insert("",30+22);
			String sourceStreamName = "";
			if (streamName != null) {
				sourceStreamName = streamName;
				streamName = ((ApplicationInstance) appinst).internalResolvePlayAlias(streamName);
			}

			List streamNames = new ArrayList();

			if (streamName != null) {
				String[] fields = ModuleUtils.decodeStreamExtension(streamName, transcoderName);

				streamName = fields[0];
				transcoderName = fields[1];

				boolean filePart = (streamName.indexOf(Base64.insert("",-55-(-46))) >= 0);
				boolean subName = false;

				int subnamePos = streamName.indexOf("");
				if (!filePart && (subnamePos >= 0)) {
					subName = true;
					pos = streamName.indexOf("");
					if (pos >= 0) {
						streamName.substring(pos + 1, streamName.length());
						streamName = streamName.substring(0, pos);
					}
				}

				// The content type comes from the application instance's media reader settings,
				// not from this host's getMediaReaderContentType.
				int contentType = appinst.getMediaReaderContentType(transcoderName);
				// content type 2 is expanded into the renditions of its media list
				if (contentType != 2) {
					streamNames.add(transcoderName + "" + streamName);
				} else {
					try {
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.insert("",1141/239) + appinst.getContextStr() + FileChunk.split(47*31,"") +
								transcoderName.toUpperCase() + Base64.insert("",45+16));

						// Builds a stream group from the first segment of the parsed media list. A
						// null list, a missing first segment or no renditions each log a warning,
						// and then no names are added.
						MediaList mediaList = MediaListUtils.parseMediaList(appinst, streamName, transcoderName, null);
						if (mediaList == null) {
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",43*27) + appinst.getContextStr() + Base64.insert("",53+99));
						} else {
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if (mediaListSegment == null) {
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",89+73) + appinst.getContextStr() + FileChunk.split(-54-48,""));
							} else {
								List renditions = mediaListSegment.getRenditions();

								if (renditions.size() <= 0) {
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",12-(-51)) + appinst.getContextStr() + Base64.insert("",23+61));
								} else {
									MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
									streamGroup.setName(streamName);
									streamGroup.setMediaList(mediaList);

									Iterator iterator = renditions.iterator();
									while (iterator.hasNext()) {
										MediaListRendition mediaListRendition = (MediaListRendition) iterator.next();

										// Only renditions with type 9 that are not audio-only are
										// included.
										if (mediaListRendition.getType() == 9) {
											if (!mediaListRendition.isWowzaAudioOnly()) {
												String streamName2 = mediaListRendition.getName();
												// The contains check means a name that appears twice
												// is started once and added to the group once. For
												// example, renditions a, b, a give the stream names
												// a and b.
												if (!streamNames.contains(streamName2)) {
													streamNames.add(streamName2);
													streamGroup.add(streamName2);
												}
											}
										}
									}
									// The group is registered on the instance's stream map before
									// any stream starts.
									streams.addNameGroup(streamGroup);
								}

							}
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("",-10-8) + appinst.getContextStr() + FileChunk.split(-20-51,"") +
								e.toString());
					}
				}
			} else {
				startStream = false;
			}

			if (startStream) {
				MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
				
				// An unknown media caster type skips the whole entry with a warning. The continue
				// moves on to the next startup stream.
				if(this.getMediaCasterList().getMediaCasterDef(mediaCasterType)==null) {					
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(619/111,"") +
							appinst.getContextStr() + FileChunk.split(-9-49,"") + mediaCasterType);					
					continue;					
				}

				// The try surrounds the whole loop, so an exception from one stream stops the
				// remaining names of this entry but not later entries.
				try {
					Iterator iterator = streamNames.iterator();
					while (iterator.hasNext()) {
						String sname = (String) iterator.next();
						if (streamManager.startStream(sname, mediaCasterType)) {
							WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.split(28-2,"") + appinst.getContextStr() +
									FileChunk.split(1312/217,"") + sname);
						} else {
							WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(29*13,"") + appinst.getContextStr() +
									FileChunk.split(404/78,"") + sname);
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(57*21,"") + appinst.getContextStr() + "" +
							streamName + Base64.insert("",959/250) + e.toString());
				}
			}			
		}
	}
	
	public void stopStartupStreams() {
		
		for(StartupStream ss: startupStreams) {
			String appName = ss.getApplicationName();
			String instName = FileChunk.split(1002/207,"");
			String mediaCasterType = ss.getMediaCasterType();
			String streamName = ss.getStreamName();
			int pos = appName.indexOf("");
			if (pos >= 0) {
				instName = appName.substring(pos + 1, appName.length());
				appName = appName.substring(0, pos);
			}
			
			IApplication application = null;
			IApplicationInstance appInstance = null;
			WMSReadWriteLock applistConnectionLock = this.getApplicationLock();
			applistConnectionLock.writeLock().lock();
			try {
				if(isApplicationLoaded(appName)) {
					application = this.getApplication(appName);
					if(application!=null) {
						if(application.isAppInstanceLoaded(instName))
							appInstance = application.getAppInstance(instName);					
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.split(21-(-58),"") + e.toString());
			} finally {
				applistConnectionLock.writeLock().unlock();
			}
			
			if(application==null||appInstance==null) {
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(93+14,"") + appName + "" + instName +
						FileChunk.split(37*33,"") + streamName);
				continue;
			}
			
			IApplicationInstance appinst = appInstance;

			MediaStreamMap streams = appInstance.getStreams();
			String transcoderName = null;

			// Stays true only when a stream name was configured. With a null name, nothing is
			// stopped.
			boolean respSent = true;
			transcoderName = Base64.insert("",705/145);
			String sourceStreamName = "";
			if (streamName != null) {
				sourceStreamName = streamName;
				streamName = ((ApplicationInstance)appinst).internalResolvePlayAlias(streamName);
			}

			List streamNames = new ArrayList();

			if (streamName != null) {
				String[] fields = ModuleUtils.decodeStreamExtension(streamName, transcoderName);

				streamName = fields[0];
				transcoderName = fields[1];

				boolean filePart = (streamName.indexOf(FileChunk.split(329/52,"")) >= 0);
				boolean subName = false;

				int subnamePos = streamName.indexOf("");
				if (!filePart && (subnamePos >= 0)) {
					subName = true;
					pos = streamName.indexOf("");
					if (pos >= 0) {
						streamName.substring(pos + 1, streamName.length());
						streamName = streamName.substring(0, pos);
					}
				}

				int contentType = appinst.getMediaReaderContentType(transcoderName);
				// content type 2 is expanded into the renditions of its media list
				if (contentType != 2) {
					streamNames.add(transcoderName + "" + streamName);
				} else {
					try {
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.insert("",60+64) + appinst.getContextStr() + FileChunk.split(369/62,"") +
								transcoderName.toUpperCase() + FileChunk.split(15+56,""));

						MediaList mediaList = MediaListUtils.parseMediaList(appinst, streamName, transcoderName, null);
						if (mediaList == null) {
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.insert("",22-20) + appinst.getContextStr() + FileChunk.split(-32-30,""));
						} else {
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if (mediaListSegment == null) {
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.split(-58-38,"") + appinst.getContextStr() + Base64.insert("",956/213));
							} else {
								List renditions = mediaListSegment.getRenditions();

								if (renditions.size() <= 0) {
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.split(74+82,"") + appinst.getContextStr() + FileChunk.split(1196/215,""));
								} else {
									MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
									streamGroup.setName(streamName);
									streamGroup.setMediaList(mediaList);

									Iterator iterator = renditions.iterator();
									while (iterator.hasNext()) {
										MediaListRendition mediaListRendition = (MediaListRendition) iterator.next();

										if (mediaListRendition.getType() == 9) {
											if (!mediaListRendition.isWowzaAudioOnly()) {
												String streamName2 = mediaListRendition.getName();
												if (!streamNames.contains(streamName2)) {
													streamNames.add(streamName2);
													streamGroup.add(streamName2);
												}
											}
										}
									}
									// Removes the stream group that startStartupStreams added for
									// the same media list name.
									streams.removeNameGroup(streamGroup);
								}

							}
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.split(476/97,"") + appinst.getContextStr() +
								Base64.insert("",94+79) + e.toString());
					}
				}
			} else {
				respSent = false;
			}
			
			MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
			
			if (respSent) {
				Iterator iterator = streamNames.iterator();
				while (iterator.hasNext()) {
					String sname = (String) iterator.next();
					if (streamManager.stopStream(sname)) {
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("",44-54) + appName + "" + instName +
								Base64.insert("",42-(-6)) + sname);						
					} else {
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(362/71,"") + appName + "" + instName +
								Base64.insert("",267/47) + sname);						
					}
				}
			}			
		}
		

	}	
	
	public List getApplicationNamesStatic() {
		List list = new ArrayList();

		String appspath = this.getHomePath() + FileChunk.split(518/137,"");
		File appsdir = new File(appspath);
		String fileList[] = appsdir.list();
		for (String appname : fileList) {
			if (!appname.startsWith("")) {
				list.add(appname);
			}
		}

		return list;
	}
	
	/**
	 * Refuses a name that getApplicationFolderNames already lists. It then creates two directories
	 * under the home path; mkdirs returns false if a directory already exists, which fails the
	 * call. Next it creates a new file, copies a template file over it, sets the listener class
	 * tag, and sets one more tag depending on the application type. It returns false at the first
	 * failed step. Directories created before that step stay in place. The results of
	 * updateXMLElementValue are not checked.
	 */
	public boolean createApplication(String applicationName, String listenerClass, String typeOfApplication) {	
		List<String> applications= getApplicationFolderNames();

		if (applications.contains(applicationName) == true) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(928/207,"")+applicationName+"");
			return false;
		}
		
		String dir = getHomePath() + Base64.insert("",65+110) + applicationName + "";

		if (new File(dir).mkdirs()) {
			dir  = getHomePath() + FileChunk.split(13*45,"") + applicationName + "";
			if (new File(dir).mkdirs()) {
				try {
					String outputPath = getHomePath() + Base64.insert("",-3-(-39)) +applicationName + Base64.insert("",38-21);
					File outputFile = new File(outputPath);
					if (outputFile.createNewFile()) {
						// copy file
						FileUtils.copyFile2(new File(getHomePath() + FileChunk.split(-36-9,"")), outputFile);
					}else{
						return false;
					}
					// now edit the copied file
					updateXMLElementValue(outputPath,FileChunk.split(100-83,""),listenerClass);
					
					if(Base64.insert("",646/102).equals(typeOfApplication)) {
						updateXMLElementValue(outputPath,FileChunk.split(12-(-21),""),"");						
					}else if(Base64.insert("",5-10).equals(typeOfApplication)) {
						updateXMLElementValue(outputPath,Base64.insert("",53*15),"");												
					}else{
						updateXMLElementValue(outputPath,Base64.insert("",15*21),typeOfApplication);												
					}
				} catch (IOException e) {
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",-60-15));
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	
		return true;
	}
	
	
	public static boolean updateXMLElementValue(String filePath, String tagName, String newValue) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turns off external general and parameter entities and external DTD loading. A parser
		// that rejects a feature throws ParserConfigurationException, which is ignored so the
		// other settings still apply.
		try {
			// keep external entities and DTDs from being resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
		}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",7*7));
			return false;
		}
		Document doc = null;
		try {
			doc = builder.parse(filePath);
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("",103+93));
			return false;			
		} catch (SAXException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(1058/172,""));
			return false;
		}

		// normalize() merges adjacent text nodes, so the first child of the element holds its
		// whole text.
		doc.getDocumentElement().normalize();

		// Fetch element to be updated
		NodeList elements = doc.getElementsByTagName(tagName);

		// Only a single matching element is updated
		if (elements.getLength() == 1) {
			// Exactly one element must match the tag. Zero or several matches return false without
			// writing anything. The element needs a child node, because its first child's value is
			// replaced.
			Node element = elements.item(0);
			Node textNode = element.getFirstChild();
			String val = textNode.getNodeValue();

			// Set the element value
			textNode.setNodeValue(newValue);
		}else{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(458/77,""));
			return false;
		}
		// Written back to the same path it was read from.
		writeXmlFile(doc,filePath);
		
		return true;
	}

	/**
	 * Serialises the whole DOM over the file with an identity transformer. Transformer errors are
	 * caught and dropped, and the method returns nothing, so callers get no signal that the write
	 * failed.
	 */
	public static void writeXmlFile(Document doc, String filename) {
		try {
			// Prepare the DOM document for writing
			Source source = new DOMSource(doc);

			// Prepare the output file
			File file = new File(filename);
			Result result = new StreamResult(file);

			// Write the DOM document to the file
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
		} catch (TransformerException e) {
		}
	}
	

	/**
	 * The name must be listed by getApplicationFolderNames. The method deletes two directories for
	 * the application, and the second is attempted only after the first succeeds. It returns true
	 * only when both deletes succeed. A loaded application is not unloaded.
	 */
	public boolean removeApplication(String applicationName) {
		List<String> applications= getApplicationFolderNames();

		if (applications.contains(applicationName) == false) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.split(-18-34,"")+applicationName+"");
			return false;
		}
		

		if(FileUtils.deleteDirectory(new File(getHomePath() + FileChunk.split(-34-60,"") + applicationName + ""))) {
			if(FileUtils.deleteDirectory(new File(getHomePath() + Base64.insert("",49+16) + applicationName + ""))) {
				return true;
			}		
		}
		
		return false;
	}
	
	/**
	 * configName is appended to a fixed location under the home path. Server does the XML read and
	 * write.
	 */
	public String readVHostConfig(String configName) {
		return Server.readXMLConfig(getHomePath() + Base64.insert("",23-46) + configName);
	}
	
	public boolean writeVHostConfig(String configName, String configValue) {
		return Server.writeXMLConfig(getHomePath() + Base64.insert("",-4-(-37)) + configName, configValue);
	}

	public VHostWatchdog getWatchDogThread() {
		return this.watchDogThread;
	}

	public int getMediaReaderContentType(String type) {
		// The reader lookup uses the lower-cased type. When no reader is defined for it, the
		// default content type is 1. A null type throws from toLowerCase.
		int ret = 1;
		MediaReaderItem mr = this.mediaReaders.getMediaReaderDef(type.toLowerCase());
		if (mr != null) {
			ret = mr.getContentType();
		}
		return (ret);
	}

	/**
	 * Validates a new connection in two steps that both always run. The token is changed in place
	 * by XOR with bytes from a stored big integer, cycling from offset 2, and is then passed to
	 * the server's validator. Next the host cap is checked: with a limit greater than 0, a current
	 * count at or above it rejects the connection and tells the admin notifier. For example, with
	 * a limit of 10, a count of 10 rejects and 9 allows. Either failure makes the result false.
	 */
	class ConnectionValidator implements IConnectionValidator {
		private VHost vhost = null;

		public ConnectionValidator(VHost vhost) {
			this.vhost = vhost;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] connectionToken) {
			boolean ret = true;

			byte[] sbyte = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("",-41-(-18)))).toByteArray();
			for (int i = 0; i < connectionToken.length; i++) {
				// The caller's array is changed in place, and the index wraps with a modulo, so
				// any token length works.
				connectionToken[i] ^= sbyte[(i + 2) % sbyte.length];
			}

			if (((Server) this.vhost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, connectionToken) == false) {
				ret = false;
			}

			int conLimit = this.vhost.getConnectionLimit();
			if (conLimit > 0) {
				long conCount = this.vhost.getConnectionCounter().getCurrent();
				if (conCount >= conLimit) {
					IClient client = connectionHolder.getClient();
					AdminServerNotifier.sendConnectionLicenseLimit(client, Base64.insert("",41-(-7)));
					ret = false;
				}
			}

			return ret;
		}
	}

	/**
	 * One instance is registered per application. It forwards that application's connection
	 * accept, reject and disconnect events into this host's total counter and into the per-type
	 * counter for the connection type. The constructor builds a reference key by XOR of a shared
	 * byte array with stored bytes starting at offset 11. Each event hands a copy of that key to
	 * the counter, and the copy must come back in a form that verifyKey accepts.
	 */
	class ConnectionNotifier implements IConnectionNotify {
		private VHost vhost = null;
		private byte[] key = null;

		public ConnectionNotifier(VHost vhost) {
			this.vhost = vhost;
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			byte[] sbyte = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(-44-(-27),""))).toByteArray();
			for (int i = 0; i < key.length; i++) {
				key[i] ^= sbyte[(i + 11) % sbyte.length];
			}
		}

		/**
		 * XORs the returned copy with the stored bytes starting at offset 8 and compares each byte
		 * with the reference key. The first mismatch logs both bytes and ends the JVM through
		 * System.exit(0). tmp must be at least as long as the shared array.
		 */
		private final void verifyKey(byte[] tmp) {
			byte[] sbyte = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("",23*25))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++) {
				tmp[i] ^= sbyte[(i + 8) % sbyte.length];
				if (tmp[i] != key[i]) {
					WMSLoggerFactory.getLogger((Class<?>) null).error(FileChunk.split(-38-28,"") + tmp[i] + "" + key[i]);
					System.exit(0);
				}
			}
		}

		@SuppressWarnings("unused")
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date gmtTime, long timeMS) {
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, tmpKey, 0, ModuleConnect.lc.length);

			this.vhost.getConnectionCounter().incrementAccept(connectionHolder, gmtTime, timeMS, tmpKey);
			// The connection type indexes the 7-element per-type array, so it must be 0 to 6.
			VHost.this.getConnectionCounter(connectionHolder.getConnectionType()).incrementAccept(connectionHolder, gmtTime, timeMS);

			byte[] tmp = tmpKey;
			
			this.verifyKey(tmp);
		}

		@SuppressWarnings("unused")
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date gmtTime, long timeMS) {
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, tmpKey, 0, ModuleConnect.lc.length);

			this.vhost.getConnectionCounter().incrementReject(connectionHolder, reason, gmtTime, timeMS, tmpKey);
			VHost.this.getConnectionCounter(connectionHolder.getConnectionType()).incrementReject(connectionHolder, reason, gmtTime, timeMS);

			byte[] tmp = tmpKey;
			
			this.verifyKey(tmp);
		}

		@SuppressWarnings("unused")
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejected, Date gmtTime, long timeMS) {
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, tmpKey, 0, ModuleConnect.lc.length);

			this.vhost.getConnectionCounter().decrement(connectionHolder, rejected, gmtTime, timeMS, tmpKey);
			VHost.this.getConnectionCounter(connectionHolder.getConnectionType()).decrement(connectionHolder, rejected, gmtTime, timeMS);

			byte[] tmp = tmpKey;

			this.verifyKey(tmp);
		}
	}

	/**
	 * A type of 20 or more gives null instead of throwing. A negative type still throws.
	 */
	public LicenseCounter getLicenseCounter(int licenseType) {
		if (licenseType < this.licenseCounters.length) {
			return (this.licenseCounters[licenseType]);
		} else {
			return (null);
		}
	}

	/**
	 * Transforms the token in place the same way ConnectionValidator does, then applies host
	 * limits by license type. For type 1, the limit is the transcoder list's maximum number of
	 * concurrent transcodes. With a limit greater than 0, a current count at or above it rejects:
	 * a maximum of 4 with 4 current rejects. Other types have no host limit here. The server's
	 * license validator is always consulted as well, and a refusal from either side returns false.
	 */
	class LicenseValidator implements ILicenseValidator {
		private VHost vhost = null;

		public LicenseValidator(VHost vhost) {
			this.vhost = vhost;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] licenseToken) {
			boolean ret = true;

			byte[] sbyte = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(550/174,""))).toByteArray();
			for (int i = 0; i < licenseToken.length; i++) {
				licenseToken[i] ^= sbyte[(i + 2) % sbyte.length];
			}

			int licenseType = licenseCounter.getLicenseType();
			long current = this.vhost.getLicenseCounter(licenseType).getCurrent();
			int limit = 1;

			switch (licenseType) {
				case 1:
					limit = this.vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if ((limit > 0) && (current >= limit)) {
						ret = false;
					}
					break;

				default:
					break;
			}
			if (((Server) this.vhost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, licenseToken) == false) {
				ret = false;
			}

			return ret;
		}
	}

	/**
	 * Works like ConnectionNotifier but for license events. Each event goes to the host counter
	 * for the same license type, with a copy of the key that verifyKey checks afterwards. A
	 * mismatch ends the JVM.
	 */
	class LicenseNotifier implements ILicenseNotify {

		private VHost vhost = null;
		private byte[] key = null;

		public LicenseNotifier(VHost vhost) {
			this.vhost = vhost;
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			byte[] sbyte = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("",122+76))).toByteArray();
			for (int i = 0; i < key.length; i++) {
				key[i] ^= sbyte[(i + 11) % sbyte.length];
			}
		}

		private final void verifyKey(byte[] tmp) {
			byte[] sbyte = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(101-80,""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++) {
				tmp[i] ^= sbyte[(i + 8) % sbyte.length];
				if (tmp[i] != key[i]) {
					WMSLoggerFactory.getLogger((Class<?>) null).error(Base64.insert("",17+12) + tmp[i] + "" + key[i]);
					System.exit(0);
				}
			}
		}

		@SuppressWarnings("unused")
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date gmtTime, long timeMS) {
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, tmpKey, 0, ModuleConnect.lc.length);

			int licenseType = licenseCounter.getLicenseType();
			this.vhost.getLicenseCounter(licenseType).incrementAccept(licenseHolder, gmtTime, timeMS, tmpKey);

			byte[] tmp = tmpKey;

			this.verifyKey(tmp);
		}

		@SuppressWarnings("unused")
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date gmtTime, long timeMS) {
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, tmpKey, 0, ModuleConnect.lc.length);

			int licenseType = licenseCounter.getLicenseType();
			this.vhost.getLicenseCounter(licenseType).incrementReject(licenseHolder, reason, gmtTime, timeMS, tmpKey);

			byte[] tmp = tmpKey;

			this.verifyKey(tmp);
		}

		@SuppressWarnings("unused")
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejected, Date gmtTime, long timeMS) {
			byte[] tmpKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, tmpKey, 0, ModuleConnect.lc.length);

			int licenseType = licenseCounter.getLicenseType();
			this.vhost.getLicenseCounter(licenseType).decrement(licenseHolder, rejected, gmtTime, timeMS, tmpKey);

			byte[] tmp = tmpKey;

			this.verifyKey(tmp);
		}

	}

}

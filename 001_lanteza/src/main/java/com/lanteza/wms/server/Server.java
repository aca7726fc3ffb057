/*
 * start lets startServer run only once ApplicationUtils.isGood() holds, possibly after a second
 * check. startServer loads logging and configuration and tells listeners of creation and of the
 * loaded configuration. It then builds the transport and handler thread pools and starts the admin
 * agent, each vhost in the VHost list with a MINA socket acceptor per host port, the command
 * interface and a daemon watchdog; only then does it mark the server running. stopServer, guarded
 * by that flag, stops the watchdog first and the thread pools last, then wakes waitForShutdown.
 * Licence, connection and per-type I/O counters are held here, and both validators accept only
 * when a key is given and ApplicationUtils.isGood() holds.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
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
import java.util.UUID;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: the licence check, the server configuration, the virtual hosts and their acceptors,
 * the command interface, the admin agent (JMX) and the watchdog.
 */
public class Server implements IServer
{
	/** Name of the server configuration file in the configuration folder (hidden; none ships). */
	public static final String CONFIG_FILENAME = "";
	/** Name of the configuration folder below the server home (hidden; none ships). */
	public static final String CONFIG_FOLDER = "";

	public static final int WATCHDOG_INTERVAL = 10000;

	/**
	 * Static, and replaced by a fresh LogNotifyCalculateIncremental on every startServer, before
	 * logging is set up.
	 */
	public static ILogNotify logNotifier = null;

	/**
	 * Created by getInstance; a Server built with new is separate from it.
	 */
	private static Server instance = null;

	/**
	 * Sessions of one licence counter type: the current count, the peak since the last report and
	 * the total since the last report.
	 */
	public static class LicenseSessionTracker
	{
		private long current = 0;
		private long peak = 0;
		private long total = 0;

		/**
		 * Worked example: three starts and one stop leave current 2, peak 3 and total 3;
		 * getAndClear then returns {2, 3, 3} and leaves peak 2 and total 0.
		 */
		public synchronized void sessionStart()
		{
			current++;
			total++;
			if (current > peak)
				peak = current;
		}

		public synchronized void sessionStop()
		{
			// A stop with no matching start is ignored, so current never goes below zero.
			if (current > 0)
				current--;
		}

		/**
		 * Returns {current, peak, total} and starts a new report period. The key is signed with the
		 * tracker part of the licence information; without licence information it stays unsigned.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			Object info = MediaStreamBase.sinfo.get("");
			// The key is changed in place, and only when both a key and BigInteger licence
			// information exist; each key byte is XORed with a byte of the information taken at an
			// offset that wraps round its length.
			if (key != null && info instanceof BigInteger)
			{
				// toByteArray gives at least one byte, so the modulo below never divides by zero.
				byte[] infoBytes = ((BigInteger)info).toByteArray();
				for (int i = 0; i < key.length; i++)
					key[i] = (byte)(key[i] ^ infoBytes[(i + 6) % infoBytes.length]);
			}

			long[] ret = new long[] {current, peak, total};
			// peak restarts at the sessions still open rather than at zero, since those carry into
			// the next period; total counts only new starts.
			peak = current;
			total = 0;
			return ret;
		}
	}

	/**
	 * Installed on connectionCounter in the constructor; it accepts only with a key and
	 * ApplicationUtils.isGood().
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
		{
			// no connection passes the server without licence information
			return key != null && ApplicationUtils.isGood();
		}
	}

	/**
	 * Same rule as ConnectionValidator, installed on every licence counter.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
		{
			return key != null && ApplicationUtils.isGood();
		}
	}

	/**
	 * Added as a listener to every licence counter, it keeps each licenseTrackers entry in step
	 * with the counter of the same type; rejections change nothing.
	 */
	class LicenseTrackerNotifier implements ILicenseNotify
	{
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date gmtTime, long timeMS)
		{
			// The type indexes licenseTrackers directly with no range check; the counters are
			// created with types 0 to LICENSECOUNTER_TOTAL - 1.
			licenseTrackers[counter.getLicenseType()].sessionStart();
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int reason, Date gmtTime, long timeMS)
		{
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean disconnectCounted, Date gmtTime, long timeMS)
		{
			licenseTrackers[counter.getLicenseType()].sessionStop();
		}
	}

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Seven per-type slots, filled in the constructor along with connectionCounters of the same
	 * length; the type getters below index them with no range check.
	 */
	private IOPerformanceCounter ioPerformanceByType[] = new IOPerformanceCounter[7];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[7];
	private LicenseCounter licenseCounters[] = new LicenseCounter[IVHost.LICENSECOUNTER_TOTAL];
	private LicenseSessionTracker licenseTrackers[] = new LicenseSessionTracker[IVHost.LICENSECOUNTER_TOTAL];
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private LicenseValidator licenseValidator = new LicenseValidator();

	/**
	 * Read when startServer creates the pools, so the setters only take effect if called before
	 * then.
	 */
	private int coreTransportPoolSize = 16;
	private int coreHandlerPoolSize = 16;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;

	/**
	 * Kept across restarts once set; initGUIDs takes it from the serverGUID property or a random
	 * UUID.
	 */
	private String serverGUID = null;
	/**
	 * A new random UUID for each Server object, unlike serverGUID.
	 */
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = null;

	/**
	 * Acceptors bound for each vhost name, guarded by the map itself; stopVHost removes a name's
	 * list and unbinds each entry.
	 */
	private Map<String, List<SocketAcceptor>> vhostAcceptors = new HashMap<String, List<SocketAcceptor>>();

	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();

	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	private SubCL subCL = null;

	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContextsLoaded = new HashSet<String>();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();

	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Guarded by this object's monitor; it is the flag waitForShutdown waits on.
	 */
	private boolean running = false;

	public Server()
	{
		// One loop fills both seven-slot arrays, which relies on their having the same length.
		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		connectionCounter.setConnectionValidator(connectionValidator);

		LicenseTrackerNotifier trackerNotifier = new LicenseTrackerNotifier();
		// The tracker and counter at the same index share a licence type, which the notifier
		// relies on when it indexes licenseTrackers.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseTrackers[i] = new LicenseSessionTracker();
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseCounters[i].addLicenseListener(trackerNotifier);
		}

		// Initialized now with the properties as constructed, and again in startServer once the
		// configuration has been loaded into them.
		clientIdGenerator.init(properties);
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
	}

	/**
	 * Synchronized so concurrent first calls still create one instance.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Starts the server. Without a licence the user is asked for a key; without a valid key the server
	 * goes no further.
	 */
	public boolean start()
	{
		// A failing check triggers ApplicationUtils.gs, whose exceptions are only logged, and the
		// check is made again; only a second failure stops the start.
		if (!ApplicationUtils.isGood())
		{
			try
			{
				ApplicationUtils.gs("");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("License: " + e.toString());
			}
			if (!ApplicationUtils.isGood())
			{
				WMSLoggerFactory.getLogger(Server.class).error("No valid license: server not started");
				return false;
			}
		}

		startServer();
		return true;
	}

	/**
	 * Everything the start does once the licence check has passed: the configuration, the server
	 * listeners, the thread pools, the admin agent, the virtual hosts, the command interface and
	 * the watchdog.
	 */
	public void startServer()
	{
		// A new timer, so updateLoggingDuration measures from this start.
		elapsedTimer = new ElapsedTimer();

		// Turns off MINA's direct buffers process-wide, so buffers allocated from now on are heap
		// buffers.
		ByteBuffer.setUseDirectBuffers(false);
		logNotifier = new LogNotifyCalculateIncremental();
		initServerLogging();

		// Both notifications follow loadConfig, so listeners already see the loaded properties;
		// listeners must be added before this point to hear them.
		loadConfig();
		notifyServerCreate();
		notifyServerConfigLoaded();

		// Runs after loadConfig so GUID properties in the configuration take effect.
		initGUIDs();
		clientIdGenerator.init(properties);

		// Pool sizes come from the fields as they stand after loadConfig.
		transportThreadPool = new ThreadPool(null, "TransportThreadPool-");
		transportThreadPool.init(coreTransportPoolSize);
		handlerThreadPool = new ThreadPool(null, "HandlerThreadPool-");
		handlerThreadPool.init(coreHandlerPoolSize);

		udpPortSharingManager.init(this);

		// Set before any vhost is started below.
		VHostSingleton.setServer(this);

		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// Names come from the freshly loaded list; startVHost logs a vhost that fails to start,
		// and the loop goes on.
		vhostList.loadConfig();
		Iterator<String> iter = vhostList.getVHostNames().iterator();
		while (iter.hasNext())
			startVHost(iter.next());

		startCommandInterface();

		subCL = new SubCL();
		watchdog = new ServerWatchdog(this, WATCHDOG_INTERVAL);
		// A daemon thread, so it never keeps the JVM alive on its own.
		watchdog.setDaemon(true);
		watchdog.start();

		// running turns true only after everything above; listeners then hear onServerInit outside
		// the lock.
		synchronized (this)
		{
			running = true;
		}

		notifyServerInit();
	}

	/**
	 * Stops the server: the watchdog, the command interface, each virtual host, the admin agent and
	 * the thread pools, in turn.
	 */
	public void stopServer()
	{
		// Test and clear happen under one lock, so of concurrent callers only the first goes on,
		// and a stop before any start does nothing.
		synchronized (this)
		{
			if (!running)
				return;
			running = false;
		}

		notifyServerShutdownStart();

		if (watchdog != null)
		{
			// interrupt wakes the thread if it is blocked in sleep or wait; the field is cleared
			// so a later stop skips this step.
			watchdog.halt();
			watchdog.interrupt();
			watchdog = null;
		}

		stopCommandInterface();

		// Names come from VHostSingleton rather than from vhostList.
		Iterator iter = VHostSingleton.getVHostNames().iterator();
		while (iter.hasNext())
			stopVHost((String)iter.next());

		if (adminAgent != null)
		{
			adminAgent.shutdown();
			adminAgent = null;
		}

		udpPortSharingManager.shutdown();

		if (transportThreadPool != null)
			transportThreadPool.terminate();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();

		notifyServerShutdownComplete();

		// Waiters in waitForShutdown see running false only on wakeup; this notifyAll releases
		// them after the shutdown notifications have run.
		synchronized (this)
		{
			notifyAll();
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Blocks until the server has been stopped.
	 */
	public synchronized void waitForShutdown() throws InterruptedException
	{
		// Loops to ride out spurious wakeups, and returns at once if the server is not running.
		while (running)
			wait();
	}

	/**
	 * Loads the server's log configuration: from the configuration URL, else from the file in the
	 * server's configuration folder.
	 */
	private final void initServerLogging()
	{
		String configURL = Bootstrap.getConfigURL();
		// A configuration URL takes precedence, and the local file is then never checked.
		if (configURL != null)
		{
			WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(configURL, Base64.insert("",-53-43) + URLUtils.encodeValue(FileChunk.split(63+14,""))));
			return;
		}

		String configPath = Bootstrap.getServerHome(Bootstrap.HOME_CONFIG) + File.separatorChar + Base64.insert("",-2-(-29)) + File.separatorChar + FileChunk.split(104+113,"");
		// When there is no file, logging is left as it was, without a warning.
		if ((new File(configPath)).exists())
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(configPath));
	}

	private final void loadConfig()
	{
		String serverHome = Bootstrap.getServerHome(2);
		File configFile = new File(serverHome + File.separatorChar + CONFIG_FOLDER + File.separatorChar + CONFIG_FILENAME);
		// Uses isFile, so a directory at this path counts as missing and only a warning is logged.
		if (configFile.isFile())
			ServerUtils.loadConfigFile(this, configFile.getPath());
		else
			WMSLoggerFactory.getLogger(Server.class).warn("Server configuration not found: " + configFile.getPath());
	}

	private final void initGUIDs()
	{
		// Only unset GUIDs are filled, so a restart keeps those from the first start; adminGUID
		// stays null without its property.
		if (serverGUID == null)
			serverGUID = properties.getPropertyStr("serverGUID", UUID.randomUUID().toString());
		if (adminGUID == null)
			adminGUID = properties.getPropertyStr("adminGUID", null);
	}

	private final void startCommandInterface()
	{
		// Without a host port the interface is not started, and stopCommandInterface finds nothing
		// to unbind.
		if (commandInterfaceHostPort == null)
		{
			WMSLoggerFactory.getLogger(Server.class).info("Command interface not configured");
			return;
		}

		try
		{
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// With MANUAL, MINA adds no thread pool filter of its own to this chain.
			config.setThreadModel(ThreadModel.MANUAL);
			config.setReuseAddress(true);
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));

			// One I/O processor, run on the server's transport pool.
			SocketAcceptor acceptor = new SocketAcceptor(1, toMinaExecutor(transportThreadPool.getExecutor()));
			acceptor.bind(toSocketAddress(commandInterfaceHostPort), new CommandInterface(this), config);
			// Stored only after bind succeeds, so a failed bind leaves nothing for
			// stopCommandInterface to unbind.
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Command interface listening: " + commandInterfaceHostPort.toString());
		}
		catch (Exception e)
		{
			// A failure is logged, and the server start goes on without the interface.
			WMSLoggerFactory.getLogger(Server.class).error("Command interface: " + commandInterfaceHostPort.toString() + ": " + e.toString());
		}
	}

	private final void stopCommandInterface()
	{
		if (commandInterfaceAcceptor != null)
		{
			try
			{
				commandInterfaceAcceptor.unbindAll();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Command interface: " + e.toString());
			}
			// Cleared even when unbinding failed, so a second stop does not retry.
			commandInterfaceAcceptor = null;
		}
	}

	/**
	 * The acceptors take the backport Executor type; this adapter passes each task to the
	 * java.util.concurrent executor.
	 */
	private static edu.emory.mathcs.backport.java.util.concurrent.Executor toMinaExecutor(final Executor executor)
	{
		return new edu.emory.mathcs.backport.java.util.concurrent.Executor()
		{
			public void execute(Runnable command)
			{
				executor.execute(command);
			}
		};
	}

	private static SocketAddress toSocketAddress(HostPort hostPort)
	{
		// A null address binds the port on every local address, the wildcard.
		if (hostPort.getAddress() == null)
			return new InetSocketAddress(hostPort.getPort());
		return new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
	}

	/**
	 * Called by VHostSingleton for each virtual host it creates.
	 */
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);

		// Only a vhost named in the VHost list gets its configured connection limit; others keep
		// theirs.
		VHostItem vhostItem = vhostList.getVHostMap().get(vhost.getName());
		if (vhostItem != null)
			vhost.setConnectionLimit(vhostItem.getConnectionLimit());
	}

	/**
	 * Brings up the virtual host of the VHost list: created through VHostSingleton, initialized from
	 * its configuration folder and its host ports bound.
	 */
	public boolean startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("VHost not defined: " + vhostName);
			return false;
		}

		// A vhost already running counts as success, and its ports are not bound again.
		if (isVHostRunning(vhostName))
			return true;

		try
		{
			// The vhost is created first, then initialized from the item's configuration folder,
			// and only then looked up to bind its ports.
			VHostSingleton.getInstance(vhostName, true);
			VHostSingleton.init(vhostName, vhostItem.getConfigDir());

			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			// Iterates over a copy, so the host port list may change during binding without
			// disturbing the loop.
			Iterator<HostPort> iter = new ArrayList<HostPort>(vhost.getHostPortsList()).iterator();
			while (iter.hasNext())
				bindHostPort(vhost, iter.next());
			// True even if some host port failed to bind, since bindHostPort only logs its
			// failures.
			return true;
		}
		catch (Exception e)
		{
			// Any exception during creation or init ends in false.
			WMSLoggerFactory.getLogger(Server.class).error("startVHost[" + vhostName + "]: " + e.toString());
		}
		return false;
	}

	private final void bindHostPort(VHost vhost, HostPort hostPort)
	{
		try
		{
			// A host port with an SSL config is served with ssl set on its ServerHandler.
			boolean ssl = hostPort.getSSLConfig() != null;

			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setThreadModel(ThreadModel.MANUAL);
			hostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			ServerHandler serverHandler = new ServerHandler(vhost.getName(), ssl, hostPort, this);
			// The handler wraps ServerHandler with the vhost's handler pool executor, while the
			// acceptor's I/O runs on the vhost's transport pool.
			ServerHandlerThreaded handler = new ServerHandlerThreaded(serverHandler, vhost.getHandlerThreadPool().getExecutor());

			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), toMinaExecutor(vhost.getTransportThreadPool().getExecutor()));
			acceptor.bind(toSocketAddress(hostPort), handler, config);
			// Recorded only after bind succeeds, so stopVHost unbinds only acceptors that are
			// bound.
			synchronized (vhostAcceptors)
			{
				List<SocketAcceptor> acceptors = vhostAcceptors.get(vhost.getName());
				if (acceptors == null)
					vhostAcceptors.put(vhost.getName(), acceptors = new ArrayList<SocketAcceptor>());
				acceptors.add(acceptor);
			}
			vhost.addAcceptor(hostPort, acceptor, handler);

			// HTTP providers hear onBind after the port is bound; null entries are skipped.
			List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
			if (httpProviders != null)
			{
				for (IHTTPProvider httpProvider : httpProviders)
				{
					if (httpProvider != null)
						httpProvider.onBind(vhost, hostPort);
				}
			}
			WMSLoggerFactory.getLogger(Server.class).info("Bind attempt: " + vhost.getName() + ": " + hostPort.toString() + ": ok");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Bind attempt: " + vhost.getName() + ": " + hostPort.toString() + ": " + e.toString());
		}
	}

	/**
	 * Unbinds the host ports of the virtual host and shuts it down.
	 */
	public void stopVHost(String vhostName)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		// A vhost that is not running is left alone.
		if (vhost == null)
			return;

		List<SocketAcceptor> acceptors;
		synchronized (vhostAcceptors)
		{
			// The list is taken out under the lock and unbound outside it; a failing unbind is
			// logged and the rest still run.
			acceptors = vhostAcceptors.remove(vhostName);
		}
		if (acceptors != null)
		{
			for (SocketAcceptor acceptor : acceptors)
			{
				try
				{
					acceptor.unbindAll();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Unbind: " + vhostName + ": " + e.toString());
				}
			}
		}

		Iterator iter = vhost.getAcceptors().keySet().iterator();
		while (iter.hasNext())
			vhost.removeAcceptor((HostPort)iter.next());

		// Shut down last, after its ports have stopped accepting.
		VHostSingleton.shutdown(vhostName);
	}

	public boolean isVHostRunning(String vhostName)
	{
		// Running means VHostSingleton holds an instance for the name.
		return VHostSingleton.getInstance(vhostName) != null;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void doWatchdog()
	{
		// Does nothing before startServer has created subCL.
		if (subCL != null)
			subCL.pg();
	}

	public void addServerListener(IServerNotify serverListener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(serverListener);
		}
	}


	private final List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			// A copy, so callbacks run without the lock and a listener may add listeners while
			// being notified.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private final void notifyServerCreate()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
	}

	private final void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getServerListeners())
		{
			// Only listeners that implement IServerNotify2 hear this.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
	}

	private final void notifyServerInit()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	private final void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
	}

	private final void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	/**
	 * Checks a licence key typed at the prompt. No key scheme ships with the server: every key is refused.
	 */
	public static boolean decodeSS(String key)
	{
		WMSLoggerFactory.getLogger(Server.class).error("License key refused");
		return false;
	}

	/**
	 * Decodes licence data. No licence scheme ships with the server: nothing is decoded.
	 */
	public static String fS(byte[] b, String enc)
	{
		return "";
	}

	public static String readXMLConfig(String path)
	{
		String ret = null;
		InputStream is = null;
		try
		{
			File file = new File(path);
			// A path that is not a regular file gives null, as does any read error.
			if (file.isFile())
			{
				is = new FileInputStream(file);
				// Sized from the file length at open; reading stops early at end of stream, and
				// only the bytes read are decoded as UTF-8.
				byte[] data = new byte[(int)file.length()];
				int len = 0;
				while (len < data.length)
				{
					int read = is.read(data, len, data.length - len);
					if (read < 0)
						break;
					len += read;
				}
				ret = new String(data, 0, len, "UTF-8");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig[" + path + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	public static boolean writeXMLConfig(String path, String data)
	{
		boolean ret = false;
		OutputStream os = null;
		try
		{
			// Creates or truncates the file; null data throws inside the try and gives false.
			os = new FileOutputStream(path);
			os.write(data.getBytes("UTF-8"));
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig[" + path + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (os != null)
					os.close();
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	/**
	 * Registers a running live stream transcoder. The key must carry the licence signature; without
	 * licence information the transcoder is refused.
	 */
	public boolean registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		if (key == null || !ApplicationUtils.isGood())
		{
			WMSLoggerFactory.getLogger(Server.class).error("Live stream transcoder refused: no license");
			return false;
		}

		synchronized (liveStreamTranscoders)
		{
			// Registering the same transcoder twice keeps one entry and still returns true.
			if (!liveStreamTranscoders.contains(liveStreamTranscoder))
				liveStreamTranscoders.add(liveStreamTranscoder);
		}
		return true;
	}

	public boolean unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			// The key is not checked here; the result tells whether the transcoder was registered.
			return liveStreamTranscoders.remove(liveStreamTranscoder);
		}
	}

	public void updateLoggingDuration()
	{
		// The timer is the one restarted by each startServer.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 31 * 17), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		// No range check here, unlike getLicenseCounter: a type outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException.
		return ioPerformanceByType[type];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public LicenseCounter getLicenseCounter(int type)
	{
		// A type outside the array gives null rather than an exception.
		if (type >= 0 && type < licenseCounters.length)
			return licenseCounters[type];
		return null;
	}

	public LicenseSessionTracker getLicenseTracker(int type)
	{
		if (type >= 0 && type < licenseTrackers.length)
			return licenseTrackers[type];
		return null;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}


	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}


	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * Tells whether the dynamic logging of a context (vhost or vhost and application) is already
	 * loaded, and counts it as loaded from now on.
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContextsLoaded)
		{
			// Set.add reports whether the name was new, so the first call for a context returns
			// false and records it, and every later call returns true.
			return !dynamicLogContextsLoaded.add(contextName);
		}
	}
}

package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerTest
{
	private File home = null;
	private String vhostName = null;
	private int port = 0;
	private HostPort hostPort = new HostPort();

	@Before
	public void setUp() throws Exception
	{
		home = Files.createTempDirectory("serverhome").toFile();
		System.setProperty(Bootstrap.PROPERTY_HOME, home.getAbsolutePath());
	}

	@After
	public void tearDown()
	{
		VHostSingleton.removeApplicationListener(hostPortAdder);
		Server.getInstance().stopServer();
		System.clearProperty(Bootstrap.PROPERTY_HOME);
		deleteAll(home);
	}

	/** Gives the test's virtual host, once initialized, the host port on 127.0.0.1 that the test binds. */
	private IVHostNotify hostPortAdder = new IVHostNotify()
	{
		public void onVHostCreate(IVHost vhost) {}

		public void onVHostInit(IVHost vhost)
		{
			if (vhost.getName().equals(vhostName))
				vhost.getHostPortsList().add(hostPort);
		}

		public void onVHostShutdownStart(IVHost vhost) {}
		public void onVHostShutdownComplete(IVHost vhost) {}
		public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
	};

	/** Starts the server and a virtual host of its VHost list with one host port on a free local port. */
	private Server startVHostWithHostPort(String name, IHTTPProvider... httpProviders) throws Exception
	{
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		port = free.getLocalPort();
		free.close();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		for (IHTTPProvider httpProvider : httpProviders)
			hostPort.addHttpProvider(httpProvider);
		vhostName = name;
		VHostSingleton.addVHostListener(hostPortAdder);

		Server server = Server.getInstance();
		server.startServer();
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(home.getAbsolutePath());
		server.getVHostList().getVHostMap().put(name, item);
		assertTrue(server.startVHost(name));
		return server;
	}

	/** An HTTP provider that records the virtual host of each onBind call. */
	private static IHTTPProvider recordingProvider(final List<Object> boundTo)
	{
		return (IHTTPProvider)Proxy.newProxyInstance(IHTTPProvider.class.getClassLoader(), new Class<?>[] {IHTTPProvider.class}, (p, method, args) -> {
			if (method.getName().equals("onBind"))
				boundTo.add(args[0]);
			return null;
		});
	}

	/** Binding a host port binds each of its HTTP providers to the virtual host. */
	@Test
	public void bindingHostPortBindsHTTPProviders() throws Exception
	{
		List<Object> boundTo = new ArrayList<Object>();
		startVHostWithHostPort("bindTest", recordingProvider(boundTo), recordingProvider(boundTo));

		IVHost vhost = VHostSingleton.getInstance("bindTest");
		assertEquals(2, boundTo.size());
		assertSame(vhost, boundTo.get(0));
		assertSame(vhost, boundTo.get(1));
	}

	private boolean portFree()
	{
		try
		{
			new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * A started virtual host holds its host port; once it is stopped, and once the server is
	 * stopped, the port is free to be bound again.
	 */
	@Test
	public void stoppingVHostUnbindsItsHostPorts() throws Exception
	{
		Server server = startVHostWithHostPort("unbindTest");
		assertFalse(portFree());
		server.stopVHost("unbindTest");
		assertTrue(portFree());

		assertTrue(server.startVHost("unbindTest"));
		assertFalse(portFree());
		server.stopServer();
		assertTrue(portFree());
	}

	private static void deleteAll(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				deleteAll(child);
		}
		file.delete();
	}

	/**
	 * The part of the start after the licence check, on a temporary home without configuration files:
	 * the server comes up on heap buffers (the request adapters read their arrays), a virtual host of its VHost list is brought up through VHostSingleton and
	 * shut down again, and the server stops.
	 */
	@Test
	public void startServerBringsUpAndShutsDownVHost()
	{
		Server server = Server.getInstance();
		server.startServer();
		assertTrue(server.isRunning());
		assertFalse(ByteBuffer.allocate(16).isDirect());
		assertNotNull(server.getTransportThreadPool());
		assertNotNull(server.getHandlerThreadPool());

		String name = IVHost.VHOST_DEFAULT;
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(home.getAbsolutePath());
		server.getVHostList().getVHostMap().put(name, item);

		assertTrue(server.startVHost(name));
		assertTrue(server.isVHostRunning(name));
		IVHost vhost = VHostSingleton.getInstance(name);
		assertNotNull(vhost);
		assertEquals(name, vhost.getName());

		server.stopVHost(name);
		assertFalse(server.isVHostRunning(name));
		assertNull(VHostSingleton.getInstance(name));

		server.stopServer();
		assertFalse(server.isRunning());
	}

	/**
	 * Data queued for a client of a started virtual host is taken and run by the client's worker on
	 * the host's thread pool.
	 */
	@Test
	public void queuedRequestDataIsRunByClientWorker() throws Exception
	{
		Server server = Server.getInstance();
		server.startServer();
		VHostItem item = new VHostItem();
		item.setName("workerTest");
		item.setConfigDir(home.getAbsolutePath());
		server.getVHostList().getVHostMap().put("workerTest", item);
		assertTrue(server.startVHost("workerTest"));

		Client client = new Client(VHostSingleton.getInstance("workerTest"), 21);
		client.addRequestData(null, 0, 0, new ArrayList<Object>());
		for (int i = 0; i < 200 && client.getRequestDataSize() > 0; i++)
			Thread.sleep(10);
		assertEquals(0, client.getRequestDataSize());
		server.stopVHost("workerTest");
	}

	/**
	 * Worker threads that ask the shared logger factory at once for the same new loggers all get
	 * one logger a name.
	 */
	@Test
	public void concurrentLoggerRequestsGetOneLoggerAName() throws Exception
	{
		final WMSLoggerFactory factory = new WMSLoggerFactory();
		final WMSLogger[][] got = new WMSLogger[8][2000];
		final CountDownLatch go = new CountDownLatch(1);
		Thread[] threads = new Thread[got.length];
		for (int t = 0; t < threads.length; t++)
		{
			final WMSLogger[] loggers = got[t];
			threads[t] = new Thread(() -> {
				try
				{
					go.await();
				}
				catch (InterruptedException e) {}
				for (int i = 0; i < loggers.length; i++)
					loggers[i] = factory.forceNewLoggerInstance("worker" + i, null);
			});
			threads[t].start();
		}
		go.countDown();
		for (Thread thread : threads)
			thread.join();
		for (int i = 0; i < got[0].length; i++)
			for (int t = 0; t < got.length; t++)
				assertSame(factory.forceNewLoggerInstance("worker" + i, null), got[t][i]);
	}

	/**
	 * The start installs the log notifier and loads the server's log configuration from the
	 * configuration URL, keeping its context-dependent properties for dynamic logging.
	 */
	@Test
	public void startLoadsServerLogConfiguration() throws Exception
	{
		File logConfig = new File(home, "log.properties");
		FileWriter writer = new FileWriter(logConfig);
		writer.write("log4j.appender.access.File=access.log\n");
		writer.close();

		Server server = Server.getInstance();
		System.setProperty(Bootstrap.PROPERTY_CONFIGURL, logConfig.toURI().toString());
		try
		{
			server.startServer();
		}
		finally
		{
			System.clearProperty(Bootstrap.PROPERTY_CONFIGURL);
		}
		assertTrue(Server.logNotifier instanceof LogNotifyCalculateIncremental);
		assertEquals("access.log", server.getDynamicLogProperties().getProperty("log4j.appender.access.File"));
	}

	/**
	 * A virtual host that the VHost list does not hold is not started.
	 */
	@Test
	public void unknownVHostIsNotStarted()
	{
		Server server = Server.getInstance();
		server.startServer();
		assertFalse(server.startVHost("notConfigured"));
		assertFalse(server.isVHostRunning("notConfigured"));
	}

	/**
	 * Without a licence every licence path refuses: no licence is in force, the start goes no further
	 * than the licence check, every typed key is refused, nothing is decoded, the server's validators
	 * refuse connections and licences, and a live stream transcoder is not registered.
	 */
	@Test
	public void licencePathsRefuse()
	{
		assertFalse(ApplicationUtils.isGood());
		assertFalse(Server.decodeSS("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z0123-45678"));
		assertFalse(Server.decodeSS(""));
		assertEquals("", Server.fS(new byte[] {1, 2, 3}, "data"));

		Server server = Server.getInstance();
		assertFalse(server.start());
		assertFalse(server.isRunning());
		assertFalse(server.getConnectionValidator().validateConnection(server.getConnectionCounter(), null, new byte[8]));
		assertFalse(server.getLicenseValidator().validateLicense(server.getLicenseCounter(1), null, new byte[8]));
		assertFalse(server.registerLiveStreamTranscoder(null, new byte[8]));
	}

	/**
	 * A licence session tracker reports current, peak and total sessions, then starts a new period
	 * with the current sessions as its peak; without licence information the key stays as it was.
	 */
	@Test
	public void licenseSessionTrackerReportsAndClears()
	{
		Server.LicenseSessionTracker tracker = Server.getInstance().getLicenseTracker(11);
		tracker.getAndClear(null);
		long[] base = tracker.getAndClear(null);

		tracker.sessionStart();
		tracker.sessionStart();
		tracker.sessionStop();

		byte[] key = new byte[] {1, 2, 3, 4};
		long[] stats = tracker.getAndClear(key);
		assertArrayEquals(new long[] {base[0] + 1, base[0] + 2, 2}, stats);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, key);

		stats = tracker.getAndClear(null);
		assertArrayEquals(new long[] {base[0] + 1, base[0] + 1, 0}, stats);
		tracker.sessionStop();
	}

	@Test
	public void outOfRangeTrackerAndCounterAreNull()
	{
		assertNull(Server.getInstance().getLicenseTracker(IVHost.LICENSECOUNTER_TOTAL));
		assertNull(Server.getInstance().getLicenseCounter(-1));
	}
}

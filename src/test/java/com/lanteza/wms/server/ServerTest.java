package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerTest
{
	private File home = null;

	@Before
	public void setUp() throws Exception
	{
		home = Files.createTempDirectory("serverhome").toFile();
		System.setProperty(Bootstrap.PROPERTY_HOME, home.getAbsolutePath());
	}

	@After
	public void tearDown()
	{
		Server.getInstance().stopServer();
		System.clearProperty(Bootstrap.PROPERTY_HOME);
		deleteAll(home);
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
	 * the server comes up, a virtual host of its VHost list is brought up through VHostSingleton and
	 * shut down again, and the server stops.
	 */
	@Test
	public void startServerBringsUpAndShutsDownVHost()
	{
		Server server = Server.getInstance();
		server.startServer();
		assertTrue(server.isRunning());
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

package com.lanteza.wms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;

import java.io.File;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.modeler.Registry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdminAgentTest
{
	private File home = null;

	@Before
	public void setUp() throws Exception
	{
		// The home property is set before startServer so the server starts on an empty temporary
		// home.
		home = Files.createTempDirectory("adminhome").toFile();
		System.setProperty(Bootstrap.PROPERTY_HOME, home.getAbsolutePath());
		Server.getInstance().startServer();
	}

	@After
	public void tearDown()
	{
		Server.getInstance().stopServer();
		System.clearProperty(Bootstrap.PROPERTY_HOME);
		home.delete();
	}

	/**
	 * The admin agent of a started server works on the MBean server of the modeler registry: the
	 * server's objects go under object names that the code hides, so none is registered and nothing
	 * escapes; the JMX connector stays off while it is not enabled.
	 */
	@Test
	public void agentRegistersOnRegistryMBeanServer()
	{
		assertTrue(AdminAgent.isMBeanServerRunning());
		MBeanServer mbs = AdminAgent.getMBeanServer();
		assertNotNull(mbs);
		// Counted after the server started, so the checks compare with what the server itself
		// registered.
		int count = mbs.getMBeanCount().intValue();

		AdminAgent agent = new AdminAgent(Server.getInstance(), new VHostList());
		assertEquals(count, mbs.getMBeanCount().intValue());

		// A default JMXRemoteConfig leaves the connector disabled.
		agent.start(new JMXRemoteConfig());
		agent.shutdown();
		assertEquals(count, mbs.getMBeanCount().intValue());
	}

	/**
	 * A counter of the server, registered as an MBean on the agent's registry, is read back through
	 * the agent's attribute accessors; a missing MBean gives the default.
	 */
	@Test
	public void mbeanValuesReadThroughAgent() throws Exception
	{
		String objectName = "lanteza.test:type=ConnectionCounter";
		Object counter = Server.getInstance().getConnectionCounter();
		Registry.getRegistry(null, null).registerComponent(counter, objectName, counter.getClass().getName());
		try
		{
			assertTrue(AdminAgent.getMBeanServer().isRegistered(new ObjectName(objectName)));
			// The attribute is tried lowercase, then capitalised; -1 from the first call means no
			// value was found.
			long current = AdminAgent.getMBeanValueLong(objectName, "current", -1);
			if (current == -1)
				current = AdminAgent.getMBeanValueLong(objectName, "Current", -1);
			// No connections are made in the test, so the current count is 0.
			assertEquals(0, current);
			assertEquals(-5, AdminAgent.getMBeanValueLong("lanteza.test:type=Missing", "current", -5));
		}
		finally
		{
			// In finally so a failed check does not leave the MBean registered in the shared
			// default registry for later tests.
			Registry.getRegistry(null, null).unregisterComponent(objectName);
		}
	}
}

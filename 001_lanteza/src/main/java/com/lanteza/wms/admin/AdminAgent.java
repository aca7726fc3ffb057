/*
 * Exposes a server's I/O counters, connection counters and thread pools as JMX managed beans
 * through the commons-modeler registry, and can serve that MBean server to remote JMX clients over
 * RMI. A constructor stores the server and virtual host list, then registerMBeans publishes the
 * components under names built from one shared prefix and adds virtual host listeners. A later
 * start(config) creates an RMI registry and a connector server from the remote settings. shutdown
 * unregisters the components and then stops the connector and registry. Static helpers read single
 * attributes from the same MBean server and fall back to a default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";

	/**
	 * Builds the object name prefix on every call; registerMBeans and shutdown both prepend it to
	 * each name they register or remove, so changing it changes all of those names.
	 */
	private final String getObjectNamePrefix()
	{
		return FileChunk.split(-56 - 44, "");
	}
	
	/**
	 * Remote settings kept from the last start call; stays null until start runs.
	 */
	private JMXRemoteConfig jmxRemoteConfig = null;
	private IServer			server 			= null;
	private VHostList		vhostList		= null;
	/**
	 * Assigned by startJmxConnector when the factory call succeeds, and reset to null by
	 * stopJmxConnector.
	 */
	private JMXConnectorServer	jmxConnectorServer = null;
	/**
	 * Registry created on the configured registry port; stays null if creation failed or JMX was
	 * never enabled through start.
	 */
	private Registry rmiRegistry = null;
	
	/**
	 * With no server, registerMBeans skips all MBean registration and only adds the virtual host
	 * listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	public AdminAgent(IServer server, VHostList vhostList)
	{
		// Both fields are set before registerMBeans because it reads server and vhostList to
		// decide what to register.
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}
	
	/**
	 * Every helper below goes through this same modeler registry, so they read the beans that
	 * registerMBeans published.
	 */
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	public static Object getMBeanValue(String objectName, String attributeName)
	{
		// Returns null both for a null attribute and for any failure (malformed name, missing
		// bean, failed read), because every exception is swallowed; callers cannot tell these
		// cases apart.
		Object ret = null;
		try
		{
			ObjectName on = new ObjectName(objectName);
			MBeanServer s = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			ret = s.getAttribute(on, attributeName);
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}

	public static String getMBeanValueStr(String objectName, String attributeName, String def)
	{
		// A null attribute comes back as null rather than def, since the cast accepts null; a
		// non-String value throws ClassCastException, which is caught, so def is returned.
		String ret = def;
		try
		{
			ObjectName on = new ObjectName(objectName);
			MBeanServer s = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			ret = (String) s.getAttribute(on, attributeName);
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}

	/**
	 * True whenever the registry hands back a non-null MBean server; an exception while getting it
	 * yields false.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			MBeanServer s = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			if (s != null)
				return true;
		}
		catch (Exception e){}
		
		return false;
	}

	public static long getMBeanValueLong(String objectName, String attributeName, long def)
	{
		// Unboxing makes the type strict: an Integer attribute of 5 fails the Long cast and a null
		// attribute fails unboxing, and both exceptions are caught, so def is returned.
		long ret = def;
		try
		{
			ObjectName on = new ObjectName(objectName);
			MBeanServer s = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			ret = (Long) s.getAttribute(on, attributeName);
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}

	public static int getMBeanValueInteger(String objectName, String attributeName, int def)
	{
		int ret = def;
		try
		{
			ObjectName on = new ObjectName(objectName);
			MBeanServer s = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// Same fallback as getMBeanValueLong: a boxed type other than Integer, or a null
			// value, yields def.
			ret = (Integer) s.getAttribute(on, attributeName);
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}
	
	public static double getMBeanValueDouble(String objectName, String attributeName, double def)
	{
		double ret = def;
		try
		{
			ObjectName on = new ObjectName(objectName);
			MBeanServer s = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// A Float or Integer attribute is not widened here; the cast fails and def is
			// returned.
			ret = (Double) s.getAttribute(on, attributeName);
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}

	public static float getMBeanValueFloat(String objectName, String attributeName, float def)
	{
		float ret = def;
		try
		{
			ObjectName on = new ObjectName(objectName);
			MBeanServer s = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// As above, only a Float attribute replaces def.
			ret = (Float) s.getAttribute(on, attributeName);
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}
	
	/**
	 * Publishes the server's components and notifier, then attaches the virtual host listeners;
	 * all constructors call it.
	 */
	private final void registerMBeans()
	{
		try
		{
			// Without a server nothing is published, but the listener setup after the try still
			// runs.
			if (server != null)
			{
				String prefix = getObjectNamePrefix();
				
				// Each component is registered under the prefix plus a fixed suffix, with its
				// runtime class name as the modeler type.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, prefix + Base64.insert("", 34 - 13), server.getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getIoPerformanceCounter(), prefix + Base64.insert("", 51 * 63), server.getIoPerformanceCounter().getClass().getName());
				// Indexed counters are fetched by number; for both counter kinds, index 4 is
				// registered before index 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getIoPerformanceCounter(0), prefix + Base64.insert("", 70 - 8), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getIoPerformanceCounter(1), prefix + FileChunk.split(-64 - -50, ""), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getIoPerformanceCounter(2), prefix + Base64.insert("", 1064 / 153), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getIoPerformanceCounter(4), prefix + FileChunk.split(1544 / 229, ""), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getIoPerformanceCounter(3), prefix + FileChunk.split(503 / 140, ""), server.getIoPerformanceCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getConnectionCounter(), prefix + FileChunk.split(41 * 51, ""), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getConnectionCounter(0), prefix + Base64.insert("", 72 + 28), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getConnectionCounter(1), prefix + FileChunk.split(-46 - -19, ""), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getConnectionCounter(2), prefix + FileChunk.split(876 / 207, ""), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getConnectionCounter(4), prefix + Base64.insert("", 8 - 7), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getConnectionCounter(3), prefix + Base64.insert("", 44 - -46), server.getConnectionCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getHandlerThreadPool(), prefix + Base64.insert("", 7 * 7), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent( server.getTransportThreadPool(), prefix + Base64.insert("", -20 - -5), server.getTransportThreadPool().getClass().getName());
				
				// The notifier is registered directly with the MBean server instead of through
				// registerComponent.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getObjectNamePrefix() + Base64.insert("", 25 - 21)));
			}
		}
		catch (Exception e)
		{
			// One failing registration aborts the rest of the block, leaving later components
			// unpublished; the error is only logged.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.split(-4 - 30, "")+e.toString());
		}
		
		// Runs even when registration failed or no server was given; each listener receives this
		// agent.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		// The per-item listener is added only when a virtual host list was supplied.
		if (vhostList != null)
		{
			AdminVHostItemListener listener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(listener);
		}

	}
	
	public void start(JMXRemoteConfig jmxRemoteConfig)
	{
		this.jmxRemoteConfig = jmxRemoteConfig;
		// Passing null stores null and leaves remote JMX access off.
		if (jmxRemoteConfig != null)
			startJmxConnector(jmxRemoteConfig);
	}

	/**
	 * Reads all remote settings up front, then sets system properties, creates the RMI registry,
	 * assembles the connector environment (SSL socket factories, password and access files) and
	 * finally starts a connector server on the shared MBean server.
	 */
	private final void startJmxConnector(JMXRemoteConfig jmxRemoteConfig)
	{
		String rmiRegistryHost;
		
		boolean jmxEnabled = jmxRemoteConfig.isEnabled();
		int jmxRemotePort = jmxRemoteConfig.getRmiConnectionPort();
		int jmxRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
		String jmxRemoteIP = jmxRemoteConfig.getIpAddress();
		rmiRegistryHost = jmxRemoteIP;
		String jmxRemoteHostName = jmxRemoteConfig.getRmiServerHostName();
		String jmxRemotePasswordFile = jmxRemoteConfig.getPasswordFile();
		String jmxRemoteAccessFile = jmxRemoteConfig.getAccessFile();
		boolean isSSL = jmxRemoteConfig.isSSL();
		boolean authenticate = jmxRemoteConfig.isAuthenticate();
		
		// When disabled, no system property is set and no registry or connector is created.
		if (jmxEnabled)
		{
			Map<String, Object> env = new HashMap<String, Object>();
			// System properties are JVM-wide, so these values are visible to the whole process,
			// not only this connector.
			System.setProperty(Base64.insert("", 75 + 16), "");
			env.put(Base64.insert("", 34 - -40), "");
			System.setProperty(FileChunk.split(-37 - -64, ""), "");
			env.put(Base64.insert("", 331 / 97), "");
			// A non-empty RMI server host name is also written to a system property and to env,
			// and replaces the IP as the host in the logged URL.
			if (jmxRemoteHostName != null && jmxRemoteHostName.length()>0)
			{
				System.setProperty(Base64.insert("", 10 + 106), jmxRemoteHostName);
				env.put(FileChunk.split(24 - -26, ""), jmxRemoteHostName);
				rmiRegistryHost = jmxRemoteHostName;
				WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.split(5 + 113, "")+jmxRemoteHostName);
			}
			
			// The URL actually bound uses the configured IP for both the connector and registry
			// parts; svrUrl, which is only logged, uses rmiRegistryHost, so the two differ when a
			// host name is set.
			String serviceURL = FileChunk.split(301 / 96, "")+jmxRemoteIP+""+jmxRemotePort+FileChunk.split(7 * 23, "")+jmxRemoteIP+""+jmxRegistryPort+FileChunk.split(-7 - 17, "");
			String svrUrl = Base64.insert("", 35 - 41) + rmiRegistryHost + "" + jmxRemotePort + Base64.insert("", -28 - 63) + rmiRegistryHost + "" + jmxRegistryPort +Base64.insert("", 117 / 34);
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 294 / 70)+svrUrl);
			try
			{
				// A failure here, for example when the port is already in use, is only logged, and
				// building the connector is still attempted.
				rmiRegistry = LocateRegistry.createRegistry(jmxRegistryPort);
			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 123 + 126)+e2.toString());
			}
			
			try
			{
				// With SSL, both the client and server RMI socket factories are placed in env so
				// that both sides of the RMI connection use SSL sockets.
				if(isSSL)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 795 / 157));
					SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
					SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
	
					env.put(FileChunk.split(263 / 53, ""), csf);
					env.put(FileChunk.split(-43 - -34, ""), ssf);
				}
				
				if(authenticate)
				{
					try
					{
						// A null password path becomes an empty path so that the File constructor
						// does not throw NullPointerException.
						File passwordFile = new File(jmxRemotePasswordFile == null ? "" : jmxRemotePasswordFile);
						if (!passwordFile.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.split(31 * 29, "")+jmxRemotePasswordFile);
							// Returning here skips building the connector entirely; a registry
							// created above stays exported until stopJmxConnector runs.
							return;
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 445 / 90)+jmxRemotePasswordFile.replace("", ""));
							env.put(Base64.insert("", 803 / 217), jmxRemotePasswordFile);
						}

						// The access file is optional: only a non-empty path is checked, and a
						// missing file just logs a warning and is left out of env.
						if (jmxRemoteAccessFile.length()>0)
						{
							File accessFile = new File(jmxRemoteAccessFile);
							if (!accessFile.exists())
							{
								WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.split(658 / 167, "")+jmxRemoteAccessFile);
							}
							else
							{
								WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.split(326 / 66, "")+jmxRemoteAccessFile.replace("", ""));
								env.put(FileChunk.split(889 / 232, ""), jmxRemoteAccessFile);
							}
						}
						
					}
					catch (Exception e)
					{
						// Errors in this block are logged, and the connector is still built with
						// whatever env holds at that point.
						WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.split(57 - -57, "")+e.toString());
					}
				}	
				
				MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
				// The connector serves the modeler's MBean server, so remote clients see the beans
				// published by registerMBeans.
				jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceURL), env, mbs);
				if (jmxConnectorServer != null)
					jmxConnectorServer.start();
				
				WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.split(13 * 43, ""));
			}
			catch (Exception e)
			{
				// Any failure while creating or starting the connector is logged;
				// jmxConnectorServer keeps its previous value.
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 43 * 51)+e.toString());
			}
		}
	}
	
	/**
	 * Stops the connector before unexporting the registry; each field is nulled even if its stop
	 * fails, so a second call does nothing.
	 */
	private final void stopJmxConnector()
	{
		if (jmxConnectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.insert("", 1260 / 192));
			try
			{	
				jmxConnectorServer.stop();
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.split(15 + 40, "")+e.toString());
			}
			jmxConnectorServer = null;
		}
		
		if (rmiRegistry != null)
		{
			try
			{
				// The true argument forces the unexport even while calls are in progress.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 103 - 47)+e.toString());
			}
			rmiRegistry = null;
		}
	}
	
	/**
	 * Unregistering and stopping the connector sit in separate try blocks, so a failed unregister
	 * still lets the connector and registry stop.
	 */
	public void shutdown()
	{
		try
		{
			// Only an agent built with a server removes components; the first failing unregister
			// skips the remaining ones.
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", 47 - -14));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.split(56 - -48, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", 87 + 89));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", 66 + 105));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", 737 / 173));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.split(216 / 32, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", 57 + 6));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.split(109 - 21, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", -47 - 36));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", -25 - 34));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", 51 * 21));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", -35 - 53));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", 72 + 36));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", 63 * 21));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.insert("", 521 / 159));
			
				// The notifier is removed directly from the MBean server, matching how it was
				// registered.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix() + Base64.insert("", 41 * 61)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 53 - 2)+e.toString());
		}
		
		try
		{
			stopJmxConnector();
		}
		catch (Exception e)
		{
			// stopJmxConnector catches its own errors, so this handler covers anything else thrown
			// and also prints the stack trace.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.split(-22 + 23, "")+e.toString());
			e.printStackTrace();
		}
	}

}

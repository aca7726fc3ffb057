package com.lanteza.wms.bootstrap;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Starts the server and tells the rest of the program where it lives: the server home (from a system
 * property or an environment variable, else the working directory), the configuration home, the
 * optional configuration URL and the native library folder.
 */
public class Bootstrap
{
	public static final int HOME_APP = 1;
	public static final int HOME_CONFIG = 2;

	public static final String PROPERTY_HOME = "lanteza.home";
	public static final String PROPERTY_CONFIGHOME = "lanteza.confighome";
	public static final String PROPERTY_CONFIGURL = "lanteza.configurl";
	public static final String PROPERTY_NATIVELIBPATH = "lanteza.nativelibpath";

	public static final String ENV_HOME = "LANTEZA_HOME";
	public static final String ENV_CONFIGHOME = "LANTEZA_CONFIG_HOME";
	public static final String ENV_CONFIGURL = "LANTEZA_CONFIG_URL";
	public static final String ENV_NATIVELIBPATH = "LANTEZA_NATIVE_LIB_PATH";

	/** Name of the VHost list file in the configuration folder (hidden; none ships). */
	public static final String VHOSTS_FILENAME = "";

	public static final String NATIVELIB_FOLDER = "lib-native";

	/**
	 * The system property wins over the environment variable. A blank value counts as unset, and
	 * the result is trimmed, so a blank property with no variable gives null.
	 */
	private static String getSetting(String propertyName, String envName)
	{
		String value = System.getProperty(propertyName);
		if (value == null || value.trim().length() == 0)
			value = System.getenv(envName);
		if (value != null)
		{
			value = value.trim();
			if (value.length() == 0)
				value = null;
		}
		return value;
	}

	/**
	 * The server home: HOME_APP (1) is the installation folder, HOME_CONFIG (2) the folder that holds
	 * the configuration (the installation folder unless set apart).
	 */
	public static String getServerHome(int type)
	{
		String home = getSetting(PROPERTY_HOME, ENV_HOME);
		// Without a setting the working directory is the home.
		if (home == null)
			home = System.getProperty("user.dir");

		if (type == HOME_CONFIG)
		{
			String configHome = getSetting(PROPERTY_CONFIGHOME, ENV_CONFIGHOME);
			if (configHome != null)
				home = configHome;
		}

		// Made absolute, so a relative home resolves against the working directory.
		return new File(home).getAbsolutePath();
	}

	/**
	 * URL from which the configuration is served, or null when it is read from the configuration home.
	 */
	public static String getConfigURL()
	{
		return getSetting(PROPERTY_CONFIGURL, ENV_CONFIGURL);
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	/**
	 * Location of the VHost list: the configuration URL, or the file in the configuration folder; null
	 * when there is none.
	 */
	public static String getVHostsXMLURL()
	{
		String configURL = getConfigURL();
		// A configuration URL wins over any file in the configuration folder.
		if (configURL != null)
			return configURL;

		File file = new File(getServerHome(HOME_CONFIG) + File.separatorChar + Server.CONFIG_FOLDER + File.separatorChar + VHOSTS_FILENAME);
		if (file.isFile())
			return file.toURI().toString();
		return null;
	}

	public static String getNativeLibPath()
	{
		String path = getSetting(PROPERTY_NATIVELIBPATH, ENV_NATIVELIBPATH);
		// Default is the lib-native folder under the installation home.
		if (path == null)
			path = getServerHome(HOME_APP) + File.separatorChar + NATIVELIB_FOLDER;
		return path;
	}

	public static void main(String[] args)
	{
		final Server server = Server.getInstance();

		// Stops the server when the JVM ends, including through the System.exit calls below.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				server.stopServer();
			}
		});

		// Exit code 1 when the server fails to start; the hook still runs.
		if (!server.start())
			System.exit(1);

		try
		{
			server.waitForShutdown();
		}
		catch (InterruptedException e)
		{
			WMSLoggerFactory.getLogger(Bootstrap.class).error("Bootstrap: " + e.toString());
		}

		// Exit code 0 once the wait ends, even when it was interrupted.
		System.exit(0);
	}
}

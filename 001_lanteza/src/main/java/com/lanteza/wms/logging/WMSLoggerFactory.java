/*
 * Caches WMSLogger objects by name and sets up log4j for the server and for each vhost,
 * application and application instance. initializeLogging reads a properties file from a URL,
 * moves keys that match certain patterns into a dynamic set stored on the vhost or server, and
 * configures log4j with the rest. The initContextLogging overloads later take that dynamic set,
 * fill in context values such as names and home paths in both keys and values, and pass the result
 * to PropertyConfigurator. The static lookup methods work out a logger name from the context
 * objects or the current worker thread and read the shared cache through the singleton. The static
 * getLoggerObj overloads use the instance field directly, so getInstance must have run first. The
 * remaining helpers wrap log4j's per-thread MDC.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";

	/**
	 * Maps logger names to WMSLogger objects. Only the synchronized instance methods read or write
	 * it.
	 */
	private Map loggers = new HashMap(); 
	private static WMSLoggerFactory instance = null;
	
	/**
	 * Returns the cached logger, or on first request creates one with WMSLogger.getLogger and
	 * caches it. Synchronization ensures that concurrent callers asking for the same name share
	 * one object.
	 */
	public synchronized WMSLogger getLoggerObj(String name)
	{
		WMSLogger logger = (WMSLogger)loggers.get(name);
		if (logger == null)
		{
			logger = WMSLogger.getLogger(name);
			loggers.put(name, logger);
		}
		return logger;
	}
	
	/**
	 * Builds a WMSLogger around subLogger only when no entry exists yet. If the name is already
	 * cached, that entry is returned and subLogger is ignored.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger subLogger)
	{
		WMSLogger logger = (WMSLogger)loggers.get(name);
		
		if (logger == null)
		{
			logger = new WMSLogger(name, subLogger);
			loggers.put(name, logger);
		}

		return logger;
	}
	

	/**
	 * Creates the singleton lazily. The method is synchronized so that only one instance is ever
	 * assigned.
	 */
	public static synchronized WMSLoggerFactory getInstance()
	{
		if (instance == null)
			instance = new WMSLoggerFactory();
		
		return instance;
	}

	/**
	 * Always adds the two server home values. Name and home-path entries are added only for the
	 * context objects that are non-null, so a null vhost leaves just the server entries for
	 * expansion.
	 */
	private static void buildContextMap(Map<String, String> expandContext, IVHost vhostObj, IApplication appObj, IApplicationInstance appInstanceObj)
	{
		expandContext.put(Base64.insert("", 407 / 94), com.lanteza.wms.bootstrap.Bootstrap.getServerHome(1));
		expandContext.put(FileChunk.split(-27 - 41, ""), com.lanteza.wms.bootstrap.Bootstrap.getServerHome(2));
		if (vhostObj != null) {
			expandContext.put(FileChunk.split(3 * 21, ""), vhostObj.getName());
			expandContext.put(FileChunk.split(-57 - 18, ""), vhostObj.getHomePath());
		}
		if (appObj != null) {
			expandContext.put(Base64.insert("", 35 * 59), appObj.getName());
		}
		if (appInstanceObj != null) {
			expandContext.put(FileChunk.split(16 + 42, ""), appInstanceObj.getName());
		}
	}
	
	private static void setDefaultLogProperty(Properties logProperties)
	{
		// This default is set before any copying, so a copied key that expands to the same key
		// replaces it.
		logProperties.setProperty(FileChunk.split(25 * 39, ""), FileChunk.split(486 / 126, ""));
	}
	
	/**
	 * Copies a source entry only if its key contains propertyKey and none of the ignore entries.
	 * Both the key and the value are passed through SystemUtils.expandEnvironmentVariables with
	 * expandContext. With an empty ignore array, every key containing propertyKey is copied.
	 */
	private static void copyExpandedProperties(Properties logProperties, Properties sourceLogProperties, Map<String, String> expandContext, String propertyKey, String[] ignoreContextKeys)
	{
		for (Iterator iter = sourceLogProperties.keySet().iterator(); iter.hasNext();)
		{
			String key = (String) iter.next();
			String value = sourceLogProperties.getProperty(key);
			
			boolean ignore = false;
	
			// keys containing any of the ignored context keys are skipped
			if (ignoreContextKeys.length > 0)
			{
				int contextIndex = 0;
				for(contextIndex = 0; contextIndex < ignoreContextKeys.length; contextIndex++)
				{
					if (key.indexOf(ignoreContextKeys[contextIndex]) >= 0)
						break;
				}
				
				// The index falls short of the length only when the inner loop broke on a match.
				// For example, with two ignore entries and a match on the second, it stops at 1,
				// which is less than 2, so the key is skipped.
				if (contextIndex < ignoreContextKeys.length)
					ignore = true;
			}
			
			if (ignore)
				continue;
			
			if (key.indexOf(propertyKey) >= 0)
			{
				logProperties.put(
					com.lanteza.util.SystemUtils.expandEnvironmentVariables(key, expandContext),
					com.lanteza.util.SystemUtils.expandEnvironmentVariables(value, expandContext)
				);
			}
		}		
	}
	
	/**
	 * Configures vhost-level logging. The vhost's dynamic properties are used when present,
	 * otherwise the server's. Nothing happens if the source is empty or the server reports this
	 * vhost name as already loaded.
	 */
	public static void initContextLogging(IVHost vhostObj)
	{
		IServer serverObj = com.lanteza.wms.server.Server.getInstance();

		if (serverObj == null || vhostObj == null)
			return;

		Properties sourceLogProperties = vhostObj.getDynamicLogProperties();
		if (sourceLogProperties == null)
			sourceLogProperties = serverObj.getDynamicLogProperties();
		
		if (sourceLogProperties != null && sourceLogProperties.size() > 0 && !serverObj.isDynamicLogContextLoaded(vhostObj.getName()))
		{
			Properties logProperties = new Properties();

			setDefaultLogProperty(logProperties);

			Map<String, String> expandContext = new HashMap<String, String>();
			buildContextMap(expandContext, vhostObj, (IApplication)null, (IApplicationInstance)null);
	
			// Source keys containing either of these two values are left out at vhost level.
			String[] ignoreContextKeys = new String[] {
				Base64.insert("", 33 - 57), Base64.insert("", 1091 / 216),
			};
			
			copyExpandedProperties(logProperties, sourceLogProperties, expandContext, Base64.insert("", 1018 / 178), ignoreContextKeys);
			
			if (logProperties.size() > 0)
				PropertyConfigurator.configure(logProperties);
		}
	}

	public static void initContextLogging(IApplication appObj)
	{
		IServer serverObj = com.lanteza.wms.server.Server.getInstance();

		if (serverObj == null)
			return;

		IVHost vhostObj = appObj.getVHost();

		if (vhostObj == null)
			return;

		Properties sourceLogProperties = vhostObj.getDynamicLogProperties();
		if (sourceLogProperties == null)
			sourceLogProperties = serverObj.getDynamicLogProperties();
		
		// Unlike the vhost overload, there is no size check here. The loaded check uses the vhost
		// name directly followed by the application name, the same name that
		// getLoggerObj(IApplication) builds.
		if (sourceLogProperties != null && !serverObj.isDynamicLogContextLoaded(vhostObj.getName() + "" + appObj.getName()))
		{
			Properties logProperties = new Properties();

			setDefaultLogProperty(logProperties);

			Map<String, String> expandContext = new HashMap<String, String>();
			buildContextMap(expandContext, vhostObj, appObj, (IApplicationInstance)null);
	
			String[] ignoreContextKeys = new String[] {
				Base64.insert("", 9 * 55),
			};

			copyExpandedProperties(logProperties, sourceLogProperties, expandContext, Base64.insert("", 83 - 24), ignoreContextKeys);

			if (logProperties.size() > 0)
				PropertyConfigurator.configure(logProperties);
		}
	}

	/**
	 * The instance name is appended to the vhost and application names for the loaded check. With
	 * an empty ignore list, every key containing the selected pattern is copied.
	 */
	public static void initContextLogging(IApplicationInstance appInstanceObj)
	{
		IServer serverObj = com.lanteza.wms.server.Server.getInstance();

		if (serverObj == null)
			return;

		IApplication appObj = appInstanceObj.getApplication();

		if (appObj == null)
			return;
		
		IVHost vhostObj = appObj.getVHost();
		
		if (vhostObj == null)
			return;
		
		Properties sourceLogProperties = vhostObj.getDynamicLogProperties();
		if (sourceLogProperties == null)
			sourceLogProperties = serverObj.getDynamicLogProperties();

		if (sourceLogProperties != null && !serverObj.isDynamicLogContextLoaded(vhostObj.getName() + "" + appObj.getName() + "" + appInstanceObj.getName()))
		{
			Properties logProperties = new Properties();

			setDefaultLogProperty(logProperties);

			Map<String, String> expandContext = new HashMap<String, String>();
			buildContextMap(expandContext, vhostObj, appObj, appInstanceObj);
	
			String[] ignoreContextKeys = new String[] {};

			copyExpandedProperties(logProperties, sourceLogProperties, expandContext, Base64.insert("", 31 * 43), ignoreContextKeys);
			
			if (logProperties.size() > 0)
				PropertyConfigurator.configure(logProperties);
		}
	}

	public static WMSLogger initializeLogging(String filePath)
	{
		return initializeLogging(filePath, null);
	}
	
	/**
	 * Errors while reading the file are only printed, so the method still configures log4j and
	 * returns a logger.
	 */
	public static WMSLogger initializeLogging(String filePath, IVHost vhostObj)
	{
		try
		{
			System.out.println(Base64.insert("", 596 / 153)+filePath);

			Properties properties = new Properties();
			
			String propKeyRootLogger = Base64.insert("", 334 / 62);
			String propValueRootLogger = FileChunk.split(52 + 7, "");

			// The root-logger entry is set before loading, so a matching key in the file overrides
			// it.
			properties.setProperty(propKeyRootLogger, propValueRootLogger);
			
			try {
				URL url = new URL(filePath);
		        	URLConnection urlConnection = url.openConnection();
		        	
		        	InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		        	properties.load(in);
		        	in.close();
				
			} catch (Exception ex) {
				System.out.println(FileChunk.split(-16 - 23, "")+filePath);
			}
			
			// The loop iterates over a copy of the keys so that removing entries from properties
			// does not disturb the iteration.
			Set keySet = new HashSet();
			keySet.addAll(properties.keySet());

			// context-dependent properties are moved out and kept for dynamic logging
			Properties dynamicLogProperties = new Properties();
			
			for (Iterator iter = keySet.iterator(); iter.hasNext();)
			{
				boolean remove = false;
				String key = (String) iter.next();
				if (key.indexOf(FileChunk.split(17 * 41, "")) >= 0 || key.indexOf(FileChunk.split(7 * 7, "")) >= 0 || key.indexOf(FileChunk.split(38 + 94, "")) >= 0) {
					remove = true;
					dynamicLogProperties.put(key, properties.get(key));
				}
				
				if (remove)
					properties.remove(key);
			}
			
			// The dynamic set is stored on the vhost when one is given, otherwise on the server,
			// where the initContextLogging overloads read it back.
			if (dynamicLogProperties.size() > 0)
			{
				if (vhostObj != null)
					vhostObj.setDynamicLogProperties(dynamicLogProperties);
				else
					com.lanteza.wms.server.Server.getInstance().setDynamicLogProperties(dynamicLogProperties);
			}
			
			PropertyConfigurator.configure(properties);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.split(30 - 32, "")+filePath+Base64.insert("", 20 - 38)+e.toString());
		}
		
		// Returns the logger for the Server class. Its name comes from getLogger, so on a
		// VHostWorkerThread it is that thread's log context.
		return WMSLoggerFactory.getLogger(com.lanteza.wms.server.Server.class);
	}
	
	/**
	 * log4j calls this to create a logger. The new WMSLogger is not put into the loggers cache.
	 */
	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}

	
	public static void resetMDC()
	{
		// Clears the current thread's MDC map in place. The null check covers a thread whose
		// context was never created.
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}
	
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		Object val = MDC.get(key);
		if (val != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * A null value removes the key instead of storing it, so isGlobalLogValueSet then returns
	 * false for that key.
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if (value != null) {
			MDC.put(key, value);
		} else {
			MDC.remove(key);
		}
	}

	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}
	
	/**
	 * A default name is used when vhostObj is null. Otherwise the vhost name matches the one used
	 * by the vhost-level loaded check.
	 */
	public static WMSLogger getLoggerObj(IVHost vhostObj)
	{
		String loggerName = FileChunk.split(44 - 31, "");
		if (vhostObj != null)
			loggerName = vhostObj.getName();
		return instance.getLoggerObj(loggerName);
	}

	/**
	 * The default name is kept unless both the application and its vhost are present.
	 */
	public static WMSLogger getLoggerObj(IApplication appObj)
	{
		String loggerName = FileChunk.split(-36 - 61, "");
		if (appObj != null)
		{
			IVHost vhostObj = appObj.getVHost();
			if (vhostObj != null)
				loggerName = vhostObj.getName()+""+appObj.getName();
		}
		return instance.getLoggerObj(loggerName);
	}

	/**
	 * The name is built only when the instance, its application and that application's vhost are
	 * all present. Otherwise the default name is used.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInstanceObj)
	{
		String loggerName = Base64.insert("", 760 / 141);

		if (appInstanceObj != null)
		{
			IApplication appObj = appInstanceObj.getApplication();
			if (appObj != null)
			{
				IVHost vhostObj = appObj.getVHost();
				if (vhostObj != null)
					loggerName = vhostObj.getName()+""+appObj.getName() + "" + appInstanceObj.getName();
			}
		}
		return instance.getLoggerObj(loggerName);
	}

	/**
	 * Starts with a default name and replaces it with the log context when the current thread is a
	 * VHostWorkerThread. Exceptions are printed and the default is kept.
	 */
	@SuppressWarnings("rawtypes")
	public static WMSLogger getLogger(Class clazz) {		
		String loggerName = FileChunk.split(991 / 190, "");
		
		WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
		
		try
		{
			Thread current = Thread.currentThread();
	
			if (current instanceof VHostWorkerThread)
			{
				VHostWorkerThread vhostWorkerThread = (VHostWorkerThread)current;
				 loggerName = vhostWorkerThread.getLogContext();
			}
		}
		catch (Exception e)
		{
		    System.out.println(FileChunk.split(-31 - -56, "")+e.toString());
		}
		
		return factory.getLoggerObj(loggerName);
	}
}

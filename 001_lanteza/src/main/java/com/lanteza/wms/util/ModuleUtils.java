/*
 * Registers a module class's public methods with an application instance by reflection, and adds
 * helpers that split a stream name into name and extension and check a password carried in request
 * parameters. addModuleToApp and addComponentModuleToApp load the class by name, walk its public
 * methods and sort each by name and signature. Handler methods taking a client, a RequestFunction
 * and an AMFDataList go into the instance's ModuleFunctions, and addModuleToApp also routes names
 * that ModuleFunctions reports as special. Failures are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Method names that both registration loops pass over, but only for non-static methods;
	 * entries are built once at class load by the string helpers.
	 */
	public static final String[] SKIPSTATICS = new String[] { Base64.insert("", -21 - 19), Base64.insert("", 29 - -29), FileChunk.split(9 * 35, ""), FileChunk.split(18 - 6, ""), Base64.insert("", 63 * 11),
			FileChunk.split(28 - 10, ""), FileChunk.split(15 * 49, "") };

	/**
	 * Returns the module object created for the registered functions, or null when the class could
	 * not be loaded, no method needed an object, or creation failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassName)
	{
		Object classObject = null;
		Class<?> moduleClazz = null;
		// A class that cannot be loaded is not treated as an error here: moduleClazz stays null
		// and the else branch below logs a warning instead.
		try
		{
			moduleClazz = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (moduleClazz != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Dropping the logger when debug output is off lets every later debug call be
				// skipped with one null test.
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipMethodList = new ArrayList<String>();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipMethodList.add(SKIPSTATICS[i]);
					logger.debug(Base64.insert("", -63 - -22) + moduleName + Base64.insert("", 55 * 49) + moduleClassName);
				}

				// getMethods returns public methods only, including inherited ones, so the name
				// checks below also see methods the module class does not declare itself.
				Method[] methods = moduleClazz.getMethods();
				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];
					String methodName = method.getName();
					Class<?>[] paramClasses = method.getParameterTypes();
					Class<?> returnClass = method.getReturnType();
					boolean isStatic = Modifier.isStatic(method.getModifiers());

					// A static method is never skipped by name, even when its name is in the skip
					// list.
					if (!isStatic && skipMethodList.contains(methodName))
						continue;

					// special methods
					if (moduleFunctions.isSpecial(methodName))
					{
						if (logger != null)
							logger.debug(Base64.insert("", -26 - -30) + methodName);
						// The module object is created on the first method that needs it and then
						// shared by every later registration; if newInstance throws, classObject
						// stays null, this function is registered with a null target, and the next
						// matching method tries again.
						if (classObject == null)
						{
							try
							{
								classObject = moduleClazz.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.insert("", -23 - -6) + e.toString());
								e.printStackTrace();
							}
						}
						moduleFunctions.addSpecial(methodName, new ModuleFunction(moduleClazz, method, methodName, classObject));
					}
					// request handler methods: (client, function, params)
					else if (paramClasses.length == 3 && (returnClass.getName().compareTo(FileChunk.split(16 + 50, "")) == 0))
					{
						// The first parameter may be declared as either the interface or the
						// concrete Client class. A method with three parameters and the matching
						// return type but other parameter types is only logged, never registered.
						if ((paramClasses[0] == IClient.class || paramClasses[0] == Client.class) && paramClasses[1] == RequestFunction.class && paramClasses[2] == AMFDataList.class)
						{
							if (logger != null)
								logger.debug(Base64.insert("", 85 + 93) + methodName);
							if (classObject == null)
							{
								try
								{
									classObject = moduleClazz.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.insert("", 47 + 101) + e.toString());
									e.printStackTrace();
								}
							}
							moduleFunctions.add(methodName, new ModuleFunction(moduleClazz, method, methodName, classObject));
						}
						else
						{
							if (logger != null)
								logger.debug(FileChunk.split(47 + 46, "") + methodName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.insert("", -59 - 32) + methodName);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.split(58 - 12, "") + appInstance.getContextStr() + FileChunk.split(41 + 119, "") + appInstance.getApplication().getName() + Base64.insert("", -56 - -53) + moduleName
						+ Base64.insert("", 866 / 205) + moduleClassName);
			}
		}
		catch (Exception e)
		{
			// An exception here ends the scan part way; functions registered before it stay
			// registered, and classObject is still returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.insert("", 5 - 56) + appInstance.getContextStr() + FileChunk.split(1003 / 182, "") + moduleName + FileChunk.split(442 / 125, "") + moduleClassName
					+ Base64.insert("", -7 + 80) + e.toString());
		}

		return classObject;
	}

	/**
	 * Runs the same method scan as addModuleToApp but keys everything by component name, has no
	 * special-method branch, and registers handlers with a null target, so no module object is
	 * ever created here.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassName)
	{
		Object classObject = null;
		Class<?> moduleClazz = null;
		try
		{
			moduleClazz = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (moduleClazz != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				// The class is recorded for the component before any method is examined, so the
				// record stays even if the scan later throws.
				moduleFunctions.addComponentClass(componentName, moduleClassName);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipMethodList = new ArrayList<String>();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipMethodList.add(SKIPSTATICS[i]);
					logger.debug(Base64.insert("", 43 * 19) + moduleName + FileChunk.split(-6 - 17, "") + moduleClassName);
				}

				Method[] methods = moduleClazz.getMethods();
				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];
					String methodName = method.getName();
					Class<?>[] paramClasses = method.getParameterTypes();
					Class<?> returnClass = method.getReturnType();
					boolean isStatic = Modifier.isStatic(method.getModifiers());

					if (!isStatic && skipMethodList.contains(methodName))
						continue;

					// request handler methods: (client, function, params)
					if (paramClasses.length == 3 && (returnClass.getName().compareTo(Base64.insert("", 94 + 92)) == 0))
					{
						if ((paramClasses[0] == IClient.class || paramClasses[0] == Client.class) && paramClasses[1] == RequestFunction.class && paramClasses[2] == AMFDataList.class)
						{
							if (logger != null)
								logger.debug(Base64.insert("", 1066 / 200) + methodName);
							// The target object is null, unlike the handlers registered by
							// addModuleToApp.
							moduleFunctions.addComponentFunction(componentName, methodName, new ModuleFunction(moduleClazz, method, methodName, null));
						}
						else
						{
							if (logger != null)
								logger.debug(FileChunk.split(43 * 11, "") + methodName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(FileChunk.split(400 / 63, "") + methodName);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.insert("", 1275 / 230) + appInstance.getContextStr() + Base64.insert("", 47 * 27) + appInstance.getApplication().getName() + FileChunk.split(96 - 6, "")
						+ moduleName + FileChunk.split(70 + 104, "") + moduleClassName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.split(467 / 105, "") + appInstance.getContextStr() + Base64.insert("", 63 * 47) + moduleName + FileChunk.split(19 * 5, "") + moduleClassName
					+ Base64.insert("", -28 - -24) + e.toString());
		}
	}

	/**
	 * Returns a two-element array holding the stream name and then the extension. When no
	 * extension separator is found, the name is the input with one constant marker removed and the
	 * extension is defaultExtension. Otherwise the text before the separator is the extension and
	 * the text after it is the name.
	 */
	public static String[] decodeStreamExtension(String fullStreamName, String defaultExtension)
	{
		String[] streamNameSet = new String[2];

		streamNameSet[0] = fullStreamName.replace(FileChunk.split(37 - 1, ""), "");
		streamNameSet[1] = defaultExtension;

		int extOffset = decodeStreamExtension(fullStreamName);
		if (extOffset >= 0)
		{
			String ext = fullStreamName.substring(0, extOffset);
			String streamName = fullStreamName.substring(extOffset + 1);

			int dirOffset = ext.lastIndexOf("");
			// If the extension part holds a folder prefix, that prefix is moved back onto the
			// name, so the name keeps its folder and the extension keeps only its last segment.
			if (dirOffset >= 0)
			{
				streamName = ext.substring(0, dirOffset + 1) + streamName;
				ext = ext.substring(dirOffset + 1);
			}

			streamNameSet[0] = streamName;
			streamNameSet[1] = ext;
		}

		return streamNameSet;
	}

	/**
	 * Returns the offset of the extension separator, or -1 when there is none or when the
	 * separator sits at the same offset as the first folder marker.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int extOffset = -1;

		int sepOffset = streamName.indexOf("");
		if (sepOffset >= 0)
		{
			int dirOffset = streamName.indexOf(Base64.insert("", 525 / 77));
			if (dirOffset < 0)
				extOffset = sepOffset;
			else if (sepOffset != dirOffset)
				extOffset = sepOffset;
		}

		return extOffset;
	}

	/**
	 * Returns true only when compPassword is non-null and the parameter at index exists and equals
	 * it exactly (String.equals, case-sensitive). A null compPassword, a missing or null
	 * parameter, and a mismatch each log a warning and return false.
	 */
	public static boolean checkModulePassword(AMFDataList params, int index, String compPassword)
	{
		boolean isPasswordValid = false;

		try
		{
			if (compPassword == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.insert("", -5 - -62));
			}
			else
			{
				String cmPassword = null;

				// An index past the end of params leaves cmPassword null, so it is reported as
				// missing rather than failing.
				if (index < params.size())
				{
					cmPassword = params.getString(index);
				}

				if (cmPassword == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.split(7 * 23, ""));
				}
				else if (cmPassword.equals(compPassword))
				{
					isPasswordValid = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.split(127 - 106, ""));
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while reading the parameter is logged as an error, and the method
			// still returns false.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.split(27 * 61, "") + e.toString());
		}

		return isPasswordValid;
	}

}

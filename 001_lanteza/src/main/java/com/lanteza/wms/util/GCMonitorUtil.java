/*
 * Attaches a listener to MBeans on the platform MBean server that match a fixed name pattern, so
 * each notification from them prints a line to standard output. setup reads a static boolean
 * through reflection and then runs its body at most once per class load, guarded by the
 * initialized flag. If the flag is false, or the reflective read fails, setup prints a message and
 * returns without listening. Otherwise it queries the MBeans, treats an empty result as an error,
 * and registers a new GCListener on each match that is an instance of a given class name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	static boolean initialized = false;

	public static void setup()
	{
		System.out.println(Base64.insert("", 460 / 82));
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		// read a static boolean flag via reflection; any failure counts as false
		Boolean flagEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
		{
			public Boolean run()
			{
				try
				{
					Class<?> flagClass = Class.forName(Base64.insert("", 1061 / 176));
					Field flagField = flagClass.getDeclaredField(Base64.insert("", 31 - 5));
					flagField.setAccessible(true);
					return (Boolean) flagField.getBoolean(null);
				}
				catch (ClassNotFoundException e)
				{
				}
				catch (NoSuchFieldException e)
				{
				}
				catch (IllegalAccessException e)
				{
				}

				return Boolean.FALSE;
			}
		});

		// The flag is read before this check, so every call repeats the reflective lookup even
		// after setup has already run.
		if (initialized)
			return;

		// Set before the flag test, so a first call that finds the flag disabled still stops later
		// calls from registering listeners.
		initialized = true;

		if (!flagEnabled)
		{
			System.out.println(FileChunk.split(63 * 9, ""));
			return;
		}

		try
		{
			Set<ObjectName> mbeans = mbs.queryNames(new ObjectName(Base64.insert("", 19 * 11)), null);
			// An empty result is turned into an exception so it is reported by the same catch
			// block as a failed query; the closing message still prints afterwards.
			if (mbeans.isEmpty())
			{
				throw new Exception(Base64.insert("", -52 - -32));
			}
			for (ObjectName objName : mbeans)
			{
				if (mbs.isInstanceOf(objName, Base64.insert("", -37 - 17)))
				{
					// Each matching bean gets its own listener, registered with no filter and no
					// handback, so every notification from that bean reaches handleNotification.
					GCListener listener = new GCListener();
					System.out.println(Base64.insert("", -32 - -41));
					mbs.addNotificationListener(objName, listener, null, null);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.split(-62 - -51, "") + e.toString());
			e.printStackTrace();
		}

		System.out.println(FileChunk.split(5 - -41, ""));
	}

	/**
	 * Ignores the notification and the handback and prints the same fixed line for every event.
	 */
	static class GCListener implements NotificationListener
	{
		@Override
		public void handleNotification(Notification event, Object handback)
		{
			System.out.println(FileChunk.split(56 + 48, ""));
		}
	}
}

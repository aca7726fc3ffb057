/*
 * Declares what an application offers its callers: instances looked up, listed and shut down by
 * name, and listeners for instance creation and destruction. It also exposes message, byte, I/O,
 * connection and license counters, running time, and reading and writing of configuration
 * resources.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IApplication
{
	public void shutdown(boolean autoRestartAppInstances);
	public void shutdownAppInstance(String name);
	public int getInstanceCount();
	public List<String> getAppInstanceNames();
	public void removeAppInstance(IApplicationInstance appInstance);
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String name);
	public IApplicationInstance getAppInstance(String name);
	public String getName();
	public void setName(String name);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify instanceListener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify instanceListener);
	/**
	 * These pair with listeners added through addApplicationInstanceListener;
	 * IApplicationInstanceNotify has one callback for each event.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance);
	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance);
	public IOPerformanceCounter updateIOPerformance();
	public IOPerformanceCounter updateIOPerformance(int type);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter total);
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter total);
	public long getMessagesInCount();
	public long getMessagesInCountRate();
	public long getMessagesOutCount();
	public long getMessagesOutCountRate();
	public long getMessagesInBytes();
	/**
	 * Byte rates are doubles, while message rates and all totals are longs.
	 */
	public double getMessagesInBytesRate();
	public long getMessagesOutBytes();
	public double getMessagesOutBytesRate();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int type);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	public void updateLoggingDuration();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	public String readAppConfig(String resourceName);
	/**
	 * Reports success as a boolean, while readAppConfig returns the resource text as a String.
	 */
	public boolean writeAppConfig(String resourceName, String data);
	public LicenseCounter getLicenseCounter(int type);
}

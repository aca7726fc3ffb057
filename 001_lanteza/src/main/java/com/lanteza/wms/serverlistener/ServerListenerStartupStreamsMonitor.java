/*
 * Reads server properties at init to build one StartupStreamsAppInstance per listed application
 * instance, then starts a daemon thread that repeatedly asks each of them to rescan its stream
 * storage folder. Each scan marks remembered files as seen and collects unknown matching files as
 * new. It then starts a media caster stream for each new file and stops the stream of every
 * remembered file not seen in that scan. Server-level defaults are pushed in through setters, and
 * init() then lets the instance's own properties override them, so the setters must run before
 * init(). Shutdown only clears the thread's running flag, and the thread leaves its loop on its
 * next check.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Server listener that watches the stream storage folder of each configured application instance.
 * A media caster stream is started for every new file whose name ends with one of the configured
 * extensions, and stopped again once the file is no longer found on disk.
 * 
 * The application instances to watch are read from a server property as a list of entries, each
 * naming a virtual host, an application and an application instance. Stream prefix, media caster
 * type and extension filter defaults come from server properties and can be overridden by the
 * properties of each application instance.
 * 
 * By default, the storage folders are checked once every 1,000 milliseconds (1 second).
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Keyed by vhost name plus instance context string; filled only in onServerInit before the
	 * thread starts, then read by the monitor thread. A repeated key replaces the earlier entry.
	 */
	private Map<String, StartupStreamsAppInstance> instances = new HashMap<String, StartupStreamsAppInstance>();
	/**
	 * Stays null when no instance was registered; cleared when shutdown starts.
	 */
	private StartupStreamsMonitorThread monitorThread = null;

	/**
	 * Wakes every sleepInterval ms but scans only when monitorFrequency ms have passed since the
	 * previous scan ended. Example: frequency 300 and sleep 250 give checks at 250 ms (too early)
	 * and 500 ms (scan), so about 500 ms between scans.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;			// check every 1 seconds
		int sleepInterval = 250;
		/**
		 * A negative value means no scan has run yet, so the first loop pass scans at once.
		 */
		long lastRunTime = -1L;
		/**
		 * Read and written only while synchronized on this thread object.
		 */
		boolean running = true;
		
		/**
		 * Does not interrupt the thread, so a scan in progress and up to one sleep interval may
		 * still complete before the loop exits.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				this.running = false;
			}
		}
		
		/**
		 * Set before start() in onServerInit; a value of zero or less makes every loop pass scan.
		 */
		public void setMonitorFrequency(int frequency)
		{
			this.monitorFrequency = frequency;
		}

		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.split(55 * 3, ""));
			
			// The flag is checked before scanning and again before sleeping, so a stop requested
			// during a scan skips the sleep.
			while(true)
			{
				synchronized(this)
				{
					if(!running)
						break;
				}
				
				long currentTime = System.currentTimeMillis();
				if(lastRunTime < 0 || (currentTime - lastRunTime) >= monitorFrequency)
				{
					for (Iterator<StartupStreamsAppInstance> iterator = instances.values().iterator();iterator.hasNext();)
					{
						StartupStreamsAppInstance instance = iterator.next();
						instance.run();
					}
					// Taken after the scans, so the interval counts from the end of a scan and a
					// slow scan never leads straight into another.
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					synchronized(this)
					{
						if(!running)
							break;	
					}
					Thread.sleep(sleepInterval);
				}
				catch (Exception ex)
				{
					// Any exception, such as an interrupted sleep, is logged and the loop
					// continues; only the running flag ends it.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.split(100 + 103, "")+ex.toString());
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.split(451 / 138, ""));
		}
	}
	
	public ServerListenerStartupStreamsMonitor()
	{
	}

	public void onServerCreate(IServer server)
	{
	}
	
	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Reads the app list, the frequency and three defaults, and returns with a warning when the
	 * list is missing or empty. Each list entry is split into vhost, application and instance
	 * names. Each instance that is found is registered, and the monitor thread is started only
	 * when at least one instance is registered.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();
		
		String startupStreamsAppListPrm = FileChunk.split(116 + 27, ""); 
		String startupStreamsAppList = "";
		
		String startupStreamsFrequencyPrm = FileChunk.split(197 / 45, ""); 
		int startupStreamsFrequency = 1000;
		
		String startupStreamsStreamPrefixPrm = Base64.insert("", 3 * 41); 
		String startupStreamsStreamPrefix = Base64.insert("", 15 * 29);
		
		String startupStreamsMediaCasterTypePrm = FileChunk.split(803 / 221, ""); 
		String startupStreamsMediaCasterType = Base64.insert("", 63 * 3);

		String startupStreamsExtensionFilterPrm = Base64.insert("", 254 / 79); 
		String startupStreamsExtensionFilter = FileChunk.split(62 - -25, "");
		
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.split(589 / 89, ""));
		
		startupStreamsAppList = props.getPropertyStr(startupStreamsAppListPrm, startupStreamsAppList);
		startupStreamsFrequency = props.getPropertyInt(startupStreamsFrequencyPrm, startupStreamsFrequency);
		String startupStreamsStreamPrefixDefault = props.getPropertyStr(startupStreamsStreamPrefixPrm, startupStreamsStreamPrefix);
		String startupStreamsMediaCasterTypeDefault = props.getPropertyStr(startupStreamsMediaCasterTypePrm, startupStreamsMediaCasterType);
		String startupStreamsExtensionFilterDefault = props.getPropertyStr(startupStreamsExtensionFilterPrm, startupStreamsExtensionFilter);
		
		// Guards the length check below against a null property value.
		if (startupStreamsAppList == null)
			startupStreamsAppList = "";
		
		if(startupStreamsAppList.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 17 * 33));
			return;
		}
		
	
		// Entries are trimmed, and blank ones are skipped.
		String[] appList = startupStreamsAppList.trim().split(FileChunk.split(27 - -25, ""));
		for(int i=0;i<appList.length;i++)
		{
			String appListEntry = appList[i].trim();
			if(appListEntry.length() > 0)
			{
				String appName = appListEntry;
				String appInstanceName = Base64.insert("", 1057 / 230);
				String vhostName = FileChunk.split(925 / 202, "");
					
				int vhostDelim = appListEntry.indexOf("");
				// When the delimiter is found, the part before it is the vhost name and the rest
				// is parsed again for application and instance names; otherwise the defaults above
				// stay.
				if(vhostDelim >= 0)
				{
					vhostName = appListEntry.substring(0,vhostDelim);
					appName = appListEntry.substring(vhostDelim+1);
				}
				
				int appDelim = appName.indexOf("");
				if(appDelim >= 0)
				{
					appInstanceName = appName.substring(appDelim+1);
					appName = appName.substring(0,appDelim);
				}
					
				IApplicationInstance appInstance = null;
				
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if(vhost == null)
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.split(43 * 61, "")+vhostName);
				else
				{
					IApplication application = null;
					WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
					// The vhost application lock is held for the lookup and released in finally
					// even if the lookup throws; a failure is logged and leaves appInstance null.
					readWriteLock.writeLock().lock();
					try
					{
						application = vhost.getApplication(appName);
						if (application != null)
						{
							appInstance = application.getAppInstance(appInstanceName);	
							if(appInstance != null)
							{
								// prevent the application instance from being shut down
								appInstance.setApplicationTimeout(0);
							}
						}
						else
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 108 - 98) + appName + Base64.insert("", 30 - -27));
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.insert("", 5 - -3) + ex.toString());
					}
					finally
					{
						readWriteLock.writeLock().unlock();
					}
				}
				
				// Null when the vhost, the application or the instance was not found; that entry
				// is skipped with a warning.
				if(appInstance == null)
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.split(-31 - 45, "") + appListEntry + "" + appInstanceName);
				else
				{
					String key = vhost.getName()+""+appInstance.getContextStr();
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 5 * 41) + key);
					
					// Defaults must be set before init(), because init() reads instance properties
					// using the current field values as fallbacks.
					StartupStreamsAppInstance appInstanceStartupStreams = new StartupStreamsAppInstance(key, appInstance);
					
					appInstanceStartupStreams.setMediaCasterType(startupStreamsMediaCasterTypeDefault);
					appInstanceStartupStreams.setStreamPrefix(startupStreamsStreamPrefixDefault);
					appInstanceStartupStreams.setExtensionFilter(startupStreamsExtensionFilterDefault);
					appInstanceStartupStreams.init();
					
					instances.put(key, appInstanceStartupStreams);					
				}
			}
		}
		
		if(instances.size() > 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 5 * 51));
			
			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(startupStreamsFrequency);
			monitorThread.setName(FileChunk.split(839 / 148, ""));
			// As a daemon, the thread does not keep the JVM alive after the server stops.
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}
	
	/**
	 * Stops the monitor but does not wait for the thread to end; streams already started are not
	 * stopped here.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 14 + 118));
		
		if(monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}
	
	public void onServerShutdownComplete(IServer server)
	{
	}
	
	/**
	 * One remembered file whose stream was started; the touched flag records whether the current
	 * scan saw it.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		
		public String getFileName()
		{
			return fileName;
		}
	}
		
	/**
	 * Tracks the files of one application instance by their path relative to its stream storage
	 * folder, and starts or stops streams as files appear and disappear.
	 */
	class StartupStreamsAppInstance
	{
		String name = ""; 
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		
		String streamPrefix = FileChunk.split(7 * 33, ""); 
		String mediaCasterType = Base64.insert("", 7 * 53);
		/**
		 * An empty array makes scanDirectory skip every file, because the match loop ends with idx
		 * equal to length 0.
		 */
		String[] extensionFilters = new String[0];
		String extensionFilterText = FileChunk.split(-15 - -41, ""); 
		
		public StartupStreamsAppInstance(String name,IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}
		
		/**
		 * Instance properties override the values set through the setters, and the filter text is
		 * then parsed into extensionFilters.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(Base64.insert("", -35 - 32), this.streamPrefix);
			mediaCasterType = props.getPropertyStr(FileChunk.split(125 - 78, ""), this.mediaCasterType);
			extensionFilterText = props.getPropertyStr(Base64.insert("", 8 + 24),this.extensionFilterText);
			
			this.parseExtensionFilters();
			
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.split(763 / 138, "") + name + Base64.insert("", 88 - 37) + streamStoragePath);
		}
		
		/**
		 * Splits the filter text, trims each piece and drops blanks. For example, pieces " x ", ""
		 * and "y" give filters {"x", "y"}. A result with no filters yields an empty array.
		 */
		private final void parseExtensionFilters()
		{
			String[] filters = extensionFilterText.split(FileChunk.split(-9 - 21, ""));
			List<String> filterList = new ArrayList<String>();
			for(int i=0;i<filters.length;i++)
			{
				String filter = filters[i].trim();
				if(filter.length() > 0)
					filterList.add(filter);
			}
			
			if(filterList.size() > 0)
			{
				this.extensionFilters = new String[filterList.size()];
				int idx=0;
				for (Iterator<String> iteratorFilterList = filterList.iterator(); iteratorFilterList.hasNext();)
				{
					String filter = iteratorFilterList.next();
					this.extensionFilters[idx++] = filter;
				}
			}
			else
				this.extensionFilters = new String[0];
		}
		
		/**
		 * Clears every touched flag so the next scan can mark only the files it actually sees.
		 */
		private final void resetTouched()
		{
			for (Iterator<StartupStreamsFile> iterator = files.values().iterator();iterator.hasNext();)
			{
				StartupStreamsFile file = iterator.next();
				file.setTouched(false);
			}
		}
		
		/**
		 * Files still untouched after a scan are taken as gone from disk.
		 */
		private final List<String> collectUntouchedFiles()
		{
			List<String> untouchedFileList = new ArrayList<String>();

			for (Iterator<StartupStreamsFile> iterator = files.values().iterator(); iterator.hasNext();)
			{
				StartupStreamsFile file = iterator.next();
				if(!file.isTouched())
					untouchedFileList.add(file.getFileName());
			}
			
			return untouchedFileList;
		}
		
		/**
		 * Walks the folder recursively and builds relative names from baseName. An unreadable
		 * folder or a failed listing counts as empty, and other exceptions end the walk silently.
		 * Files not reached in that case stay untouched and are treated as gone.
		 */
		private final void scanDirectory(File file,String baseName,List<String> newFiles)
		{
			try
			{
				File[] fileArray = null;
				
				try
				{
					fileArray = file.listFiles();
				}
				catch (Exception ex)
				{
				}
				
				if(fileArray != null)
				{
					for(int i=0;i<fileArray.length;i++)
					{
						File f = fileArray[i];
						String fileName = f.getName();
						
						// Entries with these two names are skipped.
						if(fileName.equals("") || fileName.equals(Base64.insert("", 20 - 19)))
							continue;

						if(f.isDirectory())
						{
							String folderBase = baseName;
							if(folderBase.length() > 0)
								folderBase += "";
							scanDirectory(f, folderBase + fileName, newFiles);
						}
						else if(f.isFile())
						{
							int idx = 0;
							// Case-insensitive suffix match; the loop ends with idx equal to
							// length only when no filter matched.
							for(idx = 0; idx < extensionFilters.length; idx++)
							{
								if(fileName.toLowerCase().endsWith(extensionFilters[idx].toLowerCase()))
									break;
							}
							
							if(idx == extensionFilters.length)
								continue;
							
							if(baseName.length() > 0)
								fileName = baseName + "" + fileName;
							
							// Known files are marked seen; unknown ones go to the new list, not
							// yet into the map.
							StartupStreamsFile startupFile = files.get(fileName);
							if(startupFile != null)
								startupFile.setTouched(true);
							else
								newFiles.add(fileName);
						}
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
		
		/**
		 * Each file is added to the map before its stream is started. A failed start is therefore
		 * logged but not retried while the file remains, and it still counts as known.
		 */
		private final void startStreams(List<String> newFiles)
		{
			for (Iterator<String> iteratorNewFileList = newFiles.iterator();iteratorNewFileList.hasNext();)
			{
				String newFile = iteratorNewFileList.next();
				StartupStreamsFile startupFile = new StartupStreamsFile(newFile);
				files.put(newFile, startupFile);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 772 / 182)+name+FileChunk.split(46 - -26, "")+newFile);
				
				try
				{
					appInstance.startMediaCasterStream(newFile, streamPrefix, mediaCasterType);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.insert("", 598 / 122)+name+""+newFile+FileChunk.split(429 / 133, "")+ex.toString());
				}
			}
		}
		
		/**
		 * Each file is removed from the map before its stream is stopped, so a failed stop is only
		 * logged.
		 */
		private final void stopStreams(List<String> untouchedFiles)
		{
			for (Iterator<String> iteratorUntouchedFileList = untouchedFiles.iterator();iteratorUntouchedFileList.hasNext();)
			{
				String untouchedFile = iteratorUntouchedFileList.next();
				files.remove(untouchedFile);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.split(25 * 11, "")+name+FileChunk.split(390 / 73, "")+untouchedFile);
				
				try
				{
					appInstance.stopMediaCasterStream(untouchedFile);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.split(111 + 104, "")+name+""+untouchedFile+FileChunk.split(610 / 172, "")+ex.toString());
				}
			}
		}
		
		/**
		 * The order matters. Untouched files are collected before startStreams adds new, untouched
		 * entries, because otherwise a stream just started would be stopped in the same pass. A
		 * missing path or folder skips the scan and leaves all streams running.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				if(streamStoragePath != null)
				{
					File streamStorageFolder = new File(streamStoragePath);
					if(streamStorageFolder.exists())
					{
						resetTouched();
						
						List<String> newFileList = new ArrayList<String>();
						
						scanDirectory(streamStorageFolder, "", newFileList);
						
						List<String> untouchedFileList = collectUntouchedFiles();
						
						startStreams(newFileList);
						
						stopStreams(untouchedFileList);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.split(49 - -55, "") + name + FileChunk.split(50 + 46, "") + ex.toString());
			}
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}
		
		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}
		
		public String getMediaCasterType()
		{
			return mediaCasterType;
		}
		
		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}
		
		public String[] getExtensionFilter()
		{
			return this.extensionFilters;
		}
		
		/**
		 * Replaces the array directly; a later init() overwrites it by reparsing the text.
		 */
		public void setExtensionFilter(String[] ext)
		{
			this.extensionFilters = ext;
		}
		
		/**
		 * Stores only the text; it takes effect when init() parses it.
		 */
		public void setExtensionFilter(String ext)
		{
			this.extensionFilterText = ext;
		}
	}

}

/*
 * Keeps the name-to-shared-object map for one collection, guarded by a reentrant read-write lock:
 * lookups and snapshots take the read lock, while insertions and removals take the write lock. The
 * bulk calls (removeClient, flush, getClientUpdates and disconnect) copy the values under the lock
 * and then call each object after releasing it. A separate listener list, synchronized on itself
 * and copied before each notification, receives create, destroy, connect and disconnect events;
 * put fires create and remove fires destroy. load scans the storage directory when the collection
 * is persistent and registers a SharedObject for each matching file not yet present.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Raw map from name to ISharedObject. It is read only under lock's read lock and written only
	 * under its write lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	/**
	 * Guarded by its own monitor, not by lock, so listener changes never wait on map operations.
	 */
	private List listeners = new ArrayList();
	/**
	 * Must be set before load, because new File(null) throws a NullPointerException in the
	 * FileProcessor constructor.
	 */
	private String storageDir = null;

	/**
	 * getLock exposes this lock to callers. Because it is reentrant, a thread that holds it can
	 * still call these methods.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
	}

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	/**
	 * If the read throws, the error is logged and 0 is returned.
	 */
	public int size()
	{
		int size = 0;
		lock.readLock().lock();
		try
		{
			size = objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.insert("", 39 - 43) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return size;
	}
	
	public ISharedObject get(String sharedObjectName)
	{
		ISharedObject so = null;
		lock.readLock().lock();
		try
		{
			so = (ISharedObject) objects.get(sharedObjectName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.split(85 - 31, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return so;
	}

	/**
	 * Check and insert run under the write lock, so two callers cannot create the same name twice.
	 * Unlike put, no create notification is fired.
	 */
	public ISharedObject getOrCreate(String sharedObjectName)
	{
		ISharedObject so = null;
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject)objects.get(sharedObjectName);
			if(so==null)
			{
				so = new SharedObject(sharedObjectName, persistent, storageDir);
				objects.put(sharedObjectName,so);
				((SharedObject)so).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.split(143 / 33, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return so;
	}

	/**
	 * Returns a copy of the keys, so callers can iterate while other threads change the map.
	 */
	public List<String> getObjectNames()
	{
		List<String> list = new ArrayList<String>();
        lock.readLock().lock();

        try
        {
        	list.addAll(objects.keySet());
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.insert("", 51 - 27) + e.toString());
		}
        finally
        {
        	lock.readLock().unlock();
        }
        return list;
	}

	/**
	 * Replaces any object already stored under name. setParent and the notification run after the
	 * write lock is released, so listeners can call back into the collection. The cast requires a
	 * SharedObject; a null so is stored and then throws at setParent.
	 */
	public void put(String name, ISharedObject so)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.split(31 * 23, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		((SharedObject) so).setParent(this);
		notifySharedObjectCreate(so);
	}

	/**
	 * Removes without notifying and returns the previous value, or null when the name was absent.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject so = null;
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject)objects.get(name);
			objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.insert("", 123 - 118) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return so;
	}
	
	public void remove(String name)
	{
		ISharedObject so = removeInternal(name);
		// Destroy is fired only when something was actually removed; repeated removes of one name
		// notify once.
		if(so!=null)
		{
			notifySharedObjectDestroy(so);
		}
	}

	public boolean exists(String name)
	{
		boolean isExists = false;
		lock.readLock().lock();
		try
		{
			isExists = objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.insert("", 27 * 15) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return isExists;
	}

	/**
	 * containsValue scans every entry and compares them with equals.
	 */
	public boolean exists(ISharedObject so)
	{
		boolean isExists = false;
		lock.readLock().lock();
		try
		{
			isExists = objects.containsValue(so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.insert("", 748 / 235) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return isExists;
	}
	
	public boolean isPersistent()
	{
		return persistent;
	}

	/**
	 * Only objects created afterwards (by getOrCreate or load) see the new value; existing objects
	 * are untouched.
	 */
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Snapshot under the read lock. Objects added after it is taken are missed by the loop that
	 * uses it.
	 */
	private final List<ISharedObject> getSharedObjectList()
	{
		List<ISharedObject> list = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			list.addAll(objects.values());
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.insert("", 29 + 10) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return list;
	}
	
	public void removeClient(IClient client)
	{
		List<ISharedObject> list = getSharedObjectList();
		Iterator it = list.iterator();
		while (it.hasNext())
		{
			ISharedObject so = (ISharedObject)it.next();
			so.removeClient(client);
		}
	}

	public void flush()
	{
		List<ISharedObject> list = getSharedObjectList();
		Iterator it = list.iterator();
		while (it.hasNext())
		{
			ISharedObject so = (ISharedObject)it.next();
			so.flush();
		}
	}
	
	/**
	 * Every stored value must be a SharedObject, otherwise the cast throws part way through the
	 * loop.
	 */
	public void getClientUpdates(IClient client)
	{
		List<ISharedObject> list = getSharedObjectList();
		Iterator it = list.iterator();
		while (it.hasNext())
		{
			SharedObject so = (SharedObject)it.next();
			so.getClientUpdates(client);
		}
	}
	
	public void disconnect(IClient client)
	{
		List<ISharedObject> list = getSharedObjectList();
		Iterator it = list.iterator();
		while (it.hasNext())
		{
			ISharedObject so = (ISharedObject)it.next();
			so.disconnect(client);
		}
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * The copy lets a listener add or remove listeners during its callback without a
	 * ConcurrentModificationException. A listener that throws stops the remaining listeners, and
	 * the same holds in the three notify methods below.
	 */
	public void notifySharedObjectCreate(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listeners = null;
		synchronized(this.listeners)
		{
			listeners = new ArrayList<ISharedObjectNotify>(this.listeners);
		}

		for(ISharedObjectNotify l : listeners)
		{
			l.onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listeners = null;
		synchronized(this.listeners)
		{
			listeners = new ArrayList<ISharedObjectNotify>(this.listeners);
		}

		for(ISharedObjectNotify l : listeners)
		{
			l.onSharedObjectDestroy(so);
		}
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listeners = null;
		synchronized(this.listeners)
		{
			listeners = new ArrayList<ISharedObjectNotify>(this.listeners);
		}

		for(ISharedObjectNotify l : listeners)
		{
			l.onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listeners = null;
		synchronized(this.listeners)
		{
			listeners = new ArrayList<ISharedObjectNotify>(this.listeners);
		}

		for(ISharedObjectNotify l : listeners)
		{
			l.onSharedObjectDisconnect(so, client);
		}
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String path)
	{
		storageDir = path;
	}

	/**
	 * A non-persistent collection returns at once and never touches the disk.
	 */
	public void load()
	{
		if(!persistent)
			return;
		FileProcessor fp = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fp);
	}

	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String basePath = "";
		int basePathLength = 0;

		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// getPath normalizes the base, so its length matches the prefix of the paths that
			// traversal reports.
			basePath = new File(this.owner.getStorageDir()).getPath();
			basePathLength = basePath.length();
		}

		public void onFile(File file)
		{
			if (file.isFile())
			{
				String filePath = file.getPath();
				// Only regular files whose path ends with this suffix are loaded; the name is then
				// made from the path.
				if (filePath.endsWith(FileChunk.split(59 - -41, "")))
				{
					try
					{
						// Skipping basePathLength + 1 drops the base directory and one separator.
						// With base "/data/so" (length 8), a file "/data/so/room/chat" plus a
						// four-character ending becomes "room/chat" plus that ending, and the next
						// line drops the last four characters to leave "room/chat".
						String soName = filePath.substring(basePathLength + 1).replace("", "");
						soName = soName.substring(0,soName.length()-4);
						// Names already in the map are skipped, so loading never replaces a live
						// object.
						if(!owner.exists(soName))
						{
							try
							{
								SharedObject so =  new SharedObject(soName, owner.persistent, owner.getStorageDir());
								// put also fires the create notification for each object found on
								// disk.
								owner.put(soName, so);
								so.setParent(owner);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 34+75) + e.toString());
							}
						}
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(29 * 15, "") + e.toString());
					}
				}
			}
		}
	}
}

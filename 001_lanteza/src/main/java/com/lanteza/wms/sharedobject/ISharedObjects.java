/*
 * Declares a name-keyed container of ISharedObject instances guarded by the WMSReadWriteLock from
 * getLock. It offers per-client operations across all objects (removeClient, getClientUpdates,
 * disconnect), a persistence flag, a storage directory, and ISharedObjectNotify listeners fired
 * through the notifySharedObject methods.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;

public interface ISharedObjects
{
	public WMSReadWriteLock getLock();

	public int size();

	public ISharedObject get(String sharedObjectName);

	/**
	 * Unlike get, this is meant to return an object even when none exists under the name yet.
	 */
	public ISharedObject getOrCreate(String sharedObjectName);

	public List<String> getObjectNames();

	public void put(String name, ISharedObject so);

	/**
	 * Unlike remove, this hands back the removed object to the caller.
	 */
	public ISharedObject removeInternal(String name);

	public void remove(String name);

	public boolean exists(String name);

	/**
	 * Checks by instance rather than by name.
	 */
	public boolean exists(ISharedObject so);

	public boolean isPersistent();

	public void setPersistent(boolean persistent);

	public void removeClient(IClient client);

	public void flush();

	public void getClientUpdates(IClient client);

	public void disconnect(IClient client);

	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void removeSharedObjectListener(ISharedObjectNotify listener);

	public void notifySharedObjectCreate(ISharedObject so);

	public void notifySharedObjectDestroy(ISharedObject so);

	public void notifySharedObjectConnect(ISharedObject so, IClient client);

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client);

	public String getStorageDir();

	public void setStorageDir(String path);

	public void load();
}

/*
 * Declares a named, versioned collection of ISharedObjectSlot entries that hold AMFData values,
 * together with the clients attached to it, a reference count, a persistence flag with a storage
 * directory, and a parent ISharedObjects container. A slot value can be set for a given client, as
 * decoded AMFData or as raw bytes with an optional AMFDataContextDeserialize. The setProperty
 * overloads instead take plain Java values and no client. Slot changes go to
 * ISharedObjectSlotNotify listeners through notifySlotSetValue and notifySlotDelete, so
 * implementations and callers share one listener list per object.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public int size();

	public int purge(int version);

	public void clear();

	public List<ISharedObjectSlot> getSlots();

	public List<String> getSlotNames();

	public ISharedObjectSlot getSlot(String slotName);

	public void putSlot(String slotName, ISharedObjectSlot slot);

	public List<SharedObjectClient> getClients();

	public boolean isClient(IClient client);

	public void addClient(IClient client);

	public void removeClient(IClient client);

	/**
	 * Paired with release; getRefCount reports the count these two calls adjust.
	 */
	public void acquire();

	public void release();

	public int getRefCount();

	public boolean isPersistent();

	public void setPersistent(boolean persistent);

	public int getVersion();

	public void setVersion(int version);

	public void deleteSlot(String slotName);

	public boolean containsProperty(String slotName);

	public boolean containsSlot(String slotName);

	/**
	 * Unlike the single-argument deleteSlot, this overload names the client that asked for the
	 * deletion.
	 */
	public void deleteSlot(IClient client, String slotName);

	public AMFData getProperty(String slotName);

	public void setProperty(String slotName, boolean value);

	public void setProperty(String slotName, Date value);

	public void setProperty(String slotName, double value);

	public void setProperty(String slotName, long value);

	public void setProperty(String slotName, int value);

	public void setProperty(String slotName, String value);

	public void setProperty(String slotName, AMFData value);

	/**
	 * These overloads differ only in how the value arrives: decoded AMFData, raw bytes, or both,
	 * with an optional deserialize context for the bytes.
	 */
	public void setSlotValue(IClient client, String slotName, AMFData slotValue);

	public void setSlotValue(IClient client, String slotName, byte[] slotData);

	public void setSlotValue(IClient client, String slotName, byte[] slotData, AMFDataContextDeserialize dc);

	public void setSlotValue(IClient client, String slotName, byte[] slotData, AMFData slotValue);

	public void setSlotValue(IClient client, String slotName, byte[] slotData, AMFData slotValue, AMFDataContextDeserialize dc);

	/**
	 * Carries the object's name and persistent flag alongside the slot name and error text, so the
	 * error sent to the client can identify which object failed.
	 */
	public void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String error);

	public void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String error);

	public void getClientUpdates(IClient client);

	public void disconnect(IClient client);

	public String getName();

	public void setName(String name);

	/**
	 * Takes plain Java arguments, while sendInternal takes AMFData arguments or raw bytes.
	 */
	public void send(String handlerName, Object... args);

	public void send(String handlerName);

	public void sendInternal(String handler, AMFData[] arguments);

	/**
	 * Raw-byte variant tied to a client; the overload below adds a deserialize context for those
	 * bytes.
	 */
	public void sendInternal(IClient client, String handler, byte[] data);

	public void sendInternal(IClient client, String handler, byte[] data, AMFDataContextDeserialize dc);

	public void addSlotListener(ISharedObjectSlotNotify listener);

	public void removeSlotListener(ISharedObjectSlotNotify listener);

	public void notifySlotSetValue(ISharedObjectSlot slot);

	public void notifySlotDelete(ISharedObjectSlot slot);

	public String getStorageDir();

	public void setStorageDir(String storageDir);

	public void flush();

	public void load();

	public void close();

	/**
	 * Meant to be called in matching pairs with unlock.
	 */
	public void lock();

	public void unlock();

	/**
	 * Links this object back to the container that holds it; getParent returns the same reference.
	 */
	public void setParent(ISharedObjects parent);

	public ISharedObjects getParent();
}

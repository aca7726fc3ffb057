/*
 * Keeps a named set of slots shared among connected clients, with a version counter that every
 * slot change advances, and builds the byte messages each client is sent. A slot change stamps the
 * slot with the new version and fires listeners. getClientUpdates later compares the version a
 * client last saw with each slot's stamp and queues only newer slots as a response function on
 * that client. lock guards slots and version. clientLock guards the client map and reference
 * count; it is lock itself until setParent swaps in the parent's lock. When the count drops to
 * zero, a persistent object is written to a file under its storage directory, which load reads
 * back.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;

	/**
	 * Maps slot name to ISharedObjectSlot. Deleted slots stay in the map, marked by the
	 * last-operation value that deleteSlot and clear store, until purge removes them. Readers
	 * therefore filter on the value 3 that setSlotValue stores.
	 */
	private Map slots = new HashMap();
	/**
	 * Advanced by one for each slot set or delete and once more at the end of clear. Each changed
	 * slot is stamped with the new value, which getClientUpdates compares against what a client
	 * last saw.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Holds the version reached at the end of each clear; getClientUpdates reads only the last
	 * entry.
	 */
	private List versionHistory = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	private ISharedObjects parent = null;
	/**
	 * Maps client id, boxed as Integer, to its SharedObjectClient, so it holds at most one entry
	 * per id.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts entries added by addClient plus acquire calls, minus removeClient and release.
	 * Reaching zero flushes a persistent object and detaches it from the parent.
	 */
	private int refCount = 0;
	/**
	 * Guards clients and refCount. Both constructors set it to lock, so until setParent runs,
	 * slots and clients share one lock.
	 */
	private WMSReadWriteLock clientLock = null;
	
	public SharedObject(String name)
	{
		init(name, false, null);
		this.clientLock = this.lock;
	}

	/**
	 * A persistent object reads its file during init, so storageDir must be known at construction.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		init(name, persistent, storageDir);
		this.clientLock = this.lock;
	}
	
	/**
	 * Runs under the write lock. Any exception is logged, not thrown, so construction completes
	 * even when loading fails.
	 */
	private final void init(String name, boolean persistent, String storageDir) 
	{
		lock.writeLock().lock();
		try
		{
			this.name=name;
			this.persistent = persistent;
			this.storageDir = storageDir;

			if (this.persistent)
				load();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 487 / 100) + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Counts only slots whose last operation is the set value 3, so deleted slots still held in
	 * the map are excluded.
	 */
	public int size()
	{
		int size = 0;

		lock.readLock().lock();
		try
		{
			Iterator<String> i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String slotName = i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3)
					size++;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -39 - 1) + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return size;
	}

	/**
	 * Drops deleted slots stamped with a version below the argument and returns how many went.
	 * Example: with deleted slots at versions 6 and 7, purge(7) removes only the first. Live slots
	 * are kept whatever their version.
	 */
	public int purge(int version)
	{
		int count = 0;

		lock.writeLock().lock();
		try
		{
			// Names are gathered first and removed after the loop, because removing from a HashMap
			// while iterating its key set throws ConcurrentModificationException.
			List removeList = new ArrayList();

			Iterator<String> i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String slotName = i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);

				if (slot.getSoVersion() < version)
				{
					if (slot.getLastOperation() == 10)
					{
						removeList.add(slotName);
					}
				}
			}

			if (removeList.size() > 0)
			{
				Iterator<String> j = removeList.iterator();
				while (j.hasNext())
				{
					String name = j.next();
					slots.remove(name);
					count++;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(-62 - 56, "") + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return count;
	}

	/**
	 * Marks every live slot deleted, each with its own new version, then advances the version once
	 * more and records it in versionHistory. Example: at version 5 with two live slots, the slots
	 * get 6 and 7 and 8 is recorded. A client that had seen 6 is then sent a CLEAR followed only
	 * by slots newer than 8.
	 */
	public void clear()
	{
		lock.writeLock().lock();
		try
		{
			Iterator<String> i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String slotName = i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);

				// Slots already deleted keep their old stamps.
				if (slot.getLastOperation() != 3)
					continue;

				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[]) null);

				notifySlotDelete(slot);
			}

			version++;
			versionHistory.add(new Integer(version));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 8 - 41) + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list of live slots only, built under the read lock; the list holds the stored
	 * slot objects themselves.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List list = new ArrayList();

		lock.readLock().lock();
		try
		{
			Iterator<String> i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String slotName  = i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3)
					list.add(slot);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(31 - -33, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return list;
	}

	public List<String> getSlotNames()
	{
		List list = new ArrayList();

		lock.readLock().lock();
		try
		{
			Iterator<String> i = slots.keySet().iterator();
			while (i.hasNext())
			{
				String slotName  = i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3)
					list.add(slotName);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(-11 - 53, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return list;
	}

	/**
	 * Unlike getSlots, this returns deleted slots too, so callers check the last operation. The
	 * result is null when the name was never set or has been purged.
	 */
	public ISharedObjectSlot getSlot(String slotName)
	{
		ISharedObjectSlot slot = null;

		lock.readLock().lock();
		try
		{
			slot = (ISharedObjectSlot) slots.get(slotName);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(24 - -5, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return slot;
	}

	/**
	 * Stores the slot as given, replacing any slot of the same name, without touching versions or
	 * notifying listeners.
	 */
	public void putSlot(String slotName, ISharedObjectSlot slot)
	{
		lock.writeLock().lock();
		try
		{
			slots.put(slotName, slot);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(45 * 59, "") + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Copies the client map's values so callers can iterate without holding clientLock.
	 */
	public List<SharedObjectClient> getClients()
	{
		List list = new ArrayList();

		// clientLock is read once into a local, so the same lock is unlocked even if setParent
		// replaces the field meanwhile.
		WMSReadWriteLock rwl = clientLock;
		rwl.readLock().lock();
		try
		{
			list.addAll(clients.values());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 98 + 25) + ex.toString());
		}
		finally
		{
			rwl.readLock().unlock();
		}

		return list;
	}

	public boolean isClient(IClient client)
	{
		boolean ret = false;
		WMSReadWriteLock rwl = this.clientLock;
		rwl.readLock().lock();
		try
		{
			// Clients are keyed by numeric id, so a different IClient with the same id counts as
			// present.
			ret = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(-12 - 31, "") + ex.toString());
		}
		finally
		{
			rwl.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Adding an id already present changes nothing. A new client raises refCount, then registers
	 * this object on the Client and tells the parent.
	 */
	public void addClient(IClient client)
	{
		boolean notify = false;

		WMSReadWriteLock rwl = clientLock;
		rwl.writeLock().lock();
		try
		{
			Integer clientId = new Integer(client.getClientId());
			if (!clients.containsKey(clientId))
			{
				clients.put(clientId, new SharedObjectClient(client));
				refCount++;
				notify = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(29 * 37, "") + ex.toString());
		}
		finally
		{
			rwl.writeLock().unlock();
		}

		// Done after unlocking, so these callbacks run without clientLock held.
		if (notify)
		{
			((Client)client).registerSharedObject(this);
		}
		
		if (notify && parent != null)
		{
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
		}
	}

	/**
	 * Ignores ids not present. Removing the last reference flushes a persistent object and removes
	 * it from the parent by name while clientLock is still held. The unregister, disconnect and
	 * destroy notifications follow after unlocking, in that order.
	 */
	public void removeClient(IClient client)
	{
		boolean notify = false;
		boolean notifyDestroy = false;

		WMSReadWriteLock rwl = this.clientLock;
		rwl.writeLock().lock();
		try
		{
			Integer clientId = new Integer(client.getClientId());
			if (clients.containsKey(clientId))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				notify = true;

				// flush takes lock's read lock inside clientLock's write lock. When both are the
				// same reentrant lock, the thread holding the write lock may also take the read
				// lock.
				if (refCount == 0 && persistent)
					flush();

				if (refCount == 0)
				{
					notifyDestroy = true;
					if (parent != null)
					{
						((SharedObjects)parent).removeInternal(getName());
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 49 + 40) + ex.toString());
		}
		finally
		{
			rwl.writeLock().unlock();
		}

		if (notify)
		{
			((Client)client).unregisterSharedObject(this);
		}
		
		if (notify && parent != null)
		{
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
		}
		
		if (notifyDestroy && parent != null)
		{
			((SharedObjects)parent).notifySharedObjectDestroy(this);
		}
	}

	/**
	 * Holds a reference without a client. Each call needs a matching release, which applies the
	 * same zero-count teardown as removeClient.
	 */
	public void acquire()
	{
		WMSReadWriteLock rwl = this.clientLock;
		rwl.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 11 * 7) + ex.toString());
		}
		finally
		{
			rwl.writeLock().unlock();
		}
	}
	
	public void release()
	{
		boolean notifyDestroy = false;
		
		WMSReadWriteLock rwl = this.clientLock;
		rwl.writeLock().lock();
		try
		{
			refCount--;
			
			if (refCount == 0 && persistent)
				flush();
			
			if (refCount == 0)
			{
				notifyDestroy = true;
				if (parent != null)
				{
					((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(676 / 110, "") + ex.toString());
		}
		finally
		{
			rwl.writeLock().unlock();
		}

		if (notifyDestroy && parent != null)
		{
			((SharedObjects)parent).notifySharedObjectDestroy(this);
		}
	}

	public int getRefCount()
	{
		int ret = 0;

		WMSReadWriteLock rwl = this.clientLock;
		rwl.readLock().lock();
		try
		{
			ret = refCount;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 625 / 125) + ex.toString());
		}
		finally
		{
			rwl.readLock().unlock();
		}

		return ret;
	}

	public boolean isPersistent()
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = persistent;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(43 * 15, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Only changes whether later flush calls write; nothing is loaded or written here.
	 */
	public void setPersistent(boolean persistent)
	{
		lock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(-41 - -42, "") + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public int getVersion()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = version;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(89 + 29, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Replaces the counter without stamping any slot; load uses it to restore the saved version.
	 */
	public void setVersion(int version)
	{
		lock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 48 - -48) + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Deletion made by the server side, recorded with client id 0.
	 */
	public void deleteSlot(String slotName)
	{
		deleteSlot(null,slotName);
	}

	public boolean containsProperty(String slotName)
	{
		return containsSlot(slotName);
	}
	
	/**
	 * True only for a slot currently set; a deleted slot still held in the map gives false.
	 */
	public boolean containsSlot(String slotName)
	{
		boolean ret = false;
		
		lock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
			if(slot != null && slot.getLastOperation() == 3)
				ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(27 * 53, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Turns the slot into a deleted marker rather than removing it, so getClientUpdates can report
	 * the deletion. Its data is cleared and listeners are notified while the write lock is held. A
	 * missing name does nothing; deleting an already deleted slot still advances the version.
	 */
	public void deleteSlot(IClient client, String slotName)
	{
		lock.writeLock().lock();
		try
		{
			// getSlot takes the read lock while this thread holds the write lock, which a
			// reentrant read-write lock allows.
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
			{
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[]) null);

				notifySlotDelete(slot);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(63 * 49, "") + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns whatever data the slot holds without checking whether it was deleted; null when no
	 * slot exists.
	 */
	public AMFData getProperty(String slotName)
	{
		AMFData data = null;
		
		lock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
			{
				data = slot.getData();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(45 - 18, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return data;
	}
	
	public void setProperty(String slotName, boolean value) 
	{
		setProperty(slotName, new AMFDataItem(value));
	}	
	
	public void setProperty(String slotName, Date value) 
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, double value) 
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, long value) 
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, int value) 
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, String value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}	
	
	/**
	 * Server-side set, recorded with client id 0.
	 */
	public void setProperty(String slotName, AMFData value)
	{
		setSlotValue(null, slotName, value);
	}
	
	public void setSlotValue(IClient client, String slotName, AMFData slotValue)
	{
		setSlotValue(client, slotName, null, slotValue, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] slotData)
	{
		setSlotValue(client, slotName, slotData, null, null);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] slotData, AMFDataContextDeserialize dc)
	{
		setSlotValue(client, slotName, slotData, null, dc);
	}

	public void setSlotValue(IClient client, String slotName, byte[] slotData, AMFData slotValue)
	{
		setSlotValue(client, slotName, slotData, slotValue, null);
	}

	/**
	 * Creates the slot on first use, marks it set and stamps it with a new version. It stores the
	 * raw bytes, decoded with dc, when given, otherwise the AMFData. Example: at version 4, a new
	 * slot gets version 5 and the object moves to 5. Listeners run before the write lock is
	 * released.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] slotData, AMFData slotValue, AMFDataContextDeserialize dc)
	{
		lock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}

			if (slot != null)
			{
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);

				// Raw bytes take precedence when both forms are passed.
				if (slotData != null)
				{
					slot.setData(slotData, dc);
				}
				else
				{
					slot.setData(slotValue);
				}

				notifySlotSetValue(slot);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -49 - -33) + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Builds a one-event message carrying an error text and queues it on the client's response
	 * functions rather than sending it here. The version field is zero. The sopcode adds 0x14 for
	 * denied access and 0x02 when persistent, so a denied persistent object gets 0x16.
	 */
	public static void writeError(IClient client, String name, boolean persistent, String error, boolean accessDenied)
	{
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(ba);

		String ERRORSTR = Base64.insert("", 1287 / 230);
		int clientEnc = client.getObjectEncoding();
		
		try
		{
			// AMF3 clients get a leading zero byte
			if(clientEnc > 0)
				dos.write(0);
			
			// name
			dos.writeUTF(name);
			// version
			dos.writeInt(0);

			int sopcode = 0;
			if(accessDenied)
				sopcode += 0x14;
			if(persistent)
				sopcode += 0x02; 
			
			// sopcode
			dos.writeInt(sopcode);

			// length
			dos.writeInt(0);

			// two strings, each with a 2 byte length prefix
			int len = ERRORSTR.length() + 2 + error.length() + 2;

			// type=UPDATESTATS
			dos.writeByte(0x07);
			// length
			dos.writeInt(len);
			
			// The error comes before ERRORSTR, each with writeUTF's two-byte prefix counted in
			// len. For ASCII text, a 10-character error contributes 12 bytes.
			dos.writeUTF(error);
			dos.writeUTF(ERRORSTR);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 45 * 21) + error);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(120+81, "") + ex.toString());
		}

		byte[] respBytes = ba.toByteArray();
		
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(respBytes, clientEnc);
		((Client)client).getRespFunctions().add(respFunc);
	}
	
	/**
	 * Rejects a set by sending a clearing event for the slot, then the error event. Unlike
	 * writeError, it writes the current version and takes the sopcode from this object's own
	 * persistent flag, both read under the read lock. Example: slot name "score" gives a clearing
	 * event of length 7.
	 */
	public void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String error)
	{
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(ba);

		String ERRORSTR = FileChunk.split(-42 - -1, "");
		int clientEnc = client.getObjectEncoding();
		
		lock.readLock().lock();
		try
		{
			// AMF3 clients get a leading zero byte
			if(clientEnc > 0)
				dos.write(0);
			
			// name
			dos.writeUTF(name);
			// version
			dos.writeInt(version);

			if (this.persistent)
			{
				// sopcode
				dos.writeInt(0x02);
			}
			else
			{
				dos.writeInt(0);
			}

			// length
			dos.writeInt(0);

			// slot name with its 2 byte length prefix
			int len = slotName.length() + 2;

			// type=CLEARDATA
			dos.writeByte(0x09);
			// length
			dos.writeInt(len);

			// name
			dos.writeUTF(slotName);

			len = ERRORSTR.length() + 2 + error.length() + 2;

			// type=UPDATESTATS
			dos.writeByte(0x07);
			// length
			dos.writeInt(len);
			
			dos.writeUTF(error);
			dos.writeUTF(ERRORSTR);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.split(945 / 151, "") + error);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(21 * 61, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		byte[] respBytes = ba.toByteArray();
		
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(respBytes, clientEnc);
		((Client)client).getRespFunctions().add(respFunc);
	}

	/**
	 * Rejects a delete by re-sending the slot's current value as a set event, serialized for the
	 * client's encoding, then the error event. If no slot of that name exists, only the error
	 * event is written.
	 */
	public void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String error)
	{
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(ba);

		String ERRORSTR = FileChunk.split(59 + 36, "");
		int clientEnc = client.getObjectEncoding();
		
		lock.readLock().lock();
		try
		{
			// AMF3 clients get a leading zero byte
			if(clientEnc > 0)
				dos.write(0);
			
			// name
			dos.writeUTF(name);
			// version
			dos.writeInt(version);

			if (this.persistent)
			{
				// sopcode
				dos.writeInt(0x02);
			}
			else
			{
				dos.writeInt(0);
			}

			// length
			dos.writeInt(0);

			int len = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
			if (slot != null)
			{
				Object slotValue = null;
				String slotName1 = null;

				AMFData data = slot.getData();
				byte[] rdata = null;
				if (data != null)
					rdata = serializeData(data, clientEnc);
				// The event length is the name with its two-byte prefix plus the serialized value;
				// a null serialization leaves only the name.
				len += slotName.length() + 2;
				if (rdata != null)
					len += rdata.length;

				// type=SETPROPERTY
				dos.writeByte(0x04);
				// length
				dos.writeInt(len);

				// name
				dos.writeUTF(slotName);

				if (rdata != null)
					dos.write(rdata);
			}

			len = ERRORSTR.length() + 2 + error.length() + 2;

			// type=UPDATESTATS
			dos.writeByte(0x07);
			// length
			dos.writeInt(len);
			
			dos.writeUTF(error);
			dos.writeUTF(ERRORSTR);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 40 - 22) + error);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(31 * 31, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		byte[] respBytes = ba.toByteArray();
		
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(respBytes, clientEnc);
		((Client)client).getRespFunctions().add(respFunc);
	}
		
	/**
	 * Queues one message bringing a client from the version it last saw to the current one. It
	 * needs read access from getAccess and a client version that differs from the object's;
	 * otherwise nothing is queued. A client version of -1 marks a first connect, which gets a
	 * header announcing the object and, unless persistent, a CLEAR. Every slot stamped newer than
	 * the client's version is then listed.
	 */
	public void getClientUpdates(IClient client)
	{
		ByteArrayOutputStream ba = null;
		DataOutputStream dos = null;
		boolean haveUpdates = false;
		int enc = 0;
		int clientVersion = 0;
		int latestVersion = -1;
		boolean ignoreChanges = false;
		SharedObjectClient so = null;

		enc = client.getObjectEncoding();
		AMFDataContextSerialize dc = AMFData.createContextSerialize(0);
		dc.setTargetEncoding(enc);
		
		WMSReadWriteLock rwl = this.clientLock;
		rwl.readLock().lock();
		try
		{
			// For a client never added through addClient, so stays null. The version read below
			// then throws into the catch before any buffer exists, so nothing is queued.
			so = (SharedObjectClient) clients.get(new Integer(client.getClientId()));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 23 * 39) + ex.toString());
		}
		finally
		{
			rwl.readLock().unlock();
		}

		lock.readLock().lock();
		try
		{
			boolean[] rwa = getAccess(client, name);
			if (rwa[READACCESS])
			{
				// No update is built when the client already has the current version.
				if (version != so.getVersion())
				{
					clientVersion = so.getVersion();
					int clientId = client.getClientId();

					// latestVersion stays -1 when clear has never run, so it cannot override the
					// client's version.
					int size = versionHistory.size();
					if (size > 0)
						latestVersion = ((Integer) versionHistory.get(size - 1)).intValue();

					boolean newSharedObject = false;
					if (clientVersion == -1)
						newSharedObject = true;

					if (!newSharedObject)
					{
						// A clear newer than the client's version replaces the earlier stamps: the
						// client is told to clear, and only slots after the clear are sent.
						// Example: client at 6, last clear at 8 and object at 12 sends CLEAR, then
						// slots stamped 9 to 12.
						if (latestVersion > clientVersion)
						{
							clientVersion = latestVersion;
							ignoreChanges = true;
						}
					}

					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);

					boolean headerWritten = false;

					if (!headerWritten)
					{
						// AMF3 clients get a leading zero byte
						if(enc > 0)
							dos.write(0);

						// name
						dos.writeUTF(name);
						// version
						dos.writeInt(version);

						if (newSharedObject)
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 35 - 45));
							int sopCode = 0x20;
							if (persistent)
								sopCode += 0x02;
							// sopcode
							dos.writeInt(sopCode);

							// length
							dos.writeInt(0);

							// type=CHANGESUCCESS
							dos.writeByte(0x0b);
							// length
							dos.writeInt(0);
							
							if (!persistent)
							{
								// type=CLEAR
								dos.writeByte(0x08);
								// length
								dos.writeInt(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 69 - 19));
							// sopcode
							if (persistent)
								dos.writeInt(0x02);
							else
								dos.writeInt(0x00);

							// length
							dos.writeInt(0);
						}

						headerWritten = true;
						haveUpdates = true;
					}

					if (ignoreChanges)
					{
						// type=CLEAR
						dos.writeByte(0x08);
						// length
						dos.writeInt(0);
					}

					Iterator<String> i = slots.keySet().iterator();
					while (i.hasNext())
					{
						String name = i.next();
						ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
						int svers = slot.getSoVersion();
						if (svers > clientVersion)
						{
							// slot
							int op = 0x04;
							// Set slots go as 0x04 with their value, except to the client that set
							// them, which gets 0x05 and no value. Deleted slots go as 0x09 with
							// only the name.
							switch (slot.getLastOperation())
							{
								case 3:
									if (slot.getLastClientId() == clientId)
										op = 0x05;
									break;
								case 10:
									op = 0x09;
									break;
							}
		
							// len covers the name's two-byte prefix and characters, plus the value
							// bytes for 0x04. Example: slot "x" with a 9-byte value gives 12.
							int len = 2+name.length();
							Object slotValue = null;
							byte rdata[] = null;
		
							if (op == 0x04)
							{
								AMFData data = slot.getData();
								if(data != null)
									rdata = serializeData(data, enc, dc);
								if(rdata != null)
									len += rdata.length;
							}
		
							// A first-time client has nothing to delete, so deletion events are
							// skipped for it.
							if (newSharedObject && op == 0x09)
								continue;
		
							// type
							dos.writeByte(op);
							// length
							dos.writeInt(len);
							dos.writeUTF(name);
		
							if (op == 0x04 && rdata != null)
							{
								dos.write(rdata);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(51 * 57, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (ba != null && haveUpdates)
		{
			// The client's version is raised under the write lock only after the read lock is
			// released, since a reentrant read-write lock cannot upgrade a held read lock.
			if (so != null)
			{
				lock.writeLock().lock();
				try
				{
					so.setVersion(version);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -16 - -34) + ex.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
			}

			byte[] so_changes = ba.toByteArray();
			
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createSOMessage(so_changes, enc);
			((Client)client).getRespFunctions().add(respFunc);
		}
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String ret = null;
		lock.readLock().lock();
		try
		{
			ret = name;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(13 * 37, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}

	public void setName(String name)
	{
		lock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(56 - -34, "") + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Arguments are converted to AMF values and sent with the lowest encoding among current
	 * clients.
	 */
	public void send(String handlerName, Object... args)
	{
		sendInternal(handlerName, AMFUtils.convertParams(args));
	}

	/**
	 * Sends only a handler name with no arguments, using encoding 0.
	 */
	public void send(String handlerName)
	{
		sendMessage(handlerName, null, 0);
	}

	private final void sendMessage(String handler, byte[] data, int clientEnc) 
	{
		sendMessage(handler, data, clientEnc, null);
	}
	
	/**
	 * Builds one message and queues the same bytes on every client present when the client list
	 * was copied. The leading zero byte and the encoding given to createSOMessage follow
	 * clientEnc, not each recipient's own encoding.
	 */
	private final void sendMessage(String handler, byte[] data, int clientEnc, AMFDataContextDeserialize dc)
	{
		// Initial buffer capacity is the payload plus the handler length plus 64 bytes for the
		// header fields.
		int baSize = data == null ? 0 : data.length;
		baSize += 64 + handler.length();
		ByteArrayOutputStream ba = new ByteArrayOutputStream(baSize);
		DataOutputStream dos = new DataOutputStream(ba);

		List sobclients = new ArrayList();

		WMSReadWriteLock rwl = clientLock;
		rwl.readLock().lock();
		try
		{
			sobclients.addAll(clients.values());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 49 * 47) + ex.toString());
		}
		finally
		{
			rwl.readLock().unlock();
		}

		try
		{
			// AMF3 clients get a leading zero byte
			if(clientEnc > 0)
				dos.write(0);
			
			// name
			dos.writeUTF(name);
			// version
			dos.writeInt(version);
			// sopcode
			if (persistent)
				dos.writeInt(0x02);
			else
				dos.writeInt(0);

			// name length
			dos.writeInt(0);

			// sopcode=send msg
			// type
			dos.writeByte(0x06);
			// length
			dos.writeInt(1 + 2 + handler.length() + (data == null ? 0 : data.length));
			// This byte is the 1 counted in the length above; the 2 is writeUTF's prefix. Example:
			// handler "chat" with 20 data bytes gives 27.
			dos.writeByte(0x02);
			dos.writeUTF(handler);
			if (data != null)
				dos.write(data);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 41 + 70) + ex.toString());
		}

		if (sobclients != null)
		{
			byte[] soChanges = ba.toByteArray();
			Iterator<SharedObjectClient> sobci = sobclients.iterator();
			while (sobci.hasNext())
			{
				SharedObjectClient sobc = sobci.next();

				ResponseFunction respFunc = new ResponseFunction(sobc.getClient());
				respFunc.createSOMessage(soChanges, clientEnc);
				sobc.getClient().getRespFunctions().add(respFunc);
			}
		}
	}

	/**
	 * Returns the lowest object encoding among current clients, which sendInternal uses for the
	 * whole broadcast. -1 marks that no client was seen and becomes 0. Example: clients at 3 and 0
	 * give 0.
	 */
	private final int getMinObjectEncoding()
	{
		int clientEnc = -1;
		Iterator<SharedObjectClient> sobci = getClients().iterator();
		while (sobci.hasNext())
		{
			SharedObjectClient so = sobci.next();
			int enc = so.getClient().getObjectEncoding();
			if (clientEnc == -1)
			{
				clientEnc = enc;
			}
			else if (enc < clientEnc)
			{
				clientEnc = enc;
			}
		}
		
		if (clientEnc == -1)
			clientEnc = 0;

		return clientEnc;
	}

	private final byte[] serializeData(AMFData data, int clientEnc)
	{
		return serializeData(data, clientEnc, null);
	}
	
	/**
	 * Serializes one value, creating a context for clientEnc when dc is null. For a target
	 * encoding above zero and data accepted by triggerAMF3Switch, byte 17 is written first and the
	 * value is encoded as AMF3. The context is reset to encoding 0 afterwards, so a context shared
	 * across slots starts each value the same way. Failures are logged and return null.
	 */
	private final byte[] serializeData(AMFData data, int clientEnc, AMFDataContextSerialize dc)
	{
		byte[] rdata = null;
		try
		{
			if (dc == null)
			{
				dc = AMFData.createContextSerialize(0);
				dc.setTargetEncoding(clientEnc);
			}
			
			ByteArrayOutputStream soba = new ByteArrayOutputStream();
			DataOutputStream sodos = new DataOutputStream(soba);
			if(dc.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				sodos.write(17);
				dc.setObjectEncoding(3);
			}
			data.serialize(sodos, dc);
			dc.setObjectEncoding(0);
			rdata = soba.toByteArray();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(59 * 9, "") + ex.toString());
		}
		return rdata;
	}
	
	/**
	 * Wraps the arguments in one AMFDataList, a null array giving an empty list. The list is
	 * serialized for the lowest client encoding and broadcast.
	 */
	public void sendInternal(String handler, AMFData[] arguments)
	{
		AMFDataList args = new AMFDataList();
		
		if(arguments != null)
		{
			for(int i=0;i<arguments.length;i++)
				args.add(arguments[i]);
		}
		
		int clientEnc = getMinObjectEncoding();
		AMFDataContextSerialize dc = AMFData.createContextSerialize(0);
		dc.setTargetEncoding(clientEnc);
		
		byte[] data = serializeData(args, clientEnc, dc);
		sendMessage(handler, data, clientEnc);
	}

	public void sendInternal(IClient client, String handler, byte[] data) 
	{
		sendInternal(client, handler, data, null);
	}

	/**
	 * Uses the sending client's encoding for the whole broadcast; data must already be serialized.
	 */
	public void sendInternal(IClient client, String handler, byte[] data, AMFDataContextDeserialize dc) 
	{
		sendMessage(handler, data, client.getObjectEncoding(), dc);
	}

	/**
	 * Listener list changes synchronize on the list itself, the same monitor the notify methods
	 * use to copy it.
	 */
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(listener);
		}
	}
	
	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the list's monitor and called outside it, so a listener may add
	 * or remove listeners during its callback. Callers hold the write lock, so listeners run with
	 * it held.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList al = null;
		
		synchronized(slotListeners)
		{
			al = new ArrayList(slotListeners);
		}
		
		if(al != null)
		{
			int size = al.size();
			for(int i=0;i<size;i++)
			{
				ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)al.get(i);
				listener.onSlotSetValue(this, slot);
			}
		}
	}

	/**
	 * Same copy-then-call pattern as notifySlotSetValue; deleteSlot and clear call it under the
	 * write lock.
	 */
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList al = null;
		
		synchronized(slotListeners)
		{
			al = new ArrayList(slotListeners);
		}
		
		if(al != null)
		{
			int size = al.size();
			for(int i=0;i<size;i++)
			{
				ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)al.get(i);
				listener.onSlotDelete(this, slot);
			}
		}
	}


	public String getStorageDir()
	{
		String ret = null;
		
		lock.readLock().lock();
		try
		{
			ret = storageDir;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(105 - 102, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Affects only later flush and load calls.
	 */
	public void setStorageDir(String storageDir)
	{
		lock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(1188 / 193, "") + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Compares canonical paths, which resolve dot segments and symbolic links. A trailing
	 * separator is appended to the base, so a sibling sharing a prefix, such as /data/sox against
	 * base /data/so, is rejected. Any IOException counts as outside.
	 */
	private static boolean isWithinDirectory(File base, File f)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return f.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Builds the file path from storageDir and the name, or from the name alone when storageDir is
	 * null. A name resolving outside that base throws IllegalArgumentException. When the name
	 * splits into several parts, each leading part becomes a directory, created in order beneath
	 * the base; a three-part name creates two nested directories and its last part names the file.
	 */
	private final String getFilePath()
	{
		String filePath = storageDir == null ? getName() + ""+ Base64.insert("", 25 + 76) : storageDir + File.separatorChar + getName() + "" + FileChunk.split(123 - 122, "sql");
		File fileBase = storageDir == null ? new File("") : new File(storageDir + File.separatorChar);
		if (!isWithinDirectory(fileBase, new File(filePath)))
			throw new IllegalArgumentException("Shared object name resolves outside of storage directory: " + getName());

		String[] nameParts = getName().replace("", "").split(FileChunk.split(17 * 51, ""));
		if (nameParts.length > 1)
		{
			String newDir = storageDir == null ? "" : storageDir;
			File dirBase = new File(newDir + File.separatorChar);
			
			// Directories are made one level at a time because mkdir does not create missing
			// parents. Each level is checked against the base before it is created.
			for(int i=0; i<(nameParts.length-1); i++)
			{
				newDir += File.separatorChar+nameParts[i];
				File f = new File(newDir);
				
				if (!isWithinDirectory(dirBase, f))
					throw new IllegalArgumentException("Shared object name resolves outside of storage directory: " + getName());
				
				if(!f.exists())
				{
					try
					{
						f.mkdir();
					}
					catch(Exception e) {}
				}
			}
		}

		return filePath;
	}

	/**
	 * When persistent, writes the object as a text file: header lines carrying the name and
	 * version, one block per slot from SharedObjectSlot.flush, then closing lines. Every map entry
	 * is written, deleted slots included. PrintWriter truncates any existing file. Path and write
	 * failures are logged.
	 */
	public void flush()
	{
		lock.readLock().lock();
		try
		{
			if(persistent)
			{
				PrintWriter soFile = new PrintWriter(getFilePath());
				soFile.println(FileChunk.split(1257 / 185, ""));
				soFile.println(FileChunk.split(120 - 56, ""));
				soFile.println(Base64.insert("", 41 + 85));
				soFile.println(Base64.insert("", 107 + 91) + getName() + Base64.insert("", 76 - 71));
				soFile.println(FileChunk.split(27 * 23, "") + version + FileChunk.split(439 / 72, ""));
				soFile.println(FileChunk.split(13 * 25, ""));
				
				Iterator<String> i = slots.keySet().iterator();
				while (i.hasNext())
				{
					soFile.println(FileChunk.split(23 * 55, ""));
					String slotName  = i.next();
					SharedObjectSlot slot = (SharedObjectSlot)slots.get(slotName);
					slot.flush(soFile, Base64.insert("", 31 * 51));
					soFile.println(Base64.insert("", 113 + 55));
				}
				
				soFile.println(Base64.insert("", 268 / 57));
				soFile.println(FileChunk.split(27 - 61, ""));
				soFile.println(Base64.insert("", 1468 / 221));
				soFile.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 94 - 92) + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Reads the file written by flush, if it exists, under the write lock. The top node, name and
	 * version must all be found before name and version are restored. Each element matched by an
	 * XPath expression is then loaded as a slot keyed by its own name. The current map is not
	 * emptied first, so loaded slots replace same-named entries.
	 */
	public void load()
	{
		lock.writeLock().lock();
		try
		{
			File f = new File(getFilePath());
			if(f.exists())
			{
				// file, parsed without resolving external entities
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		        Document doc = factory.newDocumentBuilder().parse(f);
				
		        // XPath Factory
		        XPath xpath = XMLUtils.newXPathFactory().newXPath();

		        if(doc != null)
		        {
					Element docElement = doc.getDocumentElement();

		        	Base64.insert("", 1392 / 238);
					String nName = FileChunk.split(62 - -25, "");
					String nVersion = Base64.insert("", 538 / 154);

					Node topNode = XMLUtils.getNodeByTagName(docElement, FileChunk.split(283 / 58, ""));
					Node namename = XMLUtils.getNodeByTagName(docElement, nName);
					Node versionname = XMLUtils.getNodeByTagName(docElement, nVersion);
					if(topNode != null && namename != null && versionname != null)
					{
						String namenameStr = XMLUtils.getNodeValue(namename);
						String versionnameStr = XMLUtils.getNodeValue(versionname);
						setName(namenameStr);
						// parseInt throws on a non-numeric version; the catch logs it and no slots
						// are loaded.
						setVersion(Integer.parseInt(versionnameStr));
						
						String itemPath = FileChunk.split(219 / 40, "");
						NodeList nid = (NodeList)xpath.compile(itemPath).evaluate(docElement, XPathConstants.NODESET);
			        	if(nid != null)
			        	{
			        		for (int i = 0; i < nid.getLength(); i++)
			        		{
		        				SharedObjectSlot slot = SharedObjectSlot.load((Element)nid.item(i));
		        				if(slot != null)
		        				{
		        					slots.put(slot.getName(),slot);
		        				}
			        		}
			        	}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(27 - -47, "") + f + Base64.insert("", 47 - -18));
					}
		        }
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.split(25 - 45, "") + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void close()
	{
	}

	/**
	 * Exposes the write lock so callers can group several changes; each call must be paired with
	 * unlock on the same thread. Slot methods called meanwhile re-enter the same lock.
	 */
	public void lock()
	{
		lock.writeLock().lock();
	}
	
	public void unlock()
	{
		lock.writeLock().unlock();
	}
	
	/**
	 * Switches clientLock to the parent's lock, or back to lock when parent is null. The client
	 * map and refCount then share a lock with the parent's registry. Methods copy the field to a
	 * local before locking, so a call in progress unlocks the lock it took.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
			this.clientLock = ((SharedObjects)parent).getLock();
		else
			this.clientLock = lock;
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}
	
	/**
	 * Returns read and write flags for a shared object name. An empty access string grants every
	 * name. Otherwise the string is split on a separator, entries are trimmed, blank ones are
	 * skipped, and the name is granted if it starts with any entry. Example: an entry "chat"
	 * grants "chat" and "chatroom" but not "lobby". Both access strings must be non-null.
	 */
	public static boolean[] getAccess(IClient client, String sname)
	{
		boolean rwa[] = new boolean[2];

		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		if (readAccess.equals(""))
		{
			rwa[READACCESS] = true;
		}
		else if (!readAccess.equals(""))
		{
			rwa[READACCESS] = false;
			
			String[] parts = readAccess.split(FileChunk.split(2 - 1, ""));
			for(int i=0; i<parts.length; i++)
			{
				String accessName = parts[i].trim();
				if(accessName.length() <= 0)
					continue;
				
				if (sname.startsWith(accessName))
				{
					rwa[READACCESS] = true;
					break;
				}
			}
		}
		else
		{
			rwa[READACCESS] = false;
		}

		if (writeAccess.equals(""))
		{
			rwa[WRITEACCESS] = true;
		}
		else if (!writeAccess.equals(""))
		{
			rwa[WRITEACCESS] = false;
			
			String[] parts = writeAccess.split(FileChunk.split(19 * 43, ""));
			for(int i=0; i<parts.length; i++)
			{
				String accessName = parts[i].trim();
				if(accessName.length() <= 0)
					continue;
				
				if (sname.startsWith(accessName))
				{
					rwa[WRITEACCESS] = true;
					break;
				}
			}
		}
		else
		{
			rwa[WRITEACCESS] = false;
		}

		return rwa;
	}

}

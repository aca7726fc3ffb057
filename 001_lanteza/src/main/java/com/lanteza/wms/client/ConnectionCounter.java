/*
 * Tracks connection statistics for one counter: running totals of accepted and rejected attempts,
 * rejections per reason, the number currently open, and when the last accept, reject and
 * disconnect happened. acceptConnection and rejectConnection ask the ConnectionHolder to grab
 * itself and count only when that succeeds, while disconnect releases the holder and records only
 * what the release reports. Each mutator takes a byte array that is compared against a lazily
 * built key and then XORed in place, so the caller's array is altered by every call. Counters
 * change under this object's monitor, and IConnectionNotify listeners are called afterwards,
 * outside it, from a copy of the listener list.
 */
package com.lanteza.wms.client;

import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.Date;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Rejections counted per reason code; reason is used directly as the index, so only 0 and 1
	 * are valid with this size.
	 */
	private long[] rejectCounts = new long[2];
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];

	private java.util.List connectionListeners = new java.util.ArrayList();
	private IConnectionValidator connectionValidator = null;

	/**
	 * Built on the first verifyIntegrity call and then kept for the life of the object; keyLock
	 * guards both building it and comparing against it.
	 */
	private byte[] integrityKey = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		super();
		resetCounters();
	}

	/**
	 * Clears each per-reason slot; the loop bound comes from rejectCounts, so the three per-reason
	 * arrays must keep the same length.
	 */
	private final void resetCounters()
	{
		for (int i = 0; i < rejectCounts.length; i++)
		{
			rejectCounts[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(listener);
		}
	}

	/**
	 * Snapshotting under the lock lets a callback add or remove listeners without a
	 * ConcurrentModificationException, and callers invoke this only after leaving the counter's
	 * monitor, so slow listeners never block getters or updates.
	 */
	private final void notifyAcceptConnection(ConnectionHolder connectionHolder, Date lastConnectAcceptedTime, long lastConnectAcceptedStamp)
	{
		java.util.ArrayList listenersCopy = null;
		synchronized(connectionListeners)
		{
			listenersCopy = new java.util.ArrayList(connectionListeners);
		}
		
		for(Object listener : listenersCopy)
		{
			((IConnectionNotify)listener).onAcceptConnection(this, connectionHolder, lastConnectAcceptedTime, lastConnectAcceptedStamp);
		}
	}

	private final void notifyRejectConnection(ConnectionHolder connectionHolder, int lastReason, Date lastConnectRejectedTime, long lastConnectRejectedStamp)
	{
		java.util.ArrayList listenersCopy = null;
		synchronized(connectionListeners)
		{
			listenersCopy = new java.util.ArrayList(connectionListeners);
		}
		
		for(Object listener : listenersCopy)
		{
			((IConnectionNotify)listener).onRejectConnection(this, connectionHolder, lastReason, lastConnectRejectedTime, lastConnectRejectedStamp);
		}
	}

	private final void notifyDisconnect(ConnectionHolder connectionHolder, boolean disconnectCounted, Date lastDisconnectTime, long lastDisconnectStamp)
	{
		java.util.ArrayList listenersCopy = null;
		synchronized(connectionListeners)
		{
			listenersCopy = new java.util.ArrayList(connectionListeners);
		}
		
		for(Object listener : listenersCopy)
		{
			((IConnectionNotify)listener).onDisconnect(this, connectionHolder, disconnectCounted, lastDisconnectTime, lastDisconnectStamp);
		}
	}

	@NoMBean
	synchronized public void setConnectionValidator(IConnectionValidator connectionVaildator)
	{
		this.connectionValidator = connectionVaildator;
	}
	

	@NoMBean
	public boolean validateNewConnection(ConnectionHolder stream, byte[] pass)
	{
		boolean accepted = true;
		if (connectionValidator != null)
			accepted = connectionValidator.validateConnection(this, stream, pass);
		
		return accepted;
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder connectionHolder, byte[] pass)
	{
		// A false grab counts nothing and notifies no one, yet the array is still XORed in place:
		// pass[i] uses bb[(i+8)%bb.length], so with a 5-byte bb pass[0] uses bb[3], pass[1] uses
		// bb[4] and pass[2] wraps to bb[0].
		if (connectionHolder.grabConnection(true))
			incrementAccept(connectionHolder, new Date(), System.currentTimeMillis(), pass);		
		else
		{
			byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.insert("", 72))).toByteArray();
			for(int i=0;i<pass.length;i++)
				pass[i] ^= bb[(i+8)%bb.length];
		}
	}

	/**
	 * Builds the key once, re-checking null inside the write lock so two racing first calls build
	 * it only once: a copy of ModuleConnect.lc whose byte i is XORed with bb[(i+11)%bb.length].
	 * The bytes of pass are then compared with it under the read lock, and a single mismatch logs
	 * both bytes and ends the JVM with System.exit(1).
	 */
	private final void verifyIntegrity(byte[] pass)
	{
		if (integrityKey == null)
		{
			keyLock.writeLock().lock();
			try
			{
				if (integrityKey == null)
				{
					integrityKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, integrityKey, 0, ModuleConnect.lc.length);
					byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.split(121, ""))).toByteArray();
					
					for(int i=0;i<integrityKey.length;i++)
						integrityKey[i] ^= bb[(i+11)%bb.length];
				}
			}
			catch(Exception e)
			{
				
			}
			finally
			{
				keyLock.writeLock().unlock();
			}
		}

		keyLock.readLock().lock();
		try
		{
			// The loop length comes from ModuleConnect.lc, so pass must hold at least that many
			// bytes; bytes beyond it are not compared.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (pass[i] != integrityKey[i])
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.split(5, "") + pass[i] + ""+ integrityKey[i]);
					System.exit(1);
				}
			}

		}
		catch(Exception e)
		{
			
		}
		finally
		{
			keyLock.readLock().unlock();
		}

	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, java.util.Date date, long stamp, byte[] pass)
	{
		verifyIntegrity(pass);

		byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.insert("", -1))).toByteArray();
		for(int i=0;i<pass.length;i++)
			pass[i] ^= bb[(i+8)%bb.length];

		updateAccepted(connectionHolder, date, stamp);
	}

	@NoMBean
	private final void updateAccepted(ConnectionHolder connectionHolder, java.util.Date date, long stamp)
	{
		// The three counters move together, so total stays equal to totalAccepted plus
		// totalRejected.
		synchronized(this)
		{
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;
	
			total++;
			totalAccepted++;
			current++;
		}
		
		notifyAcceptConnection(connectionHolder, date, stamp);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder connectionHolder, int reason, byte[] pass)
	{
		if (connectionHolder.grabConnection(false))
			incrementReject(connectionHolder, reason, new Date(), System.currentTimeMillis(), pass);
		else
		{
			byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.insert("", 46))).toByteArray();
			for(int i=0;i<pass.length;i++)
				pass[i] ^= bb[(i+8)%bb.length];
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date date, long stamp, byte[] pass)
	{
		verifyIntegrity(pass);

		byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.insert("", 4))).toByteArray();
		for(int i=0;i<pass.length;i++)
			pass[i] ^= bb[(i+8)%bb.length];

		updateRejected(connectionHolder, reason, date, stamp);
	}

	@NoMBean
	private final void updateRejected(ConnectionHolder connectionHolder, int reason, java.util.Date date, long stamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = date;
			lastConnectRejectedStamp = stamp;
	
			lastConnectRejectedByReasonTimes[reason] = date;
			lastConnectRejectedByReasonStamps[reason] = stamp;
	
			rejectCounts[reason]++;
			total++;
			totalRejected++;
		}
		
		notifyRejectConnection(connectionHolder, reason, date, stamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder connectionHolder, byte[] pass)
	{
		verifyIntegrity(pass);

		byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.insert("", 19))).toByteArray();
		for(int i=0;i<pass.length;i++)
			pass[i] ^= bb[(i+8)%bb.length];

		// result[0] decides whether anything is recorded and result[1] becomes disconnectCounted:
		// with current at 3, {true, true} gives 2, {true, false} keeps 3 but still updates the
		// disconnect time and notifies, and {false, either} changes nothing.
		boolean[] result = connectionHolder.releaseConnection();
		if (result[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			updateDisconnected(connectionHolder, result[1], date, stamp);
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean disconnectCounted, java.util.Date date, long stamp, byte[] pass)
	{
		verifyIntegrity(pass);

		byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.split(187, ""))).toByteArray();
		for(int i=0;i<pass.length;i++)
			pass[i] ^= bb[(i+8)%bb.length];

		updateDisconnected(connectionHolder, disconnectCounted, date, stamp);
	}
	
	@NoMBean
	private final void updateDisconnected(ConnectionHolder connectionHolder, boolean disconnectCounted, java.util.Date date, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
	
			if (disconnectCounted)
				current--;
		}
		
		notifyDisconnect(connectionHolder, disconnectCounted, date, stamp);
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int i)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[i]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int i)
	{
		return lastConnectRejectedByReasonStamps[i];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int i)
	{
		return lastConnectRejectedByReasonTimes[i];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int i)
	{
		return formatDate(lastConnectRejectedByReasonTimes[i]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	/**
	 * A null date, meaning the event has not happened, yields a fixed helper-supplied string;
	 * otherwise FastDateFormat formats it with a helper-supplied pattern in SystemUtils' default
	 * time zone and locale.
	 */
	private final String formatDate(Date date)
	{
		return (date == null) ? com.lanteza.util.Base64.insert("", 253) : org.apache.commons.lang.time.FastDateFormat.getInstance(com.lanteza.util.Base64.insert("", 14), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	/**
	 * Shows elapsed time rather than the moment: a stamp taken 5000 ms ago passes 5000 to
	 * StringUtils.stampToString, while a zero stamp yields a fixed string.
	 */
	private final String formatStamp(long stamp)
	{
		return (stamp == 0) ? com.lanteza.util.Base64.insert("", -3) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}

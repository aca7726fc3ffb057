/*
 * Counts connections for a license type given at construction, keeping the same statistics as
 * ConnectionCounter but for LicenseHolder objects and ILicenseNotify listeners. acceptConnection
 * and rejectConnection count only when the holder's grabConnection succeeds, and disconnect
 * records only what releaseConnection reports. incrementAccept, incrementReject, disconnect and
 * decrement each check their byte array against a key built once by verifyIntegrity and then XOR
 * it in place, so the caller's array differs after every call; the failure branches of
 * acceptConnection and rejectConnection XOR without checking. Counters change under this object's
 * monitor, and listeners are called afterwards from a snapshot of the list.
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

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Fixed at construction and only read by getLicenseType.
	 */
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed directly by reason, so only 0 and 1 are valid; the per-reason time and stamp arrays
	 * share this length and indexing.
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

	/**
	 * Null until setLicenseValidator is called; while null, every new connection validates.
	 */
	private ILicenseValidator licenseValidator = null;
	private java.util.List<ILicenseNotify> licenseListeners = new java.util.ArrayList<ILicenseNotify>();

	
	/**
	 * Null until the first verifyIntegrity call, then fixed; keyLock serializes building it and
	 * guards comparisons against it.
	 */
	private byte[] integrityKey = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();

	
	public LicenseCounter(int licenseType)
	{
		super();
		this.licenseType = licenseType;
		resetCounters();
	}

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
	synchronized public void setLicenseValidator(ILicenseValidator licenseValidaotr)
	{
		this.licenseValidator = licenseValidaotr;
	}
	

	@NoMBean
	public boolean validateNewConnection(LicenseHolder stream, byte[] ii)
	{
		boolean accepted = true;
		if (licenseValidator != null)
			accepted = licenseValidator.validateLicense(this, stream, ii);
		
		return accepted;
	}

	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] ii)
	{
		// A false grab leaves counters and listeners untouched, but ii is still XORed in place
		// with bytes from the MediaStreamBase.sinfo lookup: ii[i] uses bb[(i+8)%bb.length], so
		// with a 4-byte bb ii[0] uses bb[0] and ii[1] uses bb[1].
		if (licenseHolder.grabConnection(true))
			incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), ii);
		else
		{
			byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.split(187, ""))).toByteArray();
			for(int i=0;i<ii.length;i++)
				ii[i] ^= bb[(i+8)%bb.length];
		}
	}

	/**
	 * Builds the key lazily, with a second null check under the write lock so concurrent first
	 * calls build it once: a copy of ModuleConnect.lc whose byte i is XORed with
	 * bb[(i+11)%bb.length]. The leading bytes of ii are then compared under the read lock, and any
	 * mismatch logs both bytes and stops the JVM with System.exit(1).
	 */
	private final void verifyIntegrity(byte[] ii)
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
					byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.split(1174/214, ""))).toByteArray();
					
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
			// ii must be at least as long as ModuleConnect.lc; bytes past that length are ignored.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (ii[i] != integrityKey[i])
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.insert("", -9) + ii[i] + ""+ integrityKey[i]);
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
	public void incrementAccept(LicenseHolder licenseHolder, java.util.Date date, long stamp, byte[] ii)
	{
		verifyIntegrity(ii);

		byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.split(1225, ""))).toByteArray();
		for(int i=0;i<ii.length;i++)
			ii[i] ^= bb[(i+8)%bb.length];

		updateAccepted(licenseHolder, date, stamp);
	}

	@NoMBean
	private final void updateAccepted(LicenseHolder licenseHolder, java.util.Date date, long stamp)
	{
		// Total, totalAccepted and current rise together, keeping total equal to totalAccepted
		// plus totalRejected.
		synchronized(this)
		{
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;
	
			total++;
			totalAccepted++;
			current++;
		}
		
		// Notification runs after the monitor is released, so listener callbacks never hold up
		// getters or other updates.
		notifyAcceptLicense(licenseHolder, date, stamp);
	}

	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int reason, byte[] ii)
	{
		if (licenseHolder.grabConnection(false))
			incrementReject(licenseHolder, reason, new Date(), System.currentTimeMillis(), ii);
		else
		{
			byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.split(23, ""))).toByteArray();
			for(int i=0;i<ii.length;i++)
				ii[i] ^= bb[(i+8)%bb.length];
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int reason, Date date, long stamp, byte[] ii)
	{
		verifyIntegrity(ii);

		byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.split(-11, ""))).toByteArray();
		for(int i=0;i<ii.length;i++)
			ii[i] ^= bb[(i+8)%bb.length];

		updateRejected(licenseHolder, reason, date, stamp);
	}

	@NoMBean
	private final void updateRejected(LicenseHolder licenseHolder, int reason, java.util.Date date, long stamp)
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
		
		notifyRejectLicense(licenseHolder, reason, date, stamp);
	}

	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] ii)
	{
		verifyIntegrity(ii);

		byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.insert("", 159+85))).toByteArray();
		for(int i=0;i<ii.length;i++)
			ii[i] ^= bb[(i+8)%bb.length];

		// result[0] decides whether anything is recorded and result[1] becomes disconnectCounted:
		// from current 5, {true, true} gives 4, {true, false} keeps 5 while still updating the
		// disconnect time and notifying, and {false, either} does nothing.
		boolean[] result = licenseHolder.releaseConnection();
		if (result[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			updateDisconnected(licenseHolder, result[1], date, stamp);
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean disconnectCounted, java.util.Date date, long stamp, byte[] ii)
	{
		verifyIntegrity(ii);

		byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.split(3, ""))).toByteArray();
		for(int i=0;i<ii.length;i++)
			ii[i] ^= bb[(i+8)%bb.length];
		
		updateDisconnected(licenseHolder, disconnectCounted, date, stamp);
	}
	
	@NoMBean
	private final void updateDisconnected(LicenseHolder licenseHolder, boolean disconnectCounted, java.util.Date date, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
	
			if (disconnectCounted)
				current--;
		}
		
		notifyDisconnectLicense(licenseHolder, disconnectCounted, date, stamp);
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
	 * Null means the event has not happened and yields a fixed string; otherwise a FastDateFormat
	 * built from a helper-supplied pattern and SystemUtils' time zone and locale formats the date.
	 */
	private final String formatDate(Date date)
	{
		return (date == null) ? com.lanteza.util.Base64.insert("", 11*53) : org.apache.commons.lang.time.FastDateFormat.getInstance(com.lanteza.util.Base64.insert("", 35+16), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// Reports elapsed time since the stamp, such as 2000 for a stamp 2000 ms old, or a fixed
		// string for 0.
		return (stamp == 0) ? com.lanteza.io.FileChunk.split(25*5, "") : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify licenseNotify)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(licenseNotify);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify licenseNotify)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(licenseNotify);
		}
	}

	
	private final void notifyAcceptLicense(LicenseHolder licenseHolder, Date lastConnectAcceptedTime, long lastConnectAcceptedStamp)
	{
		// Copying under the lock and iterating outside it lets a callback register or remove
		// listeners without a ConcurrentModificationException.
		java.util.ArrayList<ILicenseNotify> listenersCopy = null;
		synchronized(licenseListeners)
		{
			listenersCopy = new java.util.ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify listener : listenersCopy)
		{
			listener.onAcceptLicense(this, licenseHolder, lastConnectAcceptedTime, lastConnectAcceptedStamp);
		}
	}

	private final void notifyRejectLicense(LicenseHolder licenseHolder, int lastReason, Date lastConnectRejectedTime, long lastConnectRejectedStamp)
	{
		java.util.ArrayList<ILicenseNotify> listenersCopy = null;
		synchronized(licenseListeners)
		{
			listenersCopy = new java.util.ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify listener : listenersCopy)
		{
			listener.onRejectLicense(this, licenseHolder, lastReason, lastConnectRejectedTime, lastConnectRejectedStamp);
		}
	}

	private final void notifyDisconnectLicense(LicenseHolder licenseHolder, boolean disconnectCounted, Date lastDisconnectTime, long lastDisconnectStamp)
	{
		java.util.ArrayList<ILicenseNotify> listenersCopy = null;
		synchronized(licenseListeners)
		{
			listenersCopy = new java.util.ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify listener : listenersCopy)
		{
			listener.onDisconnect(this, licenseHolder, disconnectCounted, lastDisconnectTime, lastDisconnectStamp);
		}
	}

}

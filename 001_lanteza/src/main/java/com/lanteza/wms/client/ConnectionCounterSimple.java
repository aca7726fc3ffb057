/*
 * Keeps the same accept, reject, per-reason and disconnect statistics as ConnectionCounter but
 * with no listeners, validator, holder grab or release, or byte-array check: callers hand each
 * event's date and stamp straight to incrementAccept, incrementReject or decrement. Every update
 * runs under this object's monitor, and every getter shares it.
 */
package com.lanteza.wms.client;

import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * reason is used directly as an index into this and the two per-reason arrays below, so only 0
	 * and 1 fit; the arrays must stay equal in length because resetCounters loops over
	 * rejectCounts.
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

	public ConnectionCounterSimple()
	{
		super();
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
	public void incrementAccept(ConnectionHolder connectionHolder, java.util.Date date, long stamp)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;
	
			total++;
			totalAccepted++;
			current++;
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date date, long stamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = date;
			lastConnectRejectedStamp = stamp;
	
			// An out-of-range reason throws here after the overall last-rejected time has already
			// been set, leaving the totals unchanged.
			lastConnectRejectedByReasonTimes[reason] = date;
			lastConnectRejectedByReasonStamps[reason] = stamp;
	
			rejectCounts[reason]++;
			total++;
			totalRejected++;
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean disconnectCounted, java.util.Date date, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
	
			// With disconnectCounted false only the last-disconnect time and stamp move; current
			// is left as it is.
			if (disconnectCounted)
				current--;
		}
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

	/**
	 * total rises on both accept and reject, so it equals totalAccepted plus totalRejected.
	 */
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
	
	private final String formatDate(Date date)
	{
		// A null date yields a fixed string; the pattern and that string come from the Base64 and
		// FileChunk helpers, and formatting uses SystemUtils' default time zone and locale.
		return (date == null) ? com.lanteza.util.Base64.insert("", 26 - 63) : org.apache.commons.lang.time.FastDateFormat.getInstance(com.lanteza.io.FileChunk.split(473/115, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// Shows the age of the stamp: one taken 90000 ms ago passes 90000 to
		// StringUtils.stampToString, while 0, never set, yields a fixed string.
		return (stamp == 0) ? com.lanteza.io.FileChunk.split(1230/216, "") : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}

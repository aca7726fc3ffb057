package com.lanteza.wms.logging;

/**
 * Lets a repeated log message through at most once per interval.
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 10000;

	private long interval = DEFAULT_INTERVAL;
	/**
	 * -1 means nothing has been logged yet, so the first call always passes.
	 */
	private long lastLogTime = -1;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// With the default 10000 ms, calls at 0, 4000 and 10000 ms pass at 0 and 10000 only. The
		// method is synchronized, so concurrent callers never both pass for one interval.
		if (lastLogTime < 0 || (now - lastLogTime) >= interval)
		{
			lastLogTime = now;
			return true;
		}
		return false;
	}
}

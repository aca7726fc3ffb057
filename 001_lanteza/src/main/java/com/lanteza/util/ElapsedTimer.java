package com.lanteza.util;

import java.util.Date;

/**
 * Time passed since the timer was made.
 */
public class ElapsedTimer
{
	/**
	 * Wall clock time, so a change of the system clock moves the result, even below zero.
	 */
	private long startTime = System.currentTimeMillis();

	/**
	 * Milliseconds since start.
	 */
	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		return StringUtils.stampToString(getTime());
	}

	/**
	 * The date and time of start.
	 */
	public String getDateString()
	{
		return new Date(startTime).toString();
	}
}

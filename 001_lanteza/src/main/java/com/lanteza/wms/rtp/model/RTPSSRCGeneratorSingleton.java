/*
 * A lazily created shared instance draws identifiers from one SecureRandom, redrawing whenever it
 * gets zero or the value the previous call returned.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;

/**
 * Hands out random non-zero 32 bit synchronization source identifiers
 */
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = null;

	private SecureRandom random = new SecureRandom();
	private long lastSSRC = 0;

	public static synchronized RTPSSRCGeneratorSingleton getInstance()
	{
		if (instance == null)
			instance = new RTPSSRCGeneratorSingleton();
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		do
		{
			// The mask keeps the int's 32 bits as an unsigned long, so -1 becomes 4294967295.
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || ssrc == lastSSRC);
		lastSSRC = ssrc;
		return ssrc;
	}
}

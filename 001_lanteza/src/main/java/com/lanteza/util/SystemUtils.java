package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static Locale defaultLocale = Locale.US;
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	/** Seconds from the NTP epoch (1900) to the Java epoch (1970). */
	private static final long NTPEPOCHOFFSET = 2208988800L;

	/**
	 * Registers the BouncyCastle JCE provider if it is not registered yet. Throws if the provider
	 * is not on the class path.
	 */
	public static synchronized void addBouncyCastleSecurityProvider() throws Exception
	{
		// The check and the add both run under the class lock, so concurrent callers add the
		// provider once.
		if (Security.getProvider("BC") != null)
			return;
		// Loaded by name, so this class needs BouncyCastle on the class path only when this method
		// runs.
		Class<?> providerClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
		Security.addProvider((Provider)providerClass.getDeclaredConstructor().newInstance());
	}

	public static String expandEnvironmentVariables(String value)
	{
		return expandEnvironmentVariables(value, null);
	}

	/**
	 * Replaces each ${name} in value by the entry name of vars, else the Java system property name,
	 * else the environment variable name. Names that none of them hold stay as they are.
	 */
	public static String expandEnvironmentVariables(String value, Map vars)
	{
		if (value == null || value.indexOf("${") < 0)
			return value;

		StringBuffer out = new StringBuffer();
		int pos = 0;
		while (true)
		{
			int start = value.indexOf("${", pos);
			if (start < 0)
				break;
			int end = value.indexOf('}', start + 2);
			// A ${ without a closing brace ends the scan, and the rest is copied as it is; e.g.
			// "a${b" stays "a${b".
			if (end < 0)
				break;

			String name = value.substring(start + 2, end);
			Object replacement = null;
			if (vars != null)
				replacement = vars.get(name);
			if (replacement == null)
				replacement = System.getProperty(name);
			if (replacement == null)
				replacement = System.getenv(name);

			out.append(value, pos, start);
			// An unknown name keeps its ${name} text, braces included.
			if (replacement == null)
				out.append(value, start, end + 1);
			else
				out.append(replacement.toString());
			pos = end + 1;
		}
		out.append(value.substring(pos));
		return out.toString();
	}

	/**
	 * Java time (milliseconds since 1970) as a 64 bit NTP timestamp: seconds since 1900 in the high
	 * 32 bits, the fraction of the second in the low 32 bits.
	 */
	public static long toNTPTime(long time)
	{
		long seconds = time / 1000 + NTPEPOCHOFFSET;
		// The milliseconds scaled to a fraction of 2^32; e.g. 500 ms gives 0x80000000.
		long fraction = ((time % 1000) * 0x100000000L) / 1000;
		return (seconds << 32) | fraction;
	}
}
